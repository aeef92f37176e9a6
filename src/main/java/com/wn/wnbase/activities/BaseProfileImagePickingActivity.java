/*
 * Lets a subclass get a profile image either from ImageSelectActivity (the album) or from the
 * camera followed by a system crop, then passes the decoded Bitmap and its path to pickerCallback.
 * showImageSourceDialog starts the flow, and onActivityResult routes the results using request
 * codes 300, 301 and 302 and result code 303. A camera shot is written to temp.jpg in the image
 * directory and cropped into a timestamped file under mypics. The crop file name is kept in
 * PickingState so handleCropResult can find the file later. pickerCallback must be set before
 * either source is chosen, because startImageSelect and createCropIntent call its getters without
 * a null check.
 */
package com.wn.wnbase.activities;

import android.app.Activity;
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

import com.wn.customer.R;

import java.io.File;
import java.io.IOException;

public class BaseProfileImagePickingActivity extends BaseActivity {
    /**
     * The aspect values are used both as the crop ratio and as the output size, so returning 300
     * and 300 asks for a 1:1 crop of 300x300.
     */
    public static interface PickerCallback {
        public void onImagePicked(Bitmap bitmap, String path);

        public int getAspectX();

        public int getAspectY();
    }

    /**
     * mCroppedFilePath holds only a file name, not a directory; createCropOutputFile writes it and
     * handleCropResult reads it back.
     */
    protected static class PickingState extends ActivityPersistence {
        private String mCroppedFilePath;
    }

    /**
     * The cast holds because createPersistence below always returns a PickingState.
     */
    public PickingState getPickingState() {
        return (PickingState) getPersistence();
    }

    /**
     * Only the delivery paths check this for null; the intent builders dereference it directly.
     */
    public PickerCallback pickerCallback;

