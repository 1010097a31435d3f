/*
 * Fetches the SHOUTcast status page at the stream's host and port with an HTTP GET in the
 * background, keeping the stream uri and a negative error code in fields. Back on the main thread,
 * it parses the page with StreamStatus.parse. Every failure reaches the listener as onError
 * followed by onStreamStatus with the empty status, so each completed lookup ends with exactly one
 * onStreamStatus.
 */
package com.mivorio.dev842139.app982151;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Looks up the status of a live stream: fetches the SHOUTcast status page (7.html) of the stream's
 * server and hands the parsed StreamStatus to its AudioLoadListener.
 */
final class AudioLoadCallbacks extends MetadataTask<String, String> {

    /**
     * Receives the result of the lookup on the main thread.
     */
    interface AudioLoadListener {

        /**
         * @param status the stream's status; StreamStatus.empty() after a failure.
         */
        void onStreamStatus(StreamStatus status);

        /**
         * Called before onStreamStatus(StreamStatus.empty()) when the lookup fails.
         * @param uri the stream uri that was looked up.
         * @param code -1 or -3 when the uri can't give a status (pages remember it and don't ask
         *             again), another negative code when the failure may pass.
         */
        void onError(String uri, int code);
    }

    // Malformed uri, or a host that can't be reached.
    static final int ERROR_BAD_URL = -1;
    // Timeout or other I/O failure, which may pass.
    private static final int ERROR_IO = -2;
    // The server answered, but not with a status page.
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MS = 10000;
    // A status page is a few hundred bytes; a server that streams audio here is not read further.
    private static final int MAX_PAGE_CHARS = 16384;
    // SHOUTcast servers give 7.html only to browsers.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

    final AudioLoadListener listener;
    private String uri;
    /**
     * Set on every path where doInBackground returns null, so onPostExecute never reports its
     * default 0.
     */
    private int errorCode;

    AudioLoadCallbacks(AudioLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Fetches the status page.
     * @param params the stream uri, e.g. http://host:8000/;stream.mp3.
     * @return the page, or null with errorCode set.
     */
    @Override
    protected String doInBackground(String... params) {
        uri = params[0];
        URL statusUrl;
        try {
            // The status page is 7.html at the root of the stream's host and port.
            URL url = new URL(uri);
            // Also lets "https" through; an "ftp" uri or one with an empty host ends as
            // ERROR_BAD_URL.
            if (!url.getProtocol().startsWith("http") || url.getHost().length() == 0) {
                errorCode = ERROR_BAD_URL;
                return null;
            }
            statusUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            errorCode = ERROR_BAD_URL;
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Any answer other than 200 counts as no status page rather than as an I/O failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NOT_STATUS_PAGE;
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                Reader reader = new InputStreamReader(in, "UTF-8");
                StringBuilder page = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                // The limit is checked before each read of up to 1024 chars, so a page can reach
                // 16383 + 1024 = 17407 chars.
                while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
                return page.toString();
            } finally {
                in.close();
            }
        } catch (UnknownHostException e) {
            // These three IOException subclasses must stay ahead of the general catch. A host that
            // can't be resolved, refuses the connection or can't be routed to counts as a bad uri,
            // not a passing failure.
            errorCode = ERROR_BAD_URL;
        } catch (ConnectException e) {
            errorCode = ERROR_BAD_URL;
        } catch (NoRouteToHostException e) {
            errorCode = ERROR_BAD_URL;
        } catch (IOException e) {
            // Includes connect and read timeouts, which may pass.
            errorCode = ERROR_IO;
        } finally {
            if (connection != null) {
                // Also runs after the page has been returned, once its stream is closed.
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Runs on the main thread, and only when the task was not cancelled.
     */
    @Override
    protected void onPostExecute(String html) {
        if (html != null) {
            StreamStatus status = StreamStatus.parse(html);
            // Compared by identity, so only the very instance StreamStatus.empty() returns counts
            // as an unparsable page.
            if (status != StreamStatus.empty()) {
                listener.onStreamStatus(status);
                return;
            }
            // A page that was fetched but not parsed is reported like a non-200 answer.
            errorCode = ERROR_NOT_STATUS_PAGE;
        }
        listener.onError(uri, errorCode);
        // The empty status still lets the page replace its progress dialog with the info dialog.
        listener.onStreamStatus(StreamStatus.empty());
    }
}
