/*
 * Sends one local file to an HTTP endpoint as a single-part multipart/form-data POST and reports
 * progress and outcome to an optional UploadListener. The constructor stores the path, file name,
 * URL and listener, and takes the application Context used to look up error text. upload then does
 * all the work on the calling thread and blocks until the server's reply has been read. The reply
 * is expected to be a JSON object: its code field must equal "success", and its file field becomes
 * the URL passed to onSuccess. Every other outcome ends in onError with a short reason tag and a
 * localized message.
 */
package com.wn.wnbase.managers;

import android.content.Context;
import android.util.Log;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.StringUtils;
import com.wn.customer.R;
import customer.codec.IoUtils;
import customer.parse.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

public class FileUploader {
    /**
     * Callback order from upload: onStart once the source file is confirmed, repeated onProgress
     * calls with byte counts while streaming, then onSuccess or onError. An unusable source path
     * gets onError without any onStart.
     */
    public interface UploadListener {

        void onStart(FileUploader fileUploader, Object userData);

        void onProgress(FileUploader fileUploader, int fileSize, int uploadedSize, Object userData);

        void onSuccess(FileUploader fileUploader, String downloadUrl, Object userData);

        void onError(FileUploader fileUploader, String reason, String errorDetails, Object userData);
    }

    private UploadListener listener;
    /**
     * Checked after each chunk is written; once it is true the upload stops and reports
     * "upload_cancelled".
     */
    private boolean cancelled;
    private String    fileName;
    private String    sourcePath;
    private Context   context;
    private String    uploadUrl;

    /**
     * Static, so one random boundary is generated when the class loads and is reused by every
     * upload. Its 36-character length feeds the trailer size counted below.
     */
    private final static String boundary = UUID.randomUUID().toString();

    /**
     * @param sourcePath The source file path.
     * @param fileName   The file name.
     * @param uploadUrl  Upload URL.
     */
    public FileUploader(String sourcePath, String fileName, String uploadUrl, UploadListener listener) {
        this.sourcePath = StringUtils.normalizePath(sourcePath);
        this.uploadUrl = uploadUrl;
        cancelled = false;
        this.fileName = fileName;
        this.listener = listener;
        // Used only to resolve the localized error strings passed to onError.
        this.context = WNBaseApplication.getInstance();
        Log.d("WNUploadFileManager", "Create  WNFileUploader.");
    }

