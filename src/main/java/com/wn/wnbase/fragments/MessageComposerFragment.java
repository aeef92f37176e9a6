/*
 * Runs a screen for writing a text post with attached pictures and inline emoji, then sending it
 * to the server. The picked pictures live in the shared ComposerState list, which keeps one
 * unpicked "add picture" placeholder as its last element; the horizontal list shows this list
 * through ImageItemAdapter and ImageItemViewHolder. Sending walks the list in order: for each item
 * still waiting, it fetches an upload token, uploads the file and swaps the local path for the
 * returned server key, and once none are left it submits the post through MomentsManager. Network
 * replies come back through the HttpCallback methods, which branch on the request name. The emoji
 * panel is a ViewPager of emoji grids with a blank page at each end and a row of page indicators.
 */
package com.wn.wnbase.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.activities.WelcomeActivity.ViewPagerAdapter;
import com.wn.wnbase.adapters.FaceAdapter;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.MomentsManager;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.util.DensityUtil;
import com.wn.wnbase.util.FileCleaner;

import customer.account.UploadResponse;
import com.wn.customer.R;
import customer.model.Emoji;
import customer.upload.ImageItem;
import customer.upload.ImageItem.ImageItemStatus;
import customer.moments2.ThreadListResponse;
import customer.state.EmojiManager;
import customer.state.ImageUrlHelper;
import customer.state.StateView;

