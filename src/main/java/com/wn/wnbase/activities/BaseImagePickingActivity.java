/*
 * Base for screens that obtain one image, either from the in-app album screen or from the camera.
 * The image is cropped to the aspect and output size the subclass returns, and the bitmap and path
 * are handed to onImageReady. The camera writes temp.jpg into the storage directory, and its
 * result starts the system crop action under request code 302. The crop output goes to a file
 * under mypics whose name is kept in PickerState, so it survives activity recreation.
 * onActivityResult routes each reply to its handler and removes temp.jpg once a crop or selection
 * result arrives.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;

import com.wn.wnbase.util.DeviceUtil;
import com.wn.wnbase.util.ImageUtil;
import com.wn.wnbase.util.StorageUtils;
import com.wn.wnbase.util.StringUtils;

import com.wn.customer.R;
import customer.state.StateView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class BaseImagePickingActivity extends BaseActivity {

    private static String TAG = "BaseImagePickingActivity";
    private static ArrayList pendingPaths = new ArrayList();
    /**
     * Set by subclasses; while it shows loading, new picks are refused.
     */
    protected StateView stateView;

    public PickerState getPickerState() {
        return (PickerState) getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new PickerState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start clears the saved crop file name; a recreated activity keeps the one
        // already in persistence.
        if (savedInstanceState == null) {
            getPickerState().mCroppedFilePath = "";
        }
    }

    protected void showImageSourceDialog() {
        // A pick is refused with a toast while the screen shows a task in progress.
        if (stateView != null && stateView.getState() == StateView.State.STATE_LOADING) {
            showToast(getString(R.string.pending_task));
            return;
        }
        // The list has one entry, the album, or two when the device has a camera. Position 0 is
        // always the album, and any other position is the camera.
        String[] items = new String[1];
        boolean isAvailableCamera = DeviceUtil.hasCamera(this);
        if (isAvailableCamera) {
            items = new String[2];
        }
        items[0] = getString(R.string.photo_album);
        if (isAvailableCamera) {
            items[1] = getString(R.string.photograph);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(BaseImagePickingActivity.this, R.layout.pick_image_dialog_item, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(BaseImagePickingActivity.this, android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(getString(R.string.select_device_to_pick_image));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    openImageSelector();
                } else {
                    openCamera();
                }
            }
        });

        builder.create().show();
    }

    /**
     * Passes this activity's crop geometry to ImageSelectActivity under request code 300.
     */
    protected void openImageSelector() {
        Intent intent = new Intent(this, ImageSelectActivity.class);
        intent.putExtra("aspectX", getAspectX());
        intent.putExtra("aspectY", getAspectY());
        intent.putExtra("outputX", getOutputX());
        intent.putExtra("outputY", getOutputY());
        startActivityForResult(intent, 300);
    }


    /**
     * The defaults give a 128x128 square crop at aspect 1:1; subclasses override these to change
     * the crop.
     */
    protected int getOutputX() {
        return 128;
    }

    protected int getOutputY() {
        return 128;
    }

    protected int getAspectX() {
        return 1;
    }

    protected int getAspectY() {
        return 1;
    }

    protected void openCamera() {
        String storageState = Environment.getExternalStorageState();
        // Without mounted external storage, the camera is not launched and nothing is shown to the
        // user.
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(StorageUtils.getStorageDir(this), "temp.jpg");
            Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the full photo to temp.jpg instead of returning it in the result
            // intent, which is why handleCameraResult ignores its argument.
            intent2.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            startActivityForResult(intent2, 301);
        }
    }

    private void deleteTempFile() {
        // Same temp.jpg location that openCamera hands to the camera.
        File file = new File(StorageUtils.getStorageDir(this).toString(), "temp.jpg");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * A null or empty prefix becomes "IMG_". The name prefix + current millis + ".jpg" is stored
     * in PickerState, so only the file name is remembered, not its directory.
     */
    private File createCropFile(String prefix) {
        if (prefix == null || "".equalsIgnoreCase(prefix)) {
            prefix = "IMG_";
        }
        getPickerState().mCroppedFilePath = prefix + System.currentTimeMillis() + ".jpg";
        File croppedFile = new File(StorageUtils.getStorageDir(this).toString() + "/mypics/");
        if (!croppedFile.exists()) {
            // mkdir creates only the last directory level, so the storage directory itself must
            // already exist.
            boolean res = croppedFile.mkdir();
            if (res) {
            }
        }
        File file = new File(croppedFile, getPickerState().mCroppedFilePath);
        // An existing file with the same name is replaced by an empty one; otherwise no file is
        // created here, and the crop app writes it.
        if (file.exists()) {
            file.delete();
            try {
                file.createNewFile();
                Log.d(TAG, "File Path = " + file.getPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
        // 303 is returned by the image selector with the cropped image
        if (resultCode == 303) {
            // Reached for any request code, since the result code is tested first; the temp photo
            // is no longer needed afterwards.
            handleCroppedResult(data);
            deleteTempFile();
        } else {
            switch (requestCode) {
                // Camera result: the photo is now in temp.jpg and goes on to cropping.
                case 301:
                    handleCameraResult(data);
                    break;
                // Crop result: the crop app has written to the mypics file, so temp.jpg is removed
                // before the image is read.
                case 302:
                    deleteTempFile();
                    handlePickedImage(data);
                    break;
                default:
                    break;
            }
        }
    }

    private void handlePickedImage(Intent imageReturnedIntent) {
        if (imageReturnedIntent == null) {
            Log.d(TAG, "imageReturnedIntent == null");
            return;
        }
        Uri uri = imageReturnedIntent.getData();
        String filePath = null;
        // With no data URI, the action string is tried as a path. Failing that, the crop output
        // named in PickerState is used, e.g. mypics/crop_<millis>.jpg under the storage directory.
        if (uri == null) {
            filePath = StringUtils.normalizePath(imageReturnedIntent.getAction());
            if (filePath != null) {
                uri = Uri.parse(filePath);
                Log.d(TAG, "filePath " + filePath + " " + filePath);
            } else {
                String croppedPath = StorageUtils.getStorageDir(this).toString() + "/mypics/" + getPickerState().mCroppedFilePath;
                uri = Uri.fromFile(new File(StorageUtils.getStorageDir(this).toString() + "/mypics/", getPickerState().mCroppedFilePath));
                Log.d(TAG, "filePath " + croppedPath + " " + filePath);
                filePath = croppedPath;
            }
        } else {
            filePath = uri.toString();
            Log.d(TAG, "image pick " + uri);

            // Content URIs are resolved to a file path through ImageUtil; file URIs just drop the
            // scheme.
            if (filePath.startsWith("content://")) {
                filePath = ImageUtil.getRealPathFromUri(this, uri);
            } else if (filePath.startsWith("file://")) {
                filePath = uri.getPath();
            }
            Log.d(TAG, "filePath " + filePath);
        }
        Bitmap tempBitmap = null;
        if (uri != null) {
            try {
                // The content resolver is tried first. If it throws or returns nothing, the file
                // path is decoded directly; the IOException is ignored so that fallback runs.
                tempBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
            } catch (IOException e) {
            }
            if (tempBitmap == null) {

                tempBitmap = ImageUtil.decodeBitmap(filePath);
            }
        }
        // Without a bitmap, onImageReady is not called and the pick ends with only the log line.
        if (tempBitmap == null) {
            Log.d(TAG, "bitmap == null");
        } else {
            Log.d(TAG, "image pick " + filePath);
            onImageReady(tempBitmap, filePath);
        }
    }

    private void handleCroppedResult(Intent imageReturnedIntent) {
        // Expects a non-null intent. When it has neither data nor action, the file name comes from
        // the "copped_file_path" extra, under mypics.
        Uri uri = imageReturnedIntent.getData();
        String filePath = null;
        if (uri == null) {
            filePath = imageReturnedIntent.getAction();
            if (filePath != null) {
                uri = Uri.parse(filePath);
            } else {
                filePath = StorageUtils.getStorageDir(this).toString() + "/mypics/" + imageReturnedIntent.getExtras().getString("copped_file_path");
                uri = Uri.fromFile(new File(StorageUtils.getStorageDir(this).toString() + "/mypics/", imageReturnedIntent.getExtras().getString("copped_file_path")));
            }
        } else {
            filePath = uri.toString();
            Log.d(TAG, "image pick " + uri);

            if (filePath.startsWith("content://")) {
                filePath = ImageUtil.getRealPathFromUri(this, uri);
            } else if (filePath.startsWith("file://")) {
                filePath = uri.getPath();
            }
        }
        Bitmap tempBitmap = null;
        if (uri != null) {
            try {
                tempBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
            } catch (IOException e) {
            }
            if (tempBitmap == null) {

                tempBitmap = ImageUtil.decodeBitmap(filePath);
            }
        }
        if (tempBitmap != null) {
            Log.d(TAG, "image pick " + filePath);
            onImageReady(tempBitmap, filePath);
        }
    }

    /**
     * The camera's result intent is unused. The storage directory is scanned for temp.jpg, and the
     * first match is sent to cropping; if it is absent, nothing further happens.
     */
    private void handleCameraResult(Intent imageReturnedIntent) {
        File file = new File(StorageUtils.getStorageDir(this).toString());
        File[] subFile = file.listFiles();
        File tmpFile;
        for (int iFileLength = 0; iFileLength < subFile.length; iFileLength++) {
            tmpFile = subFile[iFileLength];
            if (tmpFile.getName().equals("temp.jpg")) {
                startCrop(Uri.fromFile(tmpFile));
                break;
            }
        }
    }

    /**
     * Hook that subclasses override to receive the final bitmap and its file path; it is empty
     * here.
     */
    protected void onImageReady(Bitmap bitmap, String filePath) {

    }

    protected void startCrop(Uri path) {
        startActivityForResult(createCropIntent(path), 302);
    }

    /**
     * Builds the system crop intent with this activity's aspect ratio and output size.
     */
    public Intent createCropIntent(Uri path) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        intent.setDataAndType(path, "image/*");

        intent.putExtra("crop", "true");

        intent.putExtra("aspectX", getAspectX());
        intent.putExtra("aspectY", getAspectY());

        intent.putExtra("outputX", getOutputX());
        intent.putExtra("outputY", getOutputY());
        intent.putExtra("scaleUpIfNeeded", true);

        // With return-data false, the crop app writes to EXTRA_OUTPUT instead of putting the
        // bitmap in the result. createCropFile records that output's file name in PickerState.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createCropFile("crop_")));
        return intent;
    }

    /**
     * Persisted picker state holding the name of the pending crop output file, relative to the
     * mypics directory.
     */
    public static class PickerState extends ActivityPersistence {
        private String mCroppedFilePath;

        protected PickerState() {
        }
    }
}
