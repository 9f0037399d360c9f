/*
 * Downloads one URL to a local file on a background thread, resuming from the bytes already on
 * disk when the server honours a byte range. doInBackground first sends a HEAD request through
 * requestContentLength, which follows temporary and permanent redirects and stores the final url
 * and the total size in fields; the GET then reuses that url. Progress reaches the UI thread
 * through onProgressUpdate, where a cursor of 0 means start, and onPostExecute hands the result
 * code and message to the listener. The parameters are the URL, the target path and, optionally,
 * an expected MD5.
 */
package cn.m4399.single;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.Logger;
import cn.m4399.single.support.ProgressListener;
import cn.m4399.single.support.ResourceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An abstracted asynchronous task for downloading file.
 */
public class FileDownloadTask extends AsyncTask<String, Long, AlResult<Void>> {

    private final ProgressListener<Void> listener;
    private long contentLength = 0;
    private String url;

    public FileDownloadTask(ProgressListener<Void> listener) {
        this.listener = listener;
    }

    /**
     * Sets url and contentLength as side effects and returns true only on a 200 answer, reached
     * directly or after redirects. Each redirect recurses with the Location value; a redirect
     * without Location, or any exception, gives false. A missing or non-numeric Content-Length
     * makes parseLong throw inside the try, so that also gives false.
     */
    private boolean requestContentLength(final String url) {
        boolean succeed = false;

        HttpURLConnection conn = null;
        try {
            conn = openConnection(url);
            conn.setRequestMethod("HEAD");
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                this.url = url;
                contentLength = Long.parseLong(conn.getHeaderField("Content-Length"));
                succeed = true;
            }
            else if (code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_MOVED_PERM) {
                this.url = conn.getHeaderField("Location");
                if (!TextUtils.isEmpty(this.url)) {
                    // Try again to get the content-length.
                    succeed = requestContentLength(this.url);
                }
            }
        } catch (Exception e) {
            Logger.warning("Get file content length failed: %s, %s", url, e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return succeed;
    }

    @Override
    protected void onPostExecute(AlResult<Void> result) {
        if (listener != null) {
            listener.onFinished(result.getCode(), result.getMessage(), null);
        } else {
            Logger.debugObject("Download finished, but Downloader listener is null!");
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // values[0] is the byte count so far and values[1] the total; debug logging fires only
        // when the count is a multiple of 100.
        Long cursor = values[0];

        if (Logger.isDebugEnabled() && cursor % 100 == 0)
            Logger.debug("Downloading: %s, %s", cursor, values[1]);

        if (listener != null) {
            // The 0 cursor published before the read loop maps to onStart; every later update,
            // including the last, maps to onProgress.
            if (cursor == 0) {
                listener.onStart();
            } else {
                listener.onProgress(values[0], values[1]);
            }
        }
    }

    @Override
    protected AlResult<Void> doInBackground(String... params) {
        AlResult<Void> result;
        File file = new File(params[1]);
        // Bytes already in the file count as downloaded, so an interrupted download resumes. The
        // file is opened in append mode below when the server answers with the range.
        long downloadedBytes = file.exists() ? file.length() : 0;

        // Must run before the GET, because it fills url (possibly a redirect target) and
        // contentLength, which the code below uses.
        boolean succeed = requestContentLength(params[0]);
        Logger.debug("+++++++++: %s, %s, %s, %s",
                file, downloadedBytes, url, contentLength);

        // Result codes in this method: 3 for any failure, -1 when the file is already complete, 0
        // for a successful download.
        if (!succeed || 0 == contentLength) {
            return new AlResult<>(
                    3,
                    false,
                    ResourceUtils.string("m4399single_support_download_error_head"));
        }

        // Completeness is judged by length alone: a 1000-byte file against a Content-Length of
        // 1000 skips the network entirely and is not MD5-checked.
        if (contentLength == downloadedBytes) {
            result = new AlResult<>(
                    -1,
                    true,
                    ResourceUtils.string("m4399single_support_download_success_already"));
        } else {
            InputStream is = null;
            FileOutputStream os = null;
            try {
                HttpURLConnection conn = openConnection(url);
                conn.setReadTimeout(30000);
                conn.setRequestMethod("GET");
                // The request asks for the bytes from the current file length onward. A server
                // that ignores the range answers 200 with the whole file, which starts the file anew.
                conn.setRequestProperty("Range",
                        "bytes=" + downloadedBytes + "-" + contentLength);

                is = conn.getInputStream();
                // A 206 means the server sent only the missing tail, so the stream appends. Any
                // other status rewrites from zero and the counter restarts: 400 bytes on disk with
                // a 200 answer give a fresh file whose progress starts at 0.
                boolean partial = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                if (!partial) {
                    downloadedBytes = 0;
                }
                os = new FileOutputStream(file, partial);

                byte buffer[] = new byte[16 * 1024];
                int byteCount;
                // Announces the start before any bytes are read; the listener's onStart comes from
                // this zero.
                publishProgress(0L, contentLength);
                while ((byteCount = is.read(buffer)) != -1) {
                    os.write(buffer, 0, byteCount);
                    downloadedBytes += byteCount;
                    publishProgress(downloadedBytes, contentLength);
                }

                if (Logger.isDebugEnabled())
                    Logger.debug("+++++++++: md5sum: %s", DigestUtils.computeFileMd5(file));

                // The MD5 check runs only when a third parameter is given, and a mismatch deletes
                // the whole file, so the next attempt starts from zero.
                if (params.length == 3 && !DigestUtils.verifyFileMd5(params[1], params[2])) {
                    file.delete();
                    result = new AlResult<>(
                            3,
                            false,
                            ResourceUtils.string("m4399single_support_download_error_md5")
                    );
                } else {
                    result = new AlResult<>(
                            0,
                            true,
                            ResourceUtils.string("m4399single_support_download_success")
                    );
                }
            } catch (Exception e) {
                Logger.warning("Download file failed: %s, %s", url, e.getMessage());
                result = new AlResult<>(
                        3,
                        false,
                        ResourceUtils.string("m4399single_support_download_error_io")
                );
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException e) {
                    Logger.warning("Close stream failed: %s, %s", url, e.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * Sets only the connect timeout; the caller adds a read timeout for the GET alone, so the HEAD
     * request keeps the platform default.
     */
    private HttpURLConnection openConnection(String url) throws IOException {
        // HTTPS connections keep the platform's default certificate and host name checks.
        HttpURLConnection result = (HttpURLConnection) new URL(url).openConnection();

        result.setConnectTimeout(30000);

        result.setRequestProperty("Charset", "UTF-8");
        // Encoding of downloading file is always "identity" when the value of
        // Accept-Encoding is empty.
        result.setRequestProperty("Accept-Encoding", "");

        return result;
    }
}