import it.sephiroth.android.library.widget.HListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageComposerFragment extends ImageFragment implements AdapterView.OnItemClickListener, HttpDataManager.HttpCallback {


    /**
     * Per-fragment data kept in the FragmentState returned by getState(), read and written through
     * getComposerState().
     */
    private static class ComposerState extends FragmentState {
        /**
         * Picked pictures in display order; the last element is always the NOT_PICKED placeholder,
         * so loops that handle real pictures stop at size() - 1.
         */
        private ArrayList<ImageItem> mImageItems;
        /**
         * The placeholder the user tapped, which onImagePicked fills in with the chosen file.
         */
        private ImageItem mCurrentImageItem;
        /**
         * True while delete mode is on, which makes each picture show a select box and shows the
         * delete button.
         */
        private boolean mIsDelete;
    }

    private ImageItemAdapter imageAdapter;
    private HListView imageListView;
    private EditText contentEditText;
    /**
     * Index in mImageItems of the picture being uploaded; -1 before the first upload of a send.
     */
    private int uploadIndex;
    /**
     * Taken from the "moment_id" argument and passed to ThreadListResponse.newPost; stays null
     * when there are no arguments.
     */
    private String momentId;
    private TextView deleteButton;

    public interface OnEmojiSelectedListener {
        void onEmojiSelected(Emoji emoji);
    }

    protected ImageLoader imageLoader;

    protected DisplayImageOptions displayOptions;

    MomentsManager postManager;

    public ComposerState getComposerState() {
        return (ComposerState) getState();
    }

    @Override
    protected FragmentState createState() {
        return new ComposerState();
    }

    private OnEmojiSelectedListener emojiListener;

    private ViewPager emojiPager;
    private ArrayList<View> pageViews;
    private LinearLayout indicatorContainer;

    private ArrayList<ImageView> indicatorViews;

    private List<List<Emoji>> emojiGroups;

    private List<FaceAdapter> emojiAdapters;

    /**
     * Index into emojiAdapters of the emoji page on screen, which is the pager position minus one
     * because of the leading blank page.
     */
    private int current = 0;

    private View emojiPanel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without saved state, start with only the "add picture" placeholder item; otherwise
            // the existing ComposerState list is kept.
            momentId = getArguments().getString("moment_id");
        }

        // without saved state, start with only the "add picture" placeholder item
        if (savedInstanceState == null) {
            getComposerState().mImageItems = new ArrayList<ImageItem>();
            addEmptyImageItem();
        }

        // One list of emoji per pager page; initEmojiPages builds one grid for each.
        emojiGroups = EmojiManager.getInstance().pages;

        imageAdapter = new ImageItemAdapter();
        postManager = new MomentsManager(getManagerContext());

        imageLoader = ImageLoader.getInstance();

        // Thumbnails of uploaded pictures show the add-picture icon while loading or when the URI
        // is empty, and are cached in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_btn_addpic_small)
                .showImageForEmptyUri(R.drawable.ic_btn_addpic_small)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

    }

    /**
     * Appends a NOT_PICKED placeholder; callers add it at the end so that the placeholder stays
     * last.
     */
    private void addEmptyImageItem() {
        ImageItem item = new ImageItem();
        item.imageItemStatus = ImageItemStatus.NOT_PICKED;
        getComposerState().mImageItems.add(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_message_composer_layout, container, false);
        contentEditText = (EditText) view.findViewById(R.id.threadContent);
        imageListView = (HListView) view.findViewById(R.id.shopImageHorizontalList);

        imageListView.setDividerWidth(10);
        imageListView.setAdapter(imageAdapter);

        emojiPanel = view.findViewById(R.id.ll_facechoose);
        RelativeLayout l = (RelativeLayout) view.findViewById(R.id.moment_composer_container);
        // Shows the loading state while a send is in progress and is cleared to STATE_NULL when it
        // ends or fails.
        stateView = new StateView(baseActivity, l);


        emojiButton = (Button) view.findViewById(R.id.btn_emoji);
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageComposerFragment.this.toggleEmojiPanel();
            }
        });

        deleteButton = (TextView) view.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirmDialog();
            }
        });

        // Returning false lets the EditText still handle the touch itself, for example to place
        // the cursor.
        contentEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MessageComposerFragment.this.showKeyboardAndHideEmoji();
                return false;
            }
        });
        contentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    MessageComposerFragment.this.showKeyboardAndHideEmoji();
                }
            }
        });
        // The order matters: bindViews finds the pager and indicator container, initEmojiPages
        // fills pageViews, and initIndicators and initViewPager both read pageViews.
        bindViews(view);
        initEmojiPages();
        initIndicators();
        initViewPager();

        return view;
    }

    private void showKeyboardAndHideEmoji() {
        baseActivity.showSoftKeyboard(contentEditText);
        hideEmojiPanel();
    }

    private void hideEmojiPanel() {
        if (emojiPanel.getVisibility() == View.VISIBLE) {
            emojiPanel.setVisibility(View.GONE);
        }
    }

    private Button emojiButton;

    /**
     * Showing the panel hides the soft keyboard, and touching or focusing the text field hides the
     * panel, so the two are not shown together.
     */
    private void toggleEmojiPanel() {
        if (emojiPanel.getVisibility() == View.VISIBLE) {
            emojiPanel.setVisibility(View.GONE);
        } else {
            emojiPanel.setVisibility(View.VISIBLE);
            baseActivity.hideSoftKeyboard();
        }
    }

    private void showDeleteConfirmDialog() {

        // Yes removes every selected picture; No just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));

        builder.setTitle(getString(R.string.confirm));
        builder.setMessage(getString(R.string.delete_confirm));

        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteSelectedImages();
            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Walks backwards so that removing an element does not shift the indices still to be visited,
     * and starts at size() - 2 so that the placeholder is never removed.
     */
    private void deleteSelectedImages() {
        // For example [A selected, B, C selected, placeholder]: i = 2 removes C, i = 1 keeps B, i
        // = 0 removes A, which leaves [B, placeholder].
        int i = getComposerState().mImageItems.size() - 2; //the last one is placeholder
        while (i >= 0) {
            ImageItem item = getComposerState().mImageItems.get(i);
            if (item.selected) {
                getComposerState().mImageItems.remove(i);
            }
            --i;
        }

        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        baseActivity.hideSoftKeyboard();
        boolean handled = true;
        if (item.getItemId() == R.id.action_send) {
            String message = contentEditText.getText().toString();
            // An empty text blocks sending even if pictures are attached; otherwise the upload
            // chain starts and ends in submitPost.
            if (TextUtils.isEmpty(message)) {
                showMessage(getString(R.string.error_no_content));
            } else {
                stateView.setState(StateView.State.STATE_LOADING);
                // -1 makes findNextPendingImageIndex start scanning at index 0.
                uploadIndex = -1;
                uploadNextImage();
            }
        } else if (item.getItemId() == R.id.action_cancel) {
            // cancel() runs before leaving the screen through the activity's back handling.
            cancel();
            baseActivity.onBackPressed();
        } else if (item.getItemId() == R.id.action_delete) {
            // Toggles delete mode, redraws the list so the select boxes appear or disappear, and
            // shows the delete button only while the mode is on.
            getComposerState().mIsDelete = !getComposerState().mIsDelete;
            imageAdapter.notifyDataSetChanged();

            if (getComposerState().mIsDelete) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_message_compose, menu);
    }

    private void setCurrentImageItem(ImageItem imageItem) {
        getComposerState().mCurrentImageItem = imageItem;
    }


    @Override
    protected void onImagePicked(String fileUri, Bitmap bitmap) {
        // A null fileUri changes nothing. A path that matches a NOT_UPLOADED picture is refused
        // with a message; uploaded pictures hold server keys by then, so they are not compared.
        if (fileUri != null) {
            for (int i = 0; i < getComposerState().mImageItems.size() - 1; ++i) {
                ImageItem item = getComposerState().mImageItems.get(i);
                if (item.imageItemStatus == ImageItemStatus.NOT_UPLOADED) {
                    if (fileUri.equals(item.fileUri)) {
                        showMessage(getString(R.string.duplicated_image_picked));
                        return;
                    }
                }
            }
            // Turns the tapped placeholder into a real picture and appends a new placeholder, so
            // the list keeps exactly one at the end.
            getComposerState().mCurrentImageItem.fileUri = fileUri;
            getComposerState().mCurrentImageItem.imageItemStatus = ImageItemStatus.NOT_UPLOADED;

            addEmptyImageItem();
            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the first NOT_UPLOADED picture after uploadIndex, or -1. For example with [A
     * waiting, B uploaded, C waiting, placeholder]: from -1 it returns 0, after A it skips B and
     * returns 2, and after C the scan stops before the placeholder at 3 and returns -1.
     */
    private int findNextPendingImageIndex() {
        for (int i = uploadIndex + 1; i < getComposerState().mImageItems.size() - 1; ++i) {
            ImageItem iii = getComposerState().mImageItems.get(i);
            if (iii.imageItemStatus == ImageItemStatus.NOT_UPLOADED) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Called once every picture has a server key in fileUri; builds the post with the text and two
     * arrays parallel to the picture list.
     */
    private void submitPost() {
        String message = contentEditText.getText().toString();

        ThreadListResponse.Thread thread = ThreadListResponse.newPost(momentId);

        // Both arrays have one slot per real picture, since the placeholder is left out.
        thread.threadImageThumbnailsDestFileNames = new String[getComposerState().mImageItems.size() - 1];
        thread.threadImagesDestFileNames = new String[getComposerState().mImageItems.size() - 1];
        for (int i = 0; i < getComposerState().mImageItems.size() - 1; ++i) {
            ImageItem item = getComposerState().mImageItems.get(i);
            // Each thumbnail name is the image key scaled with ImageUrlHelper.scaleImageUrl at 120
            // by 90.
            thread.threadImageThumbnailsDestFileNames[i] = ImageUrlHelper.scaleImageUrl(item.fileUri, 120, 90);
            thread.threadImagesDestFileNames[i] = item.fileUri;
        }

        thread.threadContent = message;

        // The reply arrives in onComplete under the name "push_moments"; the callback is passed as
        // a WeakReference.
        postManager.pushMoments(thread, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * One step of the upload chain: each finished upload calls this again, so pictures are
     * uploaded one at a time in list order.
     */
    private void uploadNextImage() {
        uploadIndex = findNextPendingImageIndex();
        if (uploadIndex < 0) {
            // When nothing is left to upload, submitPost runs through handler and only if the
            // fragment is still active.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isActive()) {
                        submitPost();
                    }
                }
            });
        } else {
            ImageItem item = getComposerState().mImageItems.get(uploadIndex);
            // The token reply arrives in onComplete under "qinniu_token", which then starts the
            // actual upload.
            postManager.getQiniuUploadToken(item.fileUri, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    @Override
    public void onUploadFinished(String fileUri, Object result) {
        super.onUploadFinished(fileUri, result);
        ImageItem item = getComposerState().mImageItems.get(uploadIndex);
        item.imageItemStatus = ImageItemStatus.UPLOADED;
        FileCleaner.deleteFile(item.fileUri);
        item.fileUri = fileUri;
        Log.d("MessageComposerFragment", "upload image " + uploadIndex + " " + fileUri);
        uploadNextImage();
    }

    @Override
    public void onUploadFailed(String fileUri, String error, Object result) {
        super.onUploadFailed(fileUri, error, result);
        // Stops the chain: the loading state is cleared and a failure message shown, run through
        // handler and only while the fragment is still active.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isActive()) {
                    stateView.setState(StateView.State.STATE_NULL);
                    showMessage(getString(R.string.upload_image_failure));
                }
            }
        });
    }

    @Override
    public void onStart2(String requestName) {
        if (isActive()) {
            Log.d("MessageComposerFragment", "didStartRequest " + requestName);
        }
    }

    /**
     * Replies are ignored once the fragment is inactive. Any finished request clears the loading
     * state before the code branches on the request name.
     */
    @Override
    public void onComplete(String requestName, Boolean ok, String failureMessage, Object result) {
        if (isActive()) {
            stateView.setState(StateView.State.STATE_NULL);
            Log.d("MessageComposerFragment", "didFinish " + requestName + result);
            if (requestName.equalsIgnoreCase("push_moments")) {
                if (!ok) {
                    showMessage(getString(R.string.moments_create_fail));
                } else {
                    // On a successful post it sets the static MomentsManager.loggingEnabled flag,
                    // leaves the screen and hides the keyboard.
                    MomentsManager.loggingEnabled = true;
                    getActivity().onBackPressed();
                    baseActivity.hideSoftKeyboard();
                }
            } else if (requestName.equalsIgnoreCase("qinniu_token")) {
                if (!ok) {
                    // Shows the server's failureMessage, or a fixed text when that is empty; the
                    // chain stops here.
                    showMessage(TextUtils.isEmpty(failureMessage) ? "获取上传token失败" : failureMessage);
                } else {
                    UploadResponse tokenResult = (UploadResponse) result;

                    // The path is normalized with StringUtils.normalizePath before it is handed to
                    // the upload SDK.
                    tokenResult.imagePath = StringUtils.normalizePath(tokenResult.imagePath);
                    uploadToQiniu(tokenResult.token, tokenResult.imagePath);
                }
            }
        }
    }

    /**
     * Uploads one file with the Qiniu SDK's UploadManager and continues the chain from its
     * completion callback.
     */
    private void uploadToQiniu(String token, String imagePath) {
        UploadManager uploadManager = new UploadManager();
        String key = null;
        // The key is passed as null, and the stored name is read back from the response's "key"
        // field.
        uploadManager.put(imagePath, key, token, new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        try {
                            // a failed upload delivers no response body
                            if (response != null && response.getString("ret").equalsIgnoreCase("success")) {
                                // uploadIndex still points at the picture whose token was
                                // requested, because the chain handles one picture at a time.
                                ImageItem item = getComposerState().mImageItems.get(uploadIndex);
                                item.imageItemStatus = ImageItemStatus.UPLOADED;
                                FileCleaner.deleteFile(item.fileUri);
                                item.fileUri = response.getString("key");
                                uploadNextImage();
                            } else {
                                // A reply without "ret" equal to "success" stops the chain,
                                // clearing the loading state and showing a fixed retry message.
                                stateView.setState(StateView.State.STATE_NULL);
                                showMessage("图片上传失败,请重试");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply missing an expected field stops the chain the same way.
                            stateView.setState(StateView.State.STATE_NULL);
                            showMessage("图片上传失败,请重试");
                        }
                    }
                }
                , null);
    }

    @Override
    public void onError(String requestName, int errorNo) {
        if (isActive()) {
            Log.d("MessageComposerFragment", "didFailRequest " + requestName + " code = " + errorNo);
            // Any failed request clears the loading state and shows the server error text with the
            // error number.
            stateView.setState(StateView.State.STATE_NULL);
            showMessage(getString(R.string.server_error)+", code:" + errorNo);
        }
    }

    /**
     * Exposes mImageItems to the horizontal list; it always reads the current ComposerState, so
     * changes need only notifyDataSetChanged().
     */
    public class ImageItemAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ImageItemAdapter() {
            inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Counts the placeholder too, so the add-picture tile is always shown after the real
            // pictures.
            return getComposerState().mImageItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getComposerState().mImageItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageItemViewHolder holder = null;
            // Inflates a row only when there is no recycled view and keeps its ImageItemViewHolder
            // in the view's tag for reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.image_pick_item, null);
                holder = new ImageItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ImageItemViewHolder) convertView.getTag();
            }
            holder.bind(getComposerState().mImageItems.get(position));
            return convertView;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        baseActivity.hideSoftKeyboard();
    }

    private class ImageItemViewHolder {
        private ImageView thumbnailView;
        private ImageView selectBox;

        public ImageItemViewHolder(View viewItem) {
            thumbnailView = (ImageView) viewItem.findViewById(R.id.image_picker);
            selectBox = (ImageView) viewItem.findViewById(R.id.select_input_box);
        }

        /**
         * Chooses the thumbnail by status: the add icon for the placeholder, the server image for
         * UPLOADED, and otherwise the local file.
         */
        public void bind(final ImageItem item) {
            if (item.imageItemStatus == ImageItemStatus.NOT_PICKED) {
                thumbnailView.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_addpic_small));
            } else if (item.imageItemStatus == ImageItemStatus.UPLOADED) {
                String imageUrl = ImageUrlHelper.toFullUrl(item.fileUri);
                imageLoader.displayImage(imageUrl, thumbnailView, displayOptions);
            } else {
                // Decodes the picked file from local storage at full size on each bind.
                Bitmap bitmap = BitmapFactory.decodeFile(item.fileUri);
                thumbnailView.setImageBitmap(bitmap);
                Log.d("MessageComposerFragment", "selected image " + item.fileUri);
            }

            // Only an item without a file gets a click listener that picks a picture; the listener
            // checks fileUri again when clicked.
            if (null == item.fileUri) {
                thumbnailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.fileUri == null) {
                            setCurrentImageItem(item);
                            pickImage();
                        }
                    }
                });
            }

            // Select boxes appear only in delete mode and never on the placeholder.
            if (getComposerState().mIsDelete && item.imageItemStatus != ImageItemStatus.NOT_PICKED) {
                selectBox.setVisibility(View.VISIBLE);
            } else {
                selectBox.setVisibility(View.GONE);
            }

            if (getComposerState().mIsDelete && item.imageItemStatus != ImageItemStatus.NOT_PICKED) {
                // The box image shows whether this picture is marked for deletion.
                if (item.selected) {
                    selectBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_inputboxsel));
                } else {
                    selectBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_inputbox));
                }
            } else {
                selectBox.setVisibility(View.GONE);
            }

            selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the mark and redraws the list; deleteSelectedImages later removes the
                    // marked pictures.
                    item.selected = item.selected ? false : true;
                    imageAdapter.notifyDataSetChanged();
                }
            });

        }
    }

    private void bindViews(View view) {
        emojiPager = (ViewPager) view.findViewById(R.id.vp_contains);
        indicatorContainer = (LinearLayout) view.findViewById(R.id.iv_image);
        view.findViewById(R.id.ll_facechoose);
    }

    /**
     * Builds pageViews as [blank, one grid per emoji group, blank]; the blank pages give the pager
     * something to swipe onto before it bounces back.
     */
    private void initEmojiPages() {
        pageViews = new ArrayList<View>();
        // left
        View nullView1 = new View(baseActivity);
        // set transparent background
        nullView1.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView1);

        emojiAdapters = new ArrayList<FaceAdapter>();
        // Each grid shows one emoji group in seven columns; clicks go to onItemClick, and the
        // grid's adapter is stored at index i so that current can find it.
        for (int i = 0; i < emojiGroups.size(); i++) {
            GridView view = new GridView(baseActivity);
            FaceAdapter adapter = new FaceAdapter(baseActivity, emojiGroups.get(i));
            view.setAdapter(adapter);
            emojiAdapters.add(adapter);
            view.setOnItemClickListener(this);
            view.setNumColumns(7);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(1);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(Color.TRANSPARENT);
            view.setPadding(5, 0, 5, 0);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
            view.setGravity(Gravity.CENTER);
            pageViews.add(view);
        }
        // right
        View nullView2 = new View(baseActivity);
        // set transparent background
        nullView2.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView2);

    }

    /**
     * Adds one indicator per page, including the two blank pages; their indicators are hidden, and
     * the first emoji page at index 1 starts highlighted.
     */
    private void initIndicators() {
        indicatorViews = new ArrayList<ImageView>();
        for (int i = 0; i < pageViews.size(); i++) {
            ImageView imageView = new ImageView(baseActivity);
            imageView.setBackgroundResource(R.drawable.d1);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,// width
                            ViewGroup.LayoutParams.WRAP_CONTENT));// height
            float density = DensityUtil.getDensity(baseActivity);
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            // Each indicator is 8 density units square, for example 16 by 16 pixels at density
            // 2.0, with 10-pixel side margins.
            layoutParams.width = (int) (8 * density);
            layoutParams.height = (int) (8 * density);
            indicatorContainer.addView(imageView, layoutParams);
            if (i == 0 || i == pageViews.size() - 1) {
                imageView.setVisibility(View.GONE);
            }
            if (i == 1) {
                imageView.setBackgroundResource(R.drawable.d2);
            }
            indicatorViews.add(imageView);
        }
    }

    /**
     * Opens on page 1, the first emoji page, which matches current = 0.
     */
    private void initViewPager() {
        emojiPager.setAdapter(new ViewPagerAdapter(pageViews));
        // show the first emoji page by default
        emojiPager.setCurrentItem(1);
        current = 0;
        emojiPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // For example with three emoji groups the pages are 0 to 4; selecting 2 sets
                // current to 1, the second grid.
                current = position - 1;
                highlightIndicator(position);
                // the blank pages at either end bounce back to the nearest emoji page
                if (position == indicatorViews.size() - 1 || position == 0) {
                    // Selecting a blank page sends the pager to its neighbour: 0 goes to 1 and the
                    // last goes to the one before it, whose indicator is set as highlighted.
                    if (position == 0) {
                        emojiPager.setCurrentItem(position + 1);
                        indicatorViews.get(1).setBackgroundResource(
                                R.drawable.d2);
                    } else {
                        emojiPager.setCurrentItem(position - 1);
                        indicatorViews.get(position - 1).setBackgroundResource(
                                R.drawable.d2);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Highlights the indicator of the given page and resets the others.
     */

    public void highlightIndicator(int positon) {
        // start index 1
        for (int i = 1; i < indicatorViews.size(); i++) {

            // Index 0 is never changed and stays hidden; the loop runs through the last index, so
            // the last blank page's indicator is reset too.
            if (positon == i) {
                indicatorViews.get(i).setBackgroundResource(
                        R.drawable.d2);
            } else {
                indicatorViews.get(i).setBackgroundResource(
                        R.drawable.d1);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looks up the tapped emoji in the adapter of the page on screen through current.
        Emoji item = (Emoji) emojiAdapters.get(current).getItem(position);
        // The delete icon removes one emoji token or one character before the cursor; nothing is
        // removed when the cursor is at the start.
        if ((item).getResId() == R.drawable.face_del_icon) {// delete icon clicked

            int selection = contentEditText.getSelectionStart();
            String text = contentEditText.getText().toString();
            if (selection > 0) {
                String text2 = text.substring(selection - 1, selection);
                if ("]".equals(text2)) {
                    // For example with "hi[smile]" and the cursor at 9, the character before it is
                    // "]", "[" is found at 2, and range 2 to 9 is deleted, which leaves "hi".
                    int start = text.lastIndexOf("[", selection - 1);
                    if (start >= 0) {
                        int end = selection;
                        contentEditText.getText()
                                .delete(start, end);
                        return;
                    }
                }
                // Without a closing bracket, or without a matching "[", only the single character
                // before the cursor is removed.
                contentEditText.getText().delete(selection - 1, selection);
            }
        }
        // An emoji with a character is reported to emojiListener if one is set, and its span is
        // appended at the end of the text, not at the cursor.
        if (!TextUtils.isEmpty(item.getCharacter())) {
            if (emojiListener != null) {
                emojiListener.onEmojiSelected(item);
            }
            SpannableString fullEmoji = EmojiManager.getInstance().createEmojiSpan(baseActivity
                    , (item).getResId(), item.getCharacter());
            contentEditText.append(fullEmoji);
        }
    }

}
