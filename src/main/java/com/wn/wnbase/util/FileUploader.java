/*
 * Sends one input stream to a URL as a single multipart/form-data POST on the calling thread, and
 * reports start, progress, success or error through an UploadListener. upload() writes the part
 * header, copies the stream in 8 KB chunks while checking the cancel flag and reporting progress,
 * writes the closing boundary, then reads the response. Only HTTP 200 with a JSON body whose
 * "code" is "success" counts as success; other responses and caught exceptions reach onError with
 * a code string and a localized message. Because upload() blocks until the response arrives,
 * cancel() takes effect when called while the copy loop runs, for example from another thread or
 * from onProgress.
 */
package com.wn.wnbase.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

import customer.codec.IoUtils;
import customer.parse.JsonUtils;
import com.wn.customer.R;

/**
 * File Uploader util.
 */
public class FileUploader {

  /** boundary string. */
  private static final String boundary = UUID.randomUUID().toString();

  /**
   * The flag is reset once a cancelled upload has stopped, so later uploads on the same instance
   * run normally.
   */
  private boolean cancelled;

  /**
   * Control the upload procedure. This could be used to cancel the upload
   * action.
   */
  public void cancel() {
    // The flag is read only after each chunk is written, so the upload stops at the next chunk
    // boundary, not at once.
    this.cancelled = true;
  }

  /**
   * Upload the file to the server. The result is reported to the listener.
   */
  public void upload(Context context, InputStream inputStream, String fileName, String urlText, String name, String mimeType,
                    UploadListener listener, Object userData) {
    // onStart is sent before the URL is parsed, so a malformed URL still produces onStart followed
    // by onError.
    if (listener != null) {
      listener.onStart(userData);
    }

    long startTime = System.currentTimeMillis();
    HttpURLConnection conn = null;
    
    try {
      // Construct the connection object.
      java.net.URL url = new java.net.URL(urlText);
      conn = (HttpURLConnection)url.openConnection();

      // Setting timeout and connection parameters.
      conn.setReadTimeout(10 * 1000);
      conn.setConnectTimeout(10 * 1000);
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setUseCaches(false);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Charset", "utf-8");
      conn.setRequestProperty("connection", "keep-alive");

      // Set the request header..
      conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

      // Start sending the file.
      DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
      StringBuffer sb = new StringBuffer();

      // Prepare form-data sample:
      // --boundary
      // Content-Disposition: form-data; name="name"; filename="img.jpg"
      // Content-Type: image/jpeg
      // <empty line>
      // 图片二进制流
      // <empty line>
      sb.append("--").append(boundary).append("\r\n");
      // The empty line appended after Content-Type ends the part headers, so the file bytes
      // written next form the part body.
      sb.append("Content-Disposition:form-data; ")
        .append("name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n");
      sb.append("Content-Type:" + mimeType + "\r\n").append("\r\n");
      
      // getBytes() encodes the header with the platform default charset.
      dos.write(sb.toString().getBytes());

      
      // available() is read before any byte is consumed, and that one value is passed as the total
      // to every onProgress call, while totalTransformed counts the bytes actually written.
      int length = inputStream.available();
      byte[] cached = new byte[8192];
      int totalTransformed = 0;
      int read = 0;
      long last = System.currentTimeMillis();
      while ((read = inputStream.read(cached)) != -1) {
        totalTransformed += read;
        dos.write(cached, 0, read);
        
        if (cancelled) {
          // The finally block still runs after the return below, closing the input quietly once
          // more and disconnecting; no response is read on this path.
          cancelled = false;
          inputStream.close();

          dos.flush();
          dos.close();

          if (listener != null) {
            listener.onError("upload_cancelled", context.getString(R.string.upload_cancelled), userData);
          }
          return;
        }
        
        // notify listener of the progress..
        long current = System.currentTimeMillis();
        // Progress is throttled to at most one report per 2 ms: with last at 1000, a chunk
        // finished at 1001 is silent and one finished at 1002 is reported.
        if (current >= last + 2) {
          last = current;
          // Notify the upload progress.
          if (listener != null) {
            listener.onProgress(length, totalTransformed, userData);
          }
        }
      }
      
      // Close stream
      inputStream.close();
      // Notify the progress...
      if (listener != null) {
        // After a full copy this report is sent regardless of the throttle, so the listener sees
        // the final count even if the last chunk fell inside the 2 ms window.
        listener.onProgress(length, totalTransformed, userData);
      }
      
      // Prepare the end
      dos.write("\r\n".getBytes());
      // The CRLF ends the file part and the boundary followed by "--" closes the multipart body;
      // it must use the same boundary as the Content-Type header.
      dos.write(("--" + boundary + "--\r\n").getBytes());
      dos.flush();
      
      // Response..
      int tmp = conn.getResponseCode();
      // Elapsed time is truncated to whole seconds and only logged.
      int time = (int)((System.currentTimeMillis()-startTime) / 1000);
      Log.d("FileUploaderUtil", "response code:" + tmp + " total time used: " + time);

      if (tmp == 200) {
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The response bytes are collected first and then decoded as UTF-8.
        while ((tmp = in.read()) != -1) {
          buffer.write(tmp);
        }
        in.close();

        final String resultText = buffer.toString("UTF-8");
        Log.d("FileUploaderUtil", "upload success " + resultText);
        try {
          JSONObject jsonObj = JsonUtils.toJsonObject(resultText);
          String msg = jsonObj.getString("code");
          // Only a "code" of exactly "success" returns here; a missing key makes getString throw,
          // which is logged and falls through to the server_error report below.
          if (msg!= null && msg.equals("success")){
            if (listener != null) {
              Log.d("FileUploaderUtil", "upload success " + urlText);
              // The listener receives the uploaded file name as its result, not the server's
              // response text.
              listener.onSuccess(fileName,userData);
            }
            return;
          }
        } catch (Exception e) {
          Log.e("FileUploaderUtil", "Parse reponse from server failure. " + e.toString());
        }
        if (listener != null) {
          listener.onError("server_error", context.getString(R.string.server_error), userData);
        }
        
      } else {
        // Any status other than 200, including other 2xx codes, is reported as server_error
        // without reading the body.
        Log.e("FileUploaderUtil", "Server error. Response code = " + tmp);
        if (listener != null) {
          listener.onError("server_error", context.getString(R.string.server_error), userData);
        }
        Log.e("FileUploaderUtil", "Server error. Response code = " + tmp);
      }
    } catch (MalformedURLException e) {
      Log.e("FileUploaderUtil", "MalformedURLException = " + urlText + " " + e.getMessage());
      if (listener != null) {
        listener.onError("server_error", context.getString(R.string.server_error), userData);
      }
    } catch (IOException e) {
      // Connection and stream failures share the server_error code with rejected responses.
      Log.e("FileUploaderUtil", "IOException = " + urlText + " " + e.getMessage());
      if (listener != null) {
        listener.onError("server_error", context.getString(R.string.server_error), userData);
      }
    } finally {
      // Runs on every path, including the cancel return and caught exceptions, so upload() closes
      // the caller's stream and releases the connection.
      IoUtils.closeQuietly(inputStream);
      if (conn != null) {
        conn.disconnect();
      }
    }
  }
  
  public interface UploadListener {
    /**
     * total is the available() value taken before the copy; amount is the number of bytes written
     * so far.
     */
    void onProgress(int total, int amount, Object userData);
    void onStart(Object userData);
    void onSuccess(String result, Object userData);
    void onError(String errorCode, String errMsg, Object userData);
  }
}