    /**
     * Upload the source file to the destinate URL.
     */
    public void upload(Object userData, String paramName, String fileMime) {
        // Each read moves up to 8192 bytes; a 10,000-byte file goes out as 8192 bytes and then
        // 1808.
        int BUFF_SIZE = 8192; // 8KB

        sourcePath = StringUtils.normalizePath(sourcePath);
        // A null from normalizePath is treated as an unusable path and reported before onStart.
        if (sourcePath == null) {
            if (listener != null) {
                listener.onError(this, "bad_souce_file", context.getString(R.string.bad_source_file),
                        userData);
            }
            Log.e("WNUploadFileManager", "Source file is not found. path = " + sourcePath);
            return;
        }

        File sourceFile = new File(sourcePath);
        // Rejects missing paths and directories alike, since isFile is false for both.
        if (!sourceFile.isFile()) {
            if (listener != null) {
                listener.onError(this, "bad_souce_file", context.getString(R.string.bad_source_file),
                        userData);
            }
            Log.e("WNUploadFileManager", "Source file is not found. path = " + sourcePath);
            return;
        }

        if (listener != null) {
            listener.onStart(this, userData);
        }

        // Start time for the total duration that is logged once the response code arrives, in
        // whole seconds because of the integer division.
        long timeCost = System.currentTimeMillis();

        InputStream fileReader = null;
        InputStream in = null;
        HttpURLConnection httpURLConnection = null;
        URL url = null;
        try {
            url = new URL(uploadUrl);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setConnectTimeout(10000);
            // 允许输入流
            httpURLConnection.setDoInput(true);
            // 允许输出流
            httpURLConnection.setDoOutput(true);
            // 不允许使用缓存
            httpURLConnection.setUseCaches(false);
            // 请求方式
            httpURLConnection.setRequestMethod("POST");
            // 设置编码
            httpURLConnection.setRequestProperty("Charset", "utf-8");
            httpURLConnection.setRequestProperty("connection", "keep-alive");
            httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            StringBuffer sb = new StringBuffer();
            sb.append("--").append(boundary).append("\r\n");
            sb.append("Content-Disposition:form-data; name=\"" + paramName + "\"; filename=\"" + fileName + "\"\r\n");
            sb.append("Content-Type:" + fileMime + "\r\n");//设置文件类型
            sb.append("\r\n");
            // head holds the boundary line and part headers, encoded in the platform default
            // charset. Its byte count enters the declared length: for example, 150 header bytes
            // plus a 10,000-byte file plus the 44-byte trailer (4 bytes, the 36-character
            // boundary, 4 more bytes) gives 10,194.
            byte[] head = sb.toString().getBytes();
            // The body's length (part header, file, closing CRLF and boundary) is known up front,
            // so the body is sent as it is written instead of being held in memory first.
            httpURLConnection.setFixedLengthStreamingMode((int) (head.length + sourceFile.length()
                    + ("\r\n--" + boundary + "--\r\n").length()));
            // Opened only after setFixedLengthStreamingMode, which has to be set before the output
            // stream exists. From here on, the bytes written must add up exactly to the declared
            // length.
            DataOutputStream outStream = new DataOutputStream(httpURLConnection.getOutputStream());
            outStream.write(head);
            fileReader = new FileInputStream(sourcePath);
            // The count reported by available() on the freshly opened stream; it is what
            // onProgress receives as fileSize.
            int fileLength = fileReader.available();
            int uploaded = 0;
            byte[] buffer = new byte[BUFF_SIZE];
            int count = 0;
            long timerTime = System.currentTimeMillis();
            while ((count = fileReader.read(buffer)) != -1) {
                uploaded += count;
                outStream.write(buffer, 0, count);
                // Cancellation is noticed only between chunks, after the current chunk has already
                // been written. The finally block still disconnects.
                if (cancelled) {
                    fileReader.close();
                    outStream.flush();
                    outStream.close();
                    if (listener != null) {
                        listener.onError(this, "upload_cancelled",
                                context.getString(R.string.upload_cancelled), userData);
                    }
                    Log.d("WNUploadFileManager", "Upload file was cancelled. path = " + sourcePath);
                    return;
                }

                long timeNow = System.currentTimeMillis();
                // Limits progress to at most one call per 2 milliseconds of wall time. A short
                // file may finish without any call from inside the loop, which is why one more
                // onProgress follows it.
                if (timeNow >= timerTime + 2) {
                    if (listener != null) {
                        listener.onProgress(this, fileLength, uploaded, userData);
                    }

                    timerTime = timeNow;
                } // for progress
            } // while

            fileReader.close();
            if (listener != null) {
                listener.onProgress(this, fileLength, uploaded, userData);
            }

            // 请求结束标志
            String end_data = "\r\n";//换行！
            // This CRLF, which closes the file part, and the closing boundary line below together
            // make the 44 trailer bytes counted in the declared length.
            outStream.write(end_data.getBytes());
            // 请求结束标志
            byte[] end_data2 = ("--" + boundary + "--\r\n").getBytes();
            outStream.write(end_data2);
            outStream.flush();
            // 得到响应码
            int res = httpURLConnection.getResponseCode();

            Log.d("WNUploadFileManager",
                    "response code:" + res + " total time used: " + ((System.currentTimeMillis() - timeCost) / 1000));

            // Only status 200 is read. Any other code, including other 2xx codes, falls through to
            // the server_error report below.
            if (res == 200) {
                in = httpURLConnection.getInputStream();
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                // The bytes are collected first and decoded as UTF-8 once the stream ends.
                for (; ; ) {
                    int bufferRead = in.read();
                    if (bufferRead == -1) {
                        break; //EOF!
                    }
                    content.write(bufferRead);
                } // read from inputStream

                String response = content.toString("UTF-8");
                try {
                    JSONObject json = JsonUtils.toJsonObject(response);
                    // getString throws when either key is missing; that lands in the catch below
                    // and becomes a server_error, the same as a code other than "success".
                    String uploadCode = json.getString("code");
                    String file = json.getString("file");

                    if (uploadCode != null && uploadCode.equals("success")) {
                        if (listener != null) {
                            Log.d("WNUploadFileManager", "upload success " + uploadUrl);
                            listener.onSuccess(this, file, userData);
                        }

                        // Returns early so the server_error report below is skipped; this return
                        // happens even when there is no listener.
                        return;
                    }
                } catch (Exception e) {
                    Log.e("WNUploadFileManager", "Parse reponse from server failure. " + e.toString());
                }

                if (listener != null) {
                    listener.onError(this, "server_error", context.getString(R.string.server_error),
                            userData);
                }

                return;
            } // status code == 200

            Log.e("WNUploadFileManager", "Server error. Response code = " + res);
            if (listener != null) {
                listener.onError(this, "server_error", context.getString(R.string.server_error),
                        userData);
            }
            Log.e("WNUploadFileManager", "Server error. Response code = " + res);

            return;
        } catch (MalformedURLException e) {
            Log.e("WNUploadFileManager", "MalformedURLException = " + uploadUrl + " " + e.getMessage());
            if (listener != null) {
                listener.onError(this, "server_error", context.getString(R.string.server_error),
                        userData);
            }
        } catch (IOException e) {
            Log.e("WNUploadFileManager", "IOException = " + uploadUrl + " " + e.getMessage());
            if (listener != null) {
                listener.onError(this, "server_error", context.getString(R.string.server_error),
                        userData);
            }
        } finally {
            // Runs after the early returns too. Closing the file stream a second time after the
            // cancel or normal path has no effect.
            IoUtils.closeQuietly(fileReader);
            IoUtils.closeQuietly(in);
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }

    } // for upload
}
