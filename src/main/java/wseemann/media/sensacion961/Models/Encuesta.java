/*
 * Loads the current survey or contest for this user and device from the server, records a vote,
 * and blocks a survey. GetEncuesta fetches JSON on a background AsyncTask and passes the parsed
 * Encuesta to a SetEncuesta callback with false. Vote posts the chosen item through Retrofit and,
 * on a readable reply, refills that same Encuesta from the returned JSON and calls back with true.
 * Block posts a form and ignores the reply. Each method builds its own Retrofit client, and
 * identifies the user by Constants.email plus the device id.
 */
package wseemann.media.sensacion961.Models;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import wseemann.media.sensacion961.interfaces.SetEncuesta;
import wseemann.media.sensacion961.libs.Constants;
import wseemann.media.sensacion961.libs.Device;
import wseemann.media.sensacion961.libs.JSONParser;

public class Encuesta implements Serializable {

    static final public String TIPO_ENCUESTA = "encuesta";
    static final public String TIPO_CONCURSO = "concurso";
    static final public String BASE_URL = "http://radio-api.example/index.php";

    public int id;
    public String nombre;
    public String tipo;
    public List<EncuestaItem> items;

    /**
     * Retrofit form-POST endpoints on index.php under the base URL; apartado and action select the
     * server operation, and every value is sent as a string.
     */
    public interface EncuestaAPI {
        @Headers({"Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
        @FormUrlEncoded
        @POST("index.php")
        Call<ResponseBody> vote(
                @Field("apartado") String apartado,
                @Field("action") String action,
                @Field("email") String email,
                @Field("encuesta_id") String encuesta_id,
                @Field("item_id") String item_id,
                @Field("device_id") String device_id,
                @Field("email_concurso") String email_concurso
        );

        @Headers({"Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
        @FormUrlEncoded
        @POST("index.php")
        Call<ResponseBody> block(
                @Field("apartado") String apartado,
                @Field("action") String action,
                @Field("email") String email,
                @Field("encuesta_id") String encuesta_id,
                @Field("device_id") String device_id
        );
    }

    /**
     * Calls back exactly once, from onPostExecute on the main thread, whatever happened. After a
     * null fetch the Encuesta has id 0 and null name, type and items. After a JSONException it
     * keeps whatever fields were set before the failing key.
     */
    public static void GetEncuesta(final SetEncuesta callback, final Context context) {
        new AsyncTask<Void, Void, Void>() {
            JSONParser jsonParser = new JSONParser();
            Encuesta encuesta = new Encuesta();
            @Override
            protected Void doInBackground(Void... arg0) {

                try {
                    String json_list = jsonParser.getJSONFromUrl(
                            Constants.server_url + "index.php?apartado=app&action=getencuesta&email=" + Uri.encode(Constants.email) + "&device_id=" + Uri.encode(Device.getDeviceId(context)));
                    // A failed fetch gives null: no survey, as with an empty answer.
                    if (json_list == null) return null;
                    JSONArray json_a_list = new JSONArray(json_list);
                    // Only the first element of the returned array is used; an empty array throws
                    // JSONException here, and the callback still gets the unfilled Encuesta.
                    JSONObject json_e = json_a_list.getJSONObject(0);

                    encuesta.id = json_e.getInt("id");
                    encuesta.nombre = json_e.getString("nombre");
                    encuesta.tipo = json_e.getString("tipo");
                    // The items value is read as text and then parsed again as its own array.
                    String items = json_e.getString("items");
                    JSONArray json_as = new JSONArray(items);
                    int estado = 0;
                    List<EncuestaItem> l = new ArrayList<EncuestaItem>();
                    for (int j = 0; j < json_as.length(); j++) {
                        JSONObject json_ei = json_as.getJSONObject(j);

                        EncuestaItem item = new EncuestaItem();
                        item.id = json_ei.getInt("id");
                        item.item = json_ei.getString("item");
                        item.resultado = json_ei.getString("resultado");
                        item.show_result = json_ei.getInt("show_result");
                        item.correct_result = json_ei.getInt("correct_result");
                        // estado ends up holding the show_result of the last item only; with no
                        // items it stays 0.
                        estado = item.show_result;

                        l.add(item);
                    }

                    // results not shown yet: offer an opt-out entry
                    if (estado == 0) {
                        EncuestaItem item = new EncuestaItem();
                        // id -1 and correct_result -1 mark this synthetic opt-out entry, which
                        // never comes from the server.
                        item.id = -1;
                        item.item = "No quiero participar";
                        item.resultado = "";
                        item.show_result = 0;
                        item.correct_result = -1;
                        l.add(item);
                    }

                    encuesta.items = l;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                callback.setEncuesta(encuesta, false);
            }
        }.execute();
    }

    /**
     * Sends the vote for item and, on a successful HTTP reply, overwrites the fields of the passed
     * encuesta in place before calling back with true. On an error status, an I/O or JSON failure,
     * or a network failure, the callback is never called.
     */
    public static void Vote(final Encuesta encuesta, EncuestaItem item, String email_concurso, final SetEncuesta callback,final Context context) {
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        // Lifts all StrictMode checks for the calling thread, and the setting stays in place after
        // this method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.server_url)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        EncuestaAPI encuestaAPI = retrofit.create(EncuestaAPI.class);

        // encuesta.id and item.id are sent as decimal strings, so for the opt-out entry item_id is
        // "-1".
        Call<ResponseBody> call = encuestaAPI.vote("app", "response_encuesta", Constants.email, Integer.toString(encuesta.id), Integer.toString(item.id), Device.getDeviceId(context), email_concurso);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An error status has no body to read.
                if (!response.isSuccessful()) return;

                try {
                    // body() is non-null here because isSuccessful was checked; string() reads the
                    // whole body and can throw IOException.
                    String json_list = response.body().string();
                    Log.e("TAG", "response" + json_list);
                    JSONArray json_a_list = new JSONArray(json_list);
                    JSONObject json_e = json_a_list.getJSONObject(0);

                    encuesta.id = json_e.getInt("id");
                    encuesta.nombre = json_e.getString("nombre");
                    encuesta.tipo = json_e.getString("tipo");

                    String items = json_e.getString("items");
                    JSONArray json_as = new JSONArray(items);

                    // The reply's items replace the old list as they are; unlike GetEncuesta, no
                    // opt-out entry is appended.
                    List<EncuestaItem> l = new ArrayList<EncuestaItem>();
                    for (int j = 0; j < json_as.length(); j++) {
                        JSONObject json_ei = json_as.getJSONObject(j);

                        EncuestaItem item = new EncuestaItem();
                        item.id = json_ei.getInt("id");
                        item.item = json_ei.getString("item");
                        item.resultado = json_ei.getString("resultado");
                        item.show_result = json_ei.getInt("show_result");
                        item.correct_result = json_ei.getInt("correct_result");

                        l.add(item);
                    }

                    encuesta.items = l;
                    callback.setEncuesta(encuesta, true);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Posts a block request for encuesta.id with this user's email and device id; the outcome is
     * neither read nor reported to anyone.
     */
    public static void Block(final Encuesta encuesta,final Context context) {
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.server_url)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        EncuestaAPI encuestaAPI = retrofit.create(EncuestaAPI.class);

        Call<ResponseBody> call = encuestaAPI.block("app", "block_encuesta", Constants.email, Integer.toString(encuesta.id),Device.getDeviceId(context));

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }
}
