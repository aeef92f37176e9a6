/*
 * Shows the device's JPEG and PNG images grouped by folder, lets the user pick one, crops it, and
 * returns the result to the caller. scanImages queries the media store on a background thread. It
 * builds one ImageFolder per parent folder, sums the image counts and selects the fullest folder.
 * It then posts to handler, which on the main thread closes the loading dialog and builds the grid
 * and the folder popup. A tap on an image starts a crop (request 302) that writes into mypics
 * under a name kept in CropState. A successful crop is returned with result code 303 and the extra
 * "copped_file_path", and the activity finishes. The crop ratio and output size come from the
 * launching intent's extras.
 */
package com.wn.wnbase.activities;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wn.wnbase.adapters.ImagePathAdapter;
import com.wn.wnbase.util.StorageUtils;

import com.wn.customer.R;
import customer.model.ImageFolder;
import customer.gallery.DirectoryPopup;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ImageSelectActivity extends BaseActivity implements DirectoryPopup.OnDirSelectedListener
{

    private GridView gridView;

    /**
     * Folder whose images the grid shows; after the scan, the one with the most images, later the
     * one chosen in the popup.
     */
    private File currentDir;

    /**
     * Highest image count seen so far during the scan; starting from 0 means a folder with no
     * matching images is never selected by default.
     */
    private int maxFolderCount;

    private List<String> currentImages;

    /**
     * Filled on the scan thread and read by the popup only after the handler message, so the main
     * thread sees it complete.
     */
    private List<ImageFolder> folders = new ArrayList<ImageFolder>();

    private ProgressDialog loadingDialog;
    private RelativeLayout bottomLayout;
    private TextView chooseDirText;
    private TextView totalCountText;
    //  扫描到的文件夹
    private HashSet<String> scannedDirs = new HashSet<String>();

    private DirectoryPopup folderPopup;

    private ImagePathAdapter imageAdapter;

    /**
     * Sum of image counts over all scanned folders, shown until a single folder is chosen.
     */
    int totalCount = 0;

    private int screenHeight;
    private int aspectX;
    private int aspectY;
    private int outputX;
    private int outputY;
    private Uri cropUri;

    /**
     * Reacts to any message; the scan thread sends one once all rows are read. The dialog and
     * views it uses are set up in onCreate before the scan starts.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            loadingDialog.dismiss();
            //  build images grid
            showImages();
            //  build directories popup window
            showFolderPopup();
        }
    };

    /**
     * The persistence object from BaseActivity is created by createPersistence, so the cast always
     * matches.
     */
    public CropState getCropInfo()
    {
        return (CropState)getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence()
    {
        return new CropState();
    }


    /**
     * A null currentDir means no folder with matching images was found. Otherwise the grid gets
     * every entry name of the folder, unfiltered, and the adapter receives the folder path to
     * build full paths. The count label shows the total over all folders.
     */
    private void showImages()
    {
        if (currentDir == null)
        {
            showToast(getString(R.string.scanning_nothing));
        }
        else
        {
            currentImages = Arrays.asList(currentDir.list());
            imageAdapter = new ImagePathAdapter(getApplicationContext(), currentImages, R.layout.image_grid_item,
                    currentDir.getAbsolutePath());
            gridView.setAdapter(imageAdapter);
            totalCountText.setText(totalCount + getString(R.string.picture_count));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    Log.d("ImageSelectActivity", "on item clicked path = " + currentDir.getAbsolutePath() + "/" + currentImages.get(position));
                    String imageFilePath = currentDir.getAbsolutePath() + "/" + currentImages.get(position);
                    openCrop(imageFilePath);
                }
            });
        }
    }

    /**
     * The popup is full width and 70% of the screen high, for example 1344 pixels on a 1920-pixel
     * screen. Closing it restores the window alpha that bindFolderButton dims to 0.3.
     */
    private void showFolderPopup()
    {
        String countText = getString(R.string.picture_count);
        folderPopup = new DirectoryPopup(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(screenHeight * 0.7),
                folders,
                LayoutInflater.from(getApplicationContext()).inflate(R.layout.image_list_dir, null),
                countText
        );
        folderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss()
            {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
        folderPopup.setOnDirSelectedListener(this);
    }


    /**
     * Missing crop extras default to 0. findViews must run before scanImages, because the handler
     * may use the views as soon as the scan ends.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_select);
        initActionBar();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        aspectX = this.getIntent().getIntExtra("aspectX", 0);
        aspectY = this.getIntent().getIntExtra("aspectY", 0);
        outputX = this.getIntent().getIntExtra("outputX", 0);
        outputY = this.getIntent().getIntExtra("outputY", 0);
        findViews();
        scanImages();
        bindFolderButton();
    }

    /**
     * Images are filtered by MIME type in the query and by file suffix when each folder is listed.
     * For example, folders A with 3 images and B with 5 give totalCount 8 and select B. With equal
     * counts the earlier folder stays selected, since the comparison is strict.
     */
    private void scanImages()
    {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            Toast.makeText(this, getString(R.string.no_external_storage), Toast.LENGTH_SHORT).show();
        }
        else
        {
            loadingDialog = ProgressDialog.show(this, null, getString(R.string.picture_loading));

            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    Uri mImgUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    ContentResolver contentResolver = getContentResolver();
                    Cursor cursor = contentResolver.query(
                            mImgUri,
                            null,
                            MediaStore.Images.Media.MIME_TYPE + "=? or "
                                    + MediaStore.Images.Media.MIME_TYPE + "=?",
                            new String[]{"image/jpeg", "image/png"},
                            MediaStore.Images.Media.DATE_MODIFIED
                    );

                    if (cursor != null)
                    {
                        Log.d("ImageSelectActivity", "" + cursor.getCount());

                        String first = null;
                        while (cursor.moveToNext())
                        {
                            // The DATA column gives the file path, whose parent folder becomes the
                            // grouping key.
                            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            Log.d("ImageSelectActivity", path);
                            if (first == null)
                            {
                                first = path;
                            }

                            File parent = new File(path).getParentFile();
                            if (parent == null)
                            {
                                continue;
                            }

                            String dirPath = parent.getAbsolutePath();
                            // Each folder is listed only once, for its first image in query order,
                            // which also becomes its cover image.
                            if (scannedDirs.contains(dirPath))
                            {
                                continue;
                            }
                            else
                            {
                                scannedDirs.add(dirPath);
                            }

                            ImageFolder imageFolder = new ImageFolder();
                            imageFolder.setDir(dirPath);
                            imageFolder.setFirstImagePath(path);

                            String[] imageNames = parent.list(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String filename)
                                {
                                    // Only these exact suffix spellings count; a mixed-case name
                                    // such as "a.Jpg" is not counted.
                                    if (filename.endsWith(".jpg")
                                            || filename.endsWith(".png")
                                            || filename.endsWith(".jpeg")
                                            || filename.endsWith(".JPG")
                                            || filename.endsWith(".PNG")
                                            || filename.endsWith(".JPEG"))
                                    {
                                        return true;
                                    }

                                    return false;
                                }
                            });
                            // A folder that cannot be listed is left out, as it could not be
                            // opened either.
                            if (imageNames == null)
                            {
                                continue;
                            }
                            int picSize = imageNames.length;
                            // 扫描到的所有
                            totalCount += picSize;

                            imageFolder.setCount(picSize);
                            folders.add(imageFolder);

                            if (picSize > maxFolderCount)
                            {
                                maxFolderCount = picSize;
                                currentDir = parent; // default select max count folder
                            }
                        }

                        cursor.close();
                        // The set is no longer needed once every row is read.
                        scannedDirs = null;
                        handler.sendEmptyMessage(0x110);
                    }
                }
            }).start();
        }

    }

    private void findViews()
    {
        gridView = (GridView)findViewById(R.id.id_gridView);
        chooseDirText = (TextView)findViewById(R.id.id_choose_dir);
        totalCountText = (TextView)findViewById(R.id.id_total_count);
        bottomLayout = (RelativeLayout)findViewById(R.id.id_bottom_ly);
    }

    /**
     * Clicks before the scan finishes do nothing, since the popup is built only by the handler.
     */
    private void bindFolderButton()
    {
        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (folderPopup == null)
                {
                    return;
                }
                folderPopup.setAnimationStyle(R.anim.anim_popup_dir);
                folderPopup.showAsDropDown(bottomLayout, 0, 0);

                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = .3f;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Called by the folder popup when a folder is chosen. It lists that folder with the same
     * suffix filter as the scan, shows the folder's own count and name with slashes removed, and
     * closes the popup.
     */
    @Override
    public void requireLogin(ImageFolder folder)
    {
        currentDir = new File(folder.getDir());
        currentImages = Arrays.asList(currentDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename)
            {
                if (filename.endsWith(".jpg")
                        || filename.endsWith(".png")
                        || filename.endsWith(".jpeg")
                        || filename.endsWith(".JPG")
                        || filename.endsWith(".PNG")
                        || filename.endsWith(".JPEG"))
                    return true;
                return false;
            }
        }));

        imageAdapter = new ImagePathAdapter(getApplicationContext(), currentImages,
                R.layout.image_grid_item,
                currentDir.getAbsolutePath());
        gridView.setAdapter(imageAdapter);
        totalCountText.setText(folder.getCount() + getString(R.string.picture_count));
        chooseDirText.setText(folder.getName().replace("/", ""));
        folderPopup.dismiss();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Log.d("ImageSelectActivity", "on item clicked path = " + currentDir.getAbsolutePath() + "/" + currentImages.get(position));
                String imageFilePath = currentDir.getAbsolutePath() + "/" + currentImages.get(position);
                openCrop(imageFilePath);
            }
        });
    }

    /**
     * Turns the grid entry's full path into a file URI for the crop.
     */
    public void openCrop(String imageFilePath)
    {
        startCrop(Uri.fromFile(new File(imageFilePath)));
    }

    /**
     * A cancelled or failed crop only removes temp.jpg. On success, 303 is sent back with the
     * output file name. When the crop app replies without an intent, a new one is built from
     * cropUri. When cropUri is also null, nothing is returned and the activity stays open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ImageSelectActivity", "onActivityResult " + resultCode + " 302");
        if (resultCode != RESULT_OK)
        {
            if (requestCode == 302)
            {
                deleteTempFile();
            }
        }
        else if (requestCode == 302)
        {
            Log.d("ImageSelectActivity", "requestCode == REQUEST_ACTION_CROP_IMAGE_CODE");
            // 303 tells the caller that a cropped image is ready
            if (data == null)
            {
                if (cropUri != null)
                {
                    Intent intent = new Intent("", cropUri);
                    intent.putExtra("copped_file_path", getCropInfo().mCroppedFilePath);
                    setResult(303, intent);
                    finish();
                }
            }
            else
            {
                data.putExtra("copped_file_path", getCropInfo().mCroppedFilePath);
                setResult(303, data);
                finish();
            }
        }
    }


    protected void startCrop(Uri uri)
    {
        startActivityForResult(buildCropIntent(uri), 302);
    }

    /**
     * Crop ratio and output size come from the launching intent; openImageSelector in
     * ImageQinNiuActivity sends 720 by 540. Building the intent also creates the output file and
     * records its URI in cropUri for the reply.
     */
    public Intent buildCropIntent(Uri uri)
    {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");

        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("return-data", false);

        cropUri = Uri.fromFile(createCropFile("crop_"));
        intent.putExtra("output", cropUri);

        return intent;
    }

    /**
     * Same naming as createImageFile in ImageQinNiuActivity, for example "crop_12345.jpg" in
     * mypics. The name alone is stored in CropState, and that name is what the caller receives as
     * "copped_file_path".
     */
    private File createCropFile(String prefix)
    {
        if (prefix == null || "".equalsIgnoreCase(prefix))
        {
            prefix = "IMG_";
        }
        getCropInfo().mCroppedFilePath = prefix + System.currentTimeMillis() + ".jpg";
        File desDir = new File((StorageUtils.getStorageDir(this) + "/mypics/"));
        if (!desDir.exists())
        {
            if(desDir.mkdir())
            {
            }

        }

        File croppedFile = new File(desDir, getCropInfo().mCroppedFilePath);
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
     * Removes the camera's temp.jpg from the shared storage dir; a missing file is ignored.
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
     * Holds the crop output's file name, without its folder, between building the crop intent and
     * handling its result.
     */
    protected static class CropState extends ActivityPersistence
    {
        private String mCroppedFilePath;
    }
}
