package com.velmetec.trackback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Posts form-encoded bodies (the photo uploads) and returns the server's answer.
public class serverHandler {

    // POSTs body as application/x-www-form-urlencoded to url and returns the response text.
    // Throws IOException on a connection failure or a non-2xx status.
    public static String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] bytes = body.getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream os = connection.getOutputStream();
            os.write(bytes);
            os.close();

            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("POST " + url + " answered " + code);
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    // The whole text of a response.
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
