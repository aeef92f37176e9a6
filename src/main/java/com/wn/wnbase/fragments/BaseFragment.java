package com.wn.wnbase.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.Toast;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.ShareActivity;

import java.io.Serializable;

import customer.task.TaskState;

/**
 * Base of the app's fragments, the counterpart of BaseActivity. It keeps the fragment's state
 * object across re-creation, a TaskState that follows the fragment's life for the request
 * managers, and the host BaseActivity under the names the subclasses use.
 */
public class BaseFragment extends Fragment {

    /** Set to make the home lists reload even when their data is not older than the last load. */
    public static boolean forceRefresh = false;
    /** Set when a public welfare product has been claimed. */
    public static boolean H = false;

    /** The host activity; all of these name the same object. */
    protected BaseActivity activity;
    protected BaseActivity baseActivity;
    protected BaseActivity context;
    protected BaseActivity hostActivity;
    protected BaseActivity mActivity;
    protected BaseActivity F;
    protected Context activityContext;
    protected BaseActivity layoutInflater;
    /** Set when the data is to be reloaded the next time the fragment resumes. */
    protected boolean pendingRefresh;

    private FragmentState fragmentState;
    private final TaskState taskState = new TaskState();

    /** The data a fragment keeps across re-creation; subclasses extend it. */
    public static class FragmentState implements Serializable {
    }

    @Override
    public void onAttach(Activity host) {
        super.onAttach(host);
        activityContext = host;
        if (host instanceof BaseActivity) {
            BaseActivity base = (BaseActivity) host;
            activity = base;
            baseActivity = base;
            context = base;
            hostActivity = base;
            mActivity = base;
            F = base;
            layoutInflater = base;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taskState.reset();
        if (savedInstanceState != null && fragmentState == null
                && savedInstanceState.containsKey("fragment_state")) {
            fragmentState = (FragmentState) savedInstanceState.getSerializable("fragment_state");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (fragmentState != null) {
            outState.putSerializable("fragment_state", fragmentState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        taskState.resume();
    }

    @Override
    public void onPause() {
        taskState.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        taskState.destroy();
        super.onDestroy();
    }

    // State factory: subclasses override one of these four; each falls through to the next.

    protected FragmentState createState() {
        return createFragmentState();
    }

    protected FragmentState createFragmentState() {
        return createData();
    }

    protected FragmentState createData() {
        return createFormState();
    }

    protected FragmentState createFormState() {
        return new FragmentState();
    }

    /** The fragment's state, made by the state factory on first use. */
    public FragmentState getFragmentState() {
        if (fragmentState == null) {
            fragmentState = createState();
        }
        return fragmentState;
    }

    public FragmentState getState() {
        return getFragmentState();
    }

    public FragmentState getRetainedState() {
        return getFragmentState();
    }

    public FragmentState getBaseState() {
        return getFragmentState();
    }

    public FragmentState getData() {
        return getFragmentState();
    }

    public FragmentState getCurrentState() {
        return getFragmentState();
    }

    // The TaskState handed to request managers, under the names the subclasses use.

    public TaskState getLifecycleTracker() {
        return taskState;
    }

    public TaskState getManagerContext() {
        return taskState;
    }

    public TaskState getRequestContext() {
        return taskState;
    }

    public TaskState getTaskState() {
        return taskState;
    }

    public TaskState getRequestTracker() {
        return taskState;
    }

    public TaskState getManagerHost() {
        return taskState;
    }

    public TaskState getDataManager() {
        return taskState;
    }

    public TaskState getPersistence() {
        return taskState;
    }

    public TaskState getSelfRef() {
        return taskState;
    }

    public TaskState getRequestCallback() {
        return taskState;
    }

    public TaskState getBaseActivity() {
        return taskState;
    }

    public TaskState getHostActivity() {
        return taskState;
    }

    public TaskState getHostContext() {
        return taskState;
    }

    public TaskState getAppContext() {
        return taskState;
    }

    // Whether the fragment is still attached to a live activity, so results may touch the UI.

    public boolean isActive() {
        return isAdded() && getActivity() != null && !getActivity().isFinishing();
    }

    public boolean isFragmentActive() {
        return isActive();
    }

    public boolean isAttachedToActivity() {
        return isActive();
    }

    public boolean isFragmentAlive() {
        return isActive();
    }

    public boolean isReady() {
        return isActive();
    }

    public boolean isAlive() {
        return isActive();
    }

    public boolean isActiveFragment() {
        return isActive();
    }

    public boolean isUiAvailable() {
        return isActive();
    }

    public boolean isUIActive() {
        return isActive();
    }

    public boolean isShowing() {
        return isActive();
    }

    // Messages, shown as toasts by the host activity.

    public void showToastWithDuration(String message, int duration) {
        if (baseActivity != null && isActive()) {
            baseActivity.showToastWithDuration(message, duration);
        }
    }

    public void showToast(String message) {
        showToastWithDuration(message, Toast.LENGTH_SHORT);
    }

    public void showToast(String message, int duration) {
        showToastWithDuration(message, duration);
    }

    public void showMessage(String message) {
        showToast(message);
    }

    public void showMessage(String message, int duration) {
        showToastWithDuration(message, duration);
    }

    public void showAlert(String message) {
        if (baseActivity != null && isActive()) {
            baseActivity.showAlert(message);
        }
    }

    public void showError(String message) {
        showToast(message);
    }

    public void showErrorMessage(String message) {
        showToast(message);
    }

    public void showResultMessage(String message) {
        showToast(message);
    }

    public void showSoftInput(EditText editText) {
        if (baseActivity != null) {
            baseActivity.showSoftKeyboard(editText);
        }
    }

    public void showSoftKeyboard(EditText editText) {
        showSoftInput(editText);
    }

    public void showLoading() {
        if (baseActivity != null && isActive()) {
            baseActivity.showProgress(null, null);
        }
    }

    public void hideLoading() {
        if (baseActivity != null) {
            baseActivity.dismissProgress();
        }
    }

    /** Starts an activity of the class, with the extras if any. */
    public void openActivity(Class<?> activityClass, Bundle extras) {
        Intent intent = new Intent(getActivity(), activityClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    /** Opens the top-up screen for the missing amount; its result comes back to the host. */
    public void openDeposit(int shortage) {
        if (baseActivity != null) {
            baseActivity.openDeposit(shortage);
        }
    }

    public void startDeposit(int shortage) {
        openDeposit(shortage);
    }

    /**
     * Opens the share page for a public welfare product named name (the page builds its own
     * share text and link).
     */
    public void showShareDialog(String title, String name, String text, String link) {
        Intent intent = new Intent(getActivity(), ShareActivity.class);
        intent.putExtra("share_type", 2);
        intent.putExtra("charity_name", name);
        startActivity(intent);
    }

    /** Redraws the fragment's views from its data; subclasses override it. */
    public void refreshUI() {
    }

    /** An action bar item of the host, passed on to the fragment. */
    public void handleMenuItem(int itemId) {
        onActionItemSelected(itemId);
    }

    public void onActionItemSelected(int itemId) {
    }
}
