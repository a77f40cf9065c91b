/*
 * Builds the status page URL from a stream URL by keeping its scheme, host and port and setting
 * the path to /7.html, fetches the page on a worker thread and parses its comma list into a
 * MetadataResult. Failures are stored in the error field on the worker and reported from
 * onPostExecute: first onError with the url and code, then onMetadataResult with the shared empty
 * result. A run that is not cancelled therefore ends in onMetadataResult.
 */
package com.dralerio.tembangkenanganoffline;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the listener statistics of a live stream from its SHOUTcast status page
 * (scheme://host:port/7.html). Run with execute(streamUrl).
 */
final class LiveStreamInfoTask extends AsyncTask<String, Void, MetadataResult> implements InfoLoadTask {

    interface Listener {
        void onMetadataResult(MetadataResult result);

        /** code: -1 the page is not the status list, -2 I/O failure, -3 bad url. */
        void onError(String url, int code);
    }

    private final Listener listener;
    /**
     * Written on the worker and read in onPostExecute; AsyncTask makes the worker's writes visible
     * there.
     */
    private String url;
    private int error;

    LiveStreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected MetadataResult doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // A scheme such as "ftp" is reported as a bad url (-3); "https" passes this check.
            if (!stream.getProtocol().startsWith("http")) {
                throw new MalformedURLException(url);
            }
            int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
            URL page = new URL(stream.getProtocol(), stream.getHost(), port, "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast servers answer other agents with the audio stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -1;
                return null;
            }
            MetadataResult result = parse(read(connection.getInputStream()));
            if (result == null) {
                error = -1;
            }
            return result;
        } catch (MalformedURLException | IllegalArgumentException e) {
            error = -3;
        } catch (IOException e) {
            error = -2;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(MetadataResult result) {
        // Every failure path returns null, and each one has set error before returning.
        if (result == null) {
            listener.onError(url, error);
            result = MetadataResult.empty();
        }
        listener.onMetadataResult(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The body is "current,status,peak,max,unique,bitrate,song title", usually inside
     * <html><body>...</body></html>; the song title may hold commas. Null when it is not that list.
     */
    private static MetadataResult parse(String body) {
        // Tags are stripped and the text is split at its first six commas only.
        // "<html><body>12,1,40,100,9,128,Song, Live</body></html>" gives the numbers 12, 1, 40,
        // 100, 9 and 128 and the title "Song, Live".
        String[] parts = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means the page is not the status list.
        if (parts.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // A non-number in any of the first six fields makes the whole page count as not
                // the list (-1).
                numbers[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new MetadataResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], parts[6]);
    }
}
