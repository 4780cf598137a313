/*
 * Sends one JSON POST per task to the backend and parses the reply as a JSON object. Callers
 * override onPostExecute to receive the result. Any failure along the way, from connecting to
 * parsing, is printed and turns into a null result.
 */
package com.pritevia.clashwarmanager.server;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs the params as JSON to the server address + path in the background and hands the parsed
 * reply to onPostExecute on the main thread, or null when there is no answer.
 */
public class Request extends AsyncTask<Void, Void, JSONObject> {

    /**
     * The backend's address, read from the system property "server.url".
     */
    public static String serverUrl() {
        // Setting the property points the app at another backend; without it, the built-in address
        // is used.
        return System.getProperty("server.url", "http://203.0.113.10:8080");
    }

    private String path;
    private JSONObject params;

    public Request(String path, JSONObject params) {
        this.path = path;
        this.params = params;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl() + path).openConnection();
            // Connecting and reading get ten seconds each. A timeout is caught below and ends as a
            // null result.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            // The body is encoded as UTF-8 to match the header. Null params throw here, and the
            // exception becomes a null result.
            out.write(params.toString().getBytes("UTF-8"));
            out.close();

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            connection.disconnect();
            // A reply that is not a JSON object, such as an array or an empty body, also gives
            // null.
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
