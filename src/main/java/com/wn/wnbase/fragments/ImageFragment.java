package com.wn.wnbase.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.wn.wnbase.util.FileUploader;
import com.wn.wnbase.util.ImageUtil;

import customer.state.StateView;

/**
 * Base of the forms that attach a picked image and upload it: it opens the gallery, decodes the
 * picked image and hands it to onImagePicked, and passes an upload's outcome to onUploadFinished
 * or onUploadFailed.
 */
public class ImageFragment extends BaseFragment implements FileUploader.UploadListener {

    private static final int PICK_IMAGE = 3000;
    /** Longest side the picked image is decoded to. */
    private static final int IMAGE_SIZE = 1024;

    protected Uri selectedImageUri;
    protected StateView stateView;
    /** Posts work to the main thread; cancel() drops what is still pending. */
    protected final Handler handler = new Handler();

    /** Opens the gallery to pick an image. */
    protected void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            selectedImageUri = data.getData();
            String path = ImageUtil.getRealPathFromUri(getActivity(), selectedImageUri);
            onImagePicked(path, TextUtils.isEmpty(path) ? null : decodeScaled(path));
        }
    }

    private static Bitmap decodeScaled(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= IMAGE_SIZE) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /** The picked image's file path; the bitmap is null if it can't be read. */
    protected void onImagePicked(String path, Bitmap bitmap) {
    }

    /** Drops the work still posted to the handler. */
    protected void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStart(Object userData) {
    }

    @Override
    public void onProgress(int total, int amount, Object userData) {
    }

    @Override
    public void onSuccess(String result, Object userData) {
        onUploadFinished(result, userData);
    }

    @Override
    public void onError(String errorCode, String errorMessage, Object userData) {
        onUploadFailed(errorCode, errorMessage, userData);
    }

    /** The upload is done; result is what the upload service returned. */
    public void onUploadFinished(String result, Object userData) {
    }

    public void onUploadFailed(String errorCode, String errorMessage, Object userData) {
    }
}
