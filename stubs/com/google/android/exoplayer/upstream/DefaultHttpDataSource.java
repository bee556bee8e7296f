// Stand-in for ExoPlayer r1's upstream.DefaultHttpDataSource: reads a http(s) Uri with
// HttpURLConnection, sending the given User-Agent. A reply outside 2xx fails the open.
package com.google.android.exoplayer.upstream;

import com.google.android.exoplayer.C;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpDataSource implements DataSource {

    private static final int TIMEOUT_MS = 8000;

    private final String userAgent;
    private final TransferListener listener;
    private HttpURLConnection connection;
    private InputStream input;

    /** listener may be null. */
    public DefaultHttpDataSource(String userAgent, TransferListener listener) {
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Unlike ExoPlayer's DefaultHttpDataSource, this stub ignores dataSpec.position and
        // dataSpec.length and sends no Range header, so the body is always read from its start.
        connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", userAgent);
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            connection = null;
            throw new IOException("HTTP " + code + " from " + dataSpec.uri);
        }
        input = connection.getInputStream();
        if (listener != null) {
            listener.onTransferStart();
        }
        long length = connection.getContentLength();
        return length >= 0 ? length : C.LENGTH_UNBOUNDED;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int read = input.read(buffer, offset, readLength);
        if (read > 0 && listener != null) {
            listener.onBytesTransferred(read);
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        try {
            if (input != null) {
                input.close();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
                if (listener != null) {
                    listener.onTransferEnd();
                }
            }
            input = null;
            connection = null;
        }
    }
}
