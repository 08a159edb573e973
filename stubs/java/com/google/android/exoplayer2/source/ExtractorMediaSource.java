/*
 * Stand-in for ExoPlayer 2.8 (no served version has this API): a source read over a DataSource. It asks for ICY metadata, drops the
 * audio bytes and turns each metadata block's StreamTitle into an IcyInfo.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExtractorMediaSource implements MediaSource {

    public interface EventListener {
        void onLoadError(IOException error);
    }

    private static final Pattern TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);
    private static final Pattern URL = Pattern.compile("StreamUrl='(.*?)';", Pattern.DOTALL);

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private volatile DataSource dataSource;
    private volatile boolean released;

    /**
     * The extractors factory is ignored here, unlike ExoPlayer, which parses the stream with the
     * extractors it makes; this stub drops the audio bytes and reads only the ICY metadata blocks.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public void prepareSource(Listener listener) throws IOException {
        DataSource source = dataSourceFactory.createDataSource();
        dataSource = source;
        try {
            DataInputStream in = new DataInputStream(source.open(uri));
            String metaInt = source.getResponseHeader("icy-metaint");
            int audioBytes = metaInt == null ? 8192 : Integer.parseInt(metaInt.trim());
            byte[] audio = new byte[audioBytes];
            while (!released) {
                if (metaInt == null) {
                    if (in.read(audio) < 0) return;
                } else {
                    in.readFully(audio);
                }
                listener.onData();
                if (metaInt != null) {
                    byte[] block = new byte[in.readUnsignedByte() * 16];
                    in.readFully(block);
                    String text = new String(block, StandardCharsets.UTF_8);
                    Matcher title = TITLE.matcher(text);
                    if (title.find()) {
                        Matcher url = URL.matcher(text);
                        listener.onMetadata(new Metadata(new IcyInfo(title.group(1), url.find() ? url.group(1) : null)));
                    }
                }
            }
        } catch (final IOException e) {
            if (released) return;
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onLoadError(e);
                    }
                });
            }
            throw e;
        } finally {
            source.close();
        }
    }

    @Override
    public void releaseSource() {
        released = true;
        DataSource source = dataSource;
        if (source != null) source.close();
    }
}
