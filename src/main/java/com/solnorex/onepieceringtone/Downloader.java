/*
 * Streams one HTTP GET reply into a local file. download opens the connection, checks the status
 * and then the content type, reports the length, and copies the body in chunks sized by the
 * callback, asking the callback after each chunk whether to stop. Nothing is written to disk until
 * both checks pass, and the connection is disconnected on every path, including when a check
 * throws.
 */
package com.solnorex.onepieceringtone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with an HTTP GET, reporting progress to a callback.
 */
public final class Downloader {

    public interface ProgressCallback {
        /**
         * Called after each chunk with the bytes written so far. Returning true stops the download.
         */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);

        int getBufferSize();
    }

    private Downloader() {
    }

    /**
     * A reply whose content type is in unacceptableMimeTypes, or whose status is not 200, throws
     * before the file is opened. A stopped or failed download deletes the partial file.
     */
    public static void download(String url, File to, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request; any code other than 200, such as 206 or 304,
            // throws here before any file is touched.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg",
                // so the set must hold lower-case types without parameters.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            // getContentLength gives -1 when the length is unknown or exceeds the int range, so
            // the callback must accept -1 as an unknown total.
            callback.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            boolean complete = false;
            try {
                // The callback's buffer size sets the chunk size, and with it how often onProgress
                // is called.
                byte[] buffer = new byte[callback.getBufferSize()];
                long written = 0;
                boolean stopped = false;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    written += count;
                    stopped = callback.onProgress(written);
                }
                // complete stays false when the callback stops the copy or when read or write
                // throws, so the finally deletes the partial file in both cases; an exception
                // still propagates after the cleanup.
                complete = !stopped;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
