/*
 * Stand-in for ExoPlayer 2.8 (no served version has this API): the transfer listener; the app passes none.
 */
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}
