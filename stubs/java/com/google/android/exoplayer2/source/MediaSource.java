/*
 * Stand-in for ExoPlayer 2.8 (no served version has this API): a source the player reads. (The real one is driven by the player's
 * internals; this one is read straight through.)
 */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.metadata.Metadata;

import java.io.IOException;

public interface MediaSource {

    /**
     * Reads the source on the calling thread until it ends or releaseSource is called.
     */
    void prepareSource(Listener listener) throws IOException;

    void releaseSource();

    interface Listener {
        void onData();

        void onMetadata(Metadata metadata);
    }
}
