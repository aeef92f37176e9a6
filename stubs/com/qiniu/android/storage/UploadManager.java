// Stand-in for the Qiniu upload SDK (the Qiniu cloud cannot be had). It uploads the file for
// real, to the local API server (stubs/server): POST <url>?token=<token>[&key=<key>] with the file
// bytes as the body, where <url> is the Java system property "wn.upload.url", else
// "wn.server" + "/upload", else http://127.0.0.1:8080/upload. The server's JSON reply
// ({"ret":"success","key":name}) is handed to complete() on the main thread, or null when the
// upload failed.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class UploadManager {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Uploads the file at filePath under key (null: the server names it) with the upload token. */
    public void put(final String filePath, final String key, final String token,
                    final UpCompletionHandler completionHandler, Object options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseInfo info;
                JSONObject response = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(uploadUrl(key, token)).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    copy(new FileInputStream(filePath), connection.getOutputStream());
                    int status = connection.getResponseCode();
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    if (in != null) {
                        copy(in, body);
                    }
                    connection.disconnect();
                    info = new ResponseInfo(status, status == 200 ? null : body.toString("UTF-8"));
                    if (status == 200) {
                        response = new JSONObject(body.toString("UTF-8"));
                    }
                } catch (IOException | JSONException e) {
                    info = new ResponseInfo(-1, e.toString());
                }
                final ResponseInfo finalInfo = info;
                final JSONObject finalResponse = response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        completionHandler.complete(key, finalInfo, finalResponse);
                    }
                });
            }
        }).start();
    }

    private static String uploadUrl(String key, String token) throws IOException {
        String url = System.getProperty("wn.upload.url");
        if (url == null) {
            url = System.getProperty("wn.server", "http://127.0.0.1:8080") + "/upload";
        }
        url += "?token=" + URLEncoder.encode(token == null ? "" : token, "UTF-8");
        if (key != null) {
            url += "&key=" + URLEncoder.encode(key, "UTF-8");
        }
        return url;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
