/*
 * Shows one help request and its answers as markers on a map, reading the request and any
 * preloaded answers from the hosting activity's intent. Both live in a HelperState that
 * createFragmentState supplies, so they are held in the base fragment's state object. If no
 * answers came with the intent, the fragment asks HelperManager for them once the activity is
 * created. The result arrives through the HttpCallback methods, which toggle the StateView loading
 * indicator and append the answers. Markers are redrawn on every resume and after every successful
 * load, with the camera centred on the request.
 */
package com.wn.wnbase.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.wn.wnbase.managers.HelperManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.DateUtil;

import customer.help.AnswerInfo;
import customer.help.AnswersResponse;
import customer.help.HelpInfo;
import customer.map.MapMarker;
import com.wn.customer.R;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import org.ocpsoft.prettytime.PrettyTime;

public class HelperFragment extends CustomLocationMapFragment implements
        HttpDataManager.HttpCallback {

    private StateView stateView;
    /**
     * One formatter shared by all instances; it turns marker timestamps into relative time
     * phrases.
     */
    private static final PrettyTime prettyTime =  new PrettyTime();

    private HelperManager answerLoader;

    /**
     * Holds the request and its answers; mAnswers is non-null after onCreate, which the size
     * checks and addAll below rely on.
     */
    protected static class HelperState extends FragmentState {
        protected ArrayList<AnswerInfo> mAnswers;
        protected HelpInfo mHelper;
    }

    public HelperState getHelperState() {
        return (HelperState) getFragmentState();
    }

    /**
     * Supplies the HelperState that getHelperState casts the base fragment state to.
     */
    @Override
    protected FragmentState createFragmentState() {
        return new HelperState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The request comes from the "helper" intent extra and is later dereferenced without a
        // check, so the launching activity has to provide it.
        getHelperState().mHelper = (HelpInfo)getActivity().getIntent().getSerializableExtra("helper");
        answerLoader = new HelperManager(getBaseActivity());

        // Answers passed with the intent are reused; otherwise an empty list is created so later
        // size checks and appends have a list to work on.
        if (getActivity().getIntent().hasExtra("answers")) {
            getHelperState().mAnswers = (ArrayList<AnswerInfo>) getActivity().getIntent().getSerializableExtra("answers");
        }
        else {
            getHelperState().mAnswers = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_nearby_helper_map, container, false);
        stateView = new StateView(getActivity(),(RelativeLayout)view.findViewById(R.id.container_view));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fetches only when nothing came with the intent, so a preloaded list saves a network
        // request.
        if(getHelperState().mAnswers.size() <= 0)
            requestAnswers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Answer markers are drawn only when answers exist, while the helper marker is drawn every
        // time; both methods clear their tag first, so repeated resumes replace markers instead of
        // stacking them.
        if (getHelperState().mAnswers.size() > 0)
            addAnswerTags();
        addHelperTag();

        // The camera uses helpLat/helpLon, while the helper marker uses the coordinates in
        // helpContent.helpAddress.
        this.moveCameraTo(getHelperState().mHelper.helpLat, getHelperState().mHelper.helpLon);
    }


    protected void requestAnswers()
    {
        // The current answer count is the second argument, which is 0 on the first call from
        // onActivityCreated; the WeakReference lets the fragment be collected while the request is
        // pending.
        answerLoader.loadAnswers(getHelperState().mHelper.helpID,
                getHelperState().mAnswers.size(), new WeakReference<>((HttpDataManager.HttpCallback)this));
    }

    @Override
    public void onStart2(String method) {
        stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String method, Boolean success, String msg, Object obj) {
        // The loading state is cleared for every method before checking which request finished.
        stateView.setState(StateView.State.STATE_NULL);

        if(method.equalsIgnoreCase(HelperManager.GET_ANSWERS))
        {
            if(success)
            {
                AnswersResponse response = (AnswersResponse)obj;
                if(response != null)
                {
                    // Appends rather than replaces, then redraws both marker sets; a successful
                    // but null response leaves the list and the map unchanged.
                    getHelperState().mAnswers.addAll(Arrays.asList(response.answers));
                    addAnswerTags();
                    addHelperTag();
                }
            }
            else
            {
                showMessage(msg);
            }
        }
    }

    @Override
        public void onError(String method,int errorcode) {
        // Logs the failing method and code and clears the loading indicator; no message is shown
        // to the user.
        Log.e("NearbyHelperMapFragment",getString(R.string.server_error)+", "+method+"  code:"+errorcode);
        stateView.setState(StateView.State.STATE_NULL);

        if(method.equalsIgnoreCase(HelperManager.GET_ANSWERS))
            ;
    }

    private void addHelperTag() {

        // Removing the tag first means a repeated call replaces the earlier helper marker.
        removeLocationsByTag("tag_helper"); //remove from map

        HelpInfo helper = getHelperState().mHelper;


        final MapMarker marker = new MapMarker();
        final String markerId = "tag_helper_"+helper.helpID;

        marker.lat = helper.helpContent.helpAddress.lat;
        marker.lng = helper.helpContent.helpAddress.lng;
        // The L suffix makes the seconds-to-milliseconds product long: 1,500,000,000 s × 1000 =
        // 1.5e12 ms, well beyond the int range.
        marker.content1 = prettyTime.format(DateUtil.millisToDate(helper.helpLastUpdateTime*1000L));
        marker.title = helper.userName + getString(R.string.send_help);
        marker.content = helper.helpContent.contentText;
        marker.bubbleDrawableID = R.drawable.ic_bubble_user_q;
        marker.tag = "tag_helper";
        marker.id = markerId;
        marker.titleColorID = R.color.send_help_text_color_on_map;
        marker.contentColorID = R.color.app_content_text_color;
        marker.content1ColorID = R.color.app_content_text_color;

        addMarker(marker);

    }

    private void addAnswerTags() {

        removeLocationsByTag("tag_answer"); //remove from map

        for (int i = 0; i < getHelperState().mAnswers.size(); i++) {

            AnswerInfo answer = getHelperState().mAnswers.get(i);
            // An answer whose latitude and longitude are both 0 is treated as having no location
            // and gets no marker; one at lat 0 and lng 116.4 is still drawn.
            if (answer.answerContent.helpAddress.lat != 0 || answer.answerContent.helpAddress.lng != 0) {
                final MapMarker marker = new MapMarker();
                final String markerId = "tag_answer_" + answer.answerID;

                marker.lat = answer.answerContent.helpAddress.lat;
                marker.lng = answer.answerContent.helpAddress.lng;
                marker.content1 = prettyTime.format(DateUtil.millisToDate(answer.answerLastUpdateTime*1000L));
                marker.title = answer.answerUserName + getString(R.string.answer_help);
                marker.content = answer.answerContent.contentText;
                marker.bubbleDrawableID = R.drawable.ic_bubble_user_a;
                marker.tag = "tag_answer";
                marker.id = markerId;
                marker.titleColorID = R.color.answer_text_color_on_map;
                marker.contentColorID = R.color.app_content_text_color;
                marker.content1ColorID = R.color.app_content_text_color;

                addMarker(marker);

            }
        }
    }





}
