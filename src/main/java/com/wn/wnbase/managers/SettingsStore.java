/*
 * Static helpers for two kinds of local storage: string settings in the private SharedPreferences
 * file "settings", and Java-serialized objects written to app-private files. The settings
 * overloads without a Context fall back to the WNBaseApplication instance. saveObject and
 * loadObject build on serializeObject and deserializeObject. None of the object methods throw;
 * they report trouble only through a return value or a log line.
 */
package com.wn.wnbase.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.wn.wnbase.application.WNBaseApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class SettingsStore {

    /**
     * Falls back to an empty string when the key is absent.
     */
    public static String getSetting(String key) {
        return getSetting(key, "");
    }

    public static String getSetting(String key, String defaultValue) {
        return getSetting(WNBaseApplication.getInstance(), key, defaultValue);
    }

    public static String getSetting(Context context, String key, String defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    public static boolean setSetting(String key, String value) {
        return setSetting(WNBaseApplication.getInstance(), key, value);
    }

    public static boolean setSetting(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);

        // commit writes synchronously and returns false if the write fails; that result is passed
        // back to the caller.
        return editor.commit();
    }

    /**
     * Serializing happens before the file is opened, so a null result throws before openFileOutput
     * can truncate an existing file of that name. Any failure is printed and logged, not rethrown.
     * The finally block closes the stream if the write failed, and the second close after a
     * successful write has no effect.
     */
    public static void saveObject(String fileName, Object object) {
        FileOutputStream outputStream = null;
        try {
            byte[] bytes = serializeObject(object);
            if (bytes == null) {
                throw new IOException("serializeObject returned no data");
            }
            outputStream = WNBaseApplication.getInstance().openFileOutput(fileName,
                    Context.MODE_PRIVATE);
            outputStream.write(bytes);
            outputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("AlertUtil", "saveObjectToLocal error: " + ex.getMessage());
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the whole file in 1024-byte chunks and then deserializes it. A missing or unreadable
     * file returns null, while a file whose bytes cannot be deserialized returns an empty HashMap
     * from deserializeObject.
     */
    public static Object loadObject(String fileName) {
        Object object = null;
        FileInputStream fis = null;
        ByteArrayOutputStream bos = null;

        try {
            fis = WNBaseApplication.getInstance().openFileInput(fileName);
            bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }

            object = deserializeObject(bos.toByteArray());

        } catch (Exception e) {
        } finally {
            try {
                if (bos != null)
                    bos.close();
                if (fis != null)
                    fis.close();
            } catch (Exception e) {
            }
        }

        return object;
    }

    public static byte[] serializeObject(Object o) {
        byte[] bytes = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(o);
            // Closing the ObjectOutputStream flushes its buffered data into bos, so toByteArray
            // below sees the complete stream.
            oos.close();
            bos.close();

            bytes = bos.toByteArray();
        } catch (IOException e) {
        }

        // Returns null when writing fails, for example when o or anything it references is not
        // Serializable, since NotSerializableException is an IOException.
        return bytes;
    }

    public static Object deserializeObject(byte[] bytes) {
        Object o = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bis);
            o = ois.readObject();
            ois.close();
            bis.close();
        } catch (Exception e) {
            // fall back to an empty map when the data cannot be read
            o = new HashMap<String, Object>();
        }

        return o;
    }
}
