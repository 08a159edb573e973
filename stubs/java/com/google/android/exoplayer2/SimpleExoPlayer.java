/*
 * Stand-in for ExoPlayer 2.8 (no served version has this API): the player. It reads its source on a thread of its own and hands the
 * stream's metadata to its outputs on the main looper. Audio output is a device: none is made,
 * so the audio bytes are dropped.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<MetadataOutput> metadataOutputs = new CopyOnWriteArrayList<>();
    private volatile MediaSource mediaSource;
    private volatile int playbackState = STATE_IDLE;
    private volatile boolean playWhenReady;

    SimpleExoPlayer() {
    }

    public void addMetadataOutput(MetadataOutput output) {
        metadataOutputs.add(output);
    }

    /**
     * Starts reading the source: BUFFERING until its first bytes arrive, then READY; IDLE when it
     * fails or the player is released, ENDED when the stream ends.
     */
    public void prepare(final MediaSource source) {
        mediaSource = source;
        playbackState = STATE_BUFFERING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int end = STATE_ENDED;
                try {
                    source.prepareSource(new MediaSource.Listener() {
                        @Override
                        public void onData() {
                            if (mediaSource == source) playbackState = STATE_READY;
                        }

                        @Override
                        public void onMetadata(final Metadata metadata) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mediaSource != source) return;
                                    for (MetadataOutput output : metadataOutputs) {
                                        output.onMetadata(metadata);
                                    }
                                }
                            });
                        }
                    });
                } catch (IOException e) {
                    end = STATE_IDLE;
                }
                if (mediaSource == source) playbackState = end;
            }
        }, "ExoPlayer:Loader").start();
    }

    /**
     * Only stored: nothing here pauses when it is false, whereas ExoPlayer stops playback until it
     * is true again.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void release() {
        MediaSource source = mediaSource;
        mediaSource = null;
        playbackState = STATE_IDLE;
        if (source != null) source.releaseSource();
    }
}
