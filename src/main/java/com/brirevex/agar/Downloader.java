/*
 * Runs single-file HTTP downloads through SlowOperations. Each job sends a conditional GET using
 * the stored ETag and streams the body into a ".tmp" file beside the target. It enforces maxsize
 * and renames the temporary file into place on success. The Finished callback then gets complete
 * with the new ETag, or error with the exception.
 */
package com.brirevex.agar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class Downloader {
    interface Finished {
        /**
         * Receives the ETag to store for the next request, which is the old one on a 304 and may
         * be null when the server sends none.
         */
        void complete(String etag);
        void error(Exception e);
    }
    static class SizeExceeded extends Exception {
        private static final long serialVersionUID = -6746198903971231798L;
    }

    static class WorkItem {
        File file;
        String url;
        int maxsize;
        Finished completion;
        String etag;
        WorkItem(String url, File file, Finished completion, int maxsize, String etag) {
            this.url = url;
            this.file = file;
            this.completion = completion;
            this.maxsize = maxsize;
            this.etag = etag;
        }
        @Override
        public boolean equals(Object rhs) {
            if (rhs instanceof WorkItem == false)
                return false;
            // Two items count as equal when they target the same file, whatever their URL or
            // callback.
            return file.equals(((WorkItem)rhs).file);
        }
        @Override
        public String toString() {
            return String.format("WorkItem: %s from %s", file, url);
        }
    }

    static void download(String url, File file, int maxsize, Finished completion, String etag) {
        WorkItem item = new WorkItem(url, file, completion, maxsize, etag);
        SlowOperations.call(new DownloadOneItem(item), 0, true);
    }

    // runs via SlowOperations
    private static class DownloadOneItem implements Runnable {
        WorkItem work;
        DownloadOneItem(WorkItem w) {
            work = w;
        }
        @Override
        public boolean equals(Object rhs) {
            if (rhs instanceof DownloadOneItem == false)
                return false;
            // Equality follows the wrapped WorkItem, so two jobs for the same file compare equal.
            return work.equals(((DownloadOneItem)rhs).work);
        }

        public void run() {
            // When downloading is not allowed now, the job ends without calling either completion
            // method.
            if (Agar.shouldDownloadNow() == false)
                return;
            HttpURLConnection urlConnection = null;
            FileOutputStream fos = null;
            File outfile = null;
            try {
                URL url = new URL(work.url);
                urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setUseCaches(false);
                if (work.etag != null) {
                    urlConnection.setRequestProperty("If-None-Match", work.etag);
                }
                // A 304 reply is short-circuited only when a callback exists, and it reports the
                // ETag that was sent.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED && work.completion != null) {
                    Agar.LogDebug("Server says not modified for %s", work.url);
                    work.completion.complete(work.etag);
                    return;
                }
                String etag = urlConnection.getHeaderField("ETag");
                InputStream inputStream = urlConnection.getInputStream();
                // getContentLength is -1 when the length is unknown, so this check passes and the
                // byte count in the loop enforces the limit instead.
                if (urlConnection.getContentLength() > work.maxsize)
                    throw new SizeExceeded();

                Agar.mDataDirectory.mkdirs();
                // Writing to a sibling ".tmp" file keeps a partial body out of the target path.
                outfile = new File(work.file.getAbsolutePath() + ".tmp");
                fos = new FileOutputStream(outfile);
                byte [] ffbuffer = new byte[8192];
                int n;
                int nTotal = 0;
                while ((n = inputStream.read(ffbuffer, 0, ffbuffer.length)) != -1) {
                    fos.write(ffbuffer, 0, n);
                    nTotal += n;
                    // With maxsize 10000, two full reads total 16384 bytes and throw here; the
                    // partial temp file is deleted in finally.
                    if (nTotal > work.maxsize)
                        throw new SizeExceeded();
                }
                fos.close();
                // Nulling fos and outfile after success stops finally from closing or deleting
                // them a second time.
                fos = null;
                outfile.renameTo(work.file);
                outfile = null;
                if (work.completion != null) {
                    work.completion.complete(etag);
                }
            } catch (Exception x) {
                // IOExceptions are logged by message only, while anything else is logged with its
                // stack trace; both go to error().
                if (x instanceof IOException)
                    Agar.LogDebug("Downloader error %s", x.toString());
                else
                    Agar.LogDebug("Exception in downloader", x);
                if (work.completion != null)
                    work.completion.error(x);
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
                if (outfile != null) {  // non-null == abort, so delete partial
                    outfile.delete();
                }
            }
        }
    }
}
