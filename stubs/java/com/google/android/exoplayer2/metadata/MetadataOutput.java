/*
 * Stand-in for ExoPlayer 2.8 (no served version has this API): the metadata output the player reports to.
 */
package com.google.android.exoplayer2.metadata;

public interface MetadataOutput {
    void onMetadata(Metadata metadata);
}
