/*
 * Shows one applicant's details from the Applicant passed in the fragment arguments, in one of two
 * modes chosen by the "isTaDetail" argument. onCreate reads the arguments and builds the avatar
 * image options. onCreateView finds every view and then calls bindData, which fills the header,
 * shows labels, and in normal mode calls showStatus before bindClickListeners wires the phone and
 * chat buttons. The applicant status code decides which sections show and whether the operate
 * button opens the assign dialog, whose confirm button calls requestAssign on the host
 * ApplicantDetailActivity.
 */
package com.wn.wnbase.activities.paihuo;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.managers.paihuo.entry.Applicant;
import com.wn.wnbase.managers.paihuo.entry.ApplicantComment;
import com.wn.wnbase.managers.paihuo.entry.LabelTag;
import com.wn.wnbase.util.PhoneUtil;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.widgets.WordWrapView;

import com.wn.customer.R;
import customer.applicant.view.CircleBitmapDisplayer;
import customer.account.MomentsManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.entity.AccountInfo;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ApplicantQhrDetailFragment extends BaseFragment {
    /**
     * When true, the grab user's avatar and name are shown and the distance, content and status
     * logic are skipped; the can-assign flags and comments are then never read from the arguments,
     * so they stay false and null.
     */
    private boolean isTaDetail;
    /**
     * Chooses who decides the operate button in showStatus: when true, canAssign decides; when
     * false, the help status does.
     */
    private boolean hasCanAssign;
    private boolean canAssign;
    ImageView avatar;
    TextView name;
    TextView distance;
    TextView successGrab;
    RelativeLayout starsLayout;
    RatingBar scoreBar;
    TextView grabStars;
    RelativeLayout labelLayout;
    ImageView rightArrow;
    WordWrapView labelsView;
    LinearLayout contentLayout;
    TextView content;
    TextView offerPrice;
    TextView applicantComment;
    LinearLayout stateLayout;
    TextView status;
    TextView finalPrice;
    LinearLayout contactLayout;
    ImageView phoneButton;
    ImageView talkButton;
    LinearLayout bottomTips;
    Button operateButton;
    LinearLayout secondContactLayout;
    ImageView secondPhoneButton;
    ImageView secondTalkButton;

    /**
     * Taken from the "applicant" argument; every bind and click method dereferences it, so the
     * argument must be present.
     */
    private Applicant applicant;
    LinearLayout commentLayout;
    ImageView assignAvatar;
    TextView assignName;
    TextView commentContent;
    TextView commentDate;
    RatingBar commentStars;
    /**
     * Set only in normal mode; only its first element is shown, and only when the status is "5".
     */
    private ArrayList<ApplicantComment> comments;
    /**
     * Starts false, so at most three labels show; tapping the label row flips it and rebuilds the
     * labels.
     */
    private boolean labelsExpanded;
    private DisplayImageOptions displayOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle.
        applicant = (Applicant) getArguments().getSerializable("applicant");
        isTaDetail = getArguments().getBoolean("isTaDetail", false);
        if (!isTaDetail) {
            canAssign = getArguments().getBoolean("can_assign", false);
            hasCanAssign = getArguments().getBoolean("has_can_assign", false);
            comments = (ArrayList<ApplicantComment>) getArguments().getSerializable("comment");
        }
        // Round avatars with the default user_avatar drawable while loading and for an empty URI,
        // cached in memory and on disk; shared by the header avatar and the comment avatar.
        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new CircleBitmapDisplayer())
                .showImageOnLoading(R.drawable.user_avatar)
                .showImageForEmptyUri(R.drawable.user_avatar)
                .cacheInMemory(true).cacheOnDisk(true).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_applicant_qhr_detail, container, false);
        operateButton = (Button) root.findViewById(R.id.operate);
        secondContactLayout = (LinearLayout) root.findViewById(R.id.layout_contact2);
        secondPhoneButton = (ImageView) root.findViewById(R.id.phone2);
        secondTalkButton = (ImageView) root.findViewById(R.id.talk2);
        avatar = (ImageView) root.findViewById(R.id.avatar);
        name = (TextView) root.findViewById(R.id.name);
        distance = (TextView) root.findViewById(R.id.distance);
        successGrab = (TextView) root.findViewById(R.id.success_grab);
        starsLayout = (RelativeLayout) root.findViewById(R.id.layout_stars);
        scoreBar = (RatingBar) root.findViewById(R.id.score);
        grabStars = (TextView) root.findViewById(R.id.grab_stars);
        labelLayout = (RelativeLayout) root.findViewById(R.id.layout_label);
        rightArrow = (ImageView) root.findViewById(R.id.right_arrow);
        labelsView = (WordWrapView) root.findViewById(R.id.labels);
        contentLayout = (LinearLayout) root.findViewById(R.id.layout_content);
        content = (TextView) root.findViewById(R.id.content);
        offerPrice = (TextView) root.findViewById(R.id.offer_price);
        applicantComment = (TextView) root.findViewById(R.id.applicant_comment);
        stateLayout = (LinearLayout) root.findViewById(R.id.layout_state);
        status = (TextView) root.findViewById(R.id.status);
        finalPrice = (TextView) root.findViewById(R.id.final_price);
        contactLayout = (LinearLayout) root.findViewById(R.id.layout_contact);
        phoneButton = (ImageView) root.findViewById(R.id.phone);
        talkButton = (ImageView) root.findViewById(R.id.talk);
        bottomTips = (LinearLayout) root.findViewById(R.id.bottom_tips);
        commentLayout = (LinearLayout) root.findViewById(R.id.layout_comment);
        assignAvatar = (ImageView) root.findViewById(R.id.assign_avatar);
        assignName = (TextView) root.findViewById(R.id.assign_name);
        commentContent = (TextView) root.findViewById(R.id.comment_content);
        commentDate = (TextView) root.findViewById(R.id.comment_date);
        commentStars = (RatingBar) root.findViewById(R.id.comment_starts);
        // Must run after every findViewById above, since bindData and the methods it calls write
        // to all of these fields.
        bindData();
        return root;
    }

    private void bindData() {
        String avatarUrl;
        // Ta mode shows the grab user and normal mode the applicant user; the name below follows
        // the same choice.
        if (isTaDetail)
            avatarUrl = applicant.getGrab_user_avatar();
        else
            avatarUrl = applicant.getApplicant_user_avatar();
        if (TextUtils.isEmpty(avatarUrl))
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.user_avatar, avatar, displayOptions);
        else
            ImageLoader.getInstance().displayImage(avatarUrl, avatar, displayOptions);
        name.setText(isTaDetail ? applicant.getGrab_user_name() : applicant.getApplicant_user_name());
        // Appends "次" (times) to the successful grab count.
        successGrab.setText(applicant.getSuccess_grab() + "次");
        // The same stars value feeds the rating bar as a float and the text label with a "分"
        // (points) suffix.
        scoreBar.setRating(Float.valueOf(applicant.getGrab_stars()));
        grabStars.setText(applicant.getGrab_stars() + "分");
        // Opens the evaluation screen with the applicant's account and entity ids in both modes,
        // even when Ta mode shows the grab user's name.
        starsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent evaluateIntent = new Intent(getActivity(), ViewQhrEvaluateActivity.class);
                evaluateIntent.putExtra("account_id", applicant.getApplicant_account_id());
                evaluateIntent.putExtra("entity_id", applicant.getApplicant_entity_id());
                startActivity(evaluateIntent);
            }
        });
        // Ta mode never calls showStatus, so the state, comment and operate views keep their
        // layout defaults, and only the second contact row is visible.
        if (isTaDetail) {
            distance.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);
            contactLayout.setVisibility(View.GONE);
            secondContactLayout.setVisibility(View.VISIBLE);
            showLabels(applicant.getMy_follow_tags());
        } else {
            distance.setText(applicant.getHelp_distance());
            content.setText(applicant.getHelp_content());
            offerPrice.setText("￥" + applicant.getOffer_price());
            applicantComment.setText(applicant.getApplicant_comment());
            showLabels(applicant.getFollow_tags());
            showStatus();
        }
        // Runs in both modes; listeners go on both contact rows whichever one is visible.
        bindClickListeners();
    }

    /**
     * Rebuilds labelsView from scratch on every call, so toggling never duplicates tags. With five
     * labels, collapsed shows labels 0–2, a tap shows all five, and another tap returns to three.
     * A null or empty array leaves the view untouched and hides the arrow.
     */
    private void showLabels(final LabelTag[] labels) {
        if (labels != null && labels.length > 0) {
            if (labelsExpanded) {
                labelsView.removeAllViews();
                for (int i = 0; i < labels.length; i++) {
                    LabelTag label = labels[i];
                    TextView tv = new TextView(getActivity());
                    tv.setText(label.getName());
                    tv.setBackgroundResource(R.drawable.label_my_bg);
                    tv.setTextSize(12);
                    // Opaque white in ARGB.
                    tv.setTextColor(0xffffffff);
                    tv.setGravity(Gravity.CENTER);
                    labelsView.addView(tv);
                }
            } else {
                // Caps the collapsed view at three, e.g. 2 labels → 2, 7 labels → 3.
                int len = labels.length > 3 ? 3 : labels.length;
                labelsView.removeAllViews();
                for (int i = 0; i < len; i++) {
                    LabelTag label = labels[i];
                    TextView tv = new TextView(getActivity());
                    tv.setText(label.getName());
                    tv.setBackgroundResource(R.drawable.label_my_bg);
                    tv.setTextSize(12);
                    tv.setTextColor(0xffffffff);
                    tv.setGravity(Gravity.CENTER);
                    labelsView.addView(tv);
                }
            }
            // The row is clickable only when there is more to reveal; the listener captures the
            // same array and calls back into this method after flipping labelsExpanded.
            if (labels.length > 3) {
                labelLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        labelsExpanded = !labelsExpanded;
                        showLabels(labels);
                    }
                });
            } else
                rightArrow.setVisibility(View.GONE);
        } else
            rightArrow.setVisibility(View.GONE);
    }

    /**
     * Status codes are strings compared with equals on the status, so the status must be non-null.
     * Any status other than "1" and "7" gets the read-only state view; "1" and "7" fall to the
     * assign logic, with "7" also showing a no-answer state first.
     */
    private void showStatus() {
        if (!applicant.getApplicant_status().equals("1") && !applicant.getApplicant_status().equals("7")) {
            stateLayout.setVisibility(View.VISIBLE);
            Drawable statusIcon;
            // Picks the icon: "4" uses zhuangtai_lv1, "6" uses zhuangtai_jujue, and any other code
            // reaching here uses zhuangtai_lv.
            if (applicant.getApplicant_status().equals("4"))
                statusIcon = getResources().getDrawable(R.drawable.zhuangtai_lv1);
            else if (applicant.getApplicant_status().equals("6"))
                statusIcon = getResources().getDrawable(R.drawable.zhuangtai_jujue);
            else
                statusIcon = getResources().getDrawable(R.drawable.zhuangtai_lv);
            // setCompoundDrawables draws with the drawable's existing bounds, so bounds are set to
            // the intrinsic minimum size first; otherwise the icon has zero size.
            statusIcon.setBounds(0, 0, statusIcon.getMinimumWidth(), statusIcon.getMinimumHeight());
            status.setCompoundDrawables(statusIcon, null, null, null);
            // Codes "2" to "5" get their own label; any other code reaching this point, including
            // "6", shows "已拒绝" (refused).
            if ("2".equals(applicant.getApplicant_status()))
                status.setText("支付中");
            else if ("3".equals(applicant.getApplicant_status()))
                status.setText("已指派");
            else if ("4".equals(applicant.getApplicant_status()))
                status.setText("工作中");
            else if ("5".equals(applicant.getApplicant_status()))
                status.setText("已完成");
            else
                status.setText("已拒绝");
            // "#0.00" keeps exactly two decimals and at least one integer digit, e.g. 12.5 →
            // "￥12.50" and 0.5 → "￥0.50".
            DecimalFormat df = new DecimalFormat("#0.00");
            finalPrice.setText("￥" + df.format(new BigDecimal(applicant.getFinal_price()).doubleValue()));
            // The review card appears only for completed ("5") applicants that have at least one
            // comment, and it shows the first comment.
            if ("5".equals(applicant.getApplicant_status()) && comments != null && comments.size() > 0) {
                ApplicantComment comment = comments.get(0);
                commentLayout.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(comment.getComment_user_avatar()))
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.user_avatar, assignAvatar, displayOptions);
                else
                    ImageLoader.getInstance().displayImage(comment.getComment_user_avatar(), assignAvatar, displayOptions);
                assignName.setText(comment.getComment_user_name());
                commentContent.setText(comment.getComment_content());
                SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy.MM.dd");
                // The stored date is in seconds and Date takes milliseconds, hence ×1000 (the long
                // literal keeps the product in long); formatted as year.month.day in the default
                // time zone.
                commentDate.setText(myFormatter.format(new Date(comment.getComment_create_date() * 1000l)));
                commentStars.setRating(Float.valueOf(comment.getComment_star()));
            }

            // Once past the pending states, the first contact row is hidden and the second row is
            // shown instead.
            contactLayout.setVisibility(View.GONE);
            secondContactLayout.setVisibility(View.VISIBLE);
        } else {
            // "7" still falls through to the assign logic below, so the operate button can appear
            // even though the bottom tips are hidden here.
            if (applicant.getApplicant_status().equals("7")) {
                bottomTips.setVisibility(View.GONE);
                stateLayout.setVisibility(View.VISIBLE);
                Drawable statusIcon = getResources().getDrawable(R.drawable.zhuangtai_jujue);
                statusIcon.setBounds(0, 0, statusIcon.getMinimumWidth(), statusIcon.getMinimumHeight());
                status.setCompoundDrawables(statusIcon, null, null, null);
                status.setText("无应答");
                DecimalFormat df = new DecimalFormat("#0.00");
                finalPrice.setText("￥" + df.format(new BigDecimal(applicant.getFinal_price()).doubleValue()));
            }

            // Either path ends with the operate button opening the assign dialog, or with the tips
            // hidden and the contact rows swapped as in the finished states.
            if (hasCanAssign) {
                if (canAssign) {
                    operateButton.setVisibility(View.VISIBLE);
                    operateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAssignDialog();
                        }
                    });
                } else {
                    bottomTips.setVisibility(View.GONE);
                    contactLayout.setVisibility(View.GONE);
                    secondContactLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // Without the has_can_assign flag, a help status of "1" alone allows assigning.
                if ("1".equals(applicant.getHelp_status())) {
                    operateButton.setVisibility(View.VISIBLE);
                    operateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAssignDialog();
                        }
                    });
                } else {
                    bottomTips.setVisibility(View.GONE);
                    contactLayout.setVisibility(View.GONE);
                    secondContactLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Builds a title-less dialog with a price field pre-hinted with the offer price. Confirm sends
     * the typed price, or the hint's price when the field is empty, and the dialog stays open on
     * an invalid price.
     */
    private void showAssignDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.createCommentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // A null parent is passed because the view becomes the dialog's whole content through
        // setContentView.
        View layout = inflater.inflate(R.layout.dialog_paihuo_assign, null);
        final EditText priceInput = (EditText) layout.findViewById(R.id.final_price);
        priceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Keeps at most one decimal digit, turns a leading "." into "0." and drops leading zeros
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Trims to one digit after the dot, e.g. "12.345": dot at index 2, 6−1−2=3>1, so
                // it is cut to index 4 giving "12.3". setText re-enters this watcher with the
                // shorter text, which then passes.
                if ((charSequence.toString().contains(".") && charSequence.length() - 1 - charSequence.toString().indexOf(".") > 1)) {
                    charSequence = charSequence.toString().subSequence(0, charSequence.toString().indexOf(".") + 2);
                    priceInput.setText(charSequence);
                    priceInput.setSelection(charSequence.length());
                }
                // substring(0) is the whole trimmed text, so only an exact "." matches; it becomes
                // "0." with the cursor after both characters.
                if (charSequence.toString().trim().substring(0).equals(".")) {
                    charSequence = "0" + charSequence;
                    priceInput.setText(charSequence);
                    priceInput.setSelection(2);
                }
                // A leading "0" followed by anything but "." collapses to "0", e.g. typing "05"
                // leaves "0", while "0.5" is kept.
                if (charSequence.toString().startsWith("0") && charSequence.toString().trim().length() > 1) {
                    if (!charSequence.toString().substring(1, 2).equals(".")) {
                        priceInput.setText(charSequence.subSequence(0, 1));
                        priceInput.setSelection(1);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any text starting with "." is replaced by "0.", e.g. a pasted ".5" becomes "0."
                // and the 5 is dropped.
                if (!TextUtils.isEmpty(editable)) {
                    if (editable.toString().startsWith(".")) {
                        priceInput.setText("0.");
                        priceInput.setSelection(2);
                    }
                }
            }
        });
        // The hint carries the offer price behind a one-character "￥" prefix, which confirm strips
        // off to use as the default price.
        priceInput.setHint("￥" + applicant.getOffer_price());
        priceInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field clears the hint, so after a tap an empty field gives an empty
                // price and the toast below.
                priceInput.setHint("");
            }
        });
        Button cancelButton = (Button) layout.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button confirmButton = (Button) layout.findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String price = priceInput.getText().toString();
                if (TextUtils.isEmpty(price)) {
                    String tempHint = priceInput.getHint().toString();
                    // substring(1) drops the "￥", e.g. "￥30" → "30"; an empty hint gives "".
                    price = tempHint.isEmpty() ? "" : tempHint.substring(1, tempHint.length());
                }
                // Only a price above zero is sent, e.g. "0." parses to 0.0 and shows the toast,
                // while "0.5" is sent; the dialog is dismissed only on success so the user can
                // correct the value.
                if (!TextUtils.isEmpty(price) && Double.valueOf(price) > 0) {
                    ((ApplicantDetailActivity) getActivity()).requestAssign(applicant.getApplicant_id(), price);
                    dialog.dismiss();
                } else {
                    // Toast text reads "negotiated price must be greater than 0".
                    showToast("协商价须大于0!");
                }
            }
        });

        dialog.setContentView(layout);
        Point size = new Point();
        // Sizes the dialog to 80% of the display width in pixels, e.g. 1080 → 864; this is set
        // after setContentView and before show.
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (size.x * 0.8);
        window.setAttributes(params);
        dialog.show();
    }

    /**
     * Wires identical dial actions to both phone buttons; the two chat buttons differ only in
     * where the local account id comes from. Visibility elsewhere decides which row the user can
     * reach.
     */
    private void bindClickListeners() {
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Falls back to the grab user's phone when StringUtils.isBlank reports the
                // applicant phone blank; the TextUtils.isEmpty check then catches a missing number
                // before dialing.
                String phone = applicant.getApplicant_cellphone();
                if (StringUtils.isBlank(phone))
                    phone = applicant.getGrab_cellphone();
                if (TextUtils.isEmpty(phone)) {
                    showToast(getString(R.string.invalid_phone_num));
                    return;
                }
                PhoneUtil.dial(getActivity(), phone);
            }
        });
        talkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ids are parsed with Integer.valueOf, so they must be numeric strings. The
                // chat target is always the applicant account, while the displayed remote name
                // follows isTaDetail.
                int targetId = Integer.valueOf(applicant.getApplicant_account_id());
                int entity_id = Integer.valueOf(applicant.getApplicant_entity_id());
                // The local id comes from the personal account id or from the entity's account id,
                // depending on the login type.
                int account_id = WNBaseApplication.getLoginManager().isPersonalAccount() ? Integer.parseInt(WNBaseApplication.getUserManager().getAccountInfo().getAccountId()) : WNBaseApplication.getUserManager().getEntity().getEntity_account_id();
                AccountInfo accountInfo = MomentsManager.getInstance().getAccountInfo();
                // Auto-connect is enabled with the MomentsManager account id, which need not be
                // the same source as the local_account_id extra above.
                XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(accountInfo.getAccountId()), targetId, entity_id);
                Intent chatIntent = new Intent(getActivity(), ChattingActivity.class);
                chatIntent.putExtra("local_account_id", account_id);
                chatIntent.putExtra("remote_account_id", targetId);
                chatIntent.putExtra("entity_id", entity_id);
                chatIntent.putExtra("remote_name", isTaDetail ? applicant.getGrab_user_name() : applicant.getApplicant_user_name());
                startActivity(chatIntent);
            }
        });

        secondPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = applicant.getApplicant_cellphone();
                if (StringUtils.isBlank(phone))
                    phone = applicant.getGrab_cellphone();
                if (TextUtils.isEmpty(phone)) {
                    showToast(getString(R.string.invalid_phone_num));
                    return;
                }
                PhoneUtil.dial(getActivity(), phone);
            }
        });
        secondTalkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the first chat button, both the auto-connect and the local_account_id
                // extra use the MomentsManager account id.
                int targetId = Integer.valueOf(applicant.getApplicant_account_id());
                int entity_id = Integer.valueOf(applicant.getApplicant_entity_id());
                AccountInfo accountInfo = MomentsManager.getInstance().getAccountInfo();
                XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(accountInfo.getAccountId()), targetId, entity_id);
                Intent chatIntent = new Intent(getActivity(), ChattingActivity.class);
                chatIntent.putExtra("local_account_id", Integer.parseInt(accountInfo.getAccountId()));
                chatIntent.putExtra("remote_account_id", targetId);
                chatIntent.putExtra("entity_id", entity_id);
                chatIntent.putExtra("remote_name", isTaDetail ? applicant.getGrab_user_name() : applicant.getApplicant_user_name());
                startActivity(chatIntent);
            }
        });
    }
}
