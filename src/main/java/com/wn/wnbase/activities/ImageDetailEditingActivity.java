/*
 * Shows one image in an ImageEditingFragment and lets the user edit its description and price in
 * an ImageDescriptionEditFragment pushed onto the back stack. The path, description, price and
 * flags come in as extras, and a local path is decoded once into bitmap. The image fragment reads
 * the bitmap, path and description back through the data-handler methods. saveDescription pops the
 * editor, stores the new values and sets confirmed, so a later onFinishEditing returns them with
 * RESULT_OK and ImageAction 1, while a confirmed delete returns RESULT_OK with ImageAction 0.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.ImageDescriptionEditFragment;
import com.wn.wnbase.fragments.ImageEditingFragment;

import com.wn.customer.R;

public class ImageDetailEditingActivity extends BaseActivity implements
        ImageDescriptionEditFragment.DescriptionEditListener, ImageEditingFragment.ImageEditingDataHandler {

    private boolean allowEdit = true;
    private String imagePath;
    private boolean confirmed = false;
    private Bitmap bitmap;
    private ImageEditingFragment editingFragment;

    private ImageDescriptionEditFragment descriptionFragment;
    private String description;
    private String price;
    private int imageIndex;
    private boolean showPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureActionBar(true);
        setContentView(R.layout.activity_image_detail_editing);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        final String filePath = extras.getString("ImagePath");
        allowEdit = extras.getBoolean("allowEdit", true);
        description = extras.getString("imageDescription");
        showPrice = extras.getBoolean("showPrice", true);
        price = extras.getString("price");
        
        
        if (!allowEdit) {
            setTitle(R.string.title_activity_image_gallery);
        }
        imagePath = filePath;
        // A path starting with http is left for the fragment to load by URL, so bitmap stays null
        // for it, as it also does when decodeFile fails.
        if (imagePath != null && !imagePath.startsWith("http")) {
            bitmap = BitmapFactory.decodeFile(imagePath);

        }
        // ImageIndex defaults to 0 and is echoed in every non-empty result, so the caller knows
        // which image was acted on.
        imageIndex = intent.getIntExtra("ImageIndex", 0);
        showPrice = intent.getBooleanExtra("showPrice", false);
        if (savedInstanceState == null) {
            editingFragment = ImageEditingFragment.newInstance(allowEdit);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, editingFragment, "imageEditingFragment").commit();
        } else {
            // Looked up by the same tag used when adding it, since the fragment manager restores
            // the fragment after recreation.
            editingFragment = (ImageEditingFragment) getSupportFragmentManager()
                    .findFragmentByTag("imageEditingFragment");
        }
        if (WNBaseApplication.getInstance().isTestMode()) {
            getActionBarHelper()
                    .setTitle(
                            getString(R.string.title_activity_image_detail));
        }
    }

    private void showDescriptionEditor() {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        // The editor is built fresh from the current description and price, so reopening it shows
        // the last saved values.
        descriptionFragment =
                ImageDescriptionEditFragment.newInstance(showPrice,
                        description, price);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // replace swaps out the image fragment, and addToBackStack lets popBackStack, in
        // saveDescription or on back, bring that fragment back.
        fragmentTransaction
                .replace(R.id.container, descriptionFragment)
                .addToBackStack("imageDescriptionEditingFragment");
        fragmentTransaction.commit();
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;

    }

    @Override
    public String getImageUrl() {
        return imagePath;
    }

    @Override
    public void onDeleteImage() {
        new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog))
                .setTitle(getString(R.string.delete))
                .setMessage(getString(R.string.delete_confirm))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                Intent intent = new Intent();
                                intent.putExtra("ImageIndex", imageIndex);
                                intent.putExtra("ImageAction",
                                        0);
                                intent.putExtra("showPrice",
                                        showPrice);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }).setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    public void onFinishEditing() {
        Intent intent = new Intent();
        // The caller gets the latest description and price even when the result is cancelled; only
        // the result code tells whether saveDescription ran.
        intent.putExtra("price", price);
        intent.putExtra("imageDescription", description);
        intent.putExtra("ImageAction",
                1);
        intent.putExtra("ImageIndex", imageIndex);
        intent.putExtra("showPrice", showPrice);
        if (confirmed) {
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED, intent);
        }
        finish();
    }

    @Override
    public void onAddDescription() {
        showDescriptionEditor();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void saveDescription(String description, String price) {
        // Popping first returns to the image fragment; the fields are then updated for
        // onFinishEditing and getDescription.
        getSupportFragmentManager().popBackStack();
        this.description = description;
        this.price = price;
        confirmed = true;
    }

    @Override
    public void onBackPressed() {
        // Back from the image fragment cancels with an empty intent and drops any saved
        // description; back from the editor only closes the editor.
        if (editingFragment.isVisible()) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        } else
            getSupportFragmentManager().popBackStack();
    }
}
