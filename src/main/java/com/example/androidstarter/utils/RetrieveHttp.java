package com.example.androidstarter.utils;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One request to the server: execute(url, "GET" or "POST", body, token). A POST sends body as form
 * data; a non-null token goes in the Authorization header. The answer is parsed into a JSONObject.
 * Any failure is thrown from doInBackground, so get() reports it as an ExecutionException.
 */
public class RetrieveHttp extends AsyncTask<String, Void, JSONObject> {

    @Override
    protected JSONObject doInBackground(String... params) {
        try {
            // A space is not allowed in a request line, so any left in the URL goes as %20.
            HttpURLConnection con = (HttpURLConnection) new URL(params[0].replace(" ", "%20")).openConnection();
            con.setRequestMethod(params[1]);
            if (params[3] != null) {
                con.setRequestProperty("Authorization", params[3]);
            }
            if (params[1].equals("POST")) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(params[2].getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            } finally {
                con.disconnect();
            }
            return new JSONObject(answer.toString("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
