/*
 * Stand-in for ExoPlayer 2.8 (no served version has this API): a stream's ICY metadata: its title and url.
 */
package com.google.android.exoplayer2.metadata.icy;

import com.google.android.exoplayer2.metadata.Metadata;

public final class IcyInfo implements Metadata.Entry {

    public final String title;
    public final String url;

    public IcyInfo(String title, String url) {
        this.title = title;
        this.url = url;
    }

    @Override
    public String toString() {
        return "ICY: title=\"" + title + "\", url=\"" + url + "\"";
    }
}
