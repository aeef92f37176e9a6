/*
 * Uploads one local image. uploadImage decodes the file into a Bitmap on the calling thread and
 * reports a bad_souce_file error through the UploadListener if decoding fails. Otherwise it runs
 * an UploadTask on the shared AsyncTask thread pool. The task compresses the bitmap within 720 by
 * 540 and passes the bytes, the caller's URL and the same listener to FileUploader. Each call
 * replaces the uploader and uploadTask fields, so only the latest upload is referenced.
 */
package com.wn.wnbase.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.wn.wnbase.util.FileUploader.UploadListener;
import com.wn.wnbase.util.ImageUtil;
import com.wn.wnbase.util.PathUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.wn.customer.R;

/**
 * 图像上传
 */
public class ImageUploadManager {

    private com.wn.wnbase.util.FileUploader uploader;
    private UploadListener callback;
    private Context context;

    public ImageUploadManager(Context context, UploadListener callback) {
        this.context = context;
        this.callback = callback;
    }

    public void uploadImage(String imagePath, String uploadUrl) {
        uploader = new com.wn.wnbase.util.FileUploader();
        // PathUtil.toLocalPath converts the given path before decoding; a null bitmap means the
        // file could not be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(PathUtil.toLocalPath(imagePath));
        if (bitmap == null) {
            callback.onError("bad_souce_file", context
                    .getString(R.string.bad_source_file), context);
        } else {
            uploadTask = new UploadTask();
            uploadTask.uploadUrl = uploadUrl;
            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
        }
    }

    UploadTask uploadTask;

    private class UploadTask extends AsyncTask<Bitmap, Void, Boolean> {
        Bitmap bitmap;
        public String uploadUrl;

        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Bitmap... bmps) {
            bitmap = bmps[0];
            if (bitmap == null) {
                return true;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int maxWidth = 720;
            int maxHeight = 540;
            ImageUtil.compressBitmap(bitmap, maxWidth, maxHeight, baos);
            ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
            uploader.upload(context, isBm, uploadUrl,
                    HttpDataManager.host("http://image.service.example") + "/app/apiv1/image/upload", "image", "image/jpeg",
                    callback, null);
            return true;
        }

        protected void onProgressUpdate(Void... progress) {

        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Recycling runs on the main thread after doInBackground has returned from the upload
            // call, releasing the decoded pixels.
            bitmap.recycle();
        }
    }
}
