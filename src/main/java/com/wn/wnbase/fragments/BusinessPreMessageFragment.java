/*
 * Base editing screen for a merchant's preset message. It reads an optional message and a mode
 * from the launching intent into a retained state object, binds the form views, and on the done
 * action validates the form and then either saves through PreMessageManager or hands the edited
 * message back to the caller. When the user has picked a new image, saving takes several steps: an
 * upload token is requested, onComplete receives it under the "qinniu_token" identifier,
 * uploadImage sends the file, and only the upload's success callback issues the create or update
 * request, whose reply comes back to onComplete. Subclasses supply the message type, the content,
 * the form rows to validate, an optional submit check and the preview. The template choice goes to
 * PreMessageTemplateActivity and comes back through request code 2000.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.activities.PreMessageTemplateActivity;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.PreMessageManager;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.widgets.DatePickerFragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.account.StatusResponse;
import customer.account.UploadResponse;
import customer.account.AppSession;
import customer.message.PreMessage;
import customer.state.ImageUrlHelper;
import customer.state.InputValidator;
import customer.state.StateView;
import com.wn.customer.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/** 商户预设消息编辑基类 */
public class BusinessPreMessageFragment extends PreMessageFragment implements
        HttpCallback {

    /**
     * Editing data lives in the object returned by getFragmentState rather than on the fragment
     * itself. onCreate fills it only when savedInstanceState is null, so a recreated fragment
     * keeps the values it already had.
     */
    protected static class PreMessageState extends BaseFragment.FragmentState {

        /**
         * Mode string taken from the "function" extra, defaulting to "edit_pre_message". That mode
         * saves to the server, while "edit_pre_message_for_public_message" returns the message to
         * the caller as an activity result. Any other value makes submit do nothing after
         * validation.
         */
        private String mCurrentFunction;

        /**
         * Message passed in the "message" extra. It is null when a new message is being created,
         * and that is what decides between create and update in onActivityCreated.
         */
        protected PreMessage mPreMessage;

        /**
         * Server id copied from mPreMessage in onActivityCreated. It is read only by
         * updatePreMessage calls.
         */
        protected int mMessageId;

        /**
         * Local file path of a newly picked image, set by onImageSelected. It is sent when
         * requesting the upload token and passed to the template screen as "image_uri".
         */
        protected String mMessageImagePath;

        /**
         * Tells the shared dateSetListener which date to write. dateClickListener sets it just
         * before the picker is shown.
         */
        protected boolean mEditStartDate;

        /**
         * Null until the user picks a date or fillFromMessage loads one; setDateText shows empty
         * text for null.
         */
        protected Calendar mStartDate;

        protected Calendar mEndDate;

        /**
         * "red" by default. updateTemplateLabel treats "red" and "yellow" specially and shows the
         * orange label for any other value.
         */
        protected String mTemplateType;

        /**
         * True only when an existing message was passed in. Every submit path uses it to choose
         * updatePreMessage over createPreMessage.
         */
        protected boolean mUpdateFlag;
    }

    /**
     * The cast holds because createState below builds a PreMessageState for this fragment.
     */
    public PreMessageState getState() {
        return (PreMessageState) getFragmentState();
    }

    @Override
    protected BaseFragment.FragmentState createState() {
        return new PreMessageState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps plain fields such as selectedBitmap and the managers across
        // configuration changes, alongside the state object.
        setRetainInstance(true);

        // DisplayImageOptions configuration
        imageLoader = ImageLoader.getInstance();

        // The add-picture icon is shown both while a URL loads and when the URI is empty, so an
        // empty image slot looks like a button. Loaded images are cached in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_btn_addpic_small)
                .showImageForEmptyUri(R.drawable.ic_btn_addpic_small).cacheInMemory(true).cacheOnDisk(true).build();

        // Only the first creation reads the intent; on recreation the retained state already holds
        // these values.
        if (savedInstanceState == null) {
            getState().mCurrentFunction = "edit_pre_message";
            if (getActivity().getIntent().hasExtra("function")) {
                getState().mCurrentFunction = getActivity().getIntent()
                        .getStringExtra("function");
            }

            // Null when the intent has no "message" extra, meaning a new message is being created.
            getState().mPreMessage = (PreMessage) getActivity().getIntent()
                    .getSerializableExtra("message");
            if (getState().mPreMessage != null) {
                getState().mTemplateType = getState().mPreMessage
                        .getTemplateType();
            } else {
                // 默认模板类型
                getState().mTemplateType = "red";
            }
        }

        formValidator = new InputValidator(activity);

        preMessageManager = new PreMessageManager(getManagerContext());

    }

    /**
     * Formats the date with the device's locale date format, so the output depends on user
     * settings. A null calendar clears the text.
     */
    protected void setDateText(Calendar cal, TextView dateText) {

        if (cal == null) {
            dateText.setText("");
        } else {
            java.text.DateFormat dateFormat = DateFormat
                    .getDateFormat(getActivity());
            dateText.setText(dateFormat.format(cal.getTime()));
        }

    }

    /**
     * One listener serves both pickers; mEditStartDate, set before the picker opens, selects the
     * target field and its text view.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            if (getState().mEditStartDate) {
                // getInstance starts at the current moment and set changes only year, month and
                // day, so the stored date keeps the time of day at which it was picked.
                // monthOfYear is zero-based, like Calendar.MONTH.
                getState().mStartDate = Calendar.getInstance();
                getState().mStartDate.set(year, monthOfYear, dayOfMonth);
                setDateText(getState().mStartDate, startDateText);

            } else {
                getState().mEndDate = Calendar.getInstance();
                getState().mEndDate.set(year, monthOfYear, dayOfMonth);
                setDateText(getState().mEndDate, endDateText);
            }

        }

    };

    private View.OnClickListener dateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Defaults to today when the chosen field has no date yet.
            Calendar cal = Calendar.getInstance();

            // Compares view identity. Any view other than the start container is treated as the
            // end date.
            if (v == startDateContainer) { // 判断点击的是开始日期还是结束日期
                getState().mEditStartDate = true;
                if (getState().mStartDate != null) {
                    cal = getState().mStartDate;
                }

            } else {
                getState().mEditStartDate = false;
                if (getState().mEndDate != null) {
                    cal = getState().mEndDate;
                }
            }

            // 显示DatePickerDialog
            DatePickerFragment picker = new DatePickerFragment();
            // The result listener is attached directly rather than through arguments, so it is not
            // carried in the bundle.
            picker.setOnDateSetListener(dateSetListener);
            Bundle args = new Bundle();
            // Month is stored zero-based; for example, March is put as 2 and the picker receives
            // it unchanged.
            args.putInt("year", cal.get(Calendar.YEAR));
            args.putInt("month", cal.get(Calendar.MONTH));
            args.putInt("day", cal.get(Calendar.DAY_OF_MONTH));
            picker.setArguments(args);
            picker.show(activity.getSupportFragmentManager(), "Date Picker");

        }

    };

    protected TextView entityNameLabel;
    protected EditText titleEditText;
    protected EditText contentEditText;
    protected ImageView messageImage;

    protected EditText summaryEditText;

    protected CheckBox expireCheckBox;

    protected View startDateContainer;
    protected View endDateContainer;
    protected InputValidator formValidator;
    protected PreMessageManager preMessageManager;
    protected ImageLoader imageLoader;
    protected DisplayImageOptions displayOptions;
    /**
     * A non-null value means a new image is waiting to be uploaded. onActionClicked checks this to
     * send the save through the token and upload steps first.
     */
    protected Bitmap selectedBitmap;

    private RelativeLayout containerView;
    protected ImageView templateImage;
    protected ImageView templateImageMask;
    protected TextView couponMessageText;
    protected RelativeLayout templatePanel;

    protected TextView startDateText;
    protected TextView endDateText;

    /**
     * The base class returns null, but initViews calls equals on the result. A subclass that uses
     * initViews therefore has to return a non-null type, such as "cash", "coupon" or "recom".
     */
    protected String getMessageType() {
        return null;
    }

    /**
     * Binds every view from the inflated root and wires the listeners. It relies on onCreate
     * having already filled the state, because it reads mTemplateType and the message type.
     */
    protected void initViews(View root) {

        containerView = (RelativeLayout) root
                .findViewById(R.id.container_view);

        entityNameLabel = (TextView) root.findViewById(R.id.entity_name_label);

        titleEditText = (EditText) root.findViewById(R.id.title_edittext);

        contentEditText = (EditText) root.findViewById(R.id.content_edittext);

        messageImage = (ImageView) root.findViewById(R.id.message_image);
        // Shows the name of the entity held by the current AppSession.
        entityNameLabel.setText(AppSession.getInstance().getEntity()
                .getEntity_name());

        messageImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                pickImage();
            }
        });

        summaryEditText = (EditText) root.findViewById(R.id.summary_edittext);

        expireCheckBox = (CheckBox) root
                .findViewById(R.id.expire_flag_checkbox);
        expireCheckBox.setOnCheckedChangeListener(expireCheckedListener);

        startDateContainer = root.findViewById(R.id.startdate_container);
        startDateContainer.setOnClickListener(dateClickListener);

        endDateContainer = root.findViewById(R.id.enddate_container);
        endDateContainer.setOnClickListener(dateClickListener);

        templateImage = (ImageView) root.findViewById(R.id.template_image);

        templateImageMask = (ImageView) root
                .findViewById(R.id.template_image_mask);

        couponMessageText = (TextView) root
                .findViewById(R.id.pre_message_text_for_coupon);

        startDateText = (TextView) root.findViewById(R.id.startdate_textview);

        endDateText = (TextView) root.findViewById(R.id.enddate_textview);

        // Expiry starts off with both date rows hidden. fillFromMessage shows them again when the
        // loaded message has an expiry flag.
        expireCheckBox.setChecked(false);
        startDateContainer.setVisibility(View.GONE);
        endDateContainer.setVisibility(View.GONE);

        // StateView draws the loading overlay over containerView. The request callbacks and onStop
        // switch it back to STATE_NULL.
        stateView = new StateView(activity, containerView);

        templatePanel = (RelativeLayout) root
                .findViewById(R.id.template_panel);

        templatePanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        PreMessageTemplateActivity.class);
                // A locally picked image ("image_uri") takes priority over the server image path
                // ("image_url"). When both are empty, neither extra is sent.
                if (!TextUtils.isEmpty(getState().mMessageImagePath)) {
                    intent.putExtra("image_uri", getState().mMessageImagePath);

                } else if (!TextUtils.isEmpty(defaultImagePath)) {
                    intent.putExtra("image_url", defaultImagePath);
                }

                intent.putExtra("message_type", getMessageType());
                intent.putExtra("template_type", getState().mTemplateType);
                // Started through the host activity with code 2000, which is the code
                // onActivityResult below checks.
                getActivity().startActivityForResult(intent, 2000);

            }

        });

        // Draws the label for the current template type, which is "red" for new messages or the
        // loaded message's type.
        updateTemplateLabel(getState().mTemplateType);

        // Picks the caption for the three known message types; for any other type the caption is
        // left as it is.
        if (getMessageType().equals("cash")) {
            couponMessageText.setText(getString(R.string.money_message));
        } else if (getMessageType().equals("coupon")) {
            couponMessageText.setText(getString(R.string.discount_message_type));
        } else if (getMessageType().equals("recom")) {
            couponMessageText.setText(getString(R.string.recommend_message));
        }

        // Keeps the parent from stealing touches while the user is in the content field, so the
        // field can scroll inside a scrolling parent.
        contentEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    // On finger up, interception is allowed again so the parent can scroll for the
                    // next gesture.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;

                default:
                    break;
                }
                // Returning false lets the EditText handle the event as usual.
                return false;
            }
        });

    }

    /**
     * Copies an existing message into the form. It is called from onActivityCreated only when
     * editing, after initViews has bound the views.
     */
    protected void fillFromMessage(PreMessage preMessage) {

        titleEditText.setText(preMessage.getMessageTitle());

        summaryEditText.setText(preMessage.getMessageSummary());

        contentEditText.setText(preMessage.getMessageContent());

        // Kept so that the template screen and later saves still have the server image when no new
        // image is picked.
        defaultImagePath = preMessage.getDefaultImagePath();

        /* 设置有效期字段 */
        boolean expireDateFlag = preMessage.getExpireDateFlag();
        // Only when the expiry flag is set does this branch run; otherwise the checkbox stays
        // unchecked and the rows stay hidden, as set in initViews.
        if (expireDateFlag) {
            expireCheckBox.setChecked(expireDateFlag);
            startDateContainer.setVisibility(View.VISIBLE);
            endDateContainer.setVisibility(View.VISIBLE);

            long startTimeMillis = preMessage.getMessageStartDateTimeStamp();
            // A stamp of zero or less means no start date; the field stays null and its text stays
            // empty.
            if (startTimeMillis > 0) {

                // The stored stamp is in seconds, so it is multiplied by 1000 and then shifted by
                // the default zone's raw offset, which ignores daylight saving time. For example,
                // 1,000 s in a zone at +8 h gives 1,000,000 + 28,800,000 = 29,800,000 ms.
                getState().mStartDate = Calendar.getInstance();
                getState().mStartDate
                        .setTimeInMillis(startTimeMillis * 1000
                                + TimeZone.getDefault().getRawOffset());

                Log.d("ImageTextPreMessageFragment", "start_date "
                        + getState().mStartDate);
            }

            long endTimeMillis = preMessage.getMessageEndDateTimeStamp();

            if (endTimeMillis > 0) {
                getState().mEndDate = Calendar.getInstance();
                getState().mEndDate
                        .setTimeInMillis(endTimeMillis * 1000
                                + TimeZone.getDefault().getRawOffset());
            }

            setDateText(getState().mStartDate, startDateText);

            setDateText(getState().mEndDate, endDateText);

        }// end if

        // The server path is scaled to 300 by 150, made into a full URL, and then shown in both
        // the message image and the template preview.
        if (!TextUtils.isEmpty(defaultImagePath)) {

            String url = ImageUrlHelper.scaleImageUrl(defaultImagePath, 300,
                    150);

            url = ImageUrlHelper.toFullUrl(url);

            imageLoader.displayImage(url, messageImage, displayOptions, null);
            imageLoader.displayImage(url, templateImage, displayOptions, null);
        }

    }

    /**
     * The base class returns null. Subclasses build the content that is sent to the server or
     * written into mPreMessage.
     */
    protected String getMessageContent() {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 编辑已有的预设消息
        if (savedInstanceState == null) {
            // Runs only on first creation, so a recreated fragment does not refill the form and
            // overwrite the user's edits.
            if (getState().mPreMessage != null) {

                // Copying the id and setting mUpdateFlag here makes every later save an update of
                // this message rather than a new one.
                getState().mMessageId = getState().mPreMessage.getMessage_id();
                // 更新预设消息
                getState().mUpdateFlag = true;
                Log.d("ImageTextPreMessageFragment",
                        "mUpdateFlag = true " + getState().mUpdateFlag);
                fillFromMessage(getState().mPreMessage);
            }

        }

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStart2(String requestIdentifier) {

        // Callbacks can arrive after the fragment has left the screen; the isActive check stops
        // any UI updates then.
        if (isActive()) {

            Log.d("ImageTextPreMessageFragment", "didStartRequest "
                    + requestIdentifier);
            stateView.setState(StateView.State.STATE_LOADING);

        }

    }

    @Override
    public void onComplete(String requestIdentifier, Boolean isSuccessed,
            String error, Object data) {
        if (isActive()) {

            // Clears the loading overlay before any result is handled, both on success and on
            // failure.
            stateView.setState(StateView.State.STATE_NULL);

            Log.d("ImageTextPreMessageFragment", "didFinish "
                    + requestIdentifier + data);

            // Create and update share the same outcome handling. The request succeeding and the
            // server returning code "success" are checked separately.
            if (requestIdentifier.equalsIgnoreCase("create_pre_message")
                    || requestIdentifier.equalsIgnoreCase("update_pre_message")) {

                if (!isSuccessed) {
                    showMessage(getString(R.string.pre_message_created_failure));
                    return;
                }

                // The data is treated as a StatusResponse only after isSuccessed has been checked.
                StatusResponse statusResponse = (StatusResponse) data;

                if (statusResponse.getCode().equalsIgnoreCase("success")) {

                    // Sets the session flag that asks the preset message list to reload, and then
                    // the subclass hook runs.
                    AppSession.getInstance().needRefreshPreMessageList = true;

                    onPreMessageSaved(getMessageType());

                } else {
                    showMessage(getString(R.string.pre_message_created_failure)
                            + statusResponse.getError_message());
                }
            } // end if

            // Reply to requestQiniuToken from onActionClicked. Its data carries the upload token
            // and the image path to send.
            if (requestIdentifier.equalsIgnoreCase("qinniu_token")) {
                if (!isSuccessed) {

                    showMessage(TextUtils.isEmpty(error) ? "获取上传token失败" : error);
                } else {
                    UploadResponse uploadResponse = (UploadResponse) data;

                    // The path is converted to a file path before being handed to the uploader, in
                    // the same way as onImageSelected does.
                    uploadResponse.imagePath = StringUtils
                            .toFilePath(uploadResponse.imagePath);

                    uploadImage(uploadResponse.token, uploadResponse.imagePath);
                }
            }

        }

    }

    /**
     * Uploads the picked file with the given token. On success, the same create, update or return
     * step as the direct path in onActionClicked runs, this time with the uploaded key as the
     * image path.
     */
    private void uploadImage(String qiniuToken, String imagePath) {

        UploadManager uploadManager = new UploadManager();
        uploadManager.put(imagePath, null, qiniuToken,
                new UpCompletionHandler() {

                    @Override
                    public void complete(String key, ResponseInfo info,
                            JSONObject response) {

                        try {
                            // A null response, or a "ret" that is not "success", leads to the
                            // retry message. No save request is sent in that case.
                            if (response != null && response.getString("ret").equalsIgnoreCase(
                                    "success")) {

                                // The key returned by the upload replaces defaultImagePath before
                                // getMessageContent is called for the save.
                                defaultImagePath = response.getString("key");

                                int entityId = AppSession.getInstance()
                                        .getEntity().getEntity_id();

                                if (getState().mCurrentFunction
                                        .equalsIgnoreCase("edit_pre_message")) {

                                    if (getState().mUpdateFlag) {
                                        preMessageManager.updatePreMessage(
                                                entityId,
                                                getState().mMessageId,
                                                getMessageType(),
                                                getMessageContent(),
                                                new WeakReference<HttpCallback>(
                                                        BusinessPreMessageFragment.this));
                                    } else {
                                        preMessageManager
                                                .createPreMessage(entityId,
                                                        getMessageType(),
                                                        getMessageContent(),
                                                        new WeakReference<HttpCallback>(
                                                                BusinessPreMessageFragment.this));
                                    }

                                } else if (getState().mCurrentFunction
                                        .equalsIgnoreCase("edit_pre_message_for_public_message")) {

                                    // In public-message mode the content is written into
                                    // mPreMessage and returned as "pre_message". If mPreMessage is
                                    // null, the result intent has no extra but the activity still
                                    // finishes with RESULT_OK.
                                    Intent data = new Intent();
                                    if (getState().mPreMessage != null) {
                                        getState().mPreMessage
                                                .setMessage_content(getMessageContent());
                                        data.putExtra("pre_message",
                                                getState().mPreMessage);
                                    } else {
                                        Log.d("ImageTextPreMessageFragment",
                                                "pre message is null");
                                    }
                                    activity.setResult(Activity.RESULT_OK, data);
                                    activity.finish();

                                    Log.d("ImageTextPreMessageFragment",
                                            "finish edit for public message");

                                } // end if edit_pre_message_for_public_message

                            }// end if
                            else {
                                showMessage("图片上传失败,请重试");
                            }
                        } catch (JSONException e) {
                            // A JSONException from getString is only printed; no message is shown
                            // and no save request is sent.
                            e.printStackTrace();
                        }

                    }
                }, null);

    }

    /**
     * Transport-level failure, which clears the overlay and shows the server error followed by the
     * numeric code, for example ", code:500".
     */
    @Override
    public void onError(String requestIdentifier, int errorCode) {
        if (isActive()) {

            Log.d("ImageTextPreMessageFragment", "didFailRequest "
                    + requestIdentifier + " code = " + errorCode);
            stateView.setState(StateView.State.STATE_NULL);
            showMessage(getString(R.string.server_error)
                    + ", code:" + errorCode);
        }

    }

    /**
     * The base class returns null. Subclasses return the rows that InputValidator checks before
     * submitting.
     */
    protected Object[][] getFormData() {
        return null;
    }

    /**
     * Done first validates, then applies the subclass check, and then either starts the upload
     * steps or saves directly. Preview is handled entirely by the subclass.
     */
    @Override
    public void onActionClicked(int resId) {
        if (resId == R.id.action_done) {

            Object[][] data = getFormData();
            final ArrayList results = new ArrayList<>();
            // On failure, the validator fills results and the toast shows the message built from
            // them; nothing is sent.
            if (!formValidator.validate(data, results)) {
                Toast.makeText(activity, formValidator.buildErrorMessage(results),
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (!canSubmit()) {
                return;
            }

            // The loading overlay is shown before either path. onComplete, onError or
            // onRequestError clears it.
            stateView.setState(StateView.State.STATE_LOADING);

            // 上传图片
            if (selectedBitmap != null) {
                // Only a token is requested here. Saving continues in onComplete and then in
                // uploadImage's callback.
                preMessageManager.requestQiniuToken(getState().mMessageImagePath,
                        new WeakReference<HttpCallback>(this));

                // Returning keeps the direct save below from running before the new image is
                // uploaded.
                return;
            }

            int entityId = AppSession.getInstance().getEntity().getEntity_id();

            if (getState().mCurrentFunction
                    .equalsIgnoreCase("edit_pre_message")) {
                if (getState().mUpdateFlag) {
                    preMessageManager.updatePreMessage(entityId,
                            getState().mMessageId, getMessageType(),
                            getMessageContent(),
                            new WeakReference<HttpCallback>(
                                    BusinessPreMessageFragment.this));
                } else {
                    preMessageManager.createPreMessage(entityId, getMessageType(),
                            getMessageContent(), new WeakReference<HttpCallback>(
                                    BusinessPreMessageFragment.this));
                }
            } else if (getState().mCurrentFunction
                    .equalsIgnoreCase("edit_pre_message_for_public_message")) {

                // Same return-to-caller step as in uploadImage, but without an upload, so the
                // message keeps its current image.
                Intent data1 = new Intent();
                if (getState().mPreMessage != null) {
                    getState().mPreMessage.setMessage_content(getMessageContent());
                    data1.putExtra("pre_message", getState().mPreMessage);
                } else {
                    Log.d("ImageTextPreMessageFragment", "pre message is null");
                }
                activity.setResult(Activity.RESULT_OK, data1);
                activity.finish();

                Log.d("ImageTextPreMessageFragment",
                        "finish edit for public message");

            }

        } else if (resId == R.id.action_preview) {

            onPreview();
        }

    }

    /**
     * Hook for extra checks after validation; returning false stops submit silently, before the
     * loading overlay is shown.
     */
    protected boolean canSubmit() {
        return true;
    }

    protected void onPreview() {

    }

    /**
     * Shows or hides both date rows. Unchecking only hides them, so the dates stay in the state
     * and appear again when the box is checked.
     */
    private CompoundButton.OnCheckedChangeListener expireCheckedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            if (isChecked) {
                expireCheckBox.setChecked(true);
                startDateContainer.setVisibility(View.VISIBLE);
                endDateContainer.setVisibility(View.VISIBLE);

                // Restores the text of dates that were picked or loaded earlier.
                setDateText(getState().mStartDate, startDateText);
                setDateText(getState().mEndDate, endDateText);
            } else {
                expireCheckBox.setChecked(false);
                startDateContainer.setVisibility(View.GONE);
                endDateContainer.setVisibility(View.GONE);
            }

        }
    };

    /**
     * A null bitmap is ignored and any earlier selection is kept. Otherwise both image views show
     * the new bitmap, and its path is stored for the upload.
     */
    @Override
    protected void onImageSelected(String imagePath, Bitmap bitmap) {

        if (bitmap != null) {

            String imagePath1 = StringUtils.toFilePath(imagePath);

            getState().mMessageImagePath = imagePath1;
            selectedBitmap = bitmap;
            messageImage.setImageBitmap(bitmap);
            templateImage.setImageBitmap(bitmap);
        }

    }

    /**
     * Posted to the handler so the UI and state work runs there, after the isActive check. It
     * repeats the create, update or return step used by the other submit paths.
     */
    @Override
    public void onDataReady(final String identifier, final Object data) {
        super.onDataReady(identifier, data);

        handler.post(new Runnable() {

            @Override
            public void run() {

                if (!isActive()) {

                    return;
                }

                int entityId = AppSession.getInstance().getEntity()
                        .getEntity_id();

                if (getState().mCurrentFunction
                        .equalsIgnoreCase("edit_pre_message")) {

                    if (getState().mUpdateFlag) {
                        preMessageManager.updatePreMessage(entityId, getState().mMessageId,
                                getMessageType(), getMessageContent(),
                                new WeakReference<HttpCallback>(
                                        BusinessPreMessageFragment.this));
                    } else {
                        preMessageManager.createPreMessage(entityId, getMessageType(),
                                getMessageContent(),
                                new WeakReference<HttpCallback>(
                                        BusinessPreMessageFragment.this));
                    }

                } else if (getState().mCurrentFunction
                        .equalsIgnoreCase("edit_pre_message_for_public_message")) {

                    Intent data1 = new Intent();
                    if (getState().mPreMessage != null) {
                        getState().mPreMessage.setMessage_content(getMessageContent());
                        data1.putExtra("pre_message", getState().mPreMessage);
                    } else {
                        Log.d("ImageTextPreMessageFragment",
                                "pre message is null");
                    }
                    activity.setResult(Activity.RESULT_OK, data1);
                    activity.finish();

                    Log.d("ImageTextPreMessageFragment",
                            "finish edit for public message");

                } // end if edit_pre_message_for_public_message

            }
        });

    }

    /**
     * Posted to the handler. It clears the overlay and shows the creation-failure message unless
     * the fragment is no longer active.
     */
    @Override
    public void onRequestError(String identifier, String type, Object payload) {
        super.onRequestError(identifier, type, payload);
        handler.post(new Runnable() {

            @Override
            public void run() {

                if (!isActive()) {

                    return;
                }

                stateView.setState(StateView.State.STATE_NULL);
                showMessage(getString(R.string.image_text_message_created_failure));
            }
        });

    }

    /**
     * The mask is made visible on every call; "red" and "yellow" choose their labels and any other
     * value shows orange.
     */
    private void updateTemplateLabel(String templateType) {

        templateImageMask.setVisibility(View.VISIBLE);
        if (templateType.equalsIgnoreCase("red")) {
            templateImageMask.setImageDrawable(getResources().getDrawable(R.drawable.redlabel));

        } else if (templateType.equalsIgnoreCase("yellow")) {
            templateImageMask.setImageDrawable(getResources().getDrawable(R.drawable.yellowlabel));

        } else {
            templateImageMask.setImageDrawable(getResources().getDrawable(R.drawable.orangelabel));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 2000) {

                // The label is redrawn only when the returned type differs from the current one,
                // while the stored type is updated in every case.
                if (!getState().mTemplateType.equalsIgnoreCase(data
                        .getStringExtra("template_type"))) {
                    updateTemplateLabel(data.getStringExtra("template_type"));
                }

                getState().mTemplateType = data.getStringExtra("template_type");
            }
        }
    }

    @Override
    public void onDataLoaded(Object data) {

    }

    @Override
    public void onProgress(int progress, int max, Object data) {

    }

    /**
     * Clears the loading overlay and cancels requests still pending in PreMessageManager when the
     * screen stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        stateView.setState(StateView.State.STATE_NULL);
        preMessageManager.cancelRequests();
    }

}
