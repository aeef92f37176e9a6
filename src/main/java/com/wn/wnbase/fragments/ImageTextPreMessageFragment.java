/*
 * Provides the form for composing an image-and-text message and saving it as a pre-message, as a
 * public message, or as a result handed back to the calling activity. The intent's "function" and
 * "message" extras are read once into the retained FragmentState. They choose where the save goes
 * and whether an existing message is updated or a new one created. On the done action the form is
 * validated. If a new picture was picked, an upload token is fetched, the picture is uploaded and
 * the returned key becomes the image path before the save; otherwise the save runs at once.
 */
package com.wn.wnbase.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.activities.ImageTextMessageActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.PreMessageManager;
import com.wn.wnbase.managers.PublicMessageManager;
import com.wn.wnbase.util.StringUtils;

import customer.account.AppSession;
import customer.account.StatusResponse;
import customer.account.UploadResponse;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.message.MessageBase;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;
import customer.state.InputValidator;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the HttpCallback for each request it starts, always passing itself through a
 * WeakReference; results drive the loading view and the success or error messages.
 */
public class ImageTextPreMessageFragment extends PreMessageFragment implements HttpDataManager.HttpCallback {
    private EditText titleEdit;
    private EditText contentEdit;
    private EditText summaryEdit;
    private EditText linkEdit;
    private ImageView messageImage;

    /**
     * Set only by onImageLoaded when a picture decodes; a non-null value sends the done action
     * through the token fetch and upload instead of saving directly.
     */
    private Bitmap bitmap;
    private TextView entityNameLabel;
    private RelativeLayout container;

    /**
     * Both managers are built from the request context in onCreate, and onStop cancels their
     * requests.
     */
    private PreMessageManager preMessageManager;
    private PublicMessageManager publicMessageManager;
    private InputValidator formValidator;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    /**
     * Casts the retained state object, which createState supplies as a FragmentState, so its
     * values outlive a rebuilt view.
     */
    public FragmentState getState() {
        return (FragmentState) getRetainedState();
    }

    @Override
    protected BaseFragment.FragmentState createState() {
        return new FragmentState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps plain fields such as bitmap and the managers across
        // activity re-creation, alongside the retained state.
        setRetainInstance(true);

        imageLoader = ImageLoader.getInstance();
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_btn_addpic_small)
                .showImageForEmptyUri(R.drawable.ic_btn_addpic_small)
                .cacheInMemory(true)
                .cacheOnDisk(true).build();

        // Intent extras are read only on first creation; on re-creation the values already held in
        // FragmentState are kept.
        if (savedInstanceState == null) {
            // Without a "function" extra, mCurrentFunction keeps its default "edit_pre_message".
            if (getActivity().getIntent().hasExtra("function")) {
                getState().mCurrentFunction = getActivity().getIntent().getStringExtra("function");
            }

            // A null "message" extra means a new message is being composed.
            getState().mMessage = (MessageBase) getActivity().getIntent().getSerializableExtra("message");
        }

        formValidator = new InputValidator(hostActivity);

