/*
 * Builds a vertical row from item_user_name that holds an image and a text view. Both are exposed
 * as public fields, along with the liked user the row stands for. Every constructor ends in
 * initView, so the child views exist however the view is created.
 */
package com.wn.wnbase.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.customer.R;
import customer.moments2.ThreadListResponse;

public class UserItemView extends LinearLayout {
    public View itemView;
    public ImageView image;
    public TextView text;
    /**
     * Assigned by the caller; nothing in this class reads it.
     */
    public ThreadListResponse.ThreadLikeUser user;
    public UserItemView(Context context) {
        this(context, null);
    }
    public UserItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public UserItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }
    /**
     * Detaches the image from its parent, but the image field still refers to it. A second call
     * finds a null parent, and the cast then throws NullPointerException.
     */
    public void removeImage(){
        ((ViewManager)image.getParent()).removeView(image);
    }

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        this.setOrientation(VERTICAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the layout's children are added to this view, and the returned
        // itemView is this view itself.
        itemView = inflater.inflate(R.layout.item_user_name, this, true);
        image = (ImageView)itemView.findViewById(R.id.item_image);
        text = (TextView)itemView.findViewById(R.id.item_text);
        text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }
}
