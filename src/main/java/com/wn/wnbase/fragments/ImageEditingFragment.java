/*
 * Shows one image for viewing or editing, taking its bitmap, URL and description from the hosting
 * activity through ImageEditingDataHandler, which onAttach requires. The allowEdit flag from
 * newInstance decides whether the delete/finish options menu appears. It also decides whether the
 * description is shown as a tappable label or as plain text. User actions (add description,
 * delete, finish) are all forwarded to the handler, and the fragment keeps no editing state of its
 * own.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.customer.R;

public class ImageEditingFragment extends BaseFragment {
    /**
     * The getters supply what to display; the on* methods receive the user's actions.
     */
    public interface ImageEditingDataHandler {
        public Bitmap getBitmap();
        public String getImageUrl();
        public void onDeleteImage();
        public void onFinishEditing();
        public void onAddDescription();
        public String getDescription();
    }
    private ImageEditingDataHandler dataHandler;

    private ImageView imageView;
    private TextView addDescriptionLabel;
    private TextView descriptionView;

    protected DisplayImageOptions displayOptions;
    private Bitmap bitmap;

    private boolean allowEdit;


    public static ImageEditingFragment newInstance(boolean allowEdit) {
        ImageEditingFragment fragment = new ImageEditingFragment();
        Bundle args = new Bundle();
        args.putBoolean("allowEdit", allowEdit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Images loaded by URL get rounded corners and a placeholder while loading or when the URI
        // is empty. They are cached in memory and on disk and scaled down by an integer sample
        // factor.
        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate)
                .showImageForEmptyUri(R.drawable.emptydate)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true).cacheOnDisk(true).build();

        // With no arguments at all allowEdit stays false; with arguments that lack the key it
        // defaults to true.
        if (getArguments() != null)
            allowEdit = getArguments().getBoolean("allowEdit", true);
        // The options menu exists only in edit mode.
        setHasOptionsMenu(allowEdit);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_image_editing, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {

        imageView = (ImageView) view.findViewById(R.id.image_view);
        // A ready bitmap from the host wins, and the URL is loaded only when it is null.
        // dataHandler is already set here because onAttach runs before onCreateView.
        bitmap = dataHandler.getBitmap();
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
        else {
            String path = dataHandler.getImageUrl();
            ImageLoader.getInstance().displayImage(path, imageView, displayOptions);
        }

        descriptionView = (TextView) view.findViewById(R.id.imageViewText);


        addDescriptionLabel = (TextView) view.findViewById(R.id.image_add_description_label);
        addDescriptionLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataHandler.onAddDescription();
            }
        });

        // A non-empty description replaces the label's text, so in edit mode the label shows the
        // description itself and tapping it edits it; an empty one keeps the layout's own text.
        String desc = dataHandler.getDescription();
        if (desc != null && !desc.isEmpty())
            addDescriptionLabel.setText(desc);

        // View mode hides the label (keeping its space) and shows the description as plain text;
        // edit mode hides the plain text view.
        if (!allowEdit) {
            addDescriptionLabel.setVisibility(View.INVISIBLE);
            descriptionView.setText(desc);
        }
        else
            descriptionView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            dataHandler = (ImageEditingDataHandler) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ImageEditingFragmentDataHandler");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dataHandler = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_image_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both ids are checked separately, and false is returned in every case, leaving the item
        // unconsumed.
        if (id == R.id.action_delete) {
            dataHandler.onDeleteImage();
        }
        if (id == R.id.action_finish) {
            dataHandler.onFinishEditing();
        }
        return false;
    }

}
