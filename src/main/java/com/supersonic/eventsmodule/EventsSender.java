/*
 * Sends one formatted batch as a UTF-8 JSON POST on AsyncTask's background thread, then hands the
 * outcome to the listener in onPostExecute on the main thread. Only a 200 response counts as
 * success; any exception, including a missing parameter or bad URL, yields false.
 */
package com.supersonic.eventsmodule;

import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts one batch of formatted events in the background; execute(data, url). The listener hears of
 * success (HTTP 200) or failure on the main thread.
 */
public class EventsSender extends AsyncTask<String, Void, Boolean> {

    private IEventsSenderResultListener mListener;

    public EventsSender(IEventsSenderResultListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // The parameters are positional: 0 is the body, 1 is the URL.
            byte[] body = params[0].getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(params[1]).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Other success codes, such as 204, count as failure here.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) {
                // Runs whether the write succeeded or threw, releasing the connection each time.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        mListener.onEventsSenderResult(success);
    }
}
