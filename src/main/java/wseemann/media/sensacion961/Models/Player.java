/*
 * Looks up artwork for a track and artist through the iTunes Search API on a background AsyncTask.
 * It passes the first result's artworkUrl100 value, or null, to GetMetadata.setCover on the main
 * thread.
 */
package wseemann.media.sensacion961.Models;

import android.os.AsyncTask;

import java.net.URI;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.sensacion961.interfaces.GetMetadata;
import wseemann.media.sensacion961.libs.JSONParser;

public class Player {
    public static void getCover(final String track, final String artist, final GetMetadata callback) {
        new AsyncTask<Void, Void, Void>() {
            String urlCover = null;
            @Override
            protected Void doInBackground(Void... arg0) {
                JSONParser jsonParser = new JSONParser();
                try {
                    String server_url = "https://itunes.apple.com/search?term="+track+" "+artist + "&media=music&limit=1";
                    URL url = new URL(server_url);
                    // The raw URL contains a space and unescaped text. Rebuilding it through the
                    // multi-argument URI constructor percent-encodes illegal characters, so "a b"
                    // becomes "a%20b", and toASCIIString also escapes non-ASCII letters.
                    URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                    String json_list = jsonParser.getJSONFromUrl(uri.toASCIIString());
                    JSONObject json = new JSONObject(json_list);
                    JSONArray json_a = new JSONArray(json.getString("results"));
                    // With limit=1 only index 0 is read; an empty results array throws
                    // JSONException, which leaves urlCover null.
                    JSONObject json_e = json_a.getJSONObject(0);
                    urlCover = json_e.getString("artworkUrl100");

                }catch (JSONException e) {
                    e.printStackTrace();
                }catch (Exception e) {
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                callback.setCover(urlCover);
            }
        }.execute();
    }
}
