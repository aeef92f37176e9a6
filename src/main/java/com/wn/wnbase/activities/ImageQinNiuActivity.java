/*
 * Lets the user pick an image from the album or camera, hands it to a crop step, and uploads
 * chains of local images one by one to cloud storage. Picking follows one of two routes: the album
 * route launches ImageSelectActivity (request 300), which crops and replies with result code 303.
 * The camera route writes temp.jpg (request 301), then crops it here (request 302). Both routes
 * resolve a file path and a Bitmap and hand them to onImageReady for subclasses. startUpload walks
 * imagePaths with uploadIndex, fetching a token for each local path through AvatarManager and
 * advancing only from the upload completion handler. It ends by calling callback with the original
 * paths and the collected keys.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.AvatarManager;
import com.wn.wnbase.util.DeviceUtil;
import com.wn.wnbase.util.ImageUtil;
import com.wn.wnbase.util.StorageUtils;
import com.wn.wnbase.util.StringUtils;

import customer.account.UploadResponse;
import com.wn.customer.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageQinNiuActivity extends BaseActivity implements HttpDataManager.HttpCallback
{
    /**
     * Number of entries in imagePaths; uploading ends when uploadIndex reaches it.
     */
    private int imageCount;
    private List<String> imagePaths;
    /**
     * One entry per finished path, in the same order as imagePaths. Remote URLs are copied as they
     * are; local files contribute the key from the upload response.
     */
    private List<String> uploadedKeys;
    /**
     * Index of the path now being uploaded. It is advanced only after that path succeeds, so a
     * failure leaves it on the failed entry.
     */
    private int uploadIndex;
    protected Handler handler;

    /**
     * Receiver for the end of a whole upload run; it is not called when a step fails.
     */
    public interface UploadCallback
    {
        public void onImagesUploaded(List<String> localPaths, List<String> uploadedKeys);
    }

    /**
     * Must be assigned before the last path finishes, since uploadNextImage calls it with no null
     * check.
     */
    public UploadCallback callback;

    /**
     * A null or empty list is ignored: no progress is shown and the callback is not called. Each
     * call replaces the key list and restarts at index 0, so a run still in progress would mix its
     * results into the new state.
     */
    public void startUpload(ArrayList<String> paths)
    {
        if (paths != null && paths.size() != 0)
        {
            uploadedKeys = new ArrayList<String>();

            this.imagePaths = paths;
            this.imageCount = imagePaths.size();
            this.uploadIndex = 0;

            showProgress(
                    getString(R.string.creating_shop),
                    getString(R.string.creating_shop_message));

            uploadNextImage();
        }
    }

    private void uploadNextImage()
    {
        if (uploadIndex < imageCount)
        {
            String path = imagePaths.get(uploadIndex);
            // Remote images are already uploaded; keep them as they are
            if(path.contains("http://") || path.contains("https://"))
            {
                uploadedKeys.add(path);
                uploadIndex++;
                uploadNextImage();
            }
            else {
                // The token request carries the local path; onComplete later uploads the imagePath
                // returned in the result, not this string. The callback is held through a
                // WeakReference, so that reference alone does not keep the activity reachable.
                uploader.fetchUploadToken(path, new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        }
        else
        {
            callback.onImagesUploaded(imagePaths, uploadedKeys);
        }
    }

    @Override
    public void onStart2(String taskId)
    {
        // Nothing.
    }

    /**
     * Only the "qinniu_token" task, compared ignoring case, is acted on. A failed token fetch ends
     * the run with a toast, using the server message when it is not empty.
     */
    @Override
    public void onComplete(String taskId, Boolean success, String message, Object result)
    {
        if (taskId.equalsIgnoreCase("qinniu_token"))
        {
            if (!success)
            {
                dismissProgress();
                showToast(TextUtils.isEmpty(message) ? "获取上传token失败" : message);
            }
            else
            {
                // The result is cast without a check, so a successful token task must deliver an
                // UploadResponse.
                UploadResponse uploadResponse = (UploadResponse)result;
                uploadResponse.imagePath = StringUtils.formatImagePath(uploadResponse.imagePath);
                uploadFile(uploadResponse.token,uploadResponse.imagePath);
            }
        }
    }

    /**
     * Any task error stops the run: the progress is closed and nothing retries the current path.
     */
    @Override
    public void onError(String taskId, int errorCode)
    {
        String errorMessage = getString(R.string.server_error);
        Log.e("ImageQinNiuActivity", errorMessage + ", " + taskId + "  code:" + errorCode);
        dismissProgress();
        showToast(errorMessage);
    }

    /**
     * Sends the file with a null key, then reads the stored key back from the JSON response.
     * Success needs a non-null response whose "ret" equals "success", ignoring case. The key read
     * there is what advances the chain to the next path.
     */
    private void uploadFile(String token,String localFile)
    {
        UploadManager uploadManager = new UploadManager();
        uploadManager.put(localFile, null, token,
                new UpCompletionHandler()
                {
                    @Override
                    public void complete(String key, ResponseInfo rinfo, JSONObject response)
                    {
                        try {
                            if(response != null && response.getString("ret").equalsIgnoreCase("success"))
                            {
                                String uploadKey = response.getString("key");
                                uploadedKeys.add(uploadKey);
                                uploadIndex++;
                                uploadNextImage();
                            }
                            else
                            {
                                dismissProgress();
                                showToast("图片上传失败,请重试");
                            }

                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, null);
    }

    private AvatarManager uploader;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // The manager takes the lifecycle tracker from BaseActivity.
        uploader = new AvatarManager(getLifecycleTracker());
        // Restores the name of the pending crop output, so handlePickedImage can still find the
        // file if the activity is recreated while the crop screen is open.
        if (savedInstanceState != null
                && savedInstanceState.containsKey("cropped_image"))
        {
            croppedImageName = savedInstanceState.getString("cropped_image");
        }
    }

    /**
     * File name only, without its folder, of the last file created by createImageFile; the folder
     * mypics is prepended where it is used.
     */
    private String croppedImageName;

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (croppedImageName != null)
        {
            outState.putString("cropped_image", croppedImageName);
        }
    }

    /**
     * Builds prefix + current milliseconds + ".jpg" in the mypics folder; a null or empty prefix
     * becomes "IMG_". For example, prefix "crop_" at 12345 ms gives mypics/crop_12345.jpg. mkdir
     * creates only the last folder, so the storage dir itself must already exist. A file already
     * at that name is replaced with a new empty one.
     */
    protected File createImageFile(String prefix)
    {
        if (prefix == null || "".equalsIgnoreCase(prefix))
        {
            prefix = "IMG_";
        }
        croppedImageName = prefix + System.currentTimeMillis() + ".jpg";
        File desDir = new File((StorageUtils.getStorageDir(this) + "/mypics/"));
        if (!desDir.exists())
        {
            if(desDir.mkdir())
            {
            }

        }

        File croppedFile = new File(desDir, croppedImageName);
        if (croppedFile.exists())
        {
            croppedFile.delete();
            try
            {
                croppedFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return croppedFile;
    }

    /**
     * The dialog lists the album first, so position 0 always opens the selector. The camera entry
     * exists only on devices with a camera, so which is 1 only there.
     */
    protected void showImageSourceDialog()
    {
        String[] items;
        if (DeviceUtil.hasCamera(this))
        {
            items = new String[]{
                    getString(R.string.photo_album),
                    getString(R.string.camera)
            };
        }
        else
        {
            items = new String[]{
                    getString(R.string.photo_album)
            };
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,
                R.layout.pick_image_dialog_item,
                items
        );

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(getString(R.string.select_device_to_pick_image));
        builder.setAdapter(
                adapter,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == 0)
                        {
                            openImageSelector();
                        }
                        else
                        {
                            openCamera();
                        }
                    }
                }
        );
        builder.create().show();
    }


    /**
     * The camera writes to temp.jpg in the storage dir, which findTempImage later looks up by that
     * same name. Nothing happens when external storage is not mounted.
     */
    protected void openCamera()
    {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED))
        {
            File file = new File(StorageUtils.getStorageDir(this), "temp.jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            startActivityForResult(intent, 301);
        }
    }

    /**
     * Removes the camera's temp.jpg; a missing file is ignored.
     */
    private void deleteTempFile()
    {
        File file = new File(StorageUtils.getStorageDir(this), "temp.jpg");
        if (file.exists())
        {
            file.delete();
        }
    }

    /**
     * Asks ImageSelectActivity for a 720 by 540 crop, a 4:3 ratio; its reply arrives with result
     * code 303.
     */
    protected void openImageSelector()
    {
        Intent intent = new Intent(this, ImageSelectActivity.class);
        intent.putExtra("aspectX", 720);
        intent.putExtra("aspectY", 540);
        intent.putExtra("outputX", 720);
        intent.putExtra("outputY", 540);
        startActivityForResult(intent, 300);
    }

    /**
     * Result code 303 is checked before the request code, so any reply carrying 303 is treated as
     * a cropped album image. Request 301, camera, is handled without checking resultCode and leads
     * on to the crop. Request 302, crop of the camera image, discards temp.jpg, which has been
     * cropped into its own file by then.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("ImageQinNiuActivity", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // 303 is the result code ImageSelectActivity returns after cropping
        if (resultCode == 303)
        {
            handleCroppedResult(data);
            deleteTempFile();
        }
        else
        {
            switch (requestCode)
            {
                case 301:
                    findTempImage(data);
                    break;

                case 302:
                    deleteTempFile();
                    handlePickedImage(data);
                    break;
            }
        }
    }

    private void handlePickedImage(Intent data)
    {
        if (data != null)
        {
            Uri imgPickUri = data.getData();
            String requestImage = null;
            if (imgPickUri == null)
            {
                requestImage = data.getAction();
                if (requestImage != null)
                {
                    imgPickUri = Uri.parse(requestImage);
                }
                else
                {
                    requestImage = StorageUtils.getStorageDir(this).toString()+"/mypics/"+croppedImageName;
                    imgPickUri = Uri.fromFile(new File(StorageUtils.getStorageDir(this).toString()+"/mypics/", croppedImageName));
                }
            }
            else
            {
                requestImage = imgPickUri.toString();
                Log.d("ImageQinNiuActivity", "image pick " + imgPickUri);
                if (requestImage.startsWith("content://"))
                {
                    requestImage = ImageUtil.getRealPathFromUri(this, imgPickUri);
                }
                else if (requestImage.startsWith("file://"))
                {
                    requestImage = imgPickUri.getPath();
                }
            }

            Bitmap bitmap = null;
            if (imgPickUri != null)
            {
                try
                {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imgPickUri);
                }
                catch (IOException e)
                {
                }

                if (bitmap == null)
                {
                    bitmap = ImageUtil.decodeBitmap(requestImage);
                }
            }

            if (bitmap == null)
            {
                Log.d("ImageQinNiuActivity", "bitmap is null");
            } else {
                Log.d("ImageQinNiuActivity", "urlString " + requestImage);
                onImageReady(requestImage, bitmap);
            }
        }
    }


    private void handleCroppedResult(Intent data)
    {
        Uri imgPickUri = data.getData();
        String requestImage = null;
        if (imgPickUri == null)
        {
            requestImage = data.getAction();
            if (requestImage != null)
            {
                imgPickUri = Uri.parse(requestImage);
            }
            else
            {
                requestImage = StorageUtils.getStorageDir(this).toString()+"/mypics/"+data.getExtras().getString("copped_file_path");
                imgPickUri = Uri.fromFile(new File(StorageUtils.getStorageDir(this).toString()+"/mypics/", data.getExtras().getString("copped_file_path")));
            }
        }
        else
        {
            requestImage = imgPickUri.toString();
            Log.d("ImageQinNiuActivity", "image pick " + imgPickUri);
            if (requestImage.startsWith("content://"))
            {
                requestImage = ImageUtil.getRealPathFromUri(this, imgPickUri);
            }
            else if (requestImage.startsWith("file://"))
            {
                requestImage = imgPickUri.getPath();
            }
        }

        Bitmap bitmap = null;
        if (imgPickUri != null)
        {
            try
            {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imgPickUri);
            }
            catch (IOException e)
            {
            }

            if (bitmap == null)
            {
                bitmap = ImageUtil.decodeBitmap(requestImage);
            }
        }

        if (bitmap == null)
        {
            Log.d("ImageQinNiuActivity", "bitmap is null");
        } else {
            Log.d("ImageQinNiuActivity", "urlString " + requestImage);
            onImageReady(requestImage, bitmap);
        }
    }

    /**
     * Hook for subclasses, called on success with the resolved file path and the decoded bitmap.
     */
    protected void onImageReady(String path, Bitmap bm)
    {
        // Override.
    }

    /**
     * Searches the storage dir for temp.jpg and starts a crop only if it is there; other files are
     * skipped.
     */
    protected void findTempImage(Intent data)
    {
        File desDir = new File(StorageUtils.getStorageDir(this).toString());
        File[] files = desDir.listFiles();
        for (File file : files)
        {
            if (file.getName().equals("temp.jpg"))
            {
                startCrop(Uri.fromFile(file));
                break;
            }
        }
    }

    protected void startCrop(Uri uri)
    {
        startActivityForResult(buildCropIntent(uri), 302);
    }

    /**
     * Crops to 720 by 540. The output file comes from createImageFile, which also updates
     * croppedImageName for the fallback in handlePickedImage. return-data false asks for the image
     * to be written to that output file rather than put in the reply. setDataAndType replaces the
     * type set just before.
     */
    public Intent buildCropIntent(Uri uri)
    {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 720);
        intent.putExtra("aspectY", 540);
        intent.putExtra("outputX", 720);
        intent.putExtra("outputY", 540);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("output", Uri.fromFile(createImageFile("crop_")));
        intent.putExtra("return-data", false);
        return intent;
    }
}
