package com.wn.wnbase.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import customer.state.StateView;

/**
 * Base of the forms that write a merchant's message template (image-text, money, discount,
 * recommendation). On top of ImageFragment's image picking and upload it passes the action bar's
 * Done/Preview to the form and closes the editor once the message is saved. Each form overrides
 * the hooks under its own names (onActionClicked or onAction, onImageSelected or onImageLoaded,
 * and the upload hooks), so every hook here reaches both.
 */
public class PreMessageFragment extends ImageFragment {

    /** The stored image of the message being edited, a server path. */
    protected String defaultImagePath;
    /** The image of the message: a picked local file or, once uploaded, its server key. */
    protected String imagePath;
    protected StateView stateLayout;
    protected final Handler uiHandler = handler;

    @Override
    protected void onImagePicked(String path, Bitmap bitmap) {
        onImageSelected(path, bitmap);
        onImageLoaded(path, bitmap);
    }

    @Override
    public void onActionItemSelected(int itemId) {
        onActionClicked(itemId);
        onAction(itemId);
    }

    /** Done or Preview in the action bar. */
    public void onActionClicked(int itemId) {
    }

    public void onAction(int itemId) {
    }

    /** The image picked from the gallery, with its path; the bitmap is null if it can't be read. */
    protected void onImageSelected(String path, Bitmap bitmap) {
    }

    protected void onImageLoaded(String path, Bitmap bitmap) {
    }

    /** The message was saved: the editor closes and the list reloads. */
    protected void onPreMessageSaved(String messageType) {
        Intent result = new Intent();
        result.putExtra("message_type", messageType);
        finishEditing(result);
    }

    /** Shows the message, if any, and closes the editor as saved. */
    protected void showSuccessMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            showToast(message);
        }
        finishEditing(null);
    }

    private void finishEditing(Intent result) {
        Activity host = getActivity();
        if (host != null) {
            host.setResult(Activity.RESULT_OK, result);
            host.finish();
        }
    }

    // Upload progress of the message image, under the forms' names.

    @Override
    public void onStart(Object userData) {
        onDataLoaded(userData);
        onPreparing(userData);
    }

    @Override
    public void onProgress(int total, int amount, Object userData) {
        onProgressChanged(total, amount, userData);
    }

    @Override
    public void onUploadFinished(String result, Object userData) {
        onDataReady(result, userData);
    }

    @Override
    public void onUploadFailed(String errorCode, String errorMessage, Object userData) {
        onRequestError(errorCode, errorMessage, userData);
        onFailure(errorCode, errorMessage, userData);
    }

    public void onDataLoaded(Object userData) {
    }

    public void onPreparing(Object userData) {
    }

    public void onProgressChanged(int total, int amount, Object userData) {
    }

    public void onDataReady(String result, Object userData) {
    }

    public void onRequestError(String errorCode, String errorMessage, Object userData) {
    }

    public void onFailure(String errorCode, String errorMessage, Object userData) {
    }
}