    @Override
    protected ActivityPersistence createPersistence() {
        return new PickingState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void showImageSourceDialog() {
        // The order matters: onClick maps index 0 to the album and any other index to the camera,
        // so the album must stay first.
        String[] choices;
        if (DeviceUtil.hasCamera(this)) {
            choices = new String[] { getString(R.string.photo_album), getString(R.string.photograph) };
        } else {
            choices = new String[] { getString(R.string.photo_album) };
        }
        ArrayAdapter<String> adapters = new ArrayAdapter<String>(
                this, R.layout.pick_image_dialog_item,
                choices);
        // The ContextThemeWrapper gives the dialog the Holo Light dialog theme whatever the
        // activity's own theme is.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                this,
                android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(getString(R.string.select_device_to_pick_image));
        builder.setAdapter(adapters, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    startImageSelect();
                } else {
                    launchCamera();
                }
            }
        });
        builder.create().show();
    }

    private void launchCamera() {
        // When external storage is not mounted, nothing happens and the user gets no feedback.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The name temp.jpg must match the name that cropTempImage and deleteTempFile look
            // for.
            File temp = new File(StorageUtils
                    .getImageDirectory(BaseProfileImagePickingActivity.this).toString(),
                    "temp.jpg");

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera write the full image to this file, so the 301 result
            // is found by looking for the file rather than by reading the returned intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temp));
            startActivityForResult(intent, 301);
        }
    }

    /**
     * Runs after both album and crop results, so the next camera shot starts without an old
     * temp.jpg.
     */
    private void deleteTempFile() {
        File tempFile = new File(StorageUtils.getImageDirectory(BaseProfileImagePickingActivity.this), "temp.jpg");

        if (tempFile.exists()) {
            tempFile.delete();
        }
    }

    private void startImageSelect() {
        Intent intent = new Intent(
                BaseProfileImagePickingActivity.this,
                ImageSelectActivity.class);
        intent.putExtra("aspectX", pickerCallback.getAspectX());
        intent.putExtra("aspectY", pickerCallback.getAspectY());
        // The output size is set to the aspect values themselves, not to a separate pixel size.
        intent.putExtra("outputX", pickerCallback.getAspectX());
        intent.putExtra("outputY", pickerCallback.getAspectY());
        // Only result code 303 from this request is acted on; see onActivityResult.
        startActivityForResult(intent, 300);
    }

    /**
     * Builds tag + current millis + ".jpg"; for example, tag "crop_" at 1000 ms gives
     * "crop_1000.jpg", and a null or empty tag gives the "IMG_" prefix. As a side effect it stores
     * the name in PickingState.
     */
    private File createCropOutputFile(String tag) {
        String name;

        if (tag == null || "".equalsIgnoreCase(tag)) {
            name = "IMG_";
        } else {
            name = tag;
        }

        getPickingState().mCroppedFilePath = name
                + "" + System.currentTimeMillis() + ".jpg";

        File dir = new File(StorageUtils.getImageDirectory(
                BaseProfileImagePickingActivity.this).toString() + "/mypics/");
        if (!dir.exists()) {
            // mkdir creates only the last level, so the image directory itself must already exist.
            dir.mkdir();
        }
        File file = new File(dir, getPickingState().mCroppedFilePath);
        // An existing file is replaced by an empty one; a file that does not exist yet is left for
        // the crop activity to create.
        if (file.exists()) {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;

    }

    /**
     * The result code is tested before the request code, so any request that returns 303 is
     * handled as an album selection. Otherwise a successful 301 (camera) starts a crop and 302 (crop) delivers
     * the image. Request 300 with any other result code does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 303 is returned by ImageSelectActivity once an image was selected
        if (resultCode == 303) {
            handleSelectResult(data);

            deleteTempFile();

        } else {
            switch (requestCode) {
                case 301:
                    if (resultCode == Activity.RESULT_OK) {
                        cropTempImage(data);
                    }
                    break;

                case 302:
                // This runs whatever the result code is, so a cancelled crop also reaches
                // handleCropResult, which does nothing when the intent is null, and temp.jpg is
                // still deleted.
                handleCropResult(data);

                deleteTempFile();
                break;
            }
        }
    }

    @SuppressWarnings("null")
    private void handleCropResult(Intent image) {
        // A null intent, as from a cancelled crop, delivers nothing to the callback.
        if (image != null) {
            Uri imageData = image.getData();
            String realPath = null;
            if (imageData == null) {
                // When there is no data URI, the action string is treated as the image URI.
                realPath = image.getAction();
                if (realPath != null) {
                    imageData = Uri.parse(realPath);
                } else {
                    // no data returned: fall back to the crop output file
                    realPath = StorageUtils
                            .getImageDirectory(BaseProfileImagePickingActivity.this)
                            .toString()
                            + "/mypics/"
                            + getPickingState().mCroppedFilePath;
                    File newFile = new File(
                            StorageUtils
                                    .getImageDirectory(
                                            BaseProfileImagePickingActivity.this)
                                    .toString() + "/mypics/",
                            getPickingState().mCroppedFilePath);
                    imageData = Uri.fromFile(newFile);
                }
            } else {
                realPath = imageData.toString();
                Log.d("BaseProfileImagePickingActivity", "image pick " + imageData);

                // content URIs are resolved to a file path through ImageUtil, and file URIs are
                // reduced to their path; any other scheme keeps the full URI string as the path.
                if (realPath.startsWith("content://")) {
                    realPath = ImageUtil.getRealPathFromUri(this,
                            imageData);
                } else if (realPath.startsWith("file://")) {
                    realPath = imageData.getPath();
                }
            }
            Bitmap bitmap = null;
            if (imageData != null) {
                bitmap = null;
                try {
                    // An IOException here is swallowed and the code falls back to decoding the
                    // file at realPath.
                    bitmap = MediaStore.Images.Media.getBitmap(
                            getContentResolver(), imageData);
                } catch (IOException e) {

                }
                if (bitmap == null) {
                    bitmap = ImageUtil.decodeBitmap(realPath);
                }
            }

            if (bitmap == null) {
                Log.d("BaseProfileImagePickingActivity", "bitmap is null");
            } else {
                // Without a callback, the decoded bitmap is discarded.
                if (pickerCallback != null) {
                    pickerCallback.onImagePicked(bitmap, realPath);
                }
            }
        }

    }

    /**
     * Mirrors handleCropResult for ImageSelectActivity results; the intent must not be null. When
     * it has neither data nor action, the file name comes from the "copped_file_path" extra under
     * mypics.
     */
    private void handleSelectResult(Intent image) {
        Bitmap bitmap = null;
        // realPath stays "" when the intent carries a data URI, so in that case the callback
        // receives an empty path.
        String realPath = "";

        Uri imageData = image.getData();

        if (imageData == null) {
            realPath = image.getAction();
            if (realPath != null) {
                imageData = Uri.parse(realPath);
            } else {
                File newFile = new File(StorageUtils
                        .getImageDirectory(BaseProfileImagePickingActivity.this).toString()
                        + "/mypics/", image.getExtras()
                        .getString("copped_file_path"));
                realPath = newFile.getPath();
                imageData = Uri.fromFile(newFile);
            }
        }

        if (imageData != null) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(
                        getContentResolver(), imageData);
            } catch (IOException e) {

            }
            if (bitmap == null) {
                bitmap = ImageUtil.decodeBitmap(realPath);
            }
        }
        if (bitmap == null) {
            Log.d("BaseProfileImagePickingActivity", "bitmap is null");
        } else {
            if (pickerCallback != null) {
                pickerCallback.onImagePicked(bitmap, realPath);
            }
        }
    }

    private void cropTempImage(Intent data) {
        File froot = new File(StorageUtils
                .getImageDirectory(BaseProfileImagePickingActivity.this).toString());
        // Looks for temp.jpg by name in the image directory; if it is not there, no crop starts.
        File[] refiles = froot.listFiles();
        for (File tempFile : refiles) {
            if (tempFile.getName().equals("temp.jpg")) {
                startCrop(Uri.fromFile(tempFile));
                break;
            }
        }
    }

    public Intent createCropIntent(Uri data) {
        // This is an implicit crop action, handled by whichever installed app answers it.
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        intent.setDataAndType(data, "image/*");
        intent.putExtra("crop", "true");

        intent.putExtra("aspectX", pickerCallback.getAspectX());
        intent.putExtra("aspectY", pickerCallback.getAspectY());

        intent.putExtra("outputX", pickerCallback.getAspectX());
        intent.putExtra("outputY", pickerCallback.getAspectY());
        intent.putExtra("scaleUpIfNeeded", true);
        // With return-data false, the cropped image is written to the "output" URI instead of
        // being returned in the intent, which is why handleCropResult falls back to the saved
        // file.
        intent.putExtra("return-data", false);

        // Each call replaces mCroppedFilePath, so only the file of the most recent crop can be
        // found.
        File tempFile = createCropOutputFile("crop_");
        intent.putExtra("output", Uri.fromFile(tempFile));

        return intent;
    }

    /**
     * The result arrives in onActivityResult as request 302.
     */
    protected void startCrop(Uri source) {
        Intent intent = createCropIntent(source);
        startActivityForResult(intent, 302);
    }
}
