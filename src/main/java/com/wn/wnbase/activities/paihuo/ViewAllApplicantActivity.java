/*
 * Shows the applicants passed in through the launching Intent, each with avatar, name, distance,
 * formatted price, message and a status row, and lets the user open an applicant's detail screen
 * or leave a star rating and text comment. The adapter's view holder binds each Applicant. For a
 * completed applicant, its button either opens the comment dialog or opens the detail screen.
 * Before the dialog opens, the holder records the applicant id in commentingApplicantId, and
 * onComplete uses that field to find which row to mark as commented once the server answers. A
 * successful comment also sets a refresh flag in shared preferences.
 */
package com.wn.wnbase.activities.paihuo;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.paihuo.entry.Applicant;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.applicant.view.CircleBitmapDisplayer;
import com.wn.customer.R;
import customer.request.RequestManager;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewAllApplicantActivity extends BaseActivity implements HttpDataManager.HttpCallback {
    /**
     * Avatar options shared by every row: images are shown as circles, the default avatar appears
     * while loading and on failure, and results are cached in memory and on disk.
     */
    private DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
            .displayer(new CircleBitmapDisplayer())
            .showImageOnLoading(R.drawable.user_avatar)
            .showImageOnFail(R.drawable.user_avatar)
            .cacheInMemory(true).cacheOnDisk(true)
            .build();
    /**
     * Backing list for the adapter; it is filled once in onCreate and then edited in place, so the
     * adapter must be notified after each change.
     */
    private List<Applicant> applicants = new ArrayList<>();
    private ApplicantAdapter applicantAdapter;
    private RequestManager requestManager;
    /**
     * Id of the applicant whose comment dialog was last opened. The row's button sets it before
     * showing the dialog, and onComplete reads it to match the server's answer to a row.
     */
    private String commentingApplicantId;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_all_applicant);
        initActionBar();
        setTitle("报名列表");

        // The RequestManager is tied to the activity's lifecycle tracker and must exist before any
        // row can trigger a comment request.
        requestManager = new RequestManager(getLifecycleTracker());
        // The local array shadows the field, which is why the field is reached through this below;
        // a missing or empty extra leaves the list empty and no rows are shown.
        Applicant[] applicants = (Applicant[])getIntent().getSerializableExtra("applicants");
        if (applicants != null && applicants.length > 0) {
            Collections.addAll(this.applicants, applicants);
        }
        ListView applicantListView = (ListView)findViewById(R.id.applicantList);
        applicantAdapter = new ApplicantAdapter();
        applicantListView.setAdapter(applicantAdapter);
        // Tapping a row opens the detail screen with invoke_source 1 and passes along this
        // activity's own can_assign extra unchanged.
        applicantListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ViewAllApplicantActivity.this, ApplicantDetailActivity.class);
                intent.putExtra("invoke_source", 1);
                intent.putExtra("applicant_id", ViewAllApplicantActivity.this.applicants.get(position).getApplicant_id());
                intent.putExtra("can_assign", getIntent().getStringExtra("can_assign"));
                startActivity(intent);
            }
        });
    }

    /**
     * Builds a titleless dialog with a star rating and a text box. Confirm sends the comment only
     * when both are filled; if either check fails, a toast appears and the dialog stays open.
     */
    private void showCommentDialog(String applicantName, final String applicantId) {
        final Dialog dialog = new Dialog(this, R.style.createCommentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_qianghuo_comment, null);
        TextView title = (TextView)dialogView.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.qh_evaluate, applicantName));
        final RatingBar stars = (RatingBar)dialogView.findViewById(R.id.stars);
        final EditText evaluationText = (EditText)dialogView.findViewById(R.id.evaluate);
        Button cancel = (Button)dialogView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button confirm = (Button)dialogView.findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                float starCount = stars.getRating();
                String evaluationContent = evaluationText.getText().toString();
                // A rating of zero means no star was chosen; the text is only checked once a
                // rating is set.
                if (starCount == 0) {
                    showToast("请为派活人打分");
                }
                else {
                    if (TextUtils.isEmpty(evaluationContent)) {
                        showToast("请为派活人做出评价");
                        return;
                    }
                    // The rating is sent as text, e.g. 4.5 stars becomes "4.5"; the callback is
                    // held weakly so the pending request does not keep the activity alive.
                    requestManager.submitComment(applicantId, evaluationContent, starCount + "", new WeakReference<HttpDataManager.HttpCallback>(ViewAllApplicantActivity.this));
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(dialogView);
        // Sizes the dialog to 80% of the display width, e.g. a display 1080 pixels wide gives a
        // dialog 864 pixels wide, applied through the window attributes before show.
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int)(point.x * 0.8);
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }

    @Override public void onStart2(String type) {

    }

    /**
     * Only the comment submission result is handled; responses of any other type are ignored.
     */
    @Override public void onComplete(String type, Boolean ok, String desc, Object result) {
        if (type.equals("help_assigncomment")) {
            if (ok) {
                // Mark the applicant that was just commented on and ask the caller to refresh
                for (Applicant applicant : applicants) {
                    // Matching stops at the first applicant with the recorded id; if none matches,
                    // nothing changes and the flag is not written.
                    if (applicant.getApplicant_id().equals(commentingApplicantId)) {
                        applicant.setHas_comment(1);
                        applicantAdapter.notifyDataSetChanged();
                        // The flag goes into default shared preferences, where another screen can
                        // read it to learn that the applicant data changed.
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isNeedRefresh", true).apply();
                        break;
                    }
                }
            }
            else {
                // Falls back to a fixed failure message when the server gives no description.
                desc = TextUtils.isEmpty(desc)? "评价失败" : desc;
                showToast(desc);
            }
        }
    }

    /**
     * Network errors show the server-error string with the request type and error code appended.
     */
    @Override public void onError(String type, int errorCode) {
        showToast(getString(R.string.server_error) + ", " + type + "  code:" + errorCode);
    }

    /**
     * Adapter over the activity's applicants list; item ids are simply the row positions.
     */
    private class ApplicantAdapter extends BaseAdapter {
        @Override public Object getItem(int position) {
            return getApplicant(position);
        }

        @Override public int getCount() {
            return applicants.size();
        }

        public Applicant getApplicant(int position) {
            return applicants.get(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled row views along with the holder stored in their tag, so bind must reset
         * every field and visibility it touches.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ApplicantViewHolder viewHolder;
            View view;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(ViewAllApplicantActivity.this);
                view = inflater.inflate(R.layout.item_participant, null);
                viewHolder = new ApplicantViewHolder(view);
                view.setTag(viewHolder);
            }
            else {
                view = convertView;
                viewHolder = (ApplicantViewHolder)view.getTag();
            }
            viewHolder.bind(getApplicant(position));
            return view;
        }

        private class ApplicantViewHolder {
            private final ImageView avatarView;
            private final TextView nameText;
            private final TextView distanceText;
            private final TextView priceText;
            private final TextView messageText;
            private final RelativeLayout operateLayout;
            private final TextView statusText;
            private final TextView evaluateButton;

            public ApplicantViewHolder(View convertView) {
                avatarView = (ImageView)convertView.findViewById(R.id.participant_avatar);
                nameText = (TextView)convertView.findViewById(R.id.participant_name);
                distanceText = (TextView)convertView.findViewById(R.id.participant_distance);
                priceText = (TextView)convertView.findViewById(R.id.participant_quote);
                messageText = (TextView)convertView.findViewById(R.id.participant_message);
                operateLayout = (RelativeLayout)convertView.findViewById(R.id.layout_operate);
                statusText = (TextView)convertView.findViewById(R.id.status);
                evaluateButton = (TextView)convertView.findViewById(R.id.evaluate);
            }

            /**
             * Fills one row from an applicant. Rows are recycled, so each branch sets the operate
             * layout and the evaluate button's visibility explicitly, which keeps a previous
             * applicant's state from showing here.
             */
            public void bind(final Applicant applicant) {
                if (TextUtils.isEmpty(applicant.getApplicant_user_avatar())) {
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.user_avatar, avatarView, avatarOptions);
                }
                else {
                    ImageLoader.getInstance().displayImage(applicant.getApplicant_user_avatar(), avatarView, avatarOptions);
                }
                nameText.setText(applicant.getApplicant_user_name());
                distanceText.setText(applicant.getHelp_distance());
                // The offer price is parsed as a BigDecimal and shown with two decimals and at
                // least one integer digit, e.g. 12.5 shows as 12.50 and 0.3 as 0.30.
                DecimalFormat format = new DecimalFormat("#0.00");
                String price = format.format(new BigDecimal(applicant.getOffer_price()).doubleValue());
                priceText.setText(Html.fromHtml("报价:<font color=\"#ff5300\">￥" + price + "</font>"));
                messageText.setText(applicant.getApplicant_comment());
                // Status "1" hides the whole status area; every other code shows a label and an
                // icon.
                if (!applicant.getApplicant_status().equals("1")) {
                    operateLayout.setVisibility(View.VISIBLE);
                    statusText.setText(statusLabel(applicant.getApplicant_status()));
                    Drawable drawable;
                    // Code "4" has its own icon, "6" and "7" share another, and all other codes
                    // share a third.
                    if (applicant.getApplicant_status().equals("4")) {
                        drawable = getResources().getDrawable(R.drawable.zhuangtai_lv1);
                    }
                    else {
                        if (applicant.getApplicant_status().equals("6") ||
                            applicant.getApplicant_status().equals("7")) {
                            drawable = getResources().getDrawable(R.drawable.zhuangtai_jujue);
                        }
                        else {
                            drawable = getResources().getDrawable(R.drawable.zhuangtai_lv);
                        }
                    }
                    // setCompoundDrawables draws using the drawable's bounds, so the bounds are
                    // first set to its minimum size; without this the icon would have empty
                    // bounds.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    statusText.setCompoundDrawables(drawable, null, null, null);
                    // Only code "5" shows the evaluate button, and its text depends on whether a
                    // comment already exists.
                    if (applicant.getApplicant_status().equals("5")) {
                        evaluateButton.setVisibility(View.VISIBLE);
                        evaluateButton.setText(applicant.getHas_comment() == 0 ? "去评价" : "看评价");
                        evaluateButton.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View view) {
                                // has_comment is read at click time rather than bind time. Once a
                                // successful submission marks the applicant, the same button opens
                                // the detail screen instead.
                                if (applicant.getHas_comment() == 0) {
                                    // Recorded before the dialog opens because onComplete receives
                                    // only the response type and relies on this id to find the
                                    // row.
                                    commentingApplicantId = applicant.getApplicant_id();
                                    showCommentDialog(applicant.getApplicant_user_name(), applicant.getApplicant_id());
                                }
                                else {
                                    Intent intent = new Intent(ViewAllApplicantActivity.this, ApplicantDetailActivity.class);
                                    intent.putExtra("invoke_source", 1);
                                    intent.putExtra("applicant_id", applicant.getApplicant_id());
                                    intent.putExtra("can_assign", getIntent().getStringExtra("can_assign"));
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                    else {
                        evaluateButton.setVisibility(View.GONE);
                    }
                }
                else {
                    operateLayout.setVisibility(View.GONE);
                }
            }

            // Maps the applicant status code to its display label
            private String statusLabel(String status) {
                // Any code not listed, including null, falls through to the default label; bind
                // never calls this with "1".
                if ("2".equals(status)) {
                    return "支付中";
                }
                else if ("3".equals(status)) {
                    return "已指派";
                }
                else if ("4".equals(status)) {
                    return "工作中";
                }
                else if ("5".equals(status)) {
                    return "已完成";
                }
                else if ("6".equals(status)) {
                    return "已拒绝";
                }
                else if ("7".equals(status)) {
                    return "无应答";
                }
                else {
                    return "未指派";
                }
            }
        }
    }
}
