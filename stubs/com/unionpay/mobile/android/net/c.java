// Stand-in for the UnionPay plugin's HTTP connection (the plugin cannot be had): it sends the
// request d with HttpURLConnection. a() answers 0 on HTTP 200, 1 without an address, else the
// HTTP status or -1 on an I/O failure; b() and c() give the reply as bytes and as UTF-8 text.
package com.unionpay.mobile.android.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class c {
    private final d request;
    private byte[] reply;

    public c(d request) {
        this.request = request;
    }

    public int a() {
        if (request.url == null || request.url.length() == 0) {
            return 1;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            for (Map.Entry<String, String> field : request.headers.entrySet()) {
                connection.setRequestProperty(field.getKey(), field.getValue());
            }
            if (request.method == 1 || request.body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write((request.body == null ? "" : request.body).getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return status;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            reply = bytes.toByteArray();
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public byte[] b() {
        return reply;
    }

    public String c() {
        return reply == null ? null : new String(reply, StandardCharsets.UTF_8);
    }
}
