/*
 * Blocking download helper: it checks the HTTP status and content type, reports the expected
 * length, then copies the body into a temp file in buffer-sized steps, calling the listener after
 * each step, and finally renames the temp file over the target. The listener sets the step size
 * and may stop the copy at any report.
 */
package com.ixlerel.dev14624.app612707;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL over HTTP(S) into a file, on the calling thread. The data goes to the file's
 * temp path (TEMP_SUFFIX added) and is moved into place only when complete, so a failed or
 * stopped download leaves no partial file behind.
 */
final class FileDownloadManager {

    static final String TEMP_SUFFIX = ".part";

    interface DownloadProgressListener {
        int getBufferSize();

        // Returns true to stop the download.
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileDownloadManager() {
    }

    static void download(String fromUri, File localFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, DownloadProgressListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            // Any 2xx status is accepted; other statuses throw before anything is written.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped and the type is lowercased, so "Audio/MPEG;
                // charset=x" is checked as "audio/mpeg".
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // HttpURLConnection gives -1 when the length is unknown or does not fit in an int.
            listener.setTotalBytes(connection.getContentLength());

            final File tempFile = new File(localFile.getPath() + TEMP_SUFFIX);
            final File dir = tempFile.getParentFile();
            // The target folder is created on demand; if that fails, opening the temp file throws
            // below.
            if (dir != null) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            boolean stopped = false;
            // The buffer size sets the step between progress reports, e.g. 8192 bytes gives a
            // report every 8 KB, plus one for the final partial step.
            final byte[] buffer = new byte[listener.getBufferSize()];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                long progressBytes = 0;
                int count = 0;
                while (!stopped && count >= 0) {
                    // Fill one buffer-sized step, then report it.
                    int filled = 0;
                    // Reads repeat until the buffer is full or the stream ends (count -1); that -1
                    // then ends the outer loop after the last write and report.
                    while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) >= 0) {
                        filled += count;
                    }
                    out.write(buffer, 0, filled);
                    progressBytes += filled;
                    stopped = listener.onProgress(progressBytes);
                }
            } catch (IOException e) {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
                throw e;
            }
            // A stop returns normally, so callers see no error; an existing target is deleted
            // before the rename, and either step failing throws.
            if (stopped) {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
            } else if ((localFile.exists() && !localFile.delete()) || !tempFile.renameTo(localFile)) {
                throw new IOException("Unable to move " + tempFile + " to " + localFile);
            }
        } finally {
            connection.disconnect();
        }
    }
}
