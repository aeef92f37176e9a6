/*
 * Lets the user pick one of three fixed message templates (red, yellow, orange) from a grid and
 * returns the chosen type to the caller. onCreate reads from the launching intent the message
 * image (a local path or URI, or else a remote URL), the message type and an optional preselected
 * template type, then builds the template list and the grid adapter. Every cell shows the same
 * message image and message-type label, with a ladder-label overlay chosen by its template type
 * and a highlight when that type equals the selection held in persisted state. Tapping a cell
 * updates that selection and redraws the grid, and the done action returns it in a template_type
 * extra with RESULT_OK.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.wnbase.util.ViewUtils;

import java.util.ArrayList;

import customer.model.PreMessageTemplate;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;

public class PreMessageTemplateActivity extends BaseActivity {

    /**
     * mSelectedTemplateType holds the chosen template type; null means no template is selected
     * yet.
     */
    protected static class PreMessageTemplateState extends ActivityPersistence {

        private String mSelectedTemplateType;
    }

    /**
     * Holds a cell's views so they are looked up once per inflated cell and reused when the cell
     * is recycled.
     */
    private class TemplateViewHolder {

        private ImageView messageImage;
        private ImageView maskImage;
        private RelativeLayout panel;
        private ImageView selectIcon;
        private TextView typeNameLabel;
        private TextView messageTypeLabel;

        /**
         * The template last bound to this cell; it is replaced on every bind.
         */
        private PreMessageTemplate template;

        public TemplateViewHolder(View view) {
            messageImage = (ImageView)view.findViewById(R.id.message_image_view);
            maskImage = (ImageView)view.findViewById(R.id.template_mask_image_view);
            panel = (RelativeLayout)view.findViewById(R.id.template_panel);
            selectIcon = (ImageView)view.findViewById(R.id.template_select_input);
            typeNameLabel = (TextView)view.findViewById(R.id.template_type_name_label);
            messageTypeLabel = (TextView)view.findViewById(R.id.message_type_name_label);
        }

        /**
         * template must be assigned first, because the helpers below read it.
         */
        public void bind(PreMessageTemplate t) {
            template = t;
            loadImage();
            applyLadderLabel();
            applySelectionState();
            typeNameLabel.setText(template.mTemplateDesc);
            bindMessageTypeLabel();
        }

        // Local paths are loaded as file URIs, remote images through their full URL.
        private void loadImage() {
            if (!TextUtils.isEmpty(imageUri)) {
                if (imageUri.startsWith("/")) {
                    ImageLoader.getInstance().displayImage("file://" + imageUri, messageImage, displayOptions);
                } else {
                    ImageLoader.getInstance().displayImage(imageUri, messageImage, displayOptions);
                }
            } else if (!TextUtils.isEmpty(imageUrl)) {
                String url = ImageUrlHelper.toFullUrl(imageUrl);
                ImageLoader.getInstance().displayImage(url, messageImage, displayOptions);
            } else {
                // With neither source set, the placeholder is set directly without going through
                // the loader.
                messageImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_img_placeholder));
            }
        }

        private void applyLadderLabel() {
            if (template == null)
                return;

            // Matching ignores case, and any type other than red or yellow, orange included, gets
            // the orange label.
            if (template.mTemplateType.equalsIgnoreCase("red")) {
                maskImage.setImageDrawable(getResources().getDrawable(R.drawable.redladderlabel));
            } else if (template.mTemplateType.equalsIgnoreCase("yellow")) {
                maskImage.setImageDrawable(getResources().getDrawable(R.drawable.yellowladderlabel));
            } else {
                maskImage.setImageDrawable(getResources().getDrawable(R.drawable.orangeladderlabel));
            }
        }

        private void applySelectionState() {
            // Matching ignores case; with no selection, every cell is drawn unselected.
            if (getState().mSelectedTemplateType != null && template.mTemplateType.equalsIgnoreCase(getState().mSelectedTemplateType)) {
                selectIcon.setVisibility(View.VISIBLE);
                selectIcon.setSelected(true);
                ViewUtils.setBackground(panel, getResources().getDrawable(R.drawable.cell_sky_blue_stroke));
            } else {
                // This branch also resets the panel background, which a recycled cell needs after
                // it has shown a selected template.
                selectIcon.setVisibility(View.GONE);
                ViewUtils.setBackground(panel, getResources().getDrawable(R.color.White));
            }
        }

        private void bindMessageTypeLabel() {
            // messageType must be non-null, because equalsIgnoreCase is called on it. Any value
            // other than coupon or cash, pic_text included, shows the recommend label.
            if (messageType.equalsIgnoreCase("coupon")) {
                messageTypeLabel.setText(getString(R.string.discount_message_type));
            } else if (messageType.equalsIgnoreCase("cash")) {
                messageTypeLabel.setText(getString(R.string.money_message_type));
            } else {
                messageTypeLabel.setText(getString(R.string.recommend_message_type));
            }
        }
    }

    private class TemplateAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // templates is filled in onCreate before the adapter is created.
            return templates.size();
        }

        @Override
        public Object getItem(int position) {
            return templates.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, which stays stable because the list never changes
            // after onCreate.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 5;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PreMessageTemplate template = templates.get(position);

            TemplateViewHolder holder;
            View view;
            // A view is inflated only when none is recycled; otherwise the holder stored in its
            // tag is reused and rebound.
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.pre_message_template_item, null);
                holder = new TemplateViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (TemplateViewHolder)convertView.getTag();
            }

            holder.bind(template);
            return view;
        }
    }

    private ArrayList<PreMessageTemplate> templates;
    private String imageUri;
    private String imageUrl;
    private String messageType;

    private TemplateAdapter adapter;
    private GridView templateGrid;
    private DisplayImageOptions displayOptions;

    public PreMessageTemplateState getState() {
        return (PreMessageTemplateState) getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new PreMessageTemplateState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.configureActionBar(true);
        Intent intent = getIntent();
        // Only one image source is read: when image_uri is present, image_url is ignored even if
        // it is also given.
        if (intent.hasExtra("image_uri")) {
            imageUri = intent.getStringExtra("image_uri");
        } else {
            imageUrl = intent.getStringExtra("image_url");
        }
        messageType = intent.getStringExtra("message_type");
        // The caller's preselected type, possibly null, is written to the state on the first onCreate only.
        if (savedInstanceState == null) {
            getState().mSelectedTemplateType = intent.getStringExtra("template_type");
        }

        this.setTitle(this.getString(R.string.select_pre_message_template));
        this.setContentView(R.layout.activity_pre_message_template);

        templateGrid = (GridView)this.findViewById(R.id.template_grid_view);
        // Shows the placeholder while loading or for an empty URI, and caches in memory and on
        // disk, since every cell displays the same image.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_img_placeholder)
                .showImageForEmptyUri(R.drawable.ic_img_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();


        // Must run before the adapter is set, because the adapter reads templates.
        this.initTemplates();
        adapter = new TemplateAdapter();
        templateGrid.setAdapter(adapter);
        templateGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PreMessageTemplate template = templates.get(position);
                // Tapping the template that is already selected keeps it selected; there is no way
                // to deselect.
                if (getState().mSelectedTemplateType == null || !getState().mSelectedTemplateType.equalsIgnoreCase(template.mTemplateType)) {
                    getState().mSelectedTemplateType = template.mTemplateType;
                }

                // Redraws every cell, so the old highlight clears and the new one shows.
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void initTemplates() {
        // The order of the adds here is the grid order: red, yellow, orange.
        templates = new ArrayList<PreMessageTemplate>();

        PreMessageTemplate red = new PreMessageTemplate();
        red.mTemplateType = "red";
        red.mTemplateDesc = this.getString(R.string.pre_message_template_type_red);
        templates.add(red);

        PreMessageTemplate yellow = new PreMessageTemplate();
        yellow.mTemplateType = "yellow";
        yellow.mTemplateDesc = this.getString(R.string.pre_message_template_type_yellow);
        templates.add(yellow);

        PreMessageTemplate orange = new PreMessageTemplate();
        orange.mTemplateType = "orange";
        orange.mTemplateDesc = this.getString(R.string.pre_message_template_type_orange);
        templates.add(orange);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();

        this.getMenuInflater().inflate(R.menu.menu_done, menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv;

        if (item.getItemId() == R.id.action_done) {
            Intent intent = new Intent();

            // May be null when the user finishes without selecting anything and no type was passed
            // in.
            intent.putExtra("template_type", getState().mSelectedTemplateType);

            setResult(RESULT_OK, intent);
            finish();
            rv = true;
        } else {
            // Other items are handled by the base class, and its result is returned.
            rv = super.onOptionsItemSelected(item);
        }

        return rv;
    }
}
