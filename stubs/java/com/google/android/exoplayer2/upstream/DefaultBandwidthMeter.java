/*
 * Stand-in for ExoPlayer 2.8 (no served version has this API): the default bandwidth meter.
 */
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter implements BandwidthMeter {
}
