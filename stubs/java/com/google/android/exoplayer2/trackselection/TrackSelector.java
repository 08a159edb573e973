/*
 * Stand-in for ExoPlayer 2.8 (no served version has this API): the track selector.
 */
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
