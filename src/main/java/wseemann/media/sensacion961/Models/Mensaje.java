/*
 * Fetches up to three text messages for a client's email on a background AsyncTask. Then, on the
 * main thread, it drops the empty ones, turns a fixed set of HTML entities into their characters
 * and hands the list to GetMensajes. The callback is still called, with an empty list, when
 * nothing was fetched or parsed.
 */
package wseemann.media.sensacion961.Models;

import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.sensacion961.interfaces.GetMensajes;
import wseemann.media.sensacion961.libs.JSONParser;

public class Mensaje {

    public static void Getmensajes(final GetMensajes callback, final Cliente cliente) {
        new AsyncTask<Void, Void, Void>() {

            ArrayList<String> mensaje = new ArrayList<String>();
            // These start empty, so a failed fetch or parse leaves them skipped rather than null.
            String mensaje1 = "";
            String mensaje2 = "";
            String mensaje3 = "";

            @Override
            protected Void doInBackground(Void... arg0) {
                JSONParser jParser = new JSONParser();

                try {
                    String url1 = "http://radio-api.example/index.php?apartado=app&action=getmensaje&email="+Uri.encode(cliente.email);
                    String json_list = jParser.getJSONFromUrl(url1);
                    // A failed fetch gives null: no messages.
                    if (json_list == null) return null;
                    JSONArray json_a_list = new JSONArray(json_list);
                    JSONObject json_e = json_a_list.getJSONObject(0);

                    // If a later key is missing, the JSONException leaves the earlier messages
                    // set, so those are still delivered.
                    mensaje1 = json_e.getString("mensaje1");
                    mensaje2 = json_e.getString("mensaje2");
                    mensaje3 = json_e.getString("mensaje3");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                // Order is kept: message 1, then 2, then 3, skipping empty ones, so the list holds
                // zero to three entries.
                if (!mensaje1.isEmpty()) {
                    mensaje.add(replace_html(mensaje1));
                }

                if (!mensaje2.isEmpty()) {
                    mensaje.add(replace_html(mensaje2));
                }

                if (!mensaje3.isEmpty()) {
                    mensaje.add(replace_html(mensaje3));
                }

                callback.SetMensajes(mensaje);
            }
        }.execute();
    }

    /**
     * Applies literal replacements one after another. None of the patterns contains a regex
     * metacharacter, so replaceAll acts as a plain text replace. For example, "Canci&oacute;n"
     * becomes "Canción". Entities outside this set are left as they are.
     */
    private static String replace_html(String str) {

        String result = str;
        result = result.replaceAll("&aacute;", "á");
        result = result.replaceAll("&eacute;", "é");
        result = result.replaceAll("&iacute;", "í");
        result = result.replaceAll("&oacute;", "ó");
        result = result.replaceAll("&uacute;", "ú");

        result = result.replaceAll("&Aacute;", "Á");
        result = result.replaceAll("&Eacute;", "É");
        result = result.replaceAll("&Iacute;", "Í");
        result = result.replaceAll("&Oacute;", "Ó");
        result = result.replaceAll("&Uacute;", "Ú");

        result = result.replaceAll("&ntilde;", "ñ");
        result = result.replaceAll("&Ntilde;", "Ñ");

        result = result.replaceAll("&ordm;","º");

        result = result.replaceAll("&#8226;","•");

        return result;
    }
}
