/*
 * Sends one HTTP request to the push API for each call of call. An AsyncTask reports the start to
 * the callback, runs send in the background, and then hands the Response to the callback. send
 * sets a JSON Accept header, adds basic authentication from the shared instance when asked, writes
 * any body as UTF-8 JSON, and reads the body or the error stream. Failures never escape send; they
 * come back as a Response that carries a NotificareError.
 */
package re.notifica.api;

import android.os.AsyncTask;
import android.util.Base64;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import re.notifica.Notificare;
import re.notifica.NotificareError;

/**
 * An HTTP request to the push API, sent off the main thread. The callback hears of its start and
 * its Response on the main thread.
 */
public class Request {

    private URL url;
    private String method;
    private boolean withCredentials;
    private JSONObject body;
    private Callback callback;

    /**
     * @param withCredentials sends the app's key and secret as HTTP basic authentication
     */
    public Request(URL url, String method, boolean withCredentials, JSONObject body, Callback callback) {
        this.url = url;
        this.method = method;
        this.withCredentials = withCredentials;
        this.body = body;
        this.callback = callback;
    }

    /**
     * Each call starts a new task, so calling twice sends the request twice.
     */
    public void call() {
        new AsyncTask<Void, Void, Response>() {
            @Override
            protected void onPreExecute() {
                // Runs on the thread that called call, before the background send starts.
                callback.onStart();
            }

            @Override
            protected Response doInBackground(Void... params) {
                return send();
            }

            @Override
            protected void onPostExecute(Response response) {
                callback.onCompleted(response);
            }
        }.execute();
    }

    private Response send() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (withCredentials) {
                // Read at send time from the shared instance, so the key and secret of the latest
                // launch are used. Key "k" and secret "s" give "Basic " followed by the base64 of
                // "k:s".
                String credentials = Notificare.shared().getApplicationKey() + ":" + Notificare.shared().getApplicationSecret();
                // NO_WRAP keeps the base64 on one line, because a line break would end the header.
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Closing the stream finishes the body before the response code is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
            }

            int responseCode = connection.getResponseCode();
            // 200 and 204 count as success; 304 or 404 make an error Response.
            boolean success = responseCode >= 200 && responseCode < 300;
            // A non-2xx status reads the error stream, which can be null; read then returns an
            // empty string.
            String responseString = read(success ? connection.getInputStream() : connection.getErrorStream());
            // A 404 on the info fetch, for example, gives "HTTP 404 GET /application/info".
            NotificareError error = success ? null : new NotificareError("HTTP " + responseCode + " " + method + " " + url.getPath());
            return new Response(responseCode, responseString, error);
        } catch (IOException e) {
            // Code 0 and a null body mark a failure before any status was read.
            return new Response(0, null, new NotificareError(e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads to the end in 4096-byte chunks, decodes the bytes as UTF-8, and closes the stream even
     * when a read fails.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
