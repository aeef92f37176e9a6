/*
 * Turns the single-image picker into a grid of images. Each picked image is scaled in a background
 * ThumbnailTask and written as a JPEG thumbnail file. It is then added to the
 * ImagePickingGridAdapter, and the count label is refreshed. While a thumbnail task runs, the
 * thumbnailTask field is non-null, which makes openImageEditor do nothing; the task's completion
 * or onStop resets it. Tapping an image opens ImageDeleteEditingActivity under request code 100,
 * and its result either forwards an edit to onImageEdited or removes the image.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.GridView;
import android.widget.TextView;

import com.wn.wnbase.adapters.ImagePickingGridAdapter;
import com.wn.wnbase.util.FileCleaner;
import com.wn.wnbase.util.StringUtils;

import customer.account.ImageInfo;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;
import customer.state.StateView;

import java.io.FileOutputStream;

public class BaseImageGridPickingActivity extends BaseImagePickingActivity {
    private AsyncTask thumbnailTask;
    protected GridView gridView;
    protected TextView countLabel;
    protected ImagePickingGridAdapter imageAdapter;

    /**
     * Feeds the remaining figure in the count label: 15 minus the current image count.
     */
    protected int getMaxImageCount() {
        return 15;
    }

    /**
     * The editor is told to allow editing only when both flags are true.
     */
    protected boolean canEdit = true;
    protected boolean canDelete = true;

    @Override
    protected int getOutputX() {
        return 720;
    }

    @Override
    protected int getOutputY() {
        return 540;
    }

    /**
     * Thumbnails are a fifth of the crop output size, so 720x540 gives 144x108 here.
     */
    protected int getThumbWidth() {
        return getOutputX() / 5;
    }

    protected int getThumbHeight() {
        return getOutputY() / 5;
    }

    @Override
    protected int getAspectX() {
        return 4;
    }

    @Override
    protected int getAspectY() {
        return 3;
    }

    @Override
    protected void onImageReady(Bitmap bitmap, String path) {
        super.onImageReady(bitmap, path);
        // Only the local path is set here; the thumbnail path is filled in by the task once its
        // file is written.
        ImageInfo imageInfo = new ImageInfo(path);
        imageInfo.imagePath = path;
        // stateView is set by subclasses. Its loading state also makes showImageSourceDialog
        // refuse new picks until the task finishes.
        if (stateView != null) {
            stateView.setState(StateView.State.STATE_LOADING);
        }
        ThumbnailTask task = new ThumbnailTask();
        // Stored so openImageEditor can refuse while a thumbnail is pending and onStop can cancel
        // it.
        thumbnailTask = task;
        task.execute(imageInfo);
    }

    protected void addThumbnail(ImageInfo image) {
        imageAdapter.addImage(image);

        refreshCountLabel();
    }

    protected void removeImage(int index) {
        imageAdapter.removeImage(index);

        refreshCountLabel();
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == RESULT_OK) {
            // 1 = edited, 0 = deleted
            int type = data.getIntExtra("ImageAction", 1);
            // A missing action extra counts as an edit.
            if (type == 1) {
                int index = data.getIntExtra("ImageIndex", 0);
                String description = data.getStringExtra("imageDescription");
                String price = data.getStringExtra("price");
                // An edit with an empty description is dropped; price may be null when it is
                // passed on.
                if (!StringUtils.isEmpty(description)) {
                    onImageEdited(description, price, index);
                }
            } else if (type == 0) {

                // A missing index extra removes the first image.
                removeImage(data.getIntExtra("ImageIndex", 0));
            }
        }
    }

    void openImageEditor(int index) {
        if (thumbnailTask == null) {
            ImageInfo image = imageAdapter.getImage(index);

            Intent intent = new Intent(this, ImageDeleteEditingActivity.class);
            // Locally picked images open from their file path; images without one fall back to
            // their original URL.
            if (!StringUtils.isEmpty(image.imagePath))
                intent.putExtra("BitmapImage", image.imagePath);
            else
                intent.putExtra("BitmapImage", image.originalImageURL);
            intent.putExtra("ImageIndex", index);
            intent.putExtra("allowEdit", canEdit && canDelete);

            customizeEditIntent(intent);
            startActivityForResult(intent, 100);
        }
    }

    /**
     * Hook for subclasses to add extras before the editor starts; it is empty by default.
     */
    protected void customizeEditIntent(Intent intent) {

    }

    protected void refreshCountLabel() {
        // With 3 images and the default maximum of 15, the format receives 3 and 12.
        countLabel.setText(getString(R.string.image_count_text_format, imageAdapter.getImageCount(), getMaxImageCount() - imageAdapter.getImageCount()));
    }

    protected void pickImage() {
        showImageSourceDialog();
    }

    protected void onImageEdited(String description, String price, int index) {
    }


    public class ThumbnailTask extends AsyncTask<ImageInfo, ImageInfo, Boolean> {
        ImageInfo currentItem;

        @Override
        protected Boolean doInBackground(ImageInfo... params) {
            return generateThumbnail(params);
        }

        protected Boolean generateThumbnail(ImageInfo... params) {

            currentItem = params[0];
            currentItem.imagePath = StringUtils.normalizePath(currentItem.imagePath);
            // decodeFile returns null for an unreadable or non-image file, which ends the task
            // with false.
            Bitmap bmp = BitmapFactory.decodeFile(currentItem.imagePath);
            if (bmp != null) {
                Bitmap thumbnail = Bitmap.createScaledBitmap(bmp, getThumbWidth(), getThumbHeight(), true);
                String thumbnailImagePath = ImageUrlHelper.sizedImageName(currentItem.imagePath, "jpeg", getThumbWidth(), getThumbHeight());
                Log.d("BaseImageGridPickingFragment", "thumbnailImagePath " + thumbnailImagePath);
                try {
                    // The stream is closed in finally even if compress throws. Any exception is
                    // caught below, and the task reports false with thumbImagePath left unset.
                    FileOutputStream fos = new FileOutputStream(thumbnailImagePath);
                    try {
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                    currentItem.thumbImagePath = thumbnailImagePath;
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onThumbnailDone(result);
        }

        protected void onThumbnailDone(Boolean result) {
            super.onPostExecute(result);
            if (stateView != null) {
                stateView.setState(StateView.State.STATE_NULL);
            }
            if (!result) {
                showToast(getString(R.string.save_picked_image_failure));
                // On failure, the picked source file itself is deleted and nothing is added to the
                // grid.
                FileCleaner.deleteFile(currentItem.imagePath);
                thumbnailTask = null;
            } else {
                addThumbnail(currentItem);
                thumbnailTask = null;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel(true) keeps onPostExecute from running, so the field and the StateView are reset
        // here instead.
        if (thumbnailTask != null)
            thumbnailTask.cancel(true);
        if (stateView != null) {
            stateView.setState(StateView.State.STATE_NULL);
        }
        thumbnailTask = null;
    }
}
