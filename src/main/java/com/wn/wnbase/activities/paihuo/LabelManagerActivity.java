/*
 * Lets the user pick labels from a server-supplied set of system labels, in a mode read from
 * "invoke_source". Mode 1 allows one label, then opens PaihuoFenxiangCreateActivity with it; mode
 * 2 edits the followed tags and submits them. Mode 3 only sets its texts. All label lists live in
 * the LabelState persistence object. Network results come back through onComplete, keyed by an
 * identifier string; it fills those lists and calls renderMyLabels and renderSystemLabels.
 * Clicking a label moves it between the "my" view and the system view, and the done menu item
 * checks the selection and acts on it.
 */
package com.wn.wnbase.activities.paihuo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.SeekHelpActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.paihuo.entry.LabelTag;
import com.wn.wnbase.widgets.WordWrapView;

import customer.api.HelpTaskApi;
import customer.api.HelpApi;
import com.wn.customer.R;
import customer.responses.FollowLabelsResponse;
import customer.response.ResultResponse;
import customer.responses.SystemLabelsResponse;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class LabelManagerActivity extends BaseActivity implements HttpCallback {

    private WordWrapView myLabelsView;
    private TextView deletedLabelsTitle;
    private LinearLayout systemLabelLayout;
    private WordWrapView systemLabelsView;
    private TextView noticeView;

    /**
     * Only one of these two loaders is created, depending on the mode, and the other stays null.
     * Every use sits inside the same mode switch that created it.
     */
    private HelpApi systemLabelLoader;
    private HelpTaskApi followLabelLoader;

    private StateView pageStateView;

    /**
     * The cast holds because createPersistence returns a LabelState.
     */
    private LabelState state() {
        return (LabelState) getPersistence();
    }

    /**
     * helpCategories holds every system label and myCategories holds the chosen ones.
     * tempCategories is rebuilt on each renderSystemLabels call as helpCategories minus
     * myCategories.
     */
    private static class LabelState extends ActivityPersistence {

        private List<LabelTag> helpCategories = new ArrayList<LabelTag>();
        private List<LabelTag> myCategories = new ArrayList<LabelTag>();
        private List<LabelTag> tempCategories = new ArrayList<LabelTag>();
        private int invoke_source;
    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new LabelState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_manager);

        // The mode is stored in the persistent state so that later switches read
        // state().invoke_source. It defaults to 1.
        final int invokeSource = state().invoke_source = getIntent().getIntExtra("invoke_source", 1);

        initActionBar();

        switch (invokeSource) {
            case 1:
                setTitle("派活");
                systemLabelLoader = new HelpApi(getLifecycleTracker());
                break;
            case 2:
                setTitle("关注标签");
                followLabelLoader = new HelpTaskApi(getLifecycleTracker());
                break;
        }
        initViews();
        loadData();
    }

    private void loadData() {
        // This must exist before any response arrives, because onComplete and onError both set its
        // state.
        pageStateView = new StateView(this, (RelativeLayout) findViewById(R.id.container));
        switch (state().invoke_source) {
            case 1:
                pageStateView.setState(StateView.State.STATE_LOADING);
                systemLabelLoader.loadHelpCategories(new WeakReference<HttpCallback>(this));
                break;
            case 2:
                pageStateView.setState(StateView.State.STATE_LOADING);
                // Mode 2 fires two requests. Whichever finishes first clears the loading state.
                // Arrival order does not change the final view, because renderSystemLabels
                // recomputes the filter each time.
                followLabelLoader.loadMyFollowTags(new WeakReference<HttpCallback>(this));
                followLabelLoader.loadHelpCategories(new WeakReference<HttpCallback>(this));
                break;
        }
    }

    private void initViews() {
        TextView myLabelsTips = (TextView) findViewById(R.id.label_my_tips);
        myLabelsView = (WordWrapView) findViewById(R.id.label_my);
        deletedLabelsTitle = (TextView) findViewById(R.id.xitongbiaoqian);
        systemLabelLayout = (LinearLayout) findViewById(R.id.layout_system_label);
        systemLabelsView = (WordWrapView) findViewById(R.id.label_system);
        noticeView = (TextView) findViewById(R.id.notice);
        TextView bottomTips = (TextView) findViewById(R.id.label_bottom_tips);
        // Each mode sets its own tips, bottom link and notice text.
        switch (state().invoke_source) {
            //派活
            case 1:
                myLabelsTips.setText("请选择下方系统标签");
                bottomTips.setText(Html.fromHtml("如果没有帮助到您,您还可以选择我们推荐的靠谱第三方服务," +
                        "<font color=\"#55ACEE\">点击查看>></font>"));
                bottomTips.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(LabelManagerActivity.this , SeekHelpActivity.class);
                        startActivity(intent);
                    }
                });

                noticeView.setText("请为你要派的活选择一个准确的标签,以便你的派活信息能够精准的推送出去！");
                break;
            //我的关注标签
            case 2:
                myLabelsTips.setText("点击可删除不感兴趣的标签(删除后您将不能接收该类任务)");
                // The promotional bottom link appears only in test mode; otherwise it is hidden.
                if (WNBaseApplication.getInstance().isTestMode()) {
                    bottomTips.setText("想要轻松赚取奶粉钱么?点我简单开店>>");
                    Drawable drawable = getResources().getDrawable(R.drawable.qian);
                    // setCompoundDrawables draws using the drawable's own bounds, so the bounds
                    // must be set first or nothing shows.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    bottomTips.setCompoundDrawables(drawable, null, null, null);
                    bottomTips.setCompoundDrawablePadding(10);
                    bottomTips.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent action = new Intent("android.intent.action.VIEW");
                            Uri content_url = Uri.parse("http://www.app-vendor.example/appstore/merchant.html");
                            action.setData(content_url);
                            startActivity(action);
                        }
                    });
                } else {
                    bottomTips.setVisibility(View.GONE);
                }
                noticeView.setText("请根据您的技能、兴趣筛选服务标签，以便更加准确的接收任务信息！(可以多选)");
                deletedLabelsTitle.setText("已删除的标签(点击可恢复)");
                break;
            //分享
            case 3:
                myLabelsTips.setText("请选择你要分享的系统标签");
                noticeView.setText("请为您的分享选择一个准确的标签，以便您的分享信息能够精准地推送出去！");
                bottomTips.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Rebuilds the "my labels" view from myCategories. A non-null selectedLabel is a deselection:
     * it is removed first, and the following renderSystemLabels call lists it again. For example,
     * with my labels [A, B], clicking B leaves [A], and B reappears among the system labels.
     */
    private void renderMyLabels(final LabelTag selectedLabel) {
        myLabelsView.removeAllViews();

        // remove uses equals and drops only the first matching entry.
        if (selectedLabel != null)
            state().myCategories.remove(selectedLabel);

        for (LabelTag category : state().myCategories) {

            // Any further entry equal to the removed label is also left unrendered, though it
            // stays in the list.
            if (selectedLabel != null && selectedLabel.equals(category))
                continue;

            final TextView labelView = new TextView(this);
            // The tag carries the LabelTag so the click handler knows which label to remove.
            labelView.setTag(category);
            labelView.setText(category.getName());
            labelView.setBackgroundResource(R.drawable.label_my_bg);
            labelView.setClickable(true);
            labelView.setTextSize(14);
            labelView.setTextColor(Color.WHITE);
            labelView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            labelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final LabelTag labelTag = (LabelTag) labelView.getTag();
                    // Both views are redrawn so the deselected label moves back into the system
                    // section.
                    renderMyLabels(labelTag);
                    renderSystemLabels();
                }
            });

            myLabelsView.addView(labelView);
        }
    }

    /**
     * Filters system labels against the selected ones by equals, using a nested loop. For example,
     * help [A, B, C] and my [B] give temp [A, C]. An empty result hides the whole system section.
     */
    private void renderSystemLabels() {
        Iterator<LabelTag> iterator = state().helpCategories.iterator();
        state().tempCategories.clear();
        while (iterator.hasNext()) {
            LabelTag systemLabel = iterator.next();
            boolean contains = false;
            for (LabelTag myLabel : state().myCategories) {
                if (systemLabel.equals(myLabel)) {
                    contains = true;
                    break;
                }
            }

            if (!contains)
                state().tempCategories.add(systemLabel);
        }

        if (state().tempCategories.size() == 0) {
            systemLabelLayout.setVisibility(View.GONE);
        } else {
            systemLabelLayout.setVisibility(View.VISIBLE);

            // Old views are removed only in this branch. When the section is hidden, its stale
            // children stay but are not visible.
            systemLabelsView.removeAllViews();

            //渲染系统标签控件
            for (final LabelTag label : state().tempCategories) {
                TextView labelView = new TextView(this);
                labelView.setText(label.getName());
                labelView.setBackgroundResource(R.drawable.label_system_bg);
                labelView.setClickable(true);
                labelView.setTextSize(14);
                labelView.setTextColor(Color.parseColor("#55ACEE"));
                labelView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                labelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (state().invoke_source) {
                            //派活
                            case 1:
                                //只能选择一个标签
                                if (state().myCategories.size() == 0) {
                                    state().myCategories.add(label);
                                    renderMyLabels(null);
                                    renderSystemLabels();
                                } else {
                                    showToast("请先撤销已选择的标签");
                                }
                                break;
                            //关注标签
                            case 2:
                                //可以选择多个标签
                                state().myCategories.add(label);
                                renderMyLabels(null);
                                renderSystemLabels();
                                break;
                        }
                    }
                });

                systemLabelsView.addView(labelView);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pahuo_label, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Stays true unless validation fails or the item is not handled here.
        boolean consumed = true;

        if (item.getItemId() == R.id.action_done) {

            switch (state().invoke_source) {
                //派活
                case 1:
                    if (state().myCategories == null || state().myCategories.size() == 0) {
                        showToast("请选择一个派活标签。");
                        consumed = false;
                        break;
                    }

                    Intent intent = new Intent(this, PaihuoFenxiangCreateActivity.class);
                    // The caller's extras are reused, so whatever launched this screen is passed
                    // on to the create screen along with the label code and name.
                    Bundle bundle = getIntent().getExtras();
                    if (bundle == null) bundle = new Bundle();
                    // Only the first entry is sent, and mode 1 keeps at most one.
                    bundle.putString("label_code", state().myCategories.get(0).getCode());
                    bundle.putString("label_name", state().myCategories.get(0).getName());
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1000);
                    break;
                //关注标签
                case 2:
                    if (state().myCategories == null || state().myCategories.size() == 0) {
                        showToast("请至少选择一个关注标签。");
                        consumed = false;
                        break;
                    }

                    // Names are joined with single spaces and the trailing space is then dropped.
                    // For example, [A, B] gives "A B". The list is known to be non-empty at this
                    // point.
                    StringBuilder builder = new StringBuilder();
                    for (LabelTag tag : state().myCategories) {
                        builder.append(tag.getName()).append(" ");
                    }
                    builder.deleteCharAt(builder.length() - 1);

                    // The result returns through onComplete under "help_followtag".
                    followLabelLoader.followTag(builder.toString(), new WeakReference<HttpCallback>(this));
                    break;
            }

        } else if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            consumed = false;
        }

        return consumed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code 1000 matches startActivityForResult above. On success the detail page
        // opens with the new help_id, and this screen finishes so Back skips it.
        if(requestCode == 1000&&resultCode == Activity.RESULT_OK){
            String helpId = data.getStringExtra("help_id");
            Bundle bd = new Bundle();
            bd.putString("help_id", helpId);
            bd.putInt("invoke_source", 1);
            startPage(CommonHuoDetailActivity.class, bd);
            finish();
        }
    }

    @Override
    public void onStart2(String identifier) {
        // no operation
    }

    @Override
    public void onComplete(String identifier, Boolean success, String errorString, Object responseObject) {

        // Handlers are matched by identifier string, and each one first clears the loading state.
        if (identifier.equals("help_category")) {
            pageStateView.setState(StateView.State.STATE_NULL);

            if (!success) {
                showToast(TextUtils.isEmpty(errorString) ? "获取系统标签失败" : errorString);
            } else {
                SystemLabelsResponse response = (SystemLabelsResponse) responseObject;

                // The list is cleared first so a repeated load does not duplicate categories.
                // Rendering happens only when the response contains categories.
                if (state().helpCategories != null && state().helpCategories.size() > 0)
                    state().helpCategories.clear();

                if (response.categories != null && response.categories.length > 0) {
                    Collections.addAll(state().helpCategories, response.categories);
                    renderSystemLabels();
                }
            }
        }
        if (identifier.equals("help_myfollowtag")) {
            pageStateView.setState(StateView.State.STATE_NULL);

            if (!success) {
                showToast(TextUtils.isEmpty(errorString) ? "获取已关注标签失败" : errorString);
            } else {
                FollowLabelsResponse response = (FollowLabelsResponse) responseObject;

                if (response.my_follow_tags != null && response.my_follow_tags.length > 0) {
                    // Followed tags are appended to myCategories without clearing it first.
                    Collections.addAll(state().myCategories, response.my_follow_tags);

                    renderMyLabels(null);
                    renderSystemLabels();
                }
            }
        }

        if (identifier.equals("help_followtag")) {
            pageStateView.setState(StateView.State.STATE_NULL);

            if (!success) {
                showToast(TextUtils.isEmpty(errorString) ? "关注标签失败" : errorString);
            } else {
                ResultResponse response = (ResultResponse) responseObject;

                // The screen closes with RESULT_OK only when the response body reports success.
                if (response.isSuccess()) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        }
    }

    /**
     * Errors only clear the loading state and show no message.
     */
    @Override
    public void onError(String identifier, int errorCode) {
        pageStateView.setState(StateView.State.STATE_NULL);
    }
}
