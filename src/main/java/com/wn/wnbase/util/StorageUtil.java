package com.wn.wnbase.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.wn.wnbase.application.WNBaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Data storage service
 * 
 */
public class StorageUtil {

  /** A named sub-directory of the app cache; the cache itself if it cannot be made. */
  public static java.io.File getCacheDirectory(Context context, String name) {
    return customer.codec.StorageUtil.getSubCacheDir(context, name);
  }

  /**
   * Set welcome page shown
   * @param value "on"/"off"
   */
  public static void setWelcomeShown(String value) {
    putSetting("welcome_show", value);
  }
  
  /**
   * Get welcome page shown
   */
  public static String getWelcomeShown() {
    // Returns "on" until a value has been saved.
    return getSetting("welcome_show", "on");
  }

  /*
   * Shared preference operation.
   */

  /**
   * Get the setting value of the specified key.
   * 
   * @param key
   *          The key to retrieve the value.
   * @param defaultValue
   *          the default value specified by program for certain key.
   * @return The setting saved by this application. if not, return the
   *         specified default value for the key.
   */
  public static String getSetting(String key, String defaultValue) {
    // Uses the application instance as the context, so the application must already be created.
    return getSetting(WNBaseApplication.getInstance(), key, defaultValue);
  }

  /**
   * Get the setting value while you have the context.
   * 
   * @param ctx
   *          The passed in context.
   * @param key
   *          The key to retrieve the value.
   * @param defaultValue
   *          the default value specified by program for certain key.
   * @return The configuration value.
   */
  public static String getSetting(Context ctx, String key, String defaultValue) {
    // The file name "settings" and mode 0 (MODE_PRIVATE) must match putSetting, or stored values
    // will not be found.
    SharedPreferences prefs = ctx.getSharedPreferences("settings", 0);
    return prefs.getString(key, defaultValue);
  }

  /**
   * Put the value of specified key into the storage.
   * 
   * @param key
   *          The user setting key.
   * @param value
   *          The value of the user setting.
   * @return true if successfully saved, false if failed to saved.
   */
  public static boolean putSetting(String key, String value) {
    return putSetting(WNBaseApplication.getInstance(), key, value);
  }

  /**
   * Put the value into the specified context.
   * 
   * @param ctx
   *          The application context for Android.
   * @param key
   *          The key to represent the value.
   * @param value
   *          the value related to the key.
   * @return boolean saved or not.
   */
  public static boolean putSetting(Context ctx, String key, String value) {
    SharedPreferences prefs = ctx.getSharedPreferences("settings", 0);
    Editor ed = prefs.edit();
    ed.putString(key, value);
    // commit() writes to disk synchronously and blocks the caller; unlike apply(), it reports
    // whether the write succeeded.
    return ed.commit(); // The return value of commit determinate if success or not.
  }
  
  /**
   * Save object to storage.
   * @param fileName file path
   * @param object object need to store
   */
  public static void saveObjectToLocal(String fileName, Object object) {
    FileOutputStream fos = null;
    try {
      byte[] data = StorageUtil.serializeObject(object);
      if (data == null) {
        throw new IOException("serializeObject returned null");
      }
      // Opening truncates any existing file, so a failure in writing leaves it
      // empty or partial.
      fos = WNBaseApplication.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
      fos.write(data);
      fos.close();
    } catch (Exception e) {
      e.printStackTrace();
      Log.d("AlertUtil", "saveObjectToLocal error: " + e.getMessage());
    } finally {
      if (fos != null) {
        try {
          // Closing a stream that is already closed is harmless, so this second close after a
          // normal write does nothing.
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

  }
  
  /**
   * Returns null on any IOException, including when the object graph holds something not
   * Serializable.
   */
  public static byte[] serializeObject(Object object) {
    byte[] buf = null;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(object);
      oos.close();
      baos.close();
      // Taken after oos.close(), which flushes the buffered data. Closing the byte stream first
      // does not affect toByteArray().
      buf = baos.toByteArray();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return buf;
  }
}
