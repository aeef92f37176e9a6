/*
 * Shows the picked images in a grid backed by ImagePickingGridAdapter and keeps a count label in
 * step with it. When the photo-picking base delivers a cropped photo, onImageReady starts a
 * ThumbnailTask. The task decodes the file, writes a scaled JPEG beside it, and only then adds the
 * image to the adapter. While the task runs, thumbnailTask is non-null and stateView shows
 * loading, and the grid's editor stays closed. Results from ImageDeleteEditingActivity come back
 * through onActivityResult as either an edit for onImageEdited or a removal, and onStop cancels a
 * thumbnail still in progress.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.wn.wnbase.activities.ImageDeleteEditingActivity;
import com.wn.wnbase.adapters.ImagePickingGridAdapter;
import com.wn.wnbase.util.FileCleaner;
import com.wn.wnbase.util.StringUtils;

import java.io.FileOutputStream;
import java.util.ArrayList;

import customer.account.ImageInfo;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;
import customer.state.StateView;

/**
 * The fragment form of BaseImageGridPickingActivity: a grid of picked images with an add tile.
 * Each picked photo gets a JPEG thumbnail written beside it before it joins the grid; a tap on an
 * image opens the editor (description, price, delete), and the selected image can be moved to
 * the front.
 */
public abstract class BaseImageGridPickingFragment extends BasePhotoPickingFragment {

    /**
     * Request code for ImageDeleteEditingActivity, checked in onActivityResult next to the base
     * class's own picking codes.
     */
    private static final int EDIT_IMAGE = 100;

    protected GridView imageGrid;
    protected TextView imageCountLabel;
    protected ImagePickingGridAdapter imageAdapter;
    /** Whether an image can be selected, to be moved to the front. */
    protected boolean selectable;
    /**
     * Non-null only while a thumbnail is being written; onPostExecute and onStop clear it, and
     * openImageEditor ignores taps while it is set.
     */
    private AsyncTask thumbnailTask;

    protected int getMaxImageCount() {
        return 15;
    }

    /**
     * Integer division of the picked size, so with the base's 720x540 the thumbnail is 144x108.
     */
    protected int getThumbWidth() {
        return getImageWidth() / 5;
    }

    protected int getThumbHeight() {
        return getImageHeight() / 5;
    }

    /** Binds imageGrid to the list of images; the add tile picks a new photo. */
    protected void setupGrid(View rootView, ArrayList<ImageInfo> images) {
        imageAdapter = new ImagePickingGridAdapter(getActivity(), images, getMaxImageCount(), true);
        imageAdapter.setSelectionEnabled(selectable);
        imageGrid.setAdapter(imageAdapter);
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // View type 1 is the add tile; any other position is a real image and opens the
                // editor.
                if (imageAdapter.getItemViewType(position) == 1) {
                    pickImage();
                } else {
                    openImageEditor(position);
                }
            }
        });
        updateCountLabel();
    }

    /**
     * Empty hook, called after binding and after every add or remove so a subclass can show the
     * count.
     */
    public void updateCountLabel() {
    }

    @Override
    protected void onImageReady(Bitmap bitmap, String path) {
        ImageInfo info = new ImageInfo(path);
        info.imagePath = path;
        if (stateView != null) {
            // The loading state also makes the base's pickImage refuse a second pick until the
            // thumbnail is done.
            stateView.setState(StateView.State.STATE_LOADING);
        }
        ThumbnailTask task = new ThumbnailTask();
        thumbnailTask = task;
        task.execute(info);
    }

    @Override
    protected void addImage(ImageInfo info) {
        imageAdapter.addImage(info);
        updateCountLabel();
    }

    @Override
    protected void removeImage(int position) {
        imageAdapter.removeImage(position);
        updateCountLabel();
    }

    /** Moves the selected image to the front of the grid. */
    protected void scrollToTop() {
        // Read before moveSelectedToFront changes the order, so subclasses learn the old index of
        // the image that is now first.
        int position = imageAdapter.getSelectedPosition();
        if (imageAdapter.moveSelectedToFront()) {
            moveImageToFront(position);
            imageAdapter.setSelectedPosition(0);
        }
    }

    /** The image at the position became the first one. */
    protected void moveImageToFront(int position) {
    }

    protected void onImageEdited(String description, String price, int position) {
    }

    private void openImageEditor(int position) {
        // While a thumbnail is still being written the tap does nothing, so the editor never sees
        // an image that is not yet in the grid.
        if (thumbnailTask == null) {
            ImageInfo image = imageAdapter.getImage(position);
            Intent intent = new Intent(getActivity(), ImageDeleteEditingActivity.class);
            // A local file path wins; images with an empty imagePath are opened by
            // originalImageURL instead.
            intent.putExtra("BitmapImage", !StringUtils.isEmpty(image.imagePath) ? image.imagePath : image.originalImageURL);
            intent.putExtra("ImageIndex", position);
            intent.putExtra("allowEdit", true);
            startActivityForResult(intent, EDIT_IMAGE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            int index = data.getIntExtra("ImageIndex", 0);
            // 1 = edited, 0 = deleted
            if (data.getIntExtra("ImageAction", 1) == 1) {
                String description = data.getStringExtra("imageDescription");
                // An edit with an empty description is dropped, even when a price came back.
                if (!StringUtils.isEmpty(description)) {
                    onImageEdited(description, data.getStringExtra("price"), index);
                }
            } else {
                removeImage(index);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A cancelled AsyncTask does not run onPostExecute, so the reference and the loading state
        // must be reset here instead.
        if (thumbnailTask != null) {
            thumbnailTask.cancel(true);
            thumbnailTask = null;
        }
        if (stateView != null) {
            stateView.setState(StateView.State.STATE_NULL);
        }
    }

    /** Writes the thumbnail of a picked image beside it, then adds the image to the grid. */
    public class ThumbnailTask extends AsyncTask<ImageInfo, ImageInfo, Boolean> {
        private ImageInfo currentItem;

        @Override
        protected Boolean doInBackground(ImageInfo... params) {
            // Kept in a field because onPostExecute, on the main thread, needs the same item to
            // add or delete.
            currentItem = params[0];
            currentItem.imagePath = StringUtils.normalizePath(currentItem.imagePath);
            // Full-size decode; null when the file can't be read, which ends the task as a
            // failure.
            Bitmap bitmap = BitmapFactory.decodeFile(currentItem.imagePath);
            if (bitmap == null) {
                return false;
            }
            // Scaled to exactly the thumbnail size, stretching if the image is not 5:1 of it.
            Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, getThumbWidth(), getThumbHeight(), true);
            String thumbnailPath = ImageUrlHelper.sizedImageName(currentItem.imagePath, "jpeg", getThumbWidth(), getThumbHeight());
            try {
                FileOutputStream out = new FileOutputStream(thumbnailPath);
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                currentItem.thumbImagePath = thumbnailPath;
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cleared before the isActive check so the editor is unblocked even when the result is
            // thrown away.
            thumbnailTask = null;
            if (stateView != null) {
                stateView.setState(StateView.State.STATE_NULL);
            }
            // Once the fragment is no longer active the image is neither added nor deleted.
            if (!isActive()) {
                return;
            }
            if (result) {
                addImage(currentItem);
            } else {
                showToast(getString(R.string.save_picked_image_failure));
                // On failure the picked file itself is deleted, so nothing half-made is left
                // behind.
                FileCleaner.deleteFile(currentItem.imagePath);
            }
        }
    }
}
