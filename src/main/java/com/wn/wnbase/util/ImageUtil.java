package com.wn.wnbase.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 画像ユーティリティクラス
 */
public class ImageUtil {

  /**
   * Generate a string with specific format, as demand.
   * 
   * <p><i>Name Format: <UUID>_<DATE>_<ENTITY>_<SIZE><EXT>
   * 
   * <p>Specific parameter explanation:</i>
   * <Ul>
   * <Li>UUID: a random UUID string.
   * <Li>DATE: yyyyMMddThhmmssZ - 20120328T050301Z.
   * <Li>ENTITY: 1, common.
   * <Li>SIZE: 160x160.
   * <Li>EXT: .png, .jpg etc.
   * </Ul>
   * 
   * @param ext The image extension, such as '.png', '.jpg', etc.
   * @return The generated string.
   */
  public static String generateThumbName(String ext) {
    // The timestamp is formatted in GMT+0 with the US locale and upper-cased, with a literal T and
    // Z. ext is appended as given, so it must include the dot.
    StringBuffer sb = new StringBuffer();
    sb.append(UUID.randomUUID().toString()).append("_")
        .append(DateUtil.formatDate(ImageUtil.currentDate(), "yyyyMMdd'T'HHmmss'Z'", "GMT+0", Locale.US, true)).append("_")
        .append("1").append("_")
        .append(160).append("x").append(160)
        .append(ext);
    return sb.toString();
  }
  
  /**
   * Returns the current date.
   * 
   * @return Date
   */
  public static Date currentDate(){
    return new Date();
  }
  
  /**
   * Generate image name for image file with specific format.
   * 
   * @param width the image size in pixel.
   * @param height the image size in pixel.
   * @param ext The extenition of the image.
   * @return The generated image name.
   */
  public static String generateImageName(String width, String height, String ext) {
    // Unlike generateThumbName, a dot is added here, so ext must not start with one.
    StringBuffer sb = new StringBuffer();
    sb.append(UUID.randomUUID().toString()).append("_")
        .append(DateUtil.formatDate(ImageUtil.currentDate(), "yyyyMMdd'T'HHmmss'Z'", "GMT+0", Locale.US, true)).append("_")
        .append("1").append("_")
        .append(width).append("x").append(height).append(".").append(ext);
    return sb.toString();
  }
  
  /**
   * Decode the specified bitmap file.
   * 
   * @param path 
   *           the file path of bitmap.
   * @return the instance of bitmap.
   */
  public static Bitmap decodeBitmap(String path) {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    // Four bytes per pixel, e.g. a 4000x3000 image needs 48,000,000 bytes. decodeFile returns null
    // if the file cannot be decoded.
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    return BitmapFactory.decodeFile(path, options);
  }
  
  public static boolean compressBitmap(Bitmap bitmap, int expectedWidth, int expectedHeight,
          ByteArrayOutputStream outputStream) {
    // A null bitmap is reported as failure without touching the stream.
    if (bitmap == null){
      return false;
    }
    double ratio = 1.0d;
    if(bitmap.getWidth() > expectedWidth || bitmap.getHeight() > expectedHeight) {
      double ratioHeight = bitmap.getHeight() / (double)expectedHeight;
      double ratioWidth = bitmap.getWidth() / (double)expectedWidth;
      ratio = (ratioHeight > ratioWidth) ? ratioHeight : ratioWidth;
    }
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    // Generate new bitmap.
    Bitmap compressedBitmap = bitmap;
    if(ratio > 1){
      width = (int)(bitmap.getWidth() / ratio);
      height = (int)(bitmap.getHeight() / ratio);
      compressedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
    }
    try{
      // Compress the bitmap with 70 quality.
      compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
      outputStream.flush();
      // Closing a ByteArrayOutputStream has no effect, so the caller can still call toByteArray().
      outputStream.close();
    } catch (Exception e){
      e.printStackTrace();
      Log.e("ImageUtil", "Compress image failure. " + e.toString());
      return false;
    }
    return true;
  }
  
  
  public static String getRealPathFromUri(Context context, Uri contentUri) {
    String[] proj = { MediaStore.Images.Media.DATA };
    Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
    if (cursor == null) {
      return null;
    }
    String path = null;
    try {
      // Reads the media DATA column from the first row only.
      int index = cursor.getColumnIndex(proj[0]);
      if (cursor.moveToFirst() && index >= 0) {
        path = cursor.getString(index);
      }
    } finally {
      cursor.close();
    }
    return path;
  }

  public static String getEmptyString(String str) {
    // Ignores its argument and always returns an empty string.
    return "";
  }
}
