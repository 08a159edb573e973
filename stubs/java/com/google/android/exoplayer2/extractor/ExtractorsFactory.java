/*
 * Stand-in for ExoPlayer 2.8 (no served version has this API): the extractors' factory. No audio is decoded here, so it makes none.
 */
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
