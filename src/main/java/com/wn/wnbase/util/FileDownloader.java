/*
 * Downloads one URL into the app's disk cache under a given key on a background AsyncTask, then
 * reports success or failure to a listener on the UI thread. start() launches a new task that
 * reads the whole response into memory, writes it to the cache only after reading has finished,
 * and hands the Boolean result to onPostExecute, which calls the listener. cancel() only sets a
 * flag that the read loop checks after each chunk, so a cancelled download ends as a false result
 * rather than as a cancelled task.
 */
package com.wn.wnbase.util;

import android.os.AsyncTask;
import android.os.Environment;

import com.wn.wnbase.application.WNBaseApplication;

import customer.codec.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * File downloader util.
 */
public class FileDownloader {
  
  private String fileName;
  private String url;
  /** Flag for cancellation. */
  private volatile boolean cancelled;
  
  /**
   * May be null, in which case the result is simply dropped.
   */
  private DownloadListener listener;

  public FileDownloader(String fileName, String url, DownloadListener listener) {
    this.fileName = fileName;
    this.url = url;
    this.cancelled = false;
    this.listener = listener;
  }
  
  private DownloadTask task;
  /**
   * Each call makes a fresh task on the shared thread pool, so calling start() twice runs two
   * downloads of the same URL to the same key and keeps only the latest task in the field.
   */
  public void start() {
    task = new DownloadTask();
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void cancel() {
    this.cancelled = true;
  }

  /**
   *  下載任務。
   */
  private class DownloadTask extends AsyncTask<Void, Void, Boolean> {
    protected void onPreExecute() {
      
    };

    @Override
    protected Boolean doInBackground(Void... uploadParams) {
      return downloadFile(uploadParams);
    }

    protected void onProgressUpdate(Void... uploadParams) {
      handleProgress(uploadParams);
    }

    protected void handleProgress(Void... uploadParams) {
      
    }

    /**
     * Returns false without connecting when external storage is not mounted, and also on a
     * malformed URL or any I/O failure; those exceptions are printed, not passed on.
     */
    protected Boolean downloadFile(Void... uploadParams) {
      try {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
          return false;
        }
        URL url = new URL(FileDownloader.this.url);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        InputStream input = null;
        try {
          conn.connect();
          conn.getContentLength();

          // download the file
          input = conn.getInputStream();
          // Closing the cache's stream stores the entry, so it is opened only once the whole file
          // has arrived; a cut download leaves nothing under the key.
          ByteArrayOutputStream buffer = new ByteArrayOutputStream();

          byte[] data = new byte[1024];
          int count = 0;
          long total = 0;
          // A read of 0 or -1 ends the loop; the flag is checked only after a chunk of up to 1024
          // bytes has been buffered.
          while ((count = input.read(data)) > 0) {
            total += count;
            buffer.write(data, 0, count);

            if (cancelled) {
              // Stops and reports failure; nothing is stored. Because isCancelled() stays false,
              // the listener still runs.
              return false;
            }
          }
          // The cache entry is named by fileName, so a later download with the same name writes to
          // the same key.
          OutputStream outputStream = WNBaseApplication.getInstance().diskCache.openOutputStream(fileName);
          try {
            buffer.writeTo(outputStream);
          } finally {
            outputStream.close();
          }
        } finally {
          IoUtils.closeQuietly(input);
          conn.disconnect();
        }
        return true;
      } catch (MalformedURLException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      return false;
    }
    
    protected void onPostExecute(Boolean result) {
      notifyResult(result);
    }

    protected void notifyResult(Boolean result) {
      super.onPostExecute(result);
      // Runs on the UI thread; the listener receives the key, so one listener can serve several
      // downloads.
      if (!isCancelled() && listener != null) {
        listener.onDownloadFinished(result, fileName);
      }
    }
  }

  
  public interface DownloadListener {
    void onDownloadFinished(boolean ok, String fileName);
  }
}