        preMessageManager = new PreMessageManager(getRequestContext());
        publicMessageManager = new PublicMessageManager(getRequestContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.page_pre_imagetext_message_form, container, false);
        initViews(v, savedInstanceState);
        return v;
    }

    private void initViews(View v, Bundle savedInstanceState) {
        container = (RelativeLayout) v.findViewById(R.id.container_view);
        entityNameLabel = (TextView) v.findViewById(R.id.entity_name_label);
        titleEdit = (EditText) v.findViewById(R.id.title_edittext);
        contentEdit = (EditText) v.findViewById(R.id.content_edittext);
        summaryEdit = (EditText) v.findViewById(R.id.summary_edittext);
        linkEdit = (EditText) v.findViewById(R.id.link_edittext);
        messageImage = (ImageView) v.findViewById(R.id.message_image);
        entityNameLabel.setText(AppSession.getInstance().getEntity().getEntity_name());
        messageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageTextPreMessageFragment.this.pickImage();
            }
        });

        // An incoming message switches the form into update mode: its id becomes the target of
        // later update calls and its fields fill the form. When savedInstanceState exists this is
        // skipped, and the retained mUpdateFlag and mMessageId stay as they were.
        if (savedInstanceState == null && getState().mMessage != null) {
            getState().mMessageId = getState().mMessage.getMessage_id();
            getState().mUpdateFlag = true;
            Log.d("ImageTextPreMessageFragment", "mUpdateFlag = true " + getState().mUpdateFlag);
            fillForm(getState().mMessage);
        }

        // The loading and idle states set by the request callbacks are drawn over container.
        stateLayout = new StateView(hostActivity, container);

        // Let the multi-line field scroll by itself while the finger is down
        contentEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Returning false leaves the event to the EditText itself, so cursor placement and
                // text scrolling still work.
                return false;
            }
        });

        // Same handling as contentEdit: the parent may not intercept from the first event until
        // ACTION_UP releases it.
        summaryEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Copies a stored message into the form and sets imagePath to its default image, so a save
     * without a new picture keeps that image in the JSON.
     */
    private void fillForm(MessageBase message) {
        summaryEdit.setText(message.getMessageSummary());
        titleEdit.setText(message.getMessageTitle());
        contentEdit.setText(message.getMessageContent());
        linkEdit.setText(message.getMessageLink());
        imagePath = message.getDefaultImagePath();
        if (!TextUtils.isEmpty(imagePath)) {
            // The stored path is turned into a full URL by ImageUrlHelper; the add-picture
            // drawable from displayOptions shows while it loads.
            String url = ImageUrlHelper.toFullUrl(imagePath);
            imageLoader.displayImage(url, messageImage, displayOptions, null);
        }
    }

    /**
     * Serialises the four trimmed fields into the message body and adds an images array with one
     * img_normal entry only when imagePath is non-empty. For example, title "Hi", empty other
     * fields and imagePath "p/1.jpg" give an object with title "Hi", three empty strings and
     * images [{"img_normal":"p/1.jpg"}].
     */
    private String buildJson() {
        String json = null;
        try {
            JSONObject object = new JSONObject();
            object.put("title", titleEdit.getText().toString().trim());
            object.put("content", contentEdit.getText().toString().trim());
            object.put("summary", summaryEdit.getText().toString().trim());
            object.put("link", linkEdit.getText().toString().trim());
            if (!TextUtils.isEmpty(imagePath)) {
                JSONArray images = new JSONArray();
                JSONObject image = new JSONObject();
                image.put("img_normal", imagePath);
                images.put(image);
                object.put("images", images);
            }
            json = object.toString();
        } catch (Exception e) {
        }
        // If building fails, null is returned and passed on as the message body.
        return json;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart2(String action) {
        // Shows the loading view for a starting request only while the fragment is active.
        if (isFragmentActive()) {
            Log.d("ImageTextPreMessageFragment", "didStartRequest " + action);
            stateLayout.setState(StateView.State.STATE_LOADING);
        }

    }

    @Override
    public void onComplete(String action, Boolean ok, String errorMsg, Object obj) {
        if (isFragmentActive()) {
            // Each result first returns the view to its idle state and is then matched by action
            // name, ignoring case.
            stateLayout.setState(StateView.State.STATE_NULL);
            Log.d("ImageTextPreMessageFragment", "didFinish " + action + obj);

            // Pre-message saves; only a successful one flags the pre-message list for refresh in
            // AppSession.
            if (action.equalsIgnoreCase("create_pre_message")
                    || action.equalsIgnoreCase("update_pre_message")) {
                if (!ok) {
                    showErrorMessage(getString(R.string.image_text_message_created_failure));
                } else {
                    StatusResponse response = (StatusResponse) obj;
                    // ok only means the request completed; the server's code must also read
                    // "success", otherwise its error_message is appended to the failure text.
                    if (response.getCode().equalsIgnoreCase("success")) {
                        AppSession.getInstance().needRefreshPreMessageList = true;
                        showSuccessMessage("");
                    } else {
                        showErrorMessage(getString(R.string.image_text_message_created_failure) + response.getError_message());
                    }
                }
            } else if (action.equalsIgnoreCase(PublicMessageManager.createAction)
                    || action.equalsIgnoreCase(PublicMessageManager.updateAction)) {
                // Public message saves use the action names PublicMessageManager publishes and
                // leave the pre-message refresh flag untouched.
                if (!ok) {
                    showErrorMessage(getString(R.string.image_text_message_created_failure));
                } else {
                    StatusResponse response = (StatusResponse) obj;
                    if (response.getCode().equalsIgnoreCase("success")) {
                        showSuccessMessage("");
                    } else {
                        showErrorMessage(getString(R.string.image_text_message_created_failure) + response.getError_message());
                    }

                }
            } else if (action.equalsIgnoreCase("qinniu_token")) {
                // Token fetch result, the first step of the picture path started in onAction.
                if (!ok) {
                    // Uses the error text delivered with the failure and falls back to a fixed
                    // message when it is empty.
                    showErrorMessage(TextUtils.isEmpty(errorMsg) ? "获取上传token失败" : errorMsg);
                } else {
                    UploadResponse response = (UploadResponse) obj;
                    // The path carried in the token response is normalised and then used as the
                    // source of the upload.
                    response.imagePath = StringUtils.normalizePath(response.imagePath);
                    uploadImage(response.token, response.imagePath);
                }
            }
        }
    }

    @Override
    public void onError(String action, int error) {
        if (isFragmentActive()) {
            // Clears loading and shows the server error with the numeric code; error 500, for
            // example, gives the server_error text followed by ", code:500".
            Log.d("ImageTextPreMessageFragment", "didFailRequest " + action + " code = " + error);
            stateLayout.setState(StateView.State.STATE_NULL);
            showErrorMessage(getString(R.string.server_error) + ", code:" + error);
        }
    }

    @Override
    public void onAction(int action) {
        // Only title and content are required; summary, link and picture are optional.
        if (action == R.id.action_done) {
            Object mCheckArray[][] = {
                    {titleEdit, getString(R.string.title), "required"},
                    {contentEdit, getString(R.string.content), "required"}
            };

            ArrayList<String[]> ermsg_array = new ArrayList<String[]>();

            // On failure, the collected messages are joined into one toast and nothing is sent.
            if (!formValidator.validateRules(mCheckArray, ermsg_array)) {
                Toast.makeText(hostActivity, formValidator.buildErrorMessage(ermsg_array), Toast.LENGTH_LONG).show();
                return;
            }

            // Loading is shown here already, before either path starts a request.
            stateLayout.setState(StateView.State.STATE_LOADING);
            if (bitmap != null) {
                // The picked picture's normalised local path goes to fetchUploadToken; the save
                // happens later, once uploadImage succeeds.
                publicMessageManager.fetchUploadToken(getState().mMessageImagePath, new WeakReference<HttpDataManager.HttpCallback>(this));
            } else {
                int entityId = AppSession.getInstance().getEntity().getEntity_id();
                // mCurrentFunction picks the target. For edit_pre_message and edit_public_message,
                // update is called when a message was loaded and create otherwise. A value
                // matching none of the three branches sends nothing.
                if (getState().mCurrentFunction.equalsIgnoreCase("edit_pre_message")) {
                    if (getState().mUpdateFlag) {
                        preMessageManager.updatePreMessage(entityId, getState().mMessageId,
                                "", buildJson(), new WeakReference<HttpDataManager.HttpCallback>(this));
                    } else {
                        preMessageManager.createPreMessage(entityId, "", buildJson(),
                                new WeakReference<HttpDataManager.HttpCallback>(this));
                    }
                } else if (getState().mCurrentFunction.equalsIgnoreCase("edit_public_message")) {
                    if (getState().mUpdateFlag) {
                        publicMessageManager.update(entityId, getState().mMessageId,
                                "", buildJson(), new WeakReference<HttpDataManager.HttpCallback>(this));
                    } else {
                        publicMessageManager.create(entityId, "", buildJson(), 0,
                                new WeakReference<HttpDataManager.HttpCallback>(this));
                    }
                } else if (getState().mCurrentFunction.equalsIgnoreCase("edit_pre_message_for_public_message")) {
                    // Nothing is sent here: the JSON replaces the message content and the message
                    // returns to the caller as the "pre_message" extra with RESULT_OK. This branch
                    // needs a message from the intent, as mMessage is used without a check.
                    getState().mMessage.setMessage_content(buildJson());
                    Intent i = new Intent();
                    i.putExtra("pre_message", getState().mMessage);
                    hostActivity.setResult(hostActivity.RESULT_OK, i);
                    hostActivity.finish();
                }
            }
        } else if (action == R.id.action_preview) {
            // Preview shows the current field text without saving. A freshly picked picture is
            // passed by its local path as image_uri; otherwise the loaded message's default image
            // is passed as image_name.
            Intent i = new Intent(hostActivity, ImageTextMessageActivity.class);
            i.putExtra("title", titleEdit.getText().toString().trim());
            i.putExtra("content", contentEdit.getText().toString().trim());
            i.putExtra("summary", summaryEdit.getText().toString().trim());
            i.putExtra("link", linkEdit.getText().toString().trim());
            if (getState().mMessageImagePath != null) {
                i.putExtra("image_uri", getState().mMessageImagePath);
            } else if (getState().mMessage != null && getState().mMessage.getDefaultImagePath() != null) {
                i.putExtra("image_name", getState().mMessage.getDefaultImagePath());
            }
            startActivity(i);
        }
    }

    @Override
    protected void onImageLoaded(String imagePath, Bitmap bitmap) {
        // A null bitmap is only logged, leaving the shown picture and the bitmap field unchanged.
        if (bitmap == null) {
            Log.d("ImageTextPreMessageFragment", "bitmap =  NULL");
        } else {
            Log.d("ImageTextPreMessageFragment", "imagePath =  " + imagePath);
            // The normalised path is what fetchUploadToken receives later and what preview passes
            // on.
            String normalImagePath = StringUtils.normalizePath(imagePath);
            getState().mMessageImagePath = normalImagePath;
            this.bitmap = bitmap;
            messageImage.setImageBitmap(bitmap);
        }
    }

    // Uploads the picked image with the given token, then saves the message with the returned key
    private void uploadImage(String token, final String imagePath) {
        final UploadManager uploadManager = new UploadManager();
        UpCompletionHandler handler = new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                try {
                    // Success is judged by the "ret" field of the response body; a null response
                    // or any other value shows an empty error message.
                    if (response != null && response.getString("ret").equalsIgnoreCase("success")) {
                        // The returned key replaces imagePath, so buildJson puts the uploaded key
                        // into the images array.
                        ImageTextPreMessageFragment.this.imagePath = response.getString("key");
                        int entityId = AppSession.getInstance().getEntity().getEntity_id();
                        // Same three-way save as onAction, run from the upload completion
                        // callback.
                        if (getState().mCurrentFunction.equalsIgnoreCase("edit_pre_message")) {
                            if (getState().mUpdateFlag) {
                                preMessageManager.updatePreMessage(entityId, getState().mMessageId, "", buildJson(),
                                        new WeakReference<HttpDataManager.HttpCallback>(ImageTextPreMessageFragment.this));

                            } else {
                                preMessageManager.createPreMessage(entityId, "", buildJson(),
                                        new WeakReference<HttpDataManager.HttpCallback>(ImageTextPreMessageFragment.this));
                            }
                        } else if (getState().mCurrentFunction.equalsIgnoreCase("edit_public_message")) {
                            if (getState().mUpdateFlag) {
                                publicMessageManager.update(entityId, getState().mMessageId, "", buildJson(),
                                        new WeakReference<HttpDataManager.HttpCallback>(ImageTextPreMessageFragment.this));
                            } else {
                                publicMessageManager.create(entityId, "", buildJson(), 0,
                                        new WeakReference<HttpDataManager.HttpCallback>(ImageTextPreMessageFragment.this));
                            }
                        } else if (getState().mCurrentFunction.equalsIgnoreCase("edit_pre_message_for_public_message")) {
                            getState().mMessage.setMessage_content(buildJson());
                            Intent i = new Intent();
                            i.putExtra("pre_message", getState().mMessage);
                            hostActivity.setResult(hostActivity.RESULT_OK, i);
                            hostActivity.finish();
                        }
                    } else {
                        showErrorMessage("");
                    }
                } catch (JSONException e) {
                    // A body missing "ret" or "key" is only logged here.
                    e.printStackTrace();
                }
            }
        };
        // No key is passed to put, so the stored name is read from "key" in the response.
        uploadManager.put(imagePath, null, token, handler, null);
    }

    @Override
    public void onSuccess(String action, Object o) {
        // After the base handling, the save is posted through uiHandler and dropped if the
        // fragment is no longer active when it runs; it repeats the three-way choice of onAction.
        super.onSuccess(action, o);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFragmentActive()) {
                    return;
                }

                int entityId = AppSession.getInstance().getEntity().getEntity_id();
                if (getState().mCurrentFunction.equalsIgnoreCase("edit_pre_message")) {
                    if (getState().mUpdateFlag) {
                        preMessageManager.updatePreMessage(entityId, getState().mMessageId, "", buildJson(),
                                new WeakReference<HttpDataManager.HttpCallback>(ImageTextPreMessageFragment.this));
                    } else {
                        preMessageManager.createPreMessage(entityId, "", buildJson(),
                                new WeakReference<HttpDataManager.HttpCallback>(ImageTextPreMessageFragment.this));
                    }
                } else if (getState().mCurrentFunction.equalsIgnoreCase("edit_public_message")) {
                    if (getState().mUpdateFlag) {
                        publicMessageManager.update(entityId, getState().mMessageId, "", buildJson(),
                                new WeakReference<HttpDataManager.HttpCallback>(ImageTextPreMessageFragment.this));
                    } else {
                        publicMessageManager.create(entityId, "", buildJson(), 0,
                                new WeakReference<HttpDataManager.HttpCallback>(ImageTextPreMessageFragment.this));
                    }
                } else if (getState().mCurrentFunction.equalsIgnoreCase("edit_pre_message_for_public_message")) {
                    getState().mMessage.setMessage_content(buildJson());
                    Intent i = new Intent();
                    i.putExtra("pre_message", getState().mMessage);
                    hostActivity.setResult(hostActivity.RESULT_OK, i);
                    hostActivity.finish();
                }
            }
        });
    }

    @Override
    public void onFailure(String action, String code, Object o) {
        super.onFailure(action, code, o);
        // Posted like onSuccess; whatever the code, it clears loading and shows the generic
        // failure text.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFragmentActive()) {
                    stateLayout.setState(StateView.State.STATE_NULL);
                    showErrorMessage(getString(R.string.image_text_message_created_failure));
                }
            }
        });
    }

    @Override
    public void onPreparing(Object o) {

    }

    @Override
    public void onProgressChanged(int i, int i1, Object o) {

    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen clears the loading view and cancels pending requests of both
        // managers.
        stateLayout.setState(StateView.State.STATE_NULL);
        preMessageManager.cancelRequests();
        publicMessageManager.cancelRequests();
    }

    /**
     * Retained across re-creation; its fields come from the intent, the loaded message or a picked
     * picture.
     */
    protected static class FragmentState extends BaseFragment.FragmentState {
        /**
         * Default save target when the intent names none.
         */
        private String mCurrentFunction = "edit_pre_message";
        private MessageBase mMessage;
        /**
         * Id of the loaded message, read only by update calls.
         */
        private int mMessageId;
        /**
         * Normalised local path of the picked picture; null until one loads.
         */
        private String mMessageImagePath;
        /**
         * True once a message arrived through the intent, selecting update over create.
         */
        private boolean mUpdateFlag;
    }
}
