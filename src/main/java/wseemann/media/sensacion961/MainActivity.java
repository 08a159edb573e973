/*
 * Runs the player screen for a list of Cliente stations passed in the launching Intent, showing
 * one station at a time, chosen by position; swipes on the logo, the arrows and the pagination
 * dots move between them. Each switch goes through newClient, which redraws logo, background,
 * social links and the WhatsApp or recording control and restarts the message and background
 * timers, and then asks the bound StreamRadio service to connect to the new station. The service
 * is bound in onStart and given this activity through setCallBack. setMetadata and setCover fill
 * the current station's cover_track and cover, which changeBg rotates with the programacion entry
 * every 14 seconds. Survey callbacks place an EncuestaFragment and submit votes.
 */
package wseemann.media.sensacion961;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import wseemann.media.sensacion961.Models.Cliente;
import wseemann.media.sensacion961.Models.Encuesta;
import wseemann.media.sensacion961.Models.EncuestaItem;
import wseemann.media.sensacion961.Models.Mensaje;
import wseemann.media.sensacion961.Models.Player;
import wseemann.media.sensacion961.Models.Programacion;
import wseemann.media.sensacion961.interfaces.GetEmailConcurso;
import wseemann.media.sensacion961.interfaces.GetMensajes;
import wseemann.media.sensacion961.interfaces.GetMetadata;
import wseemann.media.sensacion961.interfaces.GetProgramacion;
import wseemann.media.sensacion961.interfaces.SetEncuesta;
import wseemann.media.sensacion961.libs.Alert;
import wseemann.media.sensacion961.libs.BaseAudioRecord;
import wseemann.media.sensacion961.libs.OnSwipeTouchListener;
import wseemann.media.sensacion961.libs.SocialMedia;
import wseemann.media.sensacion961.libs.StreamRadio;
import wseemann.media.sensacion961.libs.TextTransform;

/**
 * Implements the callback interfaces of the fetch helpers and of the service, so each of them can
 * hand its result straight back to this screen.
 */
public class MainActivity extends FragmentActivity implements GetMensajes, GetProgramacion, ServiceConnection, SetEncuesta, GetEmailConcurso, EncuestaFragment.OnListFragmentInteractionListener, GetMetadata {

    /**
     * Bound StreamRadio service. It is null until onServiceConnected and again after
     * onServiceDisconnected, so every use checks for null first.
     */
    public StreamRadio s;
    LinearLayout LL_audio;
    private WifiManager.WifiLock wifiLock ;
    private PowerManager.WakeLock cpuLock;
    private PowerManager.WakeLock wakeLock;
    private Animation animation_in;
    Rect displayRectangle;
    ImageView bg;
    RelativeLayout background;
    /**
     * Set in onStart and reused by offListener, so stopService targets the same service that was
     * bound.
     */
    Intent intent;
    SeekBar volumeBar;
    TextView track;
    /**
     * All three timers start as empty instances, so the first startMensaje and startBg calls
     * always find something to cancel.
     */
    Timer timer_mensaje = new Timer();
    Timer timer_mensaje_change = new Timer();
    Timer timer_bg = new Timer();
    ImageView off_button;
    ImageView mic_audio, whatsapp_icon;
    ImageView play_pause_boton, arrow_left, arrow_rigth;
    LinearLayout fm_bottom, pagination;

    ArrayList<Cliente> clientes;

    /**
     * Index that changeBg last loaded into bg. newClient sets it to -1 so the next tick always
     * reloads an image.
     */
    int last_position = 0;
    /**
     * Index of the station now shown, in clientes, in programaciones and in the pagination dots.
     * prevChannel and nextChannel keep it between 0 and clientes.size()-1.
     */
    int position = 0;
    String bg_type = "DEFAULT";

    /**
     * Parallel lists rebuilt on every changeBg tick; entry i of bg_arr is an image URL and entry i
     * of message_arr is the text shown with it.
     */
    ArrayList<String> bg_arr;
    ArrayList<String> message_arr;
    /**
     * Next index into bg_arr and message_arr for changeBg. It wraps to 0 once it passes the end.
     */
    int position_arr = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // Expects a non-empty list under "clientes"; both the lookup below and newClient read
        // element 0 at once.
        clientes   = (ArrayList<Cliente>) getIntent().getSerializableExtra("clientes");
        // The schedule is requested only for the first station's page. The result arrives in
        // SetProgramacion.
        new Cliente().GetProgramacion(this, clientes.get(0).nombre_pagina);
        background = findViewById(R.id.backgroundGrid);
        bg = findViewById(R.id.bg);
        fm_bottom = findViewById(R.id.LLAudios);
        track = findViewById(R.id.track_name);
        volumeBar = findViewById(R.id.seekBar);
        pagination = findViewById(R.id.LLPagination);


