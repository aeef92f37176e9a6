/*
 * Renders one applicant in a list: round avatar, name, distance, quoted price, comment and, for
 * any status other than "1", a status label with an icon and possibly an evaluation link. bind
 * fills every field from an Applicant and wires clicks to the ParticipantListener, which must be
 * set through setEventListener before a click happens. Each bind resets the operate area and
 * evaluation link, so one view can be rebound to different applicants.
 */
package customer.applicant.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.managers.paihuo.entry.Applicant;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 报名者的View
 */
public class ParticipantView extends LinearLayout {

    private ImageView avatarView;

    private TextView nameView, distanceView, quoteView, messageView, statusView, evaluateView;

    private RelativeLayout operateLayout;

    public void setEventListener(ParticipantListener listener) {
        this.listener = listener;
    }

    private ParticipantListener listener;

    /**
     * onItemClick fires for a tap on the whole view and for the evaluation link once a comment
     * exists; onEvaluate fires only when the link is tapped with no comment yet.
     */
    public interface ParticipantListener {
        void onItemClick();

        void onEvaluate();
    }

    public ParticipantView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        View root = LayoutInflater.from(context).inflate(
                R.layout.item_participant, null);
        avatarView = (ImageView) root.findViewById(R.id.participant_avatar);
        nameView = (TextView) root.findViewById(R.id.participant_name);
        distanceView = (TextView) root.findViewById(R.id.participant_distance);
        quoteView = (TextView) root.findViewById(R.id.participant_quote);
        messageView = (TextView) root.findViewById(R.id.participant_message);
        operateLayout = (RelativeLayout) root.findViewById(R.id.layout_operate);
        statusView = (TextView) root.findViewById(R.id.status);
        evaluateView = (TextView) root.findViewById(R.id.evaluate);
        addView(root);
    }

    public void bind(final Applicant applicant) {
        // Captured as a final local so the anonymous click handlers below can reach the listener
        // field as it is when the click happens.
        final ParticipantView participantView = ParticipantView.this;
        // Rebuilt on every bind; same settings as in ExpertView: default avatar while loading or
        // for an empty URI, circular display, memory and disk caching.
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().displayer(new CircleBitmapDisplayer()).showImageOnLoading(R.drawable.user_avatar).showImageForEmptyUri(R.drawable.user_avatar).cacheInMemory(true).cacheOnDisk(true).build();
        if (TextUtils.isEmpty(applicant.getApplicant_user_avatar())) {
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.user_avatar, avatarView, displayOptions);
        } else {
            ImageLoader.getInstance().displayImage(applicant.getApplicant_user_avatar(), avatarView, displayOptions);
        }
        nameView.setText(applicant.getApplicant_user_name());
        distanceView.setText(applicant.getHelp_distance());
        DecimalFormat df = new DecimalFormat("#0.00");
        // "#0.00" always gives two decimals and at least one integer digit: an offer price of
        // "12.5" becomes "￥12.50" and "0.5" becomes "￥0.50". A non-numeric string makes the
        // BigDecimal constructor throw NumberFormatException.
        String price = ("￥" + df.format(new BigDecimal(applicant.getOffer_price()).doubleValue()));
        // Only the price part is wrapped in a font tag, so the label keeps its normal color and
        // the amount shows in orange.
        quoteView.setText(Html.fromHtml("报价:" +
                "<font color=\"#ff5300\">" +
                price +
                "</font>"));
        messageView.setText(applicant.getApplicant_comment());

        // Status "1" (not yet assigned) hides the operation area. Every
        // other status shows its text and an icon.
        if (!applicant.getApplicant_status().equals("1")) {
            operateLayout.setVisibility(VISIBLE);
            statusView.setText(statusText(applicant.getApplicant_status()));
            Drawable nav_up = null;
            // Status "4" gets one icon, "6" and "7" share another, and all remaining non-"1"
            // statuses use a third.
            if (applicant.getApplicant_status().equals("4")) {
                nav_up = getResources().getDrawable(R.drawable.zhuangtai_lv1);
            } else if (applicant.getApplicant_status().equals("6") || applicant.getApplicant_status().equals("7")) {
                nav_up = getResources().getDrawable(R.drawable.zhuangtai_jujue);
            } else {
                nav_up = getResources().getDrawable(R.drawable.zhuangtai_lv);
            }
            // setCompoundDrawables uses the drawable's own bounds, so they must be set first or
            // the icon draws with zero size.
            nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
            statusView.setCompoundDrawables(nav_up, null, null, null);
            // The evaluation link exists only for status "5"; its label and target depend on
            // whether has_comment is 0.
            if (applicant.getApplicant_status().equals("5")) {
                evaluateView.setVisibility(VISIBLE);
                evaluateView.setText(applicant.getHas_comment() == 0 ? "去评价" : "看评价");
                evaluateView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (applicant.getHas_comment() == 0 ) {
                            participantView.listener.onEvaluate();
                        } else {
                            participantView.listener.onItemClick();
                        }
                    }
                });
            } else {
                evaluateView.setVisibility(GONE);
                // Clearing the handler matters when the view is rebound from a status "5"
                // applicant, so the hidden link keeps no old closure.
                evaluateView.setOnClickListener(null);
            }
        } else {
            operateLayout.setVisibility(GONE);
        }
        setClickable(true);
        // Replaced on every bind, so a tap always reports the latest binding.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                participantView.listener.onItemClick();
            }
        });
    }

    /**
     * Maps status codes "2" to "7" to their labels; anything else, including "1" and null, falls
     * through to the last label.
     */
    private String statusText(String status) {
        return "2".equals(status) ? "支付中" : "3".equals(status) ? "已指派" :
                "4".equals(status) ? "工作中" : "5".equals(status) ? "已完成" : "6".equals(status) ? "已拒绝" :
                        "7".equals(status) ? "无应答" : "未指派";
    }
}
