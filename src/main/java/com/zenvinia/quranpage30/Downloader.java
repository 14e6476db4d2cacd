/*
 * Downloads one URL into a file over HTTP with a blocking call, so it must run off the main
 * thread. It sends the Accept header, rejects non-2xx codes and unwanted content types, then
 * streams in 8 KB reads into a ".part" file. The ProgressListener gets the total first, then gives
 * the reporting interval, and gets progress calls that can cancel the transfer. Only a complete,
 * uncancelled transfer is renamed to the destination.
 */
package com.zenvinia.quranpage30;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP. The bytes go to a ".part" sibling that becomes the file
 * only when the download is complete; an error or a cancel leaves no file behind.
 */
public final class Downloader {
    public interface ProgressListener {
        /** Bytes between progress calls; asked after setTotalBytes. */
        int getProgressInterval();

        /** The Content-Length, or -1 when the server does not tell. */
        void setTotalBytes(long totalBytes);

        /** Returns true when the download is to stop. */
        boolean onProgress(long progressBytes);
    }

    private Downloader() {
    }

    public static void download(String fromUri, File destFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // The part file sits next to the destination, so the final rename stays in one directory.
        File partFile = new File(destFile.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any 2xx code passes, 206 included; a redirect that is not followed (3xx) or an error
            // code throws before any file is made.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength is an int, and it gives -1 both when the header is missing and when
            // the length does not fit.
            listener.setTotalBytes(connection.getContentLength());
            // The interval is asked for only after the total is known, so the listener can derive
            // it from the size.
            int interval = listener.getProgressInterval();
            // The result of mkdirs is ignored; a missing directory surfaces as an IOException when
            // the part file is opened.
            destFile.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[8192];
                long loaded = 0;
                long reported = 0;
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    loaded += n;
                    // reported moves to loaded at each call. With 8192-byte reads and an interval
                    // of 20000, calls come at 24576 bytes, then at 49152. An interval of 0 reports
                    // after every read.
                    if (loaded - reported >= interval) {
                        reported = loaded;
                        cancelled = listener.onProgress(loaded);
                    }
                }
                if (!cancelled) {
                    // One last call always reports the full count, and returning true from it
                    // still discards the complete part file.
                    cancelled = listener.onProgress(loaded);
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // A cancel returns normally and leaves no file, so a caller learns of it only
                // through its own listener.
                partFile.delete();
            } else if (!partFile.renameTo(destFile)) {
                throw new IOException("Unable to write " + destFile);
            }
        } catch (IOException e) {
            // On any I/O failure, the rename included, the partial bytes are removed before the
            // exception goes on to the caller.
            partFile.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }
}
