/*
 * Static helpers for one GET request. openConnection builds and connects it,
 * hasUnacceptableContentType screens the reply's media type, and downloadToFile streams the body
 * into a ".part" file. That file is renamed to the target once the body is complete. The
 * connection must come from openConnection or be already connected, and downloadToFile always
 * disconnects it, so a connection serves one download.
 */
package com.mivorio.dev127586.app859697;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader: open a connection, check its content type, save its body to a
 * file with progress reports.
 */
public final class HttpUtils {

    /**
     * Told the body's size before the download and the bytes so far every progress interval and
     * at the end; returning true from onProgress cancels the download.
     */
    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);

        int getProgressInterval();
    }

    private HttpUtils() {
    }

    /**
     * Opens and connects a GET request with the given Accept header and, when not null, User-Agent.
     * Never returns null: a bad URL or an unreachable host throws.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        // The cast holds for http and https URLs; another scheme, such as ftp, fails here with
        // ClassCastException.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // connect() throws IOException right away for an unreachable host or a connect timeout.
        connection.connect();
        return connection;
    }

    /**
     * True when the reply's content type, without its parameters, is one of the given types
     * (case does not matter).
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        // A reply without a content type is treated as acceptable.
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        // Parameters are cut off and spaces trimmed, e.g. "text/html; charset=UTF-8" becomes
        // "text/html", which then matches "TEXT/HTML".
        String type = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
        for (String unacceptable : types) {
            if (type.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the body to file through a ".part" file that is renamed when complete, so an
     * unfinished download never looks like a finished one. A cancel from the listener deletes the
     * partial file and returns normally; an IOException (an HTTP error status included) deletes
     * it and is thrown on. The connection is closed in any case.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException {
        File part = new File(file.getPath() + ".part");
        InputStream in = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            // getContentLength is -1 when the length is unknown or exceeds an int, so the listener
            // must accept -1.
            listener.setTotalBytes(connection.getContentLength());
            long interval = listener.getProgressInterval();
            in = connection.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[16 * 1024];
            long bytes = 0;
            long reported = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                bytes += n;
                // reported only advances when a report is made, so reports come at least interval
                // bytes apart. With an interval of 65536 and 16384-byte reads, reports fall at
                // 65536, 131072 and so on. An interval of zero or less reports after every read.
                if (bytes - reported >= interval) {
                    reported = bytes;
                    if (listener.onProgress(bytes)) {
                        // Returning here skips the rename; finally sees complete false and deletes
                        // the part file.
                        return;
                    }
                }
            }
            // A last report is made only for bytes not yet reported, so a body that ends on a
            // report boundary is not reported twice. A cancel here still discards the file.
            if (bytes > reported && listener.onProgress(bytes)) {
                return;
            }
            // The stream is closed before the rename so all written data is in the file. Nulling
            // it stops finally from closing it again.
            out.close();
            out = null;
            if (!part.renameTo(file)) {
                throw new IOException("Unable to rename " + part + " to " + file.getName());
            }
            complete = true;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // already failing or cancelled
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to read
                }
            }
            connection.disconnect();
            // The part file is removed on cancel, on any exception and on a failed rename, so only
            // a completed download leaves a file behind.
            if (!complete) {
                part.delete();
            }
        }
    }
}
