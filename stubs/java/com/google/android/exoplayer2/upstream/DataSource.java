/*
 * Stand-in for ExoPlayer 2.8 (no served version has this API): a source of bytes at a uri.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    InputStream open(Uri uri) throws IOException;

    /** A header of the open source's response, or null. */
    String getResponseHeader(String name);

    void close();
}
