package wseemann.media.sensacion961.libs;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import wseemann.media.sensacion961.Models.Cliente;
import wseemann.media.sensacion961.interfaces.GetMetadata;

/**
 * Plays a channel's stream and hands its titles to the screen that set the callback.
 */
public class StreamRadio extends Service implements MetadataOutput {

    /**
     * Handed to every binding client, so a screen in the same process can call getService and
     * reach this instance.
     */
    private final IBinder binder = new MyBinder();
    private SimpleExoPlayer player;
    private GetMetadata callBack;

    public class MyBinder extends Binder {
        public StreamRadio getService() {
            return StreamRadio.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The splash binds with the first channel; the main screen binds without one.
        Cliente cliente = (Cliente) intent.getSerializableExtra("cliente");
        if (cliente != null) {
            newConnection(cliente);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyWakefulReceiver.completeWakefulIntent(intent);
        // Not restarted by the system: a restart would bring no Intent and no channel.
        return START_NOT_STICKY;
    }

    /**
     * Drops the stream playing now, if any, and plays the channel's.
     */
    public void newConnection(Cliente cliente) {
        if (player != null) {
            // Releasing first stops the old stream's connection and decoder, so two channels never
            // play at once.
            player.release();
        }
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(bandwidthMeter));
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "StreamRadio"), null);
        ExtractorMediaSource mediaSource = new ExtractorMediaSource(Uri.parse("http://" + cliente.ip + ":" + cliente.puerto),
                dataSourceFactory, new DefaultExtractorsFactory(), null, null);

        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
        // This is registered on each new player, and the released player no longer reports.
        player.addMetadataOutput(this);
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
    }

    public boolean isPlaying() {
        // The result is false while buffering, while paused, or before any channel is set. For
        // example, playWhenReady true in STATE_BUFFERING gives false.
        return player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY;
    }

    /**
     * Pauses a playing stream or resumes a paused one, and returns true when it now plays.
     */
    public boolean play() {
        // Flips the requested state, so true becomes false and pauses. The return is the new
        // request, not whether audio is ready yet.
        player.setPlayWhenReady(!player.getPlayWhenReady());
        return player.getPlayWhenReady();
    }

    public void setCallBack(GetMetadata callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onMetadata(Metadata metadata) {
        // Titles that arrive before a screen sets the callback are dropped.
        if (callBack == null) return;
        for (int i = 0; i < metadata.length(); i++) {
            // Each entry is passed on separately, so a Metadata with two entries calls setMetadata
            // twice, and one with none makes no call.
            callBack.setMetadata(metadata.get(i).toString());
        }
    }

    @Override
    public void onDestroy() {
        // The player is still null when the service was only bound without a channel.
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }
}
