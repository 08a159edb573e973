/*
 * Plays one fixed HTTP audio stream with ExoPlayer as soon as the screen is created, and releases
 * the player when the screen is destroyed. Track selection, data source and extractors are set up
 * in onCreate before the player is built and prepared.
 */
package wseemann.media.sensacion961;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class TestActivity extends Activity {

    private SimpleExoPlayer player;

    private DataSource.Factory dataSourceFactory;
    /**
     * The track selection factory keeps the meter created here. The new meter made later in
     * onCreate goes to no other object in this class.
     */
    private BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    private ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
    private MediaSource mediaSource;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        // 1. Create a default TrackSelector
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);

        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);
        bandwidthMeter = new DefaultBandwidthMeter();
        // The user agent comes from the app's package info plus the given name. Passing null means
        // no transfer listener watches the downloads.
        dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), null);
        extractorsFactory = new DefaultExtractorsFactory();

        mediaSource =  new ExtractorMediaSource(Uri.parse("http://203.0.113.10:9950"),
                dataSourceFactory, extractorsFactory, null, null);

        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);

        // Prepare the player with the source.
        player.prepare(mediaSource);

        // Playback starts as soon as preparation has buffered enough data, with no further call.
        player.setPlayWhenReady(true);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player's decoders and network resources. The player is always set in onCreate
        // before this can run.
        player.release();
    }
}
