/*
 * Fills an emoji grid from a list of Emoji, one image cell per entry, reusing a FaceHolder stored
 * in each cell's tag. A cell is drawn in one of three ways: the delete icon, a blank cell when the
 * entry has no face name, or the face image tagged with its Emoji.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import com.wn.customer.R;
import customer.model.Emoji;

public class FaceAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Emoji> faces;
    /**
     * Set once in the constructor, so later changes to the list size do not show in getCount.
     */
    private int count = 0;

    public FaceAdapter(Context context, List<Emoji> faces) {
        inflater = LayoutInflater.from(context);
        this.faces = faces;
        count = this.faces.size();
    }

    public int getCount() {
        return count;
    }

    public Object getItem(int position) {
        return faces.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Emoji emoji = faces.get(position);
        FaceHolder holder;
        if (convertView == null) {
            holder = new FaceHolder();
            convertView = inflater.inflate(R.layout.item_face, null);
            holder.faceImage = (ImageView) convertView
                    .findViewById(R.id.item_iv_face);
            convertView.setTag(holder);
        } else {
            holder = (FaceHolder) convertView.getTag();
        }

        // The delete entry is recognised by its drawable id and shown without a background.
        if (emoji.getDrawableId() == R.drawable.face_del_icon) {
            convertView.setBackgroundDrawable(null);
            holder.faceImage.setImageResource(emoji.getDrawableId());
        } else {
            // An entry with no face name is drawn as an empty cell.
            if (TextUtils.isEmpty(emoji.getFaceName())) {
                convertView.setBackgroundDrawable(null);
                holder.faceImage.setImageDrawable(null);
            } else {
                // The image view carries its Emoji as a tag, so code that receives the view can
                // read which face it shows.
                holder.faceImage.setTag(emoji);
                holder.faceImage.setImageResource(emoji.getDrawableId());
            }

        }

        return convertView;
    }

    class FaceHolder {
        public ImageView faceImage;

    }
}
