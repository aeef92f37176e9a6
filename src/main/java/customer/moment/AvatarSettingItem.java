/*
 * Renders a single profile-photo row for a list adapter: it inflates item_user_profile_photo once,
 * keeps its ImageView in a tagged holder, and on every bind passes avatarPath through
 * ImageUrlHelper.toFullUrl and hands the result to Universal Image Loader.
 */
package customer.moment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;

public class AvatarSettingItem implements ListItem {

    public String avatarPath;

    public static class AvatarViewHolder {
        public ImageView avatarView;

    }

    public AvatarViewHolder holder = null;

    /**
     * Among the items shown, only this class uses view type 100, and getView casts a recycled
     * view's tag to AvatarViewHolder without checking, so views of this type must come from this
     * class.
     */
    public int getViewType() {
        return 100;
    }

    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new AvatarViewHolder();
            convertView = inflater.inflate(R.layout.item_user_profile_photo, parent, false);
            holder.avatarView = (ImageView)convertView.findViewById(R.id.avatar_icon);
            convertView.setTag(holder);
        } else {
            holder = (AvatarViewHolder) convertView.getTag();
        }

        String url = ImageUrlHelper.toFullUrl(avatarPath);
        ImageLoader.getInstance().displayImage(url, holder.avatarView);

        return convertView;
    }
}
