/*
 * Fetches a stream server's status page and returns its parsed StationInfo as the load result.
 * load derives the page url from the stream uri, sets timeouts and a browser-like User-Agent,
 * reads at most about 8 KiB, and hands the text to StationInfo.parse. Failure surfaces as an
 * IOException or as a parse exception.
 */
package com.ixlerel.dev14624.app612707;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status from the 7.html page of the stream's server.
 */
class StationInfoTask extends ProgressTask<String> {

    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_BYTES = 8192;

    StationInfoTask(ProgressListener listener) {
        super(listener);
    }

    StationInfoTask(LoadListener listener) {
        super(listener);
    }

    @Override
    protected Object load(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        // Keeps the protocol, host and port and replaces the whole path, e.g. a stream on port
        // 8000 at /live becomes /7.html on the same port; getPort gives -1 when the uri names no
        // port, and URL then uses the protocol's default port.
        URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) status.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // A SHOUTcast server answers other clients with the stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // Reading stops at the end of the stream, on cancel, or once 8192 bytes are held; the
            // last read can add up to 1023 more bytes, so a page is at most 9215 bytes.
            while (page.size() < MAX_BYTES && !isCancelled() && (read = in.read(buffer)) != -1) {
                page.write(buffer, 0, read);
            }
            // A page cut short by the cap or by a cancel still goes to parse, which throws if
            // fewer than seven fields remain.
            return StationInfo.parse(page.toString("UTF-8"));
        } finally {
            // The connection is disconnected on every path, including an HTTP error and a parse
            // failure.
            connection.disconnect();
        }
    }
}
