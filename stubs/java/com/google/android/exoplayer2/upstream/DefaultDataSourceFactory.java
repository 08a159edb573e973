/*
 * Stand-in for ExoPlayer 2.8 (no served version has this API): the default data sources: HTTP, with the user agent, asking for the
 * stream's ICY metadata.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener listener) {
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        // Every uri is opened over HTTP here, whereas ExoPlayer's default source also opens file,
        // asset and content uris.
        return new DataSource() {
            private volatile HttpURLConnection connection;

            @Override
            public InputStream open(Uri uri) throws IOException {
                // An empty path is asked for as "/", which is what HTTP means by it.
                String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : "";
                connection = (HttpURLConnection) new URL(uri.toString() + path).openConnection();
                connection.setRequestProperty("User-Agent", userAgent);
                connection.setRequestProperty("Icy-MetaData", "1");
                return connection.getInputStream();
            }

            @Override
            public String getResponseHeader(String name) {
                return connection.getHeaderField(name);
            }

            @Override
            public void close() {
                if (connection != null) connection.disconnect();
            }
        };
    }
}
