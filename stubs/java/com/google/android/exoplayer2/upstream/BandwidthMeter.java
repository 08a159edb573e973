/*
 * Stand-in for ExoPlayer 2.8 (no served version has this API): the bandwidth meter; nothing here reads it.
 */
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
