/*
 * Runs app startup as a small state machine whose step is kept in SplashState.mSplashStatus and
 * advanced by processState. The shown transitions go from the network check to the login check
 * (auto-login by stored token when needed), then a background cache cleanup, then ready. Ready
 * either opens the login screen or calls onReady. Each synchronous step sets the next status and
 * calls processState again, while asynchronous steps continue from HttpCallback or AsyncTask
 * callbacks. loadTask and loginPending mark a step in flight, so onResume does not start it a
 * second time. A network error dialog's retry button re-runs the current step through onResult.
 */
package com.wn.wnbase.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.ConfigManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.NetworkManager;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.util.StorageUtils;

import customer.account.AppSession;
import customer.account2.AccountResponse;
import customer.callback3.StringCallback;
import com.wn.customer.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class SplashActivity extends BaseActivity implements HttpCallback,
		StringCallback {

	/**
	 * Created in onCreate and used only for the token login.
	 */
	private UserAccountManager accountManager;

	/**
	 * Non-null only while the cache-cleanup task runs. It is cleared when the task finishes or
	 * when the activity is destroyed.
	 */
	private AsyncTask loadTask;

	/**
	 * True from autoLogin until the login request completes or fails.
	 */
	private boolean loginPending;

	@Override
	protected ActivityPersistence createPersistence() {
		return new SplashState();
	}

	public SplashState getSplashState() {
		return (SplashState) getPersistence();
	}

	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();
		accountManager = new UserAccountManager(this.getLifecycleTracker());
		// The session is initialised here, before the first processState call that onResume makes.
		WNBaseApplication.getInstance().initUserSession();
	}

	protected static class SplashState extends ActivityPersistence {
		/**
		 * The status lives in the persistence object. mAnotherDeviceLogin is later passed to the
		 * login screen.
		 */
		private int mSplashStatus = SPLASH_STATUS_NONE;
		private boolean mAnotherDeviceLogin;

		public SplashState() {
		}
	}

	/**
	 * Step values read by processState. NONE moves to CHECK_LOGIN, then CLEAR_CACHE, then READY,
	 * and a config fetch under CHECK_NETWORK also continues to CHECK_LOGIN.
	 */
	private static final int SPLASH_STATUS_NONE = 0;
	private static final int SPLASH_STATUS_CHECK_NETWORK = 1;
	private static final int SPLASH_STATUS_CHECK_LOGIN = 2;

	private static final int SPLASH_STATUS_CLEAR_CACHE = 3;

	private static final int SPLASH_STATUS_READY = 4;

	/**
	 * Empty hook called when startup ends logged in or in test mode.
	 */
	protected void onReady() {

	}

	@Override
	public void onResult(String tag) {
		if (tag != null) {
			if (tag.equalsIgnoreCase(getString(R.string.retry))) {
				processState();
			} else {
				finish();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume re-enters the current step unless that step is still running.
		if (loadTask == null && !loginPending) {
			processState();
		}
	}

	private void processState() {

		switch (getSplashState().mSplashStatus) {
		case SPLASH_STATUS_NONE:

			// Without a network the status stays NONE, so retry or the next resume checks again.
			if (!NetworkManager.getInstance().isNetworkAvailable(
					getApplicationContext(), true)) {
				showNetworkErrorDialog(this);
			} else {
				// Recurses straight into the login check in the same call.
				getSplashState().mSplashStatus = SPLASH_STATUS_CHECK_LOGIN;
				this.processState();
			}

			break;

		case SPLASH_STATUS_CLEAR_CACHE:

			startCacheClear();

			break;

		case SPLASH_STATUS_CHECK_NETWORK:
			fetchConfig();
			break;

		case SPLASH_STATUS_CHECK_LOGIN:
			checkLoginStatus();
			break;

		case SPLASH_STATUS_READY:
			finishOrMain();
			break;
		}

	}

	private ConfigManager configManager;

	/**
	 * Created lazily on the first config fetch.
	 */
	private ConfigManager getConfigManager() {
		if (configManager == null) {
			configManager = new ConfigManager(getLifecycleTracker());
		}
		return configManager;
	}

	private void fetchConfig() {
		getConfigManager().getConfig(new WeakReference<HttpCallback>(this));
	}

	private void clearLoadTask() {
		loadTask = null;
	}

	private void startCacheClear() {
		LoadCacheTask task = new LoadCacheTask();
		// Assigned before execution so that onResume and onDestroy can see the task is running.
		loadTask = task;
	
			// The thread-pool executor lets this task run alongside other AsyncTasks instead of
			// queueing behind them.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		
	}

	public class LoadCacheTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return deleteTempFiles(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onCacheCleared(result);
		}

		protected Boolean deleteTempFiles(Void... params) {
			try {
				File file = new File(StorageUtils.getCacheDirectory(
						SplashActivity.this).toString());
				if (file != null) {
					File[] files = file.listFiles();
					// Stops after deleting the first file named temp.jpg in the cache directory.
					for (File f : files) {
						if (f.getName().equals("temp.jpg")) {
							f.delete();
							break;
						}
					}
				}
				File mypics = new File(Environment.getExternalStorageDirectory()
						+ "/mypics");
				if (mypics != null && mypics != null && mypics.isDirectory()) {
					String[] children = mypics.list();
					for (int i = 0; i < children.length; i++) {
						// Checked before each deletion, so a cancel from onDestroy stops the loop.
						// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so
						// startup does not advance.
						if(this.isCancelled()){
							return false;
						}
						new File(mypics, children[i]).delete();
					}
				}
			} catch (Exception e) {
			}
			return true;
		}

		/**
		 * Runs on the main thread. The task reference is cleared before processState so that later
		 * resumes are not blocked.
		 */
		protected void onCacheCleared(Boolean success) {
			clearLoadTask();
			if (success) {
				getSplashState().mSplashStatus = SPLASH_STATUS_READY;
				processState();
			}
		}

	}

	@Override
	public void onStart2(String tag) {
		Log.d("WNSplashActivity", "didStartRequest " + tag);
		// Progress is shown only for the config and login requests.
		if (tag.equals("get_config")) {
			showProgress(
					getString(R.string.loading_config),
					getString(R.string.please_wait));
		} else if (tag.equals("login")) {
			showProgress(getString(R.string.signing_in),
					getString(R.string.please_wait));
		}
	}

	@Override
	public void onComplete(String tag, Boolean success, String errorString,
			Object response) {
		dismissProgress();
		Log.d("WNSplashActivity", "didFinish " + tag + response);
		// Config completion moves on to the login check whether or not it succeeded.
		if (tag.equals("get_config")) {
			getSplashState().mSplashStatus = SPLASH_STATUS_CHECK_LOGIN;
			processState();
		} else if (tag.equals("login")) {
			// Success and failure alike move on to cache cleanup. A failure only adds a toast.
			loginPending = false;
			if (success) {
				this.handleLoginResponse((AccountResponse) response);
			} else {
				showToastWithDuration(getString(R.string.auto_login_failed),
						Toast.LENGTH_LONG);
			}
			getSplashState().mSplashStatus = SPLASH_STATUS_CLEAR_CACHE;
			processState();
		}
	}

	@Override
	public void onError(String tag, int code) {
		Log.d("WNSplashActivity", "didFailRequest " + tag + " code = " + code);
		// Clearing the flag lets a retry or the next resume run the login again. The status itself
		// is unchanged, so retry repeats the same step.
		if ("login".equals(tag)) {
			loginPending = false;
		}
		dismissProgress();
		showNetworkErrorAlert(
				getString(R.string.network_error_dialog_title),
				getString(R.string.network_error_dialog_content),
				this);

	}

	/**
	 * There are three outcomes. An existing login goes to READY, no stored token clears the HTTP
	 * cache and goes to READY, and a stored token starts auto-login, which continues in
	 * onComplete.
	 */
	private void checkLoginStatus() {
		if (AppSession.getInstance().hasLogined()) {
			Log.d("WNSplashActivity", "WNSharedDataStore.getInstance().hasLogined()");
			getSplashState().mSplashStatus = SPLASH_STATUS_READY;
			processState();
		} else {
			if (AppSession.getInstance().getAuthToken() == null) {
				HttpDataManager.clearCache();
				Log.d("WNSplashActivity", "WNSharedDataStore.getInstance().getAuthToken() == null");
				getSplashState().mSplashStatus = SPLASH_STATUS_READY;
				processState();
			} else {
				Log.d("WNSplashActivity", "Do login");
				autoLogin(AppSession.getInstance().getAuthToken());
			}
		}
	}

	private void autoLogin(String authToken) {

		loginPending = true;
		accountManager.loginByToken(authToken, new WeakReference<HttpCallback>(
				this));

	}

	/**
	 * A "success" code applies the account, "another_device_login" records the flag for the login
	 * screen, and any other code shows the server's error message. A null response changes
	 * nothing.
	 */
	private void handleLoginResponse(AccountResponse wnLogin) {

		if (wnLogin != null) {
			if (!"success".equalsIgnoreCase(wnLogin.getCode())) {
				if (wnLogin.getCode().equalsIgnoreCase("another_device_login")) {
					getSplashState().mAnotherDeviceLogin = true;
				} else {
					this.showToastWithDuration(wnLogin.getError_message(),
							Toast.LENGTH_LONG);
				}
			} else {
				Log.d("WNSplashActivity", "UserAccountManager.postLoginProcess(wnLogin)");
				UserAccountManager.applyAccountResponse(wnLogin);
			}
		}

	}

	/**
	 * Without a login and outside test mode the login screen opens. Otherwise onReady is called.
	 */
	protected void finishOrMain() {
		if (!AppSession.getInstance().hasLogined()
				&& !WNBaseApplication.getInstance().isTestMode()) {
			navigateToLogin(true, getSplashState().mAnotherDeviceLogin);
		} else {
			onReady();
		}
	}

	@Override
	public void onDestroy() {
		// Cancels a running cleanup with interruption before the activity is torn down.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		super.onDestroy();
	}

}
