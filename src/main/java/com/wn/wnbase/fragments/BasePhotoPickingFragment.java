package com.wn.wnbase.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;

import com.wn.wnbase.activities.ImageSelectActivity;
import com.wn.wnbase.util.DeviceUtil;
import com.wn.wnbase.util.ImageUtil;
import com.wn.wnbase.util.StorageUtils;

import java.io.File;
import java.io.IOException;

import customer.account.ImageInfo;
import com.wn.customer.R;
import customer.state.StateView;

/**
 * The fragment form of BaseImagePickingActivity: the user picks a photo from the album (the
 * app's image selector, which crops it) or takes one with the camera, which is then cropped to
 * the output size; the result goes to onImageReady.
 */
public abstract class BasePhotoPickingFragment extends BaseFragment {

    private static final int PICK_FROM_ALBUM = 300;
    private static final int TAKE_PHOTO = 301;
    private static final int CROP_PHOTO = 302;
    /** Result code of the image selector with a cropped image. */
    private static final int ALBUM_CROPPED = 303;

    protected StateView stateView;

    /** Keeps the name of the crop file while the cropper runs. */
    public static class PhotoPickingState extends FragmentState {
        protected String mCroppedFilePath = "";
    }

    public abstract PhotoPickingState getPhotoState();

    /** Output size of a picked photo, 4:3. */
    protected int getImageWidth() {
        return 720;
    }

    protected int getImageHeight() {
        return 540;
    }

    /** Called when the user starts to pick a photo. */
    protected void onPrepare() {
    }

    /** Asks whether to pick from the album or take a photo, unless a task is still running. */
    protected void pickImage() {
        if (stateView != null && stateView.getState() == StateView.State.STATE_LOADING) {
            showToast(getString(R.string.pending_task));
            return;
        }
        onPrepare();
        final boolean hasCamera = DeviceUtil.hasCamera(getActivity());
        String[] items = hasCamera
                ? new String[]{getString(R.string.photo_album), getString(R.string.photograph)}
                : new String[]{getString(R.string.photo_album)};
        new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog))
                .setTitle(getString(R.string.select_device_to_pick_image))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            openImageSelector();
                        } else {
                            openCamera();
                        }
                    }
                }).show();
    }

    private void openImageSelector() {
        Intent intent = new Intent(getActivity(), ImageSelectActivity.class);
        intent.putExtra("aspectX", getImageWidth());
        intent.putExtra("aspectY", getImageHeight());
        intent.putExtra("outputX", getImageWidth());
        intent.putExtra("outputY", getImageHeight());
        startActivityForResult(intent, PICK_FROM_ALBUM);
    }

    private File tempPhoto() {
        return new File(StorageUtils.getStorageDir(getActivity()), "temp.jpg");
    }

    private void openCamera() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempPhoto()));
            startActivityForResult(intent, TAKE_PHOTO);
        }
    }

    private void startCrop(Uri source) {
        File dir = new File(StorageUtils.getStorageDir(getActivity()), "mypics");
        dir.mkdirs();
        getPhotoState().mCroppedFilePath = "crop_" + System.currentTimeMillis() + ".jpg";
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", getImageWidth());
        intent.putExtra("aspectY", getImageHeight());
        intent.putExtra("outputX", getImageWidth());
        intent.putExtra("outputY", getImageHeight());
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dir, getPhotoState().mCroppedFilePath)));
        startActivityForResult(intent, CROP_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == ALBUM_CROPPED && data != null) {
            String path = data.getData() != null ? ImageUtil.getRealPathFromUri(getActivity(), data.getData())
                    : new File(new File(StorageUtils.getStorageDir(getActivity()), "mypics"),
                    data.getStringExtra("copped_file_path")).getPath();
            deliver(path);
        } else if (requestCode == TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            if (tempPhoto().exists()) {
                startCrop(Uri.fromFile(tempPhoto()));
            }
        } else if (requestCode == CROP_PHOTO && resultCode == Activity.RESULT_OK) {
            tempPhoto().delete();
            deliver(new File(new File(StorageUtils.getStorageDir(getActivity()), "mypics"),
                    getPhotoState().mCroppedFilePath).getPath());
        }
    }

    private void deliver(String path) {
        Bitmap bitmap = path == null ? null : ImageUtil.decodeBitmap(path);
        if (bitmap != null) {
            onImageReady(bitmap, path);
        }
    }

    /** A picked photo, cropped to the output size and stored at path. */
    protected void onImageReady(Bitmap bitmap, String path) {
    }

    /** An image is added to the form. */
    protected void addImage(ImageInfo info) {
    }

    /** The image at the position is removed from the form. */
    protected void removeImage(int position) {
    }

    public void showProgress() {
        showLoading();
    }

    public void hideProgress() {
        hideLoading();
    }
}
