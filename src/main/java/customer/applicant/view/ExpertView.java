/*
 * Shows an expert as a round avatar with a name beneath or beside it as laid out in view_expert.
 * The constructor inflates the layout and keeps the two child views; bind fills them from an
 * Applicant, loading the avatar through the caller's ImageLoader with circular display options.
 */
package customer.applicant.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.managers.paihuo.entry.Applicant;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;

/**
 * 专家信息的View
 */
public class ExpertView extends LinearLayout {

    private ImageView avatarView;
    private TextView nameView;

    /**
     * Shared by every bind on this instance: shows the default avatar while loading or for an
     * empty URI, draws the result as a circle and caches it in memory and on disk.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .displayer(new CircleBitmapDisplayer())
            .showImageOnLoading(R.drawable.user_avatar)
            .showImageForEmptyUri(R.drawable.user_avatar)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    public ExpertView(Context context) {
        super(context);
        // Inflated without a parent, so the root's own layout params are dropped and it is added
        // below as a child of this LinearLayout.
        View root = LayoutInflater.from(context).inflate(
                R.layout.view_expert, null);
        avatarView = (ImageView) root.findViewById(R.id.avatar);
        nameView = (TextView) root.findViewById(R.id.name);
        addView(root);
    }

    public void bind(Applicant applicant, ImageLoader imageLoader) {
        if (TextUtils.isEmpty(applicant.getApplicant_user_avatar())) {
            imageLoader.displayImage("drawable://" + R.drawable.user_avatar, avatarView, displayOptions);
        } else {
            imageLoader.displayImage(applicant.getApplicant_user_avatar(), avatarView, displayOptions);
        }
        nameView.setText(applicant.getApplicant_user_name());
        setClickable(true);
    }
}
