/*
 * Shows one carousel image with its caption. newInstance packs the image and its position into the
 * fragment arguments, and onCreate unpacks them. initViews prefers a local file over the remote
 * normal-size image. Taps go, with the position, to the public listener, which onDetach clears.
 */
package com.wn.wnbase.fragments;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wn.wnbase.util.StringUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import customer.catalog.CommodityImage;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;

public class ImageCarouselItemFragment extends BaseFragment {

    private CommodityImage shopImage;
    private int position;
    private ImageView imageView;
    private TextView descriptionView;

    public interface OnImageClickListener {
        public void onImageClick(CommodityImage shopImage, int position);
    }
    /**
     * Set by whoever hosts the fragment; every tap on the image calls it, so it has to be assigned
     * before the first tap.
     */
    public ImageCarouselItemFragment.OnImageClickListener listener;

    public static ImageCarouselItemFragment newInstance(CommodityImage shopImage, int position) {
        ImageCarouselItemFragment fragment = new ImageCarouselItemFragment();
        Bundle args = new Bundle();

        args.putSerializable("shopImage", shopImage);
        // Stored as a Serializable Integer and read back in onCreate with getInt.
        args.putSerializable("position", position);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, shopImage stays null and position stays 0; initViews then loads no
        // image and sets an empty caption.
        if (getArguments() != null) {
            shopImage = (CommodityImage) getArguments().getSerializable("shopImage");
            position = getArguments().getInt("position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_image_carousel_item, container, false);
        initViews(view);
        return view;
    }



    protected void initViews(View view) {

        imageView = (ImageView)view.findViewById(R.id.image_item);
        // Nothing is loaded unless a normal image path exists, even if a local file is set. When
        // it exists, a non-empty local path wins and is decoded synchronously on the UI thread.
        // Otherwise the relative path is expanded by ImageUrlHelper and loaded asynchronously
        // through Universal Image Loader.
        if (this.shopImage != null && !StringUtils.isEmpty(this.shopImage.getImg_normal())) {
            if (!StringUtils.isEmpty(this.shopImage.getImageLocalFilePath())) {
                Log.d("BaseFragment", "local image path = " + this.shopImage.getImageLocalFilePath());
                imageView.setImageBitmap(BitmapFactory.decodeFile(this.shopImage.getImageLocalFilePath()));
            }
            else {
                String imagePath = this.shopImage.getImg_normal();
                Log.d("BaseFragment", "image path = " + imagePath);
                ImageLoader.getInstance().displayImage(ImageUrlHelper.toFullUrl(imagePath), this.imageView);
            }
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the stored position, so the listener knows which carousel slot was
                // tapped.
                listener.onImageClick(shopImage, position);
            }
        });

        descriptionView = (TextView)view.findViewById(R.id.image_item_desc);
        // The caption is set to an empty string explicitly when there is no description.
        if (this.shopImage != null && !StringUtils.isEmpty(this.shopImage.getImg_desc()))
            descriptionView.setText(this.shopImage.getImg_desc());
        else
            descriptionView.setText("");

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
