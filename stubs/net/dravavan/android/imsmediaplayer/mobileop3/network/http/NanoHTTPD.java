// Stand-in (shim) for the embedded NanoHTTPD that DBServer extends: a thin layer over
// org.nanohttpd 2.2.0 (fi.iki.elonen.NanoHTTPD), adding the public Response constructors DBServer
// calls. Text bodies are sent UTF-8 with their length; a stream without a length is sent chunked
// unless a Content-Length header is added.
package net.dravavan.android.imsmediaplayer.mobileop3.network.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    public NanoHTTPD(int port) {
        super(port);
    }

    public static class Response extends fi.iki.elonen.NanoHTTPD.Response {

        /** 200 OK, text/html. */
        public Response(String msg) {
            this(Status.OK, MIME_HTML, msg);
        }

        public Response(Status status, String mimeType, String txt) {
            this(status, mimeType, txt.getBytes(StandardCharsets.UTF_8));
        }

        public Response(Status status, String mimeType, InputStream data) {
            super(status, mimeType, data, -1);
        }

        public Response(Status status, String mimeType, InputStream data, long totalBytes) {
            super(status, mimeType, data, totalBytes);
        }

        private Response(Status status, String mimeType, byte[] bytes) {
            super(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
        }

        /** A Content-Length given by hand makes the body fixed-length: sent with that length, not chunked. */
        @Override
        public void addHeader(String name, String value) {
            super.addHeader(name, value);
            if ("content-length".equalsIgnoreCase(name)) {
                setChunkedTransfer(false);
            }
        }
    }
}
