/*
 * Loads a radio station's profile and its programme schedule from the server, each on its own
 * AsyncTask. Each call builds a list off the main thread in doInBackground and passes it to the
 * caller's callback in onPostExecute on the UI thread. A parse error stops the loop, and the list
 * built up to that point is still delivered. The public fields are filled only by the JSON parsing
 * in GetProfile, one Cliente per array element.
 */
package wseemann.media.sensacion961.Models;

import android.os.AsyncTask;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.sensacion961.interfaces.GetProfile;
import wseemann.media.sensacion961.interfaces.GetProgramacion;
import wseemann.media.sensacion961.libs.Constants;
import wseemann.media.sensacion961.libs.JSONParser;

/**
 * Serializable because a Cliente goes into Intent extras, both alone and inside a list, when the
 * splash screen binds the stream service and opens the main screen.
 */
public class Cliente implements Serializable{

    public String logo;
    public String nombre_radio;
    public String nombre_pagina;
    public String bg;
    /**
     * These fields start as empty strings and the others as null. Any field the parser does not
     * set keeps that starting value.
     */
    public String ip = "";
    public String puerto = "";
    public String email = "";
    public String logo_eo;
    public String cover = "";
    public String cover_track = "";
    public String programacion = "";
    public String programacion_msg = "";

    public String facebook_link;
    public String youtube_link;
    public String instagram_link;
    public String twitter_link;
    public String telegram_link;
    public String whatsapp_link;
    public String whatsapp_enable;


    /**
     * The result goes only to iCliente.SetProfile, and only once the background task ends. It is
     * never returned, so callers must work from the callback.
     */
    public void GetProfile(final GetProfile iCliente) {
        // code runs in a thread

        new AsyncTask<Void, Void, Void>() {
            ArrayList<Cliente> clientes = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {

                JSONParser jParser = new JSONParser();

                // Getting JSON from URL
                String json = jParser.getJSONFromUrl(Constants.server_url + "index.php?apartado=app&action=getsocial&email="+Constants.email);
                // Tabs are removed before parsing. A null response throws on replace and lands in
                // the silent catch, so the callback gets an empty list. A JSONException from any
                // missing key ends the loop and keeps only the clients already added.
                try {
                    json = json.replace("\t", "");
                    JSONArray jObj = new JSONArray(json);

                    for (int i = 0; i < jObj.length(); i++) {

                        JSONObject cli = jObj.getJSONObject(i);

                        Cliente cliente = new Cliente();
                        cliente.bg = cli.getString("foto");
                        cliente.logo_eo = cli.getString("logo_eo");
                        cliente.logo = cli.getString("logo");
                        cliente.ip = cli.getString("ip");
                        cliente.puerto = cli.getString("puerto");
                        cliente.email = cli.getString("email");
                        cliente.nombre_radio = cli.getString("nombre_radio");
                        cliente.nombre_pagina = cli.getString("nombre_pagina");
                        JSONArray social = cli.getJSONArray("social");

                        // Types are matched exactly and case-sensitively, and unknown types are
                        // skipped. If a type appears twice, the later url overwrites the earlier
                        // one.
                        for (int s = 0; s < social.length(); s++){
                            String type = social.getJSONObject(s).getString("type");

                            if(type.equals("Facebook"))
                                cliente.facebook_link = social.getJSONObject(s).getString("url");
                            if(type.equals("YouTube"))
                                cliente.youtube_link = social.getJSONObject(s).getString("url");
                            if(type.equals("Instagram"))
                                cliente.instagram_link = social.getJSONObject(s).getString("url");
                            if(type.equals("Twitter"))
                                cliente.twitter_link = social.getJSONObject(s).getString("url");
                            if(type.equals("Telegram"))
                                cliente.telegram_link = social.getJSONObject(s).getString("url");
                            if(type.equals("Whatsapp")) {
                                cliente.whatsapp_link = social.getJSONObject(s).getString("url");
                                // Only the Whatsapp entry carries a second key, and a missing
                                // whatsapp_enable throws like any other missing key.
                                cliente.whatsapp_enable = social.getJSONObject(s).getString("whatsapp_enable");
                            }

                        }

                        // A client is added only after all its fields and social links are read,
                        // so a half-parsed client never reaches the callback.
                        clientes.add(cliente);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e1) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // runs in UI thread
                iCliente.SetProfile(clientes);
            }
        }.execute();
    }

    /**
     * The page name is copied to a final local so the anonymous task can use it in the query
     * string.
     */
    public void GetProgramacion(final GetProgramacion iProgramacion, String nombre_pagina) {
        // code runs in a thread

        final String radio = nombre_pagina;
        new AsyncTask<Void, Void, Void>() {
            ArrayList<Programacion> programaciones = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {

                JSONParser jParser = new JSONParser();

                // Getting JSON from URL
                String json = jParser.getJSONFromUrl(Constants.server_url + "index.php?apartado=app&action=getprogramacion&radio="+radio);
                try {
                    json = json.replace("\t", "");
                    JSONArray jObj = new JSONArray(json);

                    for (int i = 0; i < jObj.length(); i++) {

                        JSONArray c = jObj.getJSONArray(i);
                        Programacion programacion = new Programacion();

                        // An empty inner array still adds an entry with blank image and text, so
                        // list positions stay aligned with the server's array.
                        if(c.length() == 0){
                            programacion.imagen = "";
                            programacion.texto = "";
                            programaciones.add(programacion);
                        }else{
                            JSONObject event = c.getJSONObject(0);
                            programacion.imagen = event.getString("imagen");
                            // Only the first event of each inner array is used, and its text reads
                            // as "nombre - conductor", e.g. "A - B".
                            programacion.texto = event.getString("nombre")+" - "+event.getString("conductor");
                            programaciones.add(programacion);
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e1) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // runs in UI thread
                iProgramacion.SetProgramacion(programaciones);
            }
        }.execute();
    }
}
