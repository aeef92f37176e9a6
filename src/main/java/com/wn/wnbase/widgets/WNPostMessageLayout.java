/*
 * Frames a post with an avatar, name, time stamp, a like control and an underlined detail link,
 * all inflated from comp_post_frame and exposed as public fields for the caller to fill. Taps on
 * the like icon or its text go through toggleLike. Taps on the detail panel call onDetail. Both
 * callbacks pass this layout to the public listener.
 */
package com.wn.wnbase.widgets;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.customer.R;

public class WNPostMessageLayout extends LinearLayout {
    private Context context;
    public View itemView;
    public ImageView avatar;
    public TextView userName;
    public TextView timeStamp;
    public RelativeLayout detailPanel;
    public TextView detailLabel;
    public ImageView likeIcon;
    public PostActionListener listener;

    public static interface PostActionListener {
        public void onLike(WNPostMessageLayout view);
        public void onDetail(WNPostMessageLayout view);
    }

    public WNPostMessageLayout(Context context) {
        this(context, null);
    }
    public WNPostMessageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public WNPostMessageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView(context, attrs, defStyle);
    }

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        this.setOrientation(VERTICAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attached to this layout, so itemView is this layout itself, and the lookups below search
        // its children.
        itemView = inflater.inflate(R.layout.comp_post_frame, this, true);
        userName = (TextView)itemView.findViewById(R.id.user_name);
        timeStamp = (TextView)itemView.findViewById(R.id.time_stamp);
        avatar = (ImageView)itemView.findViewById(R.id.user_avatar_image);
        detailPanel = (RelativeLayout)itemView.findViewById(R.id.detail_panel);
        detailLabel = (TextView)itemView.findViewById(R.id.detail_label);
        // Html.fromHtml turns the u tags into an underline span, so the label appears as a link.
        detailLabel.setText(Html.fromHtml("<u>全部内容</u>"));
        likeIcon = (ImageView)itemView.findViewById(R.id.like_icon);
        // The icon and the text next to it both call toggleLike, so they act as one like button.
        likeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLike();
            }
        });
        TextView likeText = (TextView)itemView.findViewById(R.id.like_text);
        likeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLike();
            }
        });
        // The whole detail panel is the tap target, not only its label.
        detailPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onDetail(WNPostMessageLayout.this);
                }
            }
        });
    }

    /**
     * Only turns the like on. If the icon is already selected, a tap does nothing, and nothing in
     * this class clears the state; only a caller can, through the public likeIcon field. From the
     * unselected state, setSelected(!false) selects the icon, then the bounce animation plays and
     * onLike fires, so onLike fires at most once per unselected-to-selected change.
     */
    private void toggleLike() {
        if (!likeIcon.isSelected()) {
            likeIcon.setSelected(!likeIcon.isSelected());
            Animation bounceAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_animation);
            likeIcon.startAnimation(bounceAnimation);
            // The icon is still selected and animated when no listener is set.
            if (null != listener) {
                listener.onLike(WNPostMessageLayout.this);
            }
        }
    }
}
