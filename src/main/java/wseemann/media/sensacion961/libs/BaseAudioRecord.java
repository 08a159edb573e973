/*
 * inicioAudio opens the database and turns the audio area into a press-to-talk control. A press
 * starts a MediaRecorder writing into a temporary .3gp file in the cache dir, unless today's sends
 * have reached the limit. The release stops the recorder and posts the file in a Retrofit
 * multipart request. After an HTTP success an Audios row dated today is stored, which is what the
 * next press counts. The recorder and file fields link a press to its release, and a null recorder
 * means nothing is recording, so a release after a refused or failed start does nothing.
 */
package wseemann.media.sensacion961.libs;

import android.app.Activity;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import wseemann.media.sensacion961.Models.Audios;
import wseemann.media.sensacion961.Models.Cliente;
import wseemann.media.sensacion961.R;

/**
 * Voice notes for channels without WhatsApp: holding the audio area records the microphone,
 * letting go sends the recording to the station. Each device may send Constants.audios_por_dia a
 * day.
 */
public class BaseAudioRecord {

    public interface AudioAPI {
        @Multipart
        @POST("index.php")
        Call<ResponseBody> upload(
                @Part("apartado") RequestBody apartado,
                @Part("action") RequestBody action,
                @Part("email") RequestBody email,
                @Part("device_id") RequestBody device_id,
                @Part MultipartBody.Part audio
        );
    }

    private Activity activity;
    private Cliente cliente;
    private MediaRecorder recorder;
    private File file;

    public BaseAudioRecord(Activity activity, Cliente cliente) {
        this.activity = activity;
        this.cliente = cliente;
    }

    public void inicioAudio() {
        // The Audios model below reads and writes Database.db, which stays null until open has
        // run.
        Database.open(activity);
        activity.findViewById(R.id.LL_Audio).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startRecording();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopRecording();
                }
                // Taking the ACTION_DOWN is what makes the view deliver the matching ACTION_UP;
                // returning false would leave stopRecording uncalled.
                return true;
            }
        });
    }

    private void startRecording() {
        // With audios_por_dia at 3 and three rows returned for today, the fourth press only shows
        // the toast and records nothing.
        if (new Audios().GetToday().size() >= Constants.audios_por_dia) {
            toast("Ya enviaste los " + Constants.audios_por_dia + " audios de hoy.");
            return;
        }
        try {
            // createTempFile adds a unique part to the name, so each recording gets its own file.
            file = File.createTempFile("audio", ".3gp", activity.getCacheDir());
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            toast("Grabando...");
        } catch (IOException e) {
            // Cleared so that the release of this press finds no recorder and uploads nothing.
            recorder = null;
            toast("No se pudo grabar el audio.");
        }
    }

    private void stopRecording() {
        if (recorder == null) return;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when the press was too short to record anything.
            recorder.release();
            recorder = null;
            toast("Mantén presionado para grabar.");
            return;
        }
        recorder.release();
        recorder = null;
        // Uploads the file that startRecording created for this press.
        upload(file);
    }

    private void upload(File audio) {
        // The "index.php" path is resolved against server_url. The built-in converters handle
        // RequestBody and ResponseBody, so no converter factory is added.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.server_url)
                .build();
        MediaType text = MediaType.parse("text/plain");
        MultipartBody.Part part = MultipartBody.Part.createFormData("audio", audio.getName(),
                RequestBody.create(MediaType.parse("audio/3gpp"), audio));

        // The form parts are apartado "app", action "upload_audio", the channel's email, the
        // device id and the file as the "audio" part, typed audio/3gpp.
        Call<ResponseBody> call = retrofit.create(AudioAPI.class).upload(
                RequestBody.create(text, "app"),
                RequestBody.create(text, "upload_audio"),
                RequestBody.create(text, cliente.email),
                RequestBody.create(text, Device.getDeviceId(activity)),
                part);

        // The request runs in the background, and on Android Retrofit delivers the callback on the
        // main thread, where the toasts can show.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A non-2xx answer takes the failure path, so only an accepted upload counts
                // toward the daily limit.
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // The stored date lets GetToday count this send on the next press.
                Audios sent = new Audios();
                sent.fecha = Audios.Hoy();
                sent.Crear();
                toast("Audio enviado.");
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                toast("No se pudo enviar el audio.");
            }
        });
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
