/*
 * Base screen that sets up shared behaviour for the activities built on it: portrait orientation,
 * the support action bar, a per-instance worker thread, serializable per-screen state, dialogs,
 * toasts and keyboard handling. Three listeners are tied to the lifecycle. The logout broadcast
 * receiver and the dispatcher registration live from onCreate to onDestroy, while the network
 * observer and the push-arrived receiver live only from onResume to onPause. Logout handling
 * depends on the visible flag: a foreground screen logs out at once, otherwise
 * AppSession.mNeedLogout is set and the next onResume with an account performs it. Push payloads
 * become a dialog whose confirm button opens a detail page, going through the login screen
 * (request code 600) first when no user is logged in.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.MapFragment;
import com.amap.api.maps2d.MapsInitializer;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.google.android.gms.maps.GoogleMapOptions;
import com.umeng.analytics.MobclickAgent;
import com.wn.wnbase.activities.order.AccountTradeDetailActivity;
import com.wn.wnbase.activities.paihuo.ApplicantDetailActivity;
import com.wn.wnbase.activities.paihuo.CommonHuoDetailActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.MainThreadDispatcher;
import com.wn.wnbase.managers.NetworkManager;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.util.ActivityTransitions;
import com.wn.wnbase.util.BuildInfo;
import com.wn.wnbase.util.StorageUtils;

import customer.account.AppSession;
import com.squareup.otto.Subscribe;
import customer.callback3.StringCallback;
import customer.listener.OnCompleteListener;
import com.wn.customer.R;
import customer.support.AssignHelpRequest;
import customer.tagged.PushMessage;
import customer.task.TaskState;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class BaseActivity extends ActionBarActivity implements View.OnTouchListener,Observer
{
	/**
	 * Per-screen state that survives recreation; stored under "activity_persistence" only when it
	 * has been created, and built lazily by getPersistence through createPersistence, which
	 * subclasses override to supply their own subclass.
	 */
	protected ActivityPersistence persistence;
	protected ActionBar actionBar;
	protected FragmentManager fragmentManager;
	/**
	 * At most one progress dialog is tracked; showProgress does nothing while this field is
	 * non-null, and only dismissProgress sets it back to null.
	 */
	protected ProgressDialog progressDialog;
	/**
	 * Set by launchForResult and run once when request 600 comes back with RESULT_OK; a second
	 * launchForResult replaces an earlier callback that has not run yet.
	 */
	protected OnCompleteListener pendingResultCallback;
	/**
	 * Non-null exactly while the single network error dialog is open, which stops repeated network
	 * notifications from stacking dialogs.
	 */
	private AlertDialog networkErrorDialog;
	private Handler mainHandler; 
	/**
	 * Bound to this instance's own HandlerThread created in onCreate; its looper is quit in
	 * onDestroy, after which posts to it no longer run.
	 */
	private Handler workHandler;//工作handler
	/**
	 * Each entry is removed from workHandler's queue in onDestroy before the worker looper quits.
	 */
	private ArrayList<Runnable> pendingRunnables = new ArrayList<>();
	private LogoutReceiver logoutReceiver;
	/**
	 * When set, onBackPressed asks it first; a true result from intercept consumes the back press.
	 */
	private BackInterceptor backInterceptor;
	/**
	 * Becomes false in onStop only when the whole app has left the foreground, and true again in
	 * onResume; LogoutReceiver reads it to choose between an immediate logout and a deferred one.
	 */
	private Boolean visible = true;
	private PushArrivedReceiver pushReceiver;
    /**
     * Driven through reset, resume, pause and destroy at the matching lifecycle steps, and handed
     * out by getLifecycleTracker and getManagerContext.
     */
    private TaskState lifecycleTracker = new TaskState();
	/**
	 * The running cleanup task, or null once onPostExecute has run.
	 */
	CleanTempFilesTask cleanTask;
	public Handler getMainHandler()
	{
		return mainHandler;
	}

	public boolean isVisible()
	{
		return visible ;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The tracker is reset at each creation, so a recreated activity does not carry state from
        // its earlier instance.
        lifecycleTracker.reset();
		actionBar = getSupportActionBar();
		mainHandler = new Handler();
		// Every subclass is locked to portrait here, so a subclass that needs another orientation
		// must set it after calling super.onCreate.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// A non-null bundle means the activity is being recreated: application-wide data and this
		// screen's persistence are restored, and AppSession is initialized only on a fresh start.
		if (savedInstanceState != null) {
			((WNBaseApplication) getApplication()).restoreShareData(savedInstanceState);
			if (savedInstanceState.containsKey("activity_persistence")) {
				persistence = (ActivityPersistence) savedInstanceState
						.getSerializable("activity_persistence");
			}
		}
		else {
			AppSession.getInstance().initialize();
		}

		// One worker thread per activity instance; the subclass name in the thread name tells
		// threads from different screens apart.
		HandlerThread workHandlerThread = new HandlerThread(
				"WorkThread_" + this.getClass().getName());
		workHandlerThread.start();
		workHandler = new Handler(workHandlerThread.getLooper());

		fragmentManager = getSupportFragmentManager();
		// Paired with unregister in onDestroy; notificationClicked below carries Otto's @Subscribe
		// annotation for PushMessage events.
		MainThreadDispatcher.getInstance().register(this);
		//注册接收Logout的通知
		logoutReceiver = new LogoutReceiver();
		// Registered for the whole life of the activity, so even stopped screens receive the
		// logout action and then consult the visible flag.
		IntentFilter intentFilter = new IntentFilter("com.wn.weineighbor.Logout");
		LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, intentFilter);
	}

    /**
     * Uses the actionBar field captured in onCreate, so it must be called after super.onCreate; it
     * shows the home/up arrow, drops the icon and keeps the title visible.
     */
    protected void initActionBar()
    {
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon((Drawable)null);
        actionBar.setDisplayShowTitleEnabled(true);
    }

	@Override
	protected void onResume() {
        super.onResume();
		// Network changes reach update() only while this screen is resumed, so only the foreground
		// activity reacts to connectivity loss.
		NetworkManager.getInstance().registerObserver(this);
        if (!visible)
			visible = true;
		lifecycleTracker.resume();
        MobclickAgent.onResume(this);
		// Completes a logout that LogoutReceiver deferred while the app was in the background; the
		// flag is cleared after the restart is started, so only one screen acts on it.
		if (AppSession.getInstance().getAccountInfo() != null)
		{
			if(AppSession.getInstance().mNeedLogout){
				logoutAndRestart(true);
				AppSession.getInstance().mNeedLogout = false;
			}
		}

        // The null check prevents a second registration; the receiver is dropped in onPause, so
        // only the resumed screen shows push dialogs.
        if(pushReceiver == null) {
            pushReceiver = new PushArrivedReceiver();
            IntentFilter intentArrivedFilter = new IntentFilter("wn.weneber.baidu_push_arrived_action");
            LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, intentArrivedFilter);
        }
	}

	@Override
	protected void onPause() {
        lifecycleTracker.pause();
		super.onPause();
		// Keyboard and network dialog are closed so neither lingers over the next screen.
		hideKeyboard();
		NetworkManager.getInstance().unregisterObserver(this);
        dismissNetworkError();
        MobclickAgent.onPause(this);
        if (pushReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
            pushReceiver = null;
        }
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Switching to another screen of the same app leaves visible true; only backgrounding the
		// app clears it. An open progress dialog is cancelled, but the field keeps its reference.
		if (!BuildInfo.isAppInForeground(this))
			visible = false;
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.cancel();
	}

	@Override 
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
		// Repeats the restore done in onCreate, so application share data is restored on both
		// paths during recreation.
		if(state != null){
			((WNBaseApplication)getApplication()).restoreShareData(state);
			if(state.containsKey("activity_persistence"))
			{
				persistence = (ActivityPersistence)state.getSerializable("activity_persistence");
			}
		}
	}

	@Override  
	protected void onSaveInstanceState(Bundle outState)
	{
		Log.d("BaseActivity", "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		((WNBaseApplication)getApplication()).saveShareData(outState);
		// Saved only when the state object already exists; getPersistence then returns that same
		// instance rather than creating one.
		if (persistence != null)
			outState.putSerializable("activity_persistence", getPersistence());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// The up/home arrow closes this screen instead of navigating to a declared parent.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
        lifecycleTracker.destroy();
		super.onDestroy();
		// Queued work is removed, then the looper quits so the worker thread ends with the
		// activity; messages still queued when quit runs are dropped.
		for (int i = 0; i < pendingRunnables.size(); i++)
			workHandler.removeCallbacks(pendingRunnables.get(i));
		pendingRunnables.clear();
		workHandler.getLooper().quit();
		MainThreadDispatcher.getInstance().unregister(this);

		// Unregistered here rather than in onPause because it was registered in onCreate.
		if (logoutReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
	}

    public TaskState getLifecycleTracker()
    {
        return lifecycleTracker;
    }
	@Override
	public void startActivity(Intent intent) {
		// Every startActivity call, including those from startPage and navigateToLogin, plays the
		// standard start transition.
		super.startActivity(intent);
		ActivityTransitions.animateStart(this);
	}

	public void startActivityAndTrack(Intent intent) {
		// Calls super directly so the overridden startActivity's standard transition is skipped in
		// favour of the alternate one.
		super.startActivity(intent);
		ActivityTransitions.animateStartAlternate(this);
	}

	@Override
	public void finish() {
		super.finish();
		// Also runs for the finish inside navigateToLogin and for the home arrow.
		ActivityTransitions.animateFinish(this);
	}

	public void showKeyboard(View view){
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(
				view, InputMethodManager.SHOW_IMPLICIT);
	}
	public void hideKeyboard(){
		// The soft keyboard can only be hidden through a focused view's window token; with nothing
		// focused the call does nothing.
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if(inputManager != null && getCurrentFocus() != null)
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

	}

	@Override
	public void setTitle(CharSequence charSequence) {
		// Only the support action bar title is set and super is not called, so without an action
		// bar the title change is silently ignored.
		if(getSupportActionBar() != null)
			getSupportActionBar().setTitle(charSequence);
	}

	public void showAlert(String title,String msg)
	{
		// The title may be null; showAlert(String) passes null to get a message-only dialog.
		Builder alert = new Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
		alert.setTitle(title);
		alert.setMessage(msg);
		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alert.create().show();
	}
	
	public void showAlertWithCallback(String title,String msg,final ActionCallback actionCallback)
	{
		Builder alert = new Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
		alert.setTitle(title);
		alert.setMessage(msg);
		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// The callback runs only when OK is pressed, after the dialog has been dismissed.
				if (actionCallback != null)
					actionCallback.onAction();
			}
		});
		alert.create().show();
	}
	
	public void showProgress(String title,String msg)
	{
		// A dialog is created and shown only when the field is null; call dismissProgress before
		// asking for another one.
		if(progressDialog == null)
		{
			progressDialog = new ProgressDialog(this, 3);
			progressDialog.setTitle(title);
			progressDialog.setMessage(msg);
			progressDialog.show();
		}
	}
	
	public void onShown()
	{}
	
	public void onHidden()
	{}
	
	public void dismissProgress()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			// dismiss can fail when the dialog's window is already gone, so exceptions are
			// swallowed; the field is reset to null in every case.
			try {
				progressDialog.dismiss();
			}
			catch (Exception e) {}
			
		}
		progressDialog = null;
	}
	
	public void showFragment(Fragment fragment) {

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Replaces the whole content root and adds the change to the back stack, so Back pops the
		// fragment and restores the previous content.
		transaction.setCustomAnimations(R.anim.page_start_in, R.anim.page_start_out);
		transaction.replace(android.R.id.content, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	
	@Override 
	public boolean onTouch(View view, MotionEvent event)
	{
		// Any touch hides the keyboard; returning true consumes the event, so the touched view
		// receives no further handling of it.
		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		return true;
	}
	
    public void showToast(String message) {
        this.showToastWithDuration(message, Toast.LENGTH_SHORT);
    }

    public void showToastWithDuration(final String message, final int duration) {
        // Posted through runOnUiThread so worker threads can request toasts; each toast sits 10 px
        // above the bottom edge.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(BaseActivity.this, message, duration);
                toast.setGravity(Gravity.BOTTOM, 0, 10);
                toast.show();
            }
        });
    }
    
    public void setHomeButtonEnabled(boolean enabled) {
    	getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
    }

	public void configureActionBar(boolean showHome)
	{
		// Same setup as initActionBar, but the up arrow and home button follow showHome, so false
		// gives a title-only bar.
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(showHome);
		getSupportActionBar().setHomeButtonEnabled(showHome);
		getSupportActionBar().setIcon((Drawable)null);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    public interface ActionCallback {
		public void onAction();
	}
	
	/**
	 * Empty serializable holder; subclasses extend it and override createPersistence, and every
	 * field they add must itself be serializable to survive onSaveInstanceState.
	 */
	public static class ActivityPersistence implements Serializable
	{
		
	}
	//网络变化监听
	@Override
	public void update(Observable observable, Object data) {
		// Dialog work goes through runOnUiThread so it runs on the main thread whichever thread
		// delivers the notification; losing the network shows the error dialog and regaining it
		// closes it.
		if (!NetworkManager.getInstance().isNetworkAvailable(getApplicationContext(),true))
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showNetworkErrorDialog(null);
				}
			});
		}
		else
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissNetworkError();
				}
			});
		}
	}
	
	/**
	 * Lets a screen take over Back; returning false falls through to the normal back handling.
	 */
	public interface BackInterceptor 
	{
		boolean intercept();
	}

	protected void showNetworkErrorDialog(final StringCallback callback)
    {
        // Only one instance is shown at a time. The dialog cannot be cancelled, so the user must
        // press a button; both buttons clear the field so a later outage can show it again. The
        // callback receives the localized button label, so callers compare it with
        // getString(R.string.cancel) or getString(R.string.retry).
        if (networkErrorDialog == null) {
            Builder alert = new Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
            alert.setTitle(getString(R.string.network_error_dialog_title));
            alert.setMessage(R.string.network_error_dialog_content);
            alert.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    networkErrorDialog = null;
                    if (callback != null)
                        callback.onResult(getString(R.string.cancel));
                }
            });

            alert.setNegativeButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    networkErrorDialog = null;
                    if (callback != null)
                        callback.onResult(getString(R.string.retry));
                }
            });


            networkErrorDialog = alert.create();
            networkErrorDialog.setCancelable(false);
            networkErrorDialog.show();
        }
    }

	protected void showNetworkErrorAlert(String message, String tip, final StringCallback callback) {

		// Builds a new untracked dialog on each call, so dismissNetworkError does not close it and
		// repeated calls stack dialogs.
		Builder alert = new Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
		alert.setTitle(getString(R.string.network_error_dialog_title));
		alert.setMessage(R.string.network_error_dialog_content);
		alert.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (callback != null)
					callback.onResult(getString(R.string.cancel));
			}
		});

		alert.setNegativeButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (callback != null)
					callback.onResult(getString(R.string.retry));
			}
		});


		AlertDialog dialog = alert.create();
		dialog.setCancelable(false);
		dialog.show();

	}

    public void showConfirmDialog(String title, String message, String okTitle, String cancelTitle,
                                  DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        Builder alert = new Builder(new ContextThemeWrapper(this, R.style.WNAlertDialog));
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton(okTitle, okListener);
        // With a null cancelTitle the dialog has only the positive button.
        if (cancelTitle != null)
            alert.setNegativeButton(cancelTitle, cancelListener);
        alert.create();
        alert.show();
    }

    public void dismissNetworkError()
    {
    	if (networkErrorDialog != null) {
            networkErrorDialog.dismiss();
            networkErrorDialog = null;
        }
    }

    protected void replaceFragment(BaseFragment fragment, String fragmentTag)
    {
        // The layout must contain R.id.container; fragmentTag is used as the back-stack entry
        // name.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(4096);
        transaction.replace(R.id.container, fragment).addToBackStack(fragmentTag);
        transaction.commit();
    }

    protected ActivityPersistence getPersistence()
    {
        // Built lazily; if createPersistence throws, the error is logged and null is returned, so
        // callers must handle a null result.
        if(persistence == null )
        {
            try{
                persistence = createPersistence();
            }
            catch(Exception ex)
            {
                Log.e("BaseActivity",ex.toString());
            }
        }

        return persistence;
    }

    protected ActivityPersistence createPersistence()
    {
        return new ActivityPersistence();
    }

    private class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A visible screen logs out and restarts immediately; otherwise the logout is deferred
            // to the next onResume and subclasses are told through onForcedLogout.
            if (intent.getAction().equals("com.wn.weineighbor.Logout")) {
                if (visible)
                    logoutAndRestart(true);
                else
					{
						AppSession.getInstance().mNeedLogout = true;
						onForcedLogout();
					}
            }
        }
    }

    protected void navigateToLogin(boolean newTask, boolean isForceLogout)
    {
        // NEW_TASK with CLEAR_TASK wipes the back stack so Back cannot return to screens from
        // before logout; the home activity gets the "another_device_login" flag.
        Intent intent = new Intent(this, WNBaseApplication.getAppInstance().getHomeActivityClass());
        if (newTask)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("another_device_login", isForceLogout);
        startActivity(intent);
        finish();
    }
	
	public void showSoftKeyboard(View view)
	{
		final  InputMethodManager  imm = (InputMethodManager)this.getSystemService(
				Context.INPUT_METHOD_SERVICE);  
		// The view gets focus first because the input method attaches to the focused view.
		view.requestFocus(); 
		imm.showSoftInput(view, 0);
	}

    public void hideKeyboardIfFocused()
    {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {

        // Without an interceptor, or when intercept returns false, the default back behaviour
        // runs.
        if (backInterceptor != null )
        {
            if (! backInterceptor.intercept())
                super.onBackPressed();
        }
        else
            super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The hardware Back key is routed through onBackPressed so the interceptor also applies
        // there; the key is reported as handled either way.
        if (keyCode==KeyEvent.KEYCODE_BACK ) {
            onBackPressed();
        }
        else
            return super.onKeyDown(keyCode, event);
        return true;
    }

    protected void startCleanTask() {
        cleanTask = new CleanTempFilesTask();
        // Runs on the shared thread pool so it does not wait behind other AsyncTasks;
        // onCleanupDone is the completion hook.
        cleanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void onCleanupDone()
    {

    }

    public void onResumeSession()
    {

    }

	/**
	 * 在此方法中处理强制登出的逻辑
	 */
	protected void onForcedLogout()
	{

	}

	private void logoutAndRestart(boolean anotherDeviceLogin)
	{
		// Local account state is cleared before the login screen starts in a fresh task.
		UserAccountManager.logout();
		navigateToLogin(true, anotherDeviceLogin);
	}

    private class CleanTempFilesTask extends AsyncTask<Void, Void, Boolean>
    {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Deletes only the first file named temp.jpg in the app temp directory, then stops
            // scanning.
            File[] files = new File(StorageUtils.getTempDir(BaseActivity.this).toString()).listFiles();
            for (File f : files) {
                if (f.getName().equals("temp.jpg")) {
                    f.delete();
                    break;
                }
            }

            // Every entry directly inside the external "mypics" folder is deleted; a missing
            // folder counts as success.
            File fileDir = new File(Environment.getExternalStorageDirectory() + "/mypics/");
            if (fileDir == null || !fileDir.isDirectory())
                return true;
            // 删除SD卡mypics目录中的文件
            String[] list = fileDir.list();
            for (int i = 0; i < list.length; i++) {
                // Checked before each deletion so cancel stops the loop early and reports false.
                if (isCancelled())
                    return false;
                File file = new File(fileDir, list[i]);
                file.delete();
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Boolean success) {
            // AsyncTask skips onPostExecute for a cancelled task, so onCleanupDone runs only after
            // a completed cleanup.
            super.onPostExecute(success);

            cleanTask = null;
            onCleanupDone();
        }
    }

	public void requireLogin(OnCompleteListener callback)
	{
		// Same as launchForResult: login first, then the callback on success.
		launchForResult(callback);
	}

	public void showToast(String message, int duration)
	{
		showToastWithDuration(message, duration);
	}

	public void showAlert(String msg)
	{
		showAlert(null, msg);
	}

	public ActionBar getActionBarHelper()
	{
		return getSupportActionBar();
	}

	public ActionBar getActionBarCompat()
	{
		return getSupportActionBar();
	}

	public ActivityPersistence getPersistence_()
	{
		return getPersistence();
	}

	public TaskState getManagerContext()
	{
		return getLifecycleTracker();
	}

	public void hideSoftKeyboard()
	{
		hideKeyboard();
	}

	public void hideProgress()
	{
		dismissProgress();
	}

	/**
	 * 打开登录页面，登录成功后回调callback
	 */
	public void launchForResult(OnCompleteListener callback)
	{
		// Only one callback is held; the login screen is started with "wait_result" so it returns
		// a result, matched by request code 600.
		pendingResultCallback = callback;
		Intent intent = new Intent(this,WNBaseApplication.getAppInstance().getHomeActivityClass());
		intent.putExtra("another_device_login",false);
		intent.putExtra("wait_result",true);
		startActivityForResult(intent, 600);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// The result goes to the first non-null fragment in the manager's list, which is not
		// necessarily the visible one, before request 600 is handled here.
		if(getSupportFragmentManager().getFragments() != null)
		{
			Fragment curFragment = null;
			for (Fragment fragment : getSupportFragmentManager().getFragments())
			{
				if (fragment != null)
				{
					curFragment = fragment;
					break;
				}
			}
			if (curFragment != null)
				curFragment.onActivityResult(requestCode, resultCode, intent);
		}

		// The callback runs only on RESULT_OK; a cancelled login leaves it stored until a later
		// launchForResult replaces it.
		if (resultCode==RESULT_OK && requestCode==600)
		{
			if(pendingResultCallback != null)
				pendingResultCallback.onComplete();
			pendingResultCallback = null;
		}
	}

	public void openDeposit(int shortedAge){
		Intent intent = new Intent(this,DepositActivity.class);
		intent.putExtra("shortageAmount", shortedAge);
		// Request code 4005; the result reaches only the fragment forwarding in onActivityResult.
		startActivityForResult(intent,4005);
	}


	protected android.app.Fragment createMapFragment(final double latitude,final double longitude)
	{
		//判断手机地区设置
		if(getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("cn")){
			try {
				// The AMap SDK is initialized before any map object is built; a RemoteException is
				// only printed.
				MapsInitializer.initialize(this);
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			final LatLng latLng = new LatLng(latitude, longitude);
			AMapOptions amapOptions = new AMapOptions();
			// All gestures and controls are off, so the map acts as a static preview and taps
			// reach the click listener.
			amapOptions.compassEnabled(false);
			amapOptions.scrollGesturesEnabled(false);
			amapOptions.zoomGesturesEnabled(false);
			amapOptions.zoomControlsEnabled(false);
			amapOptions.scaleControlsEnabled(false);
			amapOptions.camera(CameraPosition.fromLatLngZoom(latLng, 16F));

			MapFragment fragment = MapFragment.newInstance(amapOptions);
			final AMap map = fragment.getMap();
			com.amap.api.maps2d.model.MarkerOptions markerOptions = new com.amap.api.maps2d.model.MarkerOptions();
			markerOptions.position(latLng);
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.shop));
			map.addMarker(markerOptions);
			map.setOnMapClickListener(new AMap.OnMapClickListener() {
				@Override
				public void onMapClick(com.amap.api.maps2d.model.LatLng latLng) {
					Bundle bundle = new Bundle();
					bundle.putDouble("lat", latitude);
					bundle.putDouble("lon", longitude);
					startPage(CommonMapActivity.class, bundle);
				}
			});
			return fragment;
		}else {
			com.google.android.gms.maps.MapsInitializer.initialize(this);
			final com.google.android.gms.maps.model.LatLng latLng = new com.google.android.gms.maps.model.LatLng(latitude, longitude);
			GoogleMapOptions options = new GoogleMapOptions();
			options.compassEnabled(false);
			options.scrollGesturesEnabled(false);
			options.zoomGesturesEnabled(false);
			options.zoomControlsEnabled(false);
			options.rotateGesturesEnabled(false).camera(com.google.android.gms.maps.model.CameraPosition.fromLatLngZoom(latLng, 16));


			com.google.android.gms.maps.MapFragment mapFragment = com.google.android.gms.maps.MapFragment.newInstance(options);
			com.google.android.gms.maps.GoogleMap googleMap = mapFragment.getMap();
			com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
			markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.shop));
			markerOptions.position(latLng);
			googleMap.addMarker(markerOptions);

			googleMap.setOnMapClickListener(new com.google.android.gms.maps.GoogleMap.OnMapClickListener() {

				@Override
				public void onMapClick(com.google.android.gms.maps.model.LatLng latLng) {
					Bundle bundle = new Bundle();
					bundle.putDouble("lat",latitude);
					bundle.putDouble("lng",longitude);
					startPage(CommonMapActivity.class,bundle);
				}
		});
			return mapFragment;
		}
	}
	/**
	 * A null bundle is allowed; the start goes through the overridden startActivity, so the
	 * standard transition plays.
	 */
	protected void startPage(Class<?> cls,Bundle bundle)
	{
		Intent intent = new Intent(this,cls);
		if(bundle != null)
			intent.putExtras(bundle);
		startActivity(intent);

	}

    // 清除保存的推送信息
    protected void clearHelpPreferences() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Each key is removed through its own editor and apply, so the four removals are written
        // separately.
        pref.edit().remove("biz_type").apply();
        pref.edit().remove("biz_id").apply();
        pref.edit().remove("description").apply();
        pref.edit().remove("is_help_assign").apply();
    }

    private class PushArrivedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra must be an AssignHelpRequest; a missing or mismatched payload throws
            // inside the try and the broadcast is silently ignored.
            if (intent.getAction().equals("wn.weneber.baidu_push_arrived_action")
                    && intent != null) {
                try {
                    AssignHelpRequest baiduPushArrivedInfo = (AssignHelpRequest) intent.getSerializableExtra("baidu_push_arrived_info");
                    showPushDialog(baiduPushArrivedInfo.desc, baiduPushArrivedInfo.biz_type, baiduPushArrivedInfo.biz_id);
                    // onHelpAssigned runs after the dialog is shown and only for assignment
                    // pushes.
                    if (baiduPushArrivedInfo.is_help_assign) {
                        onHelpAssigned();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    public void showPushDialog(String desc,String biz_type,String biz_id ){
        // Shared by push broadcasts and dispatcher events; biz_type picks the page the confirm
        // button opens, and biz_id identifies the record.
        final Dialog dialog = new Dialog(this, R.style.createCommentDialog);//创建对话框
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final String type = biz_type;
        final String id = biz_id;
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_paihuo_message, null);
        TextView tv = ((TextView) dialogView.findViewById(R.id.message));
        tv.setText(desc);

        final Button cancel = (Button) dialogView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button determine = (Button) dialogView.findViewById(R.id.confirm);
        // "success" and "fail" notices are informational, so the cancel button is hidden and
        // confirm is relabelled.
        if ("success".equals(type) || "fail".equals(type)) {
            cancel.setVisibility(View.GONE);
            determine.setText("确定");
        }
        determine.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Help-related types are routed first. The second switch depends on the app
                // flavour: "payment" opens the tickets tab 0 in the customer app but trade detail
                // type 2 otherwise, and "delivery" opens trade detail type 5 in both. An unmatched
                // type just closes the dialog.
                switch (type) {
                    case "help_new":
                    case "help_grab_assigned":
                    case "help_grab_completed":
                        clearHelpPreferences();
                        openHelpDetail(id, 2);
                        break;

                    case "help_signup":
                        openApplicantDetail(id, 1);
                        break;

                    case "help_accepted":
                    case "help_rejected":
                    case "help_assign_assigned":
                    case "help_assign_completed":
                        openHelpDetail(id, 1);
                        break;
                }
                if (WNBaseApplication.getAppConfig().isCustomerApp()) {
                    switch (type) {
                        case "payment":
                            openTicketsPage(id,0);
                            break;

                        case "used":
                            openTicketsPage(id,1);
                            break;

                        case "delivery":
                            openTradeDetail(id, 5);
                            break;
                    }
                } else {
                    switch (type) {
                        case "payment":
                            openTradeDetail(id, 2);
                            break;

                        case "delivery":
                            openTradeDetail(id, 5);
                            break;
                        case "receive":
                            openTradeDetail(id, 3);
                            break;
                    }
                }
                dialog.dismiss();
            }
        });

        //获取屏幕高宽
        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(outSize);
        dialog.setContentView(dialogView);

        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        // The dialog width is 80% of the screen width, e.g. a 1080 px wide display gives
        // (int)(1080 * 0.8) = 864 px.
        attributes.width = (int)(  outSize.x * 0.8);
        dialog.getWindow().setAttributes(attributes);
        dialog.show();
    }

    protected void openTicketsPage(String billNo,final int index)
    {
        // Without a logged-in user, the tickets page opens only after the login screen returns
        // RESULT_OK through the pending callback.
        if (!AppSession.getInstance().hasLogined())
        {
            launchForResult(new OnCompleteListener() {
                @Override
                public void onComplete() {
                    Bundle bundle = new Bundle();
                    bundle.putInt("default_index", index);
                    startPage(AccountTicketsActivity.class, bundle);
                }
            });
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("default_index", index);
            startPage(AccountTicketsActivity.class, bundle);
        }
    }
    protected void openTradeDetail(final String orderNo, final int orderType)
    {
        // The same login gate as openTicketsPage; orderType chooses the trade detail variant, for
        // example 5 for deliveries.
        if (!AppSession.getInstance().hasLogined())
        {
            launchForResult(new OnCompleteListener() {
                @Override
                public void onComplete() {
                    Bundle bundle = new Bundle();
                    bundle.putInt("order_type", orderType);
                    bundle.putString("trade_no", orderNo);
                    startPage(AccountTradeDetailActivity.class, bundle);
                }
            });
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("order_type", orderType);
            bundle.putString("trade_no", orderNo);
            startPage(AccountTradeDetailActivity.class, bundle);
        }
    }
	protected void openApplicantDetail(String applicantId, int invokeSource) {
		// Opens directly with no login check, unlike the other detail helpers.
		Intent intent = new Intent(this, ApplicantDetailActivity.class);
		intent.putExtra("invoke_source", invokeSource);
		intent.putExtra("applicant_id", applicantId);
		startActivity(intent);
	}
	protected void openHelpDetail(final String helpId, final int invokeSource)
    {
		// The login gate runs first; invokeSource tells CommonHuoDetailActivity which flow opened
		// it, with 2 for new, grabbed or completed help pushes and 1 for the others.
		if (!AppSession.getInstance().hasLogined())
		{
			launchForResult(new OnCompleteListener() {
				@Override
				public void onComplete() {
					Bundle bundle = new Bundle();
					bundle.putInt("invoke_source", invokeSource);
					bundle.putString("help_id", helpId);
					startPage(CommonHuoDetailActivity.class, bundle);
				}
			});
		}
		else {
			Bundle bundle = new Bundle();
			bundle.putInt("invoke_source", invokeSource);
			bundle.putString("help_id", helpId);
			startPage(CommonHuoDetailActivity.class, bundle);
		}
	}

    @Subscribe
    public void notificationClicked(PushMessage pushMessage)
    {
        // Shows the same dialog as a broadcast push, built from the PushMessage fields.
        showPushDialog(pushMessage.getDescription(), pushMessage.getBizType(), pushMessage.getBizId());
    }

    /**
     * Hook for subclasses, called after the push dialog is shown when the payload's is_help_assign
     * is true.
     */
    protected void onHelpAssigned() {
    }
}
