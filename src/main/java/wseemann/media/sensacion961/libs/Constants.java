package wseemann.media.sensacion961.libs;

/**
 * The station's web API and account. server_url ends in a slash, as Retrofit's base url must.
 */
public class Constants {
    /**
     * Keep the trailing slash when changing hosts; Retrofit rejects a base url without it.
     */
    public static String server_url = "http://radio-api.example/";
    public static String email = "contacto@radio-api.example";
    // Voice notes each device may send a day.
    public static int audios_por_dia = 3;
}
