/*
 * Streams an HTTP response body into a file, checking the status code and media type before any
 * byte is written, and reports progress every interval bytes so the listener can stop the
 * transfer. The listener gets the total first, its interval is then read once, and onProgress runs
 * from the read loop. Any failure or stop deletes the target file, and the connection is always
 * disconnected.
 */
package id.pritafen.jaiponganfull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads one URL to a file with an HTTP GET.
 */
final class Downloader {
    interface ProgressListener {
        void setTotalBytes(long totalBytes);

        int getProgressInterval();

        /**
         * @return true to stop the download; the partial file is then removed.
         */
        boolean onProgress(long bytesRead);
    }

    private Downloader() {
    }

    /**
     * @throws IOException for a failed request, an answer that is not 2xx, or a Content-Type in
     *                     unacceptableMimeTypes. A body that fails midway removes the partial file.
     */
    static void download(String uri, File target, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Only 200 to 299 pass; a 404, for example, throws before the target file is opened,
            // so no existing file is truncated.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped, so 'audio/mpeg; charset=x' is compared as
                // 'audio/mpeg'; the match is exact and case-sensitive.
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }
            // getContentLength gives -1 when the server sends no length, and the listener gets
            // that -1 as is.
            listener.setTotalBytes(connection.getContentLength());
            // At least 1, so an interval of 0 or less reports after every read instead of never
            // moving nextReport forward.
            long interval = Math.max(1, listener.getProgressInterval());
            boolean stopped = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long bytesRead = 0;
                long nextReport = interval;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    if (bytesRead >= nextReport) {
                        // Moves one interval per report even when a read crossed several: with
                        // interval 1000 and 8192-byte reads, reports come at 8192 (next 2000) and
                        // 16384 (next 3000), so every read reports.
                        nextReport += interval;
                        if (listener.onProgress(bytesRead)) {
                            stopped = true;
                            break;
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // Also reached when the FileOutputStream can't be opened; the partial or empty
                // file is removed and the same exception is rethrown.
                target.delete();
                throw e;
            }
            // A stop returns normally after deleting the file; the caller learns of it only
            // through its own onProgress answer.
            if (stopped) {
                target.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
