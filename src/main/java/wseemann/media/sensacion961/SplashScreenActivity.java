/*
 * A splash screen that asks for permissions, fetches the station profile and waits until the
 * stream service is playing before it opens the main screen. GetProfile calls SetProfile back with
 * the client list. A non-empty list starts the stream service through a bind, and an empty one
 * closes the splash with a message. A timer ticking every 250 ms moves the progress bar and the
 * status text. It also checks the bound StreamRadio and, once that plays, passes the client list
 * to MainActivity and finishes. onDestroy stops the timer and undoes the bind.
 */
package wseemann.media.sensacion961;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import wseemann.media.sensacion961.Models.Cliente;
import wseemann.media.sensacion961.interfaces.GetProfile;
import wseemann.media.sensacion961.libs.MyWakefulReceiver;
import wseemann.media.sensacion961.libs.StreamRadio;

public class SplashScreenActivity extends Activity implements ServiceConnection, GetProfile {

    private ProgressBar spinner;
    private StreamRadio streamService;
    private Cliente cliente;

    /**
     * Grows by 3 on each tick and is never capped, so it only reaches the bar's 100 when forced
     * there on success.
     */
    private int progress = 0;
    private Timer timer = new Timer();

    private TextView txt;
    private ArrayList<Cliente> clientes;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        checkPermission();

        spinner=findViewById(R.id.progressBar);
        txt = findViewById(R.id.Cargandotxt);
        spinner.setVisibility(View.GONE);

        spinner.setVisibility(View.VISIBLE);
        spinner.setProgress(progress);

        cliente = new Cliente();
        cliente.GetProfile(this);

        // This thread only schedules the timer and then exits. The ticks run on the Timer's own
        // thread, the first one at once.
        Thread t = new Thread(new Runnable() {
            public void run() {
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        spinner.setProgress(progress);

                        // progress is read before it is raised, so it is 30 on the 11th tick
                        // (after 2500 ms) and 60 on the 21st (after 5000 ms). Only those two ticks
                        // change the text.
                        if(progress == 30){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    txt.setText("Sincronizando Redes Sociales");
                                }
                            });
                        }
                        if(progress == 60){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    txt.setText("Conectando Medios");
                                }
                            });
                        }
                        // The main screen opens only when the service is bound and playing; until
                        // then the timer keeps running and progress keeps growing past 100.
                        if(streamService != null){
                            if(streamService.isPlaying()){

                                spinner.setProgress(100);

                                Intent intent=new Intent(getBaseContext(),MainActivity.class);
                                // The whole profile list is passed on, not only the client given
                                // to the service.
                                intent.putExtra("clientes", clientes);
                                startActivity(intent);
                                finish();
                                timer.cancel();
                            }
                        }
                        progress+=3;
                    }
                }, 0, 250);
            }
        });
        t.start();




    }

    @Override
    public void SetProfile(ArrayList<Cliente> clientes) {
        // With an empty result there is nothing to play, so the splash stops and says so.
        if(clientes.size() > 0){
            this.clientes = clientes;
            sendBroadcast(new Intent(this, MyWakefulReceiver.class));

            intent=new Intent(SplashScreenActivity.this,StreamRadio.class);
            // Only the first client is handed to the service. Others in the list are kept only for
            // MainActivity.
            intent.putExtra("cliente", clientes.get(0));
            bindService(intent, this, Context.BIND_AUTO_CREATE);
        }else{
            timer.cancel();
            Toast.makeText(this, "No se pudo conectar con la radio.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    protected void onResume() {
        super.onResume();

    }

    protected void onDestroy() {

        super.onDestroy();
        // Left before the stream plays, the splash must not open the main screen later.
        timer.cancel();
        // intent is set only where SetProfile binds, so a bind that has not connected yet is
        // undone too.
        if(intent != null) {
            unbindService(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is cast to StreamRadio.MyBinder, so this connection works only with that
        // service. The non-null reference is what the timer waits for.
        streamService = ((StreamRadio.MyBinder) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        streamService = null;
    }

    private void checkPermission(){

        // Both listener callbacks are empty, so the splash carries on the same way whether
        // permissions are granted or refused.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.INTERNET,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.WAKE_LOCK,
                        Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Manifest.permission.RECORD_AUDIO
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {


            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {

            }
        }).check();
    }
}
