/*
 * Base activity that obtains a picture from the camera or a picker, crops it and uploads images.
 * launchCamera has the camera write temp.jpg under request 301. handleCameraResult finds that file
 * and starts a crop under request 302, writing to a new file in mypics whose name is kept in
 * croppedFileName. launchImageSelect opens ImageSelectActivity under request 300. Any result whose
 * result code is 303 goes to handleCroppedResult. Both handlers resolve a local path and a Bitmap
 * and pass them to onImageReady, which subclasses override. Uploads run one at a time over
 * imagePaths and imageNames, indexed by currentIndex: each success advances the index until
 * totalCount, then uploadCallback fires.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.wn.wnbase.managers.ImageUploadManager;
import com.wn.wnbase.util.FileUploader;
import com.wn.wnbase.util.ImageUtil;
import com.wn.wnbase.util.StorageUtils;
import com.wn.wnbase.util.StringUtils;

import customer.callback3.StringCallback;
import com.wn.customer.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * This activity will handle picture taken by camera or pick from library.
 */
public class ImageUploadActivity extends BaseActivity implements FileUploader.UploadListener {
    /**
     * These three are written by UploadTask.doUpload: the Base64 thumbnail, the thumbnail's name,
     * and a name built from the full bitmap's dimensions.
     */
    protected String base64Thumbnail;
    protected String thumbnailName;
    protected String imageSize;
    protected  Handler handler;
    private FileUploader uploader;
    /**
     * Parallel lists read at the same currentIndex by uploadCurrentImage; totalCount bounds that
     * index in onSuccess.
     */
    private ArrayList<String> imagePaths = new ArrayList<String>();
    private ArrayList<String> imageNames = new ArrayList<String>();
    private int totalCount = 0;
    private int currentIndex = 0;
    private boolean uploading = true;
    /**
     * Saved and restored under "cropped_image", so the crop output's file name survives the
     * activity being recreated while the camera or crop app is in front.
     */
    private String croppedFileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("cropped_image"))
                croppedFileName = savedInstanceState.getString("cropped_image");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(croppedFileName != null)
            outState.putString("cropped_image",croppedFileName);
    }

    /**
     * A null or empty prefix becomes "IMG_". The name is prefix + current milliseconds + ".jpg",
     * so prefix "crop_" gives crop_<millis>.jpg. Each call overwrites croppedFileName, so the
     * latest call decides which file handlePickedImage falls back to.
     */
    protected File createImageFile(String prefix)  {
        if(prefix == null || "".equalsIgnoreCase(prefix))
            prefix = "IMG_";
        croppedFileName = prefix + System.currentTimeMillis() + ".jpg";
        File mediaStorageDir = new File(StorageUtils.getStorageDir(this).toString()+"/mypics/");
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdir()){
            }
        }

        File image = new File(mediaStorageDir,croppedFileName);
        // An existing file with that name is replaced by a new empty one. Otherwise, the File is
        // returned without creating anything on disk.
        if(image.exists())
        {
            image.delete();
            try {
                image.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return image;
    }

    protected void launchCamera() {
        // Only acts when external storage is mounted; otherwise nothing is launched.
        String state = Environment.getExternalStorageState();
        if( state.equals(Environment.MEDIA_MOUNTED)){
            // start the image capture Intent
           File file = new File(StorageUtils.getStorageDir(this), "temp.jpg");
           Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
           // EXTRA_OUTPUT makes the camera write the full-size photo into temp.jpg, the file
           // handleCameraResult later searches for.
           intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
           startActivityForResult(intent, 301);
	    }
    }

    private void deleteTempPhoto() {
        File file = new File(StorageUtils.getStorageDir(this), "temp.jpg");
        if (file.exists())
            file.delete();
    }

    protected void launchImageSelect() {
        Intent intent = new Intent(this, ImageSelectActivity.class);
        // Asks for a 720x540 (4:3) result. Request code 300 has no case in onActivityResult, so
        // only a result code of 303 from this screen is handled.
        intent.putExtra("aspectX", 720);
        intent.putExtra("aspectY", 540);
        // outputX outputY are the output size
        intent.putExtra("outputX", 720);
        intent.putExtra("outputY", 540);
        startActivityForResult(intent, 300);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ImageUploadActivity", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is checked before the request code, so a 303 from any request goes to
        // handleCroppedResult, and the temporary camera photo is removed afterwards.
        if(resultCode == 303) {
            handleCroppedResult(data);
            deleteTempPhoto();
            return;
        }
        switch(requestCode) {
            case 301:
                handleCameraResult(data);
                break;
            case 302:
                // Code 302 is the crop started by startCrop. The crop output is a separate file in
                // mypics, so temp.jpg can be deleted first.
                deleteTempPhoto();
                handlePickedImage(data);
                break;
        }
    }

    /**
     * Handles image after crop
     */
    private void handlePickedImage(Intent result) {
        if(result == null)
            return;
        Uri selectedImage = result.getData();
        String urlString = null;

        if(selectedImage == null){
            urlString = result.getAction();

            if (urlString != null) {

                selectedImage = Uri.parse(urlString);

            } else {
                urlString = StorageUtils.getStorageDir(this).toString()+"/mypics/" + croppedFileName;
                selectedImage = Uri.fromFile(new File(StorageUtils.getStorageDir(this).toString()+"/mypics/", croppedFileName));
            }
            // handle crop or camera
        } else {
            // resolve the path
            urlString = selectedImage.toString();
            Log.d("ImageUploadActivity","image pick " + selectedImage);

            if (urlString.startsWith("content://")) {
                // content image from choose
                urlString = ImageUtil.getRealPathFromUri(this, selectedImage);
            } else if (urlString.startsWith("file://")) {
                // local image from user choose
                urlString = selectedImage.getPath();
            }
        }



        // First tries decoding through the content resolver, ignoring an IOException, and then
        // falls back to decoding the local path. If both fail, the method returns and onImageReady
        // is not called.
        Bitmap bitmap = null;
        if(selectedImage != null) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
            } catch (IOException e1) {

            }
            if(bitmap == null) {
                // try to decode locally
                bitmap = ImageUtil.decodeBitmap(urlString);
            }
        }

        if(bitmap == null) {
            Log.d("ImageUploadActivity", "bitmap is null");
            return;
        }
        Log.d("ImageUploadActivity", "urlString " + urlString);
        onImageReady(urlString, bitmap);

    }

    private void handleCroppedResult(Intent result) {

        // Resolves the image the same way as handlePickedImage. The only difference is the
        // fallback file name, which comes from the "copped_file_path" extra, so the result and its
        // extras must be non-null on that path.
        Uri selectedImage = result.getData();
        String urlString = null;

        if(selectedImage == null){
            urlString = result.getAction();

            if (urlString != null) {

                selectedImage = Uri.parse(urlString);

            } else {
                urlString = StorageUtils.getStorageDir(this).toString()+"/mypics/" + result.getExtras().getString("copped_file_path");
                selectedImage = Uri.fromFile(new File(StorageUtils.getStorageDir(this).toString()+"/mypics/", result.getExtras().getString("copped_file_path")));
            }
            // handle crop or camera
        } else {
            // resolve the path
            urlString = selectedImage.toString();
            Log.d("ImageUploadActivity","image pick " + selectedImage);

            if (urlString.startsWith("content://")) {
                // content image from choose
                urlString = ImageUtil.getRealPathFromUri(this, selectedImage);
            } else if (urlString.startsWith("file://")) {
                // local image from user choose
                urlString = selectedImage.getPath();
            }
        }



        Bitmap bitmap = null;
        if(selectedImage != null) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
            } catch (IOException e1) {

            }
            if(bitmap == null) {
                // try to decode locally
                bitmap = ImageUtil.decodeBitmap(urlString);
            }
        }

        if(bitmap == null) {
            Log.d("ImageUploadActivity", "bitmap is null");
            return;
        }
        Log.d("ImageUploadActivity", "urlString " + urlString);
        onImageReady(urlString, bitmap);
    }


    /**
     * Override this method to recevie the image, url string is local path of the iamge
     */
    protected void onImageReady(String urlString, Bitmap bitmap) {

    }

    /**
     * Handle the camera capture
     */
    protected void handleCameraResult(Intent data) {
        // handle crop for camera result
        File[] files = new File(StorageUtils.getStorageDir(this).toString()).listFiles();
        // Takes the first file named temp.jpg in the storage directory, the file launchCamera
        // asked the camera to write, and crops it. If no such file exists, nothing happens.
        for (File file : files) {
            // find the temp.jpg
            if (file.getName().equals("temp.jpg")) {
                // crop the image
                startCrop(Uri.fromFile(file));
                break;
            }
        }
    }


    protected void startCrop(Uri imageUri) {
        Intent intent = buildCropIntent(imageUri);
        // The crop returns under request 302, which onActivityResult routes to handlePickedImage.
        startActivityForResult(intent, 302);
    }

    /**
     * The subclass can override this 
     */
    public Intent buildCropIntent(Uri photoUri) {
        // Uses the crop action with a 720:540 (4:3) ratio, a 720x540 output and scaleUpIfNeeded.
        // The output goes to a new "crop_" file from createImageFile, which also records
        // croppedFileName for the fallback in handlePickedImage. With return-data false, the image
        // comes back as that file rather than as a bitmap in the extras.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        intent.setDataAndType(photoUri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY is the ratio of crop
        intent.putExtra("aspectX", 720);
        intent.putExtra("aspectY", 540);
        // outputX outputY are the output size
        intent.putExtra("outputX", 720);
        intent.putExtra("outputY", 540);
        intent.putExtra("scaleUpIfNeeded",true);

        intent.putExtra("output", Uri.fromFile(createImageFile("crop_")));
        intent.putExtra("return-data", false);
        return intent;
    }

    @Override
    public void onError(String tag, final String errorMessage, Object data) {
        // Clears the reference so onStop does not cancel an uploader that has already finished.
        uploader = null;
        if(this.uploading)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();

                    // Choosing the button labelled with the retry string uploads the same image
                    // again, because currentIndex only advances on success.
                    showNetworkErrorAlert(getString(R.string.error), errorMessage, new StringCallback() {

                        @Override
                        public void onResult(String value) {
                            // retry
                            if(value.equalsIgnoreCase(getString(R.string.retry))) {
                                uploadCurrentImage();
                            }
                        }
                    });
                }
            });
    }

    @Override
    public void onSuccess(String tag, Object data) {
        // runOnUiThread moves the dialog and callback work onto the main thread, whichever thread
        // the uploader reports from.
        uploader = null;
        if(this.uploading)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // check if more images to be uploaded
                    currentIndex++;
                    // With totalCount 3, successes move currentIndex to 1, 2 and 3. At 3 the
                    // progress dialog is dismissed and uploadCallback.onComplete runs once.
                    if(currentIndex < totalCount) {
                        // other images
                        uploadCurrentImage();
                    }
                    else {
                        dismissProgress();
                        // upload all done
                        if(uploadCallback != null) {
                            uploadCallback.onComplete();
                        }
                    }
                }
            });
    }

    @Override
    public void onProgress(int progress, int max, Object data) {

    }

    @Override
    public void onStart(Object data) {
        if(this.uploading)
            // post the update
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(progressDialog != null) {
                        // Shows a one-based counter: with currentIndex 0 and totalCount 3, the
                        // format gets 1 and 3.
                        progressDialog.setMessage(getString(R.string.upload_image_msg_format, new Object[]{currentIndex + 1, totalCount}));
                    }
                }
            });
    }
    
    /**
     * Notified once, after the last image in the list uploads; a null uploadCallback means nobody
     * is told.
     */
    public interface UploadCallback {
        public void onComplete();
    }
    
    public UploadCallback uploadCallback;
    
    ImageUploadActivity.UploadTask uploadTask;

    /**
     * AsyncTask whose background step runs doUpload and whose completion step clears the
     * activity's uploadTask reference.
     */
    private class UploadTask extends AsyncTask<Object, Void, Boolean> {

        ImageUploadActivity activity;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            return doUpload(params);
        }
        

        @Override
        protected void onProgressUpdate(Void... values) {
            onProgress(values);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            onUploadDone(result);
        }

        protected Boolean doUpload(Object... params) {
            Bitmap bitmap;
            
            // The first parameter may be a Bitmap, a String path or null. Null returns true
            // because there is nothing to upload; any other type returns false.
            Object data = params[0];
            if (data == null) {
                return true;
            }
            if (data instanceof Bitmap) {
                bitmap = (Bitmap) data;
            } else if (data instanceof String) {
                String url = (String) data;
                // A string path is normalised with StringUtils.toFilePath before it is decoded.
                url = StringUtils.toFilePath(url);
                bitmap = ImageUtil.decodeBitmap(url);
            } else {
                return false;
            }
            // thumbnail
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Stores a 300x150 compressed thumbnail as Base64 text; the DEFAULT flag inserts line
            // breaks into the encoded string.
            ImageUtil.compressBitmap(bitmap, 300, 150, baos);
            byte[] imageBinaryData = baos.toByteArray();
            activity.base64Thumbnail = Base64.encodeToString(imageBinaryData, Base64.DEFAULT);
            activity.thumbnailName = ImageUtil.generateImageName("300", "150", "jpg");
            // upload full size
            activity.imageSize = ImageUtil.generateImageName(bitmap.getWidth()+"", bitmap.getHeight()+"", "jpg");
            
            baos = new ByteArrayOutputStream();
            ImageUtil.compressBitmap(bitmap, 720, 540, baos);
            InputStream imageStream = new ByteArrayInputStream(baos.toByteArray());
			
            // Sends the JPEG stream in a field named "image" with type image/jpeg. The activity is
            // the listener, so onStart, onSuccess and onError above receive the outcome.
            activity.uploader.upload(activity, imageStream, activity.imageSize, com.wn.wnbase.managers.HttpDataManager.host("http://image.example") + "/app/apiv1/image/upload", "image", "image/jpeg", activity, null);

            // Returns true once the upload call has been made; success or failure is reported
            // later through the listener callbacks.
            return true;
        }
        


        protected void onProgress(Void... values) {
            
        }
        


        protected void onUploadDone(Boolean result) {
            super.onPostExecute(result);

            // Dropping the reference tells onStop there is no running task left to cancel.
            activity.uploadTask = null;
        }


    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels any upload and task still running when the activity leaves the screen, and
        // forgets the task.
        if(uploader != null)
            uploader.cancel();
        if(uploadTask != null)
            uploadTask.cancel(true);
        uploadTask = null;
    }

    private void uploadCurrentImage(){
        // currentIndex must be below the size of both lists. This activity is passed as both
        // constructor arguments of the ImageUploadManager.
        final String path = imagePaths.get(currentIndex);
        final String imageName = imageNames.get(currentIndex);
        ImageUploadManager imageUploadManager = new ImageUploadManager(this, this);
        imageUploadManager.uploadImage(path, imageName);
    }
}