        arrow_left = findViewById(R.id.arrow_left);
        arrow_rigth = findViewById(R.id.arrow_right);
        off_button = findViewById(R.id.off_button);
        off_button.setOnClickListener(offListener);
        play_pause_boton = findViewById(R.id.play_pause_boton);
        play_pause_boton.setOnClickListener(playListener);

        // Swiping the logo works like the arrows: right goes to the previous station, left to the
        // next.
        bg.setOnTouchListener(new OnSwipeTouchListener(getApplicationContext()) {
            @Override
            public void onSwipeRight() {
            prevChannel();
            }

            @Override
            public void onSwipeLeft() {
                nextChannel();
            }
        });

        // Visible window size, measured once here and used by newClient to set the logo width.
        displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        // position is still 0 here, so the first station is drawn before any pagination or arrows
        // are set up.
        newClient(clientes.get(position));
        // With a single station the arrows are hidden and no dots are drawn. At start the left
        // arrow is hidden because position 0 has no previous station.
        if (clientes.size() > 1) {
            createPagination(clientes.size(), position);

            if (position == 0) {
                arrow_left.setVisibility(View.GONE);
            }
            arrow_left.setOnClickListener(prevChannel);
            arrow_rigth.setOnClickListener(nextChannel);
        } else {
            arrow_left.setVisibility(View.GONE);
            arrow_rigth.setVisibility(View.GONE);
        }

        // From API 23 on, opens the system prompt to exempt this package from battery
        // optimization, but only while it is not already exempt.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        }

        // The seek bar's range and starting point come from the music stream, so one step of the
        // bar is one volume step of that stream.
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        volumeBar.setMax(maxVolume);
        volumeBar.setProgress(currentVolume);

