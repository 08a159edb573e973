/*
 * Stand-in for ExoPlayer 2.8 (no served version has this API): track selection. A stream has one audio track and no output device
 * is made, so nothing is selected.
 */
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
