/*
 * Renders one Moment as a list row: it inflates or reuses moment_list_item and shows the name, a
 * rounded thumbnail and an unread-count badge. The badge is shown or hidden by the account's
 * notification flags. The public moment field must be set before getView; if it is null, the views
 * are looked up but left unchanged, so a recycled row keeps its old contents. The context must be
 * a BaseActivity.
 */
package customer.momentview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.customer.R;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.util.DateUtil;

import customer.account.AppSession;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.moment.SimpleListItem;
import customer.moments.MomentListAdapter;
import customer.moments2.Moment;

public class MomentItemView implements SimpleListItem {

    public Moment moment;
    public ImageView avatar;
    public TextView name;
    public TextView badge;
    private DisplayImageOptions imageOptions;
    Context context;

    public MomentItemView(Context context) {
        super();
        this.context = context;
        // The corner radius comes from a dimension resource; a placeholder is shown while loading
        // and for an empty URI, and images are cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(context.getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.ic_img_placeholder)
                .showImageForEmptyUri(R.drawable.ic_img_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public int getViewType() {
        // Returns the ordinal of the single view type, so MomentListAdapter's type range holds.
        return MomentListAdapter.ViewType.MOMENT_LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        // Inflated with no parent, and reused when the list supplies a row of the same type.
        if (convertView == null)
            convertView = inflater.inflate (R.layout.moment_list_item, null);
        avatar = (ImageView) convertView.findViewById(R.id.entity_image);
        name = (TextView) convertView.findViewById(R.id.entity_name);
        badge = (TextView) convertView.findViewById(R.id.badge_moments_msg);

        if (moment != null) {
            name.setText(moment.getMomentName());

            // The badge shows the count only when the count is above 0, the moments flag is 1, and
            // do-not-disturb is 0, or is 2 and DateUtil does not report "night" in any case. Every
            // other combination sets it GONE. For example, count 3, do-not-disturb 2, flag 1 and
            // mode "Night" hide it.
            if (moment.getMomentMsgCount() > 0) {
                if (AppSession.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag() == 0) {
                    if (AppSession.getInstance().getAccountInfo().getNewMsgMomentsUpdateFlag() == 1) {
                        badge.setVisibility(View.VISIBLE);
                        badge.setText("" + moment.getMomentMsgCount());
                    } else {
                        badge.setVisibility(View.GONE);
                    }
                } else if (AppSession.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag() == 2) {
                    if (AppSession.getInstance().getAccountInfo().getNewMsgMomentsUpdateFlag() == 1) {
                        if (!"night".equalsIgnoreCase(DateUtil.getDayNightMode())) {
                            badge.setVisibility(View.VISIBLE);
                            badge.setText("" + moment.getMomentMsgCount());
                        } else {
                            badge.setVisibility(View.GONE);
                        }
                    } else {
                        badge.setVisibility(View.GONE);
                    }
                } else {
                    badge.setVisibility(View.GONE);
                }
            } else {
                badge.setVisibility(View.GONE);
            }

            // The cast throws ClassCastException if the context is not a BaseActivity.
            BaseActivity fa = (BaseActivity) context;
            ImageLoader.getInstance().displayImage(moment.getMomentThumbnailImage(), avatar, imageOptions);
        }

        return convertView;
    }

}