        // Each change, whether by touch or from code, sets the music stream volume at once. Flag 0
        // means no system volume panel is shown.
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar v) {}

            @Override
            public void onStopTrackingTouch(SeekBar v) {}
        });


        // The token is only logged, and a failed fetch is only logged too.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("TOKEN->", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        // Log
                        Log.d("TOKEN->", "Token:"+token);

                    }
                });

        // Subscribes this install to the "app" messaging topic; the result is only logged.
        FirebaseMessaging.getInstance().subscribeToTopic("app")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) {
                            Log.d("TOPIC", "BAD");
                        }else{
                            Log.d("TOPIC", "OK");
                        }

                    }
                });


    }

    /**
     * Redraws everything that depends on one station and resets the rotation state. Callers change
     * position first, because the timers started here read clientes.get(position) on each tick.
     */
    private void newClient(Cliente cliente){
        bg_type = "DEFAULT";
        bg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Logo at 80% of the visible width, e.g. 900 px wide gives a 720 px logo.
        bg.getLayoutParams().width = (int) (displayRectangle.width() * 0.8f);

        // The logo goes into the bg view, which changeBg later reuses, while the station
        // background goes through mTarget into the layout behind it.
        Picasso.get().load(cliente.logo).into(bg);
        // Loads into the mTarget field, which keeps the Target reachable until the bitmap arrives;
        // Picasso itself holds Targets only weakly.
        Picasso.get().load(cliente.bg).into(mTarget);
        //social media
        final SocialMedia sm = new SocialMedia(cliente.facebook_link, cliente.instagram_link, cliente.twitter_link, cliente.youtube_link, cliente.telegram_link);
        ImageView telegram_icon = findViewById(R.id.telegram);
        ImageView facebook_icon = findViewById(R.id.facebook);
        ImageView twitter_icon = findViewById(R.id.twitter);
        ImageView youtube_icon = findViewById(R.id.youtube);
        ImageView instagram_icon = findViewById(R.id.instagram);
        telegram_icon.setVisibility(View.VISIBLE);
        facebook_icon.setVisibility(View.VISIBLE);
        twitter_icon.setVisibility(View.VISIBLE);
        youtube_icon.setVisibility(View.VISIBLE);
        instagram_icon.setVisibility(View.VISIBLE);

        // Icons are first made visible and then hidden when their link is null or empty, so icons
        // hidden for an earlier station show again for one that has the link.
        if(cliente.telegram_link == null || cliente.telegram_link.equals("")) telegram_icon.setVisibility(View.GONE);
        if(cliente.facebook_link == null || cliente.facebook_link.equals("")) facebook_icon.setVisibility(View.GONE);
        if(cliente.twitter_link == null || cliente.twitter_link.equals("")) twitter_icon.setVisibility(View.GONE);
        if(cliente.youtube_link == null || cliente.youtube_link.equals("")) youtube_icon.setVisibility(View.GONE);
        if(cliente.instagram_link == null || cliente.instagram_link.equals("")) instagram_icon.setVisibility(View.GONE);

        // Telegram and WhatsApp may give no intent, and then a toast is shown instead. The other
        // networks start their intents directly.
        telegram_icon.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Intent intent= sm.getOpenTelegramIntent(getApplicationContext());
            if (intent!=null){
                startActivity(intent);
            }else{
                Toast.makeText(MainActivity.this, "No tiene instalada la app Telegram en su celular.", Toast.LENGTH_SHORT).show();
            }
        } });

        facebook_icon.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            startActivity( sm.getOpenFacebookIntent( getApplicationContext() )); }
        });

        twitter_icon.setOnClickListener(new View.OnClickListener(){ public void onClick(View v) {
            startActivity( sm.getOpenTwitterIntent( getApplicationContext() )); }
        });

        youtube_icon.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            startActivity( sm.getOpenYouTubeIntent( getApplicationContext() )); }
        });

        instagram_icon.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
            startActivity( sm.getOpenInstagramIntent( getApplicationContext() )); }
        });

        TextView txt_nombre_radio = findViewById(R.id.nombre_radio);
        txt_nombre_radio.setText(TextTransform.clearText(cliente.nombre_radio));

        // Clears the song line and resets the rotation: position_arr 0 with last_position -1 makes
        // the next changeBg load the first image, the logo.
        track.setText("");
        bg_arr         = new ArrayList<String>();
        message_arr    = new ArrayList<String>();
        position_arr   = 0;
        last_position  = -1;

        // Restarts message fetching for the new station, so the old station's messages stop at
        // once.
        startMensaje();

        whatsapp_icon = findViewById(R.id.imageViewWhatsapp);
        mic_audio = findViewById(R.id.imageView);

        // Only the exact string "1" turns on WhatsApp. LL_audio then loses its touch listener and
        // opens a WhatsApp chat on click instead.
        if(cliente.whatsapp_enable != null && cliente.whatsapp_enable.equals("1")) {
            whatsapp_icon.setVisibility(View.VISIBLE);
            mic_audio.setVisibility(View.GONE);

            LL_audio = findViewById(R.id.LL_Audio);

            final SocialMedia whatsapp = new SocialMedia(cliente.whatsapp_link);
            LL_audio.setOnTouchListener(null);

            LL_audio.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                Intent intent= whatsapp.getOpenWhatsappIntent(getApplicationContext());
                if (intent!=null){
                    startActivity(intent);
                }else{
                    Toast.makeText(MainActivity.this, "No tiene instalada la app Whatsapp en su celular.", Toast.LENGTH_SHORT).show();
                }
            } });

        }else{
            // Without WhatsApp the microphone control is shown, and BaseAudioRecord is started for
            // this station.
            mic_audio.setVisibility(View.VISIBLE);
            whatsapp_icon.setVisibility(View.GONE);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            BaseAudioRecord baseAudioRecord = new BaseAudioRecord(this, cliente);
            baseAudioRecord.inicioAudio();
        }

        // Restarting the background timer makes its first tick run now, so the new station's logo
        // and text show right away.
        startBg();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a survey can appear each time the screen comes back. The result
        // reaches setEncuesta.
        Encuesta.GetEncuesta(this, getApplicationContext());
    }

    /**
     * Example with 3 stations at position 1: position becomes 0, so the left arrow is hidden; 0 is
     * below 2, so the right arrow is shown. With one station, both clamps bring position back to 0
     * and the same station is reloaded.
     */
    private void prevChannel() {
        position = position - 1;

        if (position <= 0) {
            position = 0;
            arrow_left.setVisibility(View.GONE);
        }
        if (position < clientes.size()-1) {
            arrow_rigth.setVisibility(View.VISIBLE);
        }

        // The dots are redrawn before newClient so they match the new position; the stream is
        // switched last, and only once bound.
        createPagination(clientes.size(), position);
        newClient(clientes.get(position));
        // s is set only once the service has connected. Before onServiceConnected, or after a
        // disconnect, the stream is left as it is.
        if (s != null) s.newConnection(clientes.get(position));
    }

    /**
     * Example with 3 stations at position 1: position becomes 2, which is at least the last index
     * 2, so it is clamped and the right arrow is hidden; 2 is above 0, so the left arrow is shown.
     */
    private void nextChannel() {
        position = position + 1;

        if (position >= clientes.size()-1) {
            position = clientes.size()-1;
            arrow_rigth.setVisibility(View.GONE);
        }
        if (position > 0) {
            arrow_left.setVisibility(View.VISIBLE);
        }

        createPagination(clientes.size(), position);
        newClient(clientes.get(position));
        if (s != null) s.newConnection(clientes.get(position));
    }

    View.OnClickListener offListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops the service as well as leaving, so playback does not go on without the screen.
            stopService(intent);
            finish();
        }
    };

    View.OnClickListener playListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Until the service has connected there is nothing to play or pause.
            if (s == null) return;
            // play() toggles playback. A true result means audio now plays, so the button shows
            // pause; false shows play.
            if (s.play()){
                play_pause_boton.setImageResource(R.drawable.ic_av_pause_over_video_large_light);
            }else{
                play_pause_boton.setImageResource(R.drawable.ic_av_play_over_video_large_light);
            }
        }
    };

    View.OnClickListener prevChannel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            prevChannel();
        }
    };

    View.OnClickListener nextChannel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            nextChannel();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Binding with BIND_AUTO_CREATE creates the service if needed. The reference arrives later
        // in onServiceConnected.
        intent = new Intent(this, StreamRadio.class);
        bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timers would otherwise keep fetching and posting to this finished screen, and the
        // binding made in onStart would be left behind.
        timer_mensaje.cancel();
        timer_mensaje_change.cancel();
        timer_bg.cancel();
        unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The binder is cast to StreamRadio.MyBinder to reach the service instance.
        s =((StreamRadio.MyBinder) service).getService();
        // Registers this activity, which implements GetMetadata, as the service's callback.
        s.setCallBack(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        // Clearing s makes the play button and channel switches do nothing to the stream until it
        // connects again.
        s = null;
    }

    //RECUADRO DE MENSAJES

    ArrayList<String> mensaje = new ArrayList<String>();
    /**
     * Index of the next message in mensaje to show. Changemensaje wraps it to 0 when it reaches
     * the end.
     */
    int pos_msj = 0;

    private void startMensaje() {
        cleanMensaje();

        // Cancelled timers cannot be rescheduled, so new ones are made below. Cancelling first
        // stops the previous station's fetches and rotations.
        if (timer_mensaje != null && timer_mensaje_change != null) {
            timer_mensaje.cancel();
            timer_mensaje_change.cancel();
        }

        timer_mensaje = new Timer();
        timer_mensaje_change = new Timer();
        //I use a timer because my webservice is called every 60000 ms
        timer_mensaje.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, first at once and then every 60 s, always for the
                // station at the current position. Results come back through SetMensajes.
                Mensaje.Getmensajes(MainActivity.this, clientes.get(position));
            }
        }, 0, 60000);

        // Every 5 s the shown message changes; the view update is posted to the UI thread.
        timer_mensaje_change.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(Accion_mensaje);
            }
        }, 0, 5000);
    }

    /**
     * Restarts the 14 s background rotation with no initial delay.
     */
    public void startBg(){
        if (timer_bg != null)
            timer_bg.cancel();

            timer_bg = new Timer();

        // Timer tasks run off the UI thread, so the work that touches views is posted through
        // runOnUiThread.
        timer_bg.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(Accion_bg);
            }
        }, 0, 14000);
    }

    /**
     * Example: a station with a cover and a schedule text gives bg_arr [logo, cover, imagen] and
     * message_arr [texto, cover_track, texto]. Ticks then show index 0, 1, 2, and the fourth tick
     * finds 3 past the end and shows 0 again.
     */
    private void changeBg() {
        //defaults//
        bg_arr         = new ArrayList<String>();
        message_arr    = new ArrayList<String>();

        // The logo is always the first slot. Its text is the schedule text when there is one,
        // otherwise the current song.
        bg_arr.add(clientes.get(position).logo);
        if(programaciones != null && programaciones.size()>0 && programaciones.get(position).texto != "" && !programaciones.get(position).texto.isEmpty())
            message_arr.add(TextTransform.clearText(programaciones.get(position).texto));
            else
            message_arr.add(clientes.get(position).cover_track);

        //defaults//
        if(clientes.get(position).cover != "" && !clientes.get(position).cover.isEmpty()) {
            // The cover slot exists only when setCover stored a non-empty URL; a null cover from
            // the lookup leaves it out.
            bg_arr.add(clientes.get(position).cover);
            message_arr.add(clientes.get(position).cover_track );
        }
        //programacion
        if(programaciones != null && programaciones.size()>0  && programaciones.get(position).texto != "" && !programaciones.get(position).texto.isEmpty()) {
            // The schedule slot is added under the same text test as the logo's text, so
            // programaciones is indexed by the station position.
            bg_arr.add(programaciones.get(position).imagen);
            message_arr.add(TextTransform.clearText(programaciones.get(position).texto));
        }

        // Lists can shrink between ticks, e.g. when the cover is cleared, so an index past the end
        // goes back to 0 before it is used.
        if(position_arr > bg_arr.size()-1) position_arr = 0;
        // The image is reloaded only when the index changes. With just a logo, every tick after
        // the first only resets the text.
        if(last_position != position_arr){
            Picasso.get().load(bg_arr.get(position_arr)).into(bg, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    // Fades the new image in over 300 ms, only after it has loaded, so a failed
                    // load leaves the old image as it was.
                    bg.setAlpha(0f);
                    bg.animate()
                            .setDuration(300)
                            .alpha(1.0f)
                            .start();
                }

                @Override
                public void onError(Exception e) {
                }
            });
        }

        // The text is set on every tick, so an updated cover_track shows even when the image
        // stays.
        track.setText(message_arr.get(position_arr));
        last_position = position_arr;
        position_arr = position_arr + 1;
    }

    /**
     * Empties the message list and the message box, so no message from the earlier station is
     * shown before the first fetch.
     */
    private void cleanMensaje(){
        mensaje = new ArrayList<String>();
        TextView tv = findViewById(R.id.msj);
        tv.setText("");
    }

    /**
     * Example with 3 messages: pos_msj runs 0, 1, 2; at 3 it is reset to 0. An empty list leaves
     * the box as it is.
     */
    private void Changemensaje(){
        TextView tv = findViewById(R.id.msj);

        // A fade-in is loaded and started for each new message.
        if(mensaje.size()>0) {
            if (pos_msj >= mensaje.size()) pos_msj = 0;
            tv.setText(mensaje.get(pos_msj));
            animation_in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            tv.startAnimation(animation_in);
            pos_msj = pos_msj + 1;
        }
    }

    /**
     * Swaps in the whole fetched list. Changemensaje reads it on its next 5 s tick and wraps
     * pos_msj if the new list is shorter.
     */
    @Override
    public void SetMensajes(ArrayList<String> mensaje){
        this.mensaje = mensaje;
    }

    //END RECUADRO MENSAJES

    //ENCUESTAS

    Encuesta encuesta;
    /**
     * Set in setEncuesta when a survey is shown; the result, close and vote paths all use it.
     */
    EncuestaFragment fragment;
    TextView encuesta_close;

    /**
     * An id of 0 means there is no survey and nothing happens. With mostrarResultados the vote's
     * loading alert is closed and results go to the fragment made by an earlier call; otherwise a
     * new fragment replaces whatever is in LLEncuesta.
     */
    @Override
    public void setEncuesta(Encuesta encuesta, Boolean mostrarResultados) {

        this.encuesta = encuesta;
        if (this.encuesta.id != 0) {
            if (mostrarResultados){
                if(alert != null) alert.DismissLoading();
                fragment.ShowResult(this.encuesta.items);
            }else{
                // The survey is passed to the fragment as a serializable argument.
                Bundle args = new Bundle();
                args.putSerializable("encuesta", encuesta);

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft= fm.beginTransaction();
                fragment = new EncuestaFragment();
                fragment.setArguments(args);
                ft.replace(R.id.LLEncuesta, fragment);
                ft.commit();
            }
        }
    }

    /**
     * Hides the survey and calls Encuesta.Block with it, the same steps as picking the item with
     * id -1.
     */
    public void onCloseEncuestaClick() {
        fragment.getView().setVisibility(View.GONE);
        Encuesta.Block(encuesta, getApplicationContext());
    }

    /**
     * Item id -1 acts as the close entry. Other items are voted on only when show_result is 0: a
     * contest first asks for an email through an Alert, which reports back to SetEmail, while any
     * other type shows loading and votes with no email.
     */
    @Override
    public void onListFragmentInteraction(EncuestaItem item, MyEncuestaItemRecyclerViewAdapter.ViewHolder holder) {
        if(item.id == -1){
            fragment.getView().setVisibility(View.GONE); Encuesta.Block(encuesta, getApplicationContext());
        }else{
            if (item.show_result == 0) {
                if (encuesta.tipo.equals(Encuesta.TIPO_CONCURSO)) {
                    alert = new Alert(this);
                    alert.ShowConcurso("Ingresa tu email para poder votar", "Concurso", this, item);
                } else {
                    alert = new Alert(this);
                    alert.Loading();
                    Encuesta.Vote(encuesta, item, null, this, getApplicationContext());
                }
            }
        }
    }

    /**
     * Loading alert of the vote in progress, closed by setEncuesta when results arrive.
     */
    Alert alert;

    /**
     * Second half of a contest vote: the email taken by the Alert is sent with the chosen item.
     */
    @Override
    public void SetEmail(String email, EncuestaItem encuestaItem) {
        alert = new Alert(this);
        alert.Loading();
        Encuesta.Vote(encuesta,encuestaItem, email, this, getApplicationContext());
    }
    //END ENCUESTAS

    //METADATA AND COVERS

    @Override
    public void setMetadata(String metadata){
        // An empty string is ignored. Other text must hold title=" followed later by ", or
        // substring fails.
        if (!"".equals(metadata)){

            String between = "title=\"";
            String finish = "\",";
            // Takes the text after title=" up to the first ", in the whole string. Example:
            // title="Song - Artist", gives "Song - Artist".
            String cover = metadata.substring(metadata.indexOf(between) + between.length(),  metadata.indexOf(finish));
            String[] stringSplit = cover.split("-");

            // Only a split into exactly two parts is used. From "Song - Artist" this sets
            // cover_track to "Artist - Song" and looks up the cover.
            if(stringSplit.length == 2){
                String song_artist = stringSplit[1].trim();
                String song_name   = stringSplit[0].trim();
                clientes.get(position).cover_track = song_artist+" - "+song_name;
                Player.getCover(song_name, song_artist, this);
            }
        }
    }

    @Override
    public void setCover(String cover){
        if(cover != null ) {
            // Requests a larger image by changing the size token twice, so 100x100bb ends as
            // 1024x1024bb; a URL without that token stays unchanged.
            String cover_500 = cover.replace("100x100bb", "512x512bb");
            String cover_1000 = cover_500.replace("512x512bb", "1024x1024bb");
            clientes.get(position).cover = cover_1000;
            Log.d("URL COVER", cover_1000);
        }else{
            // A null result clears the cover, so changeBg drops the cover slot on its next tick.
            clientes.get(position).cover = "";
        }
    }

    /**
     * Receives the station background bitmap and sets it as the layout background. A failed load
     * leaves the old background.
     */
    private Target mTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            background.setBackground(new BitmapDrawable(bitmap));
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    //END METADATA

    ArrayList<Programacion> programaciones;

    /**
     * Stores the schedule list that changeBg reads by station position on each tick.
     */
    @Override
    public void SetProgramacion(ArrayList<Programacion> programaciones) {
        this.programaciones = programaciones;
    }

    /**
     * Runnables the timers post to the UI thread, so message and background changes touch views
     * only there.
     */
    private Runnable Accion_mensaje = new Runnable() {
        public void run() {
            Changemensaje();
        }
    };

    private Runnable Accion_bg = new Runnable() {
        public void run() {
            changeBg();
        }
    };

    /**
     * Redraws one dot per station from scratch, with the checked image at the given position; e.g.
     * count 3 and position 1 gives plain, checked, plain.
     */
    private void createPagination(int count, int position){
       if(pagination != null) {
           pagination.removeAllViews();
           for (int i = 0; i < count; i++) {
               ImageView imView = new ImageView(this);
               LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
               params.setMargins(8,0,8,0);
               imView.setLayoutParams(params);
               if (i == position) {
                   imView.setImageResource(R.drawable.pagination_check);
               } else {
                   imView.setImageResource(R.drawable.pagination);
               }

               pagination.addView(imView);
           }
       }
    }

}
