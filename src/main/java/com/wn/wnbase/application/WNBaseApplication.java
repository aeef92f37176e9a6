/*
 * Sets up process-wide services when the Android application starts and exposes them through
 * static accessors. onCreate runs startup tasks, loads emojis, installs a default cookie manager,
 * configures the image loader and a small audio disk cache, creates the shared event bus, and
 * configures the HTTP service with a cookie filter and User-Agent header before calling the
 * onAppStarted hook. A lazily created AppSession held in a static field carries the user session,
 * and saveShareData and restoreShareData move it and the chat manager's state through a Bundle.
 * Subclasses can override the hooks such as onAppStarted, createRequestFactory,
 * getHomeActivityClass and isCustomerApp.
 */
package com.wn.wnbase.application;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.managers.MapServiceManager;
import com.wn.wnbase.managers.PushMessageManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.AudioCache;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.DeviceUtil;
import com.wn.wnbase.util.SoundManager;
import com.wn.wnbase.util.StorageUtil;

import customer.account.AppSession;
import customer.cookie.CookieVersionChecker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import customer.cookie.CookieFilter;
import customer.http.HttpDataService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import customer.state.DatabaseHelper;
import customer.state.EmojiManager;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;

public abstract class WNBaseApplication extends Application {
	
	/**
	 * Assigned in the constructor, so getInstance and getAppContext work from object construction
	 * onward.
	 */
	private static WNBaseApplication instance;
	public Handler mainHandler;
	public AudioCache diskCache; 	
	/**
	 * Unlike instance, assigned only in onCreate, so getAppConfig, getLoginManager and
	 * getAppInstance return null before that point.
	 */
	private static WNBaseApplication appInstance;
	private static AppSession shareDataStore;
	private Handler handler;
	/**
	 * Static and created in onCreate, so getBus returns null and postEvent fails until onCreate
	 * has run.
	 */
	private static Bus bus;
	
	public void setHandler(Handler value) {
		handler = value;
	}
	
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Same as setHandler; both write the one handler field.
	 */
	public void setMessageHandler(Handler value) {
		setHandler(value);
	}

	public static Bus getBus() {
		return bus;
	}

	public void postEvent(Object event) {
		bus.post(event);
	}

	public static Context getAppContext() {
		return instance;
	}

	public static AppSession getAppSession() {
		return getShareDataStore();
	}

	/**
	 * Another name for getShareDataStore; all of these return the same static session.
	 */
	public static AppSession getUserManager() {
		return getShareDataStore();
	}

	public static WNBaseApplication getAppConfig() {
		return appInstance;
	}

	public static WNBaseApplication getLoginManager() {
		return appInstance;
	}

	/** True in the customer app, whose users are persons; false in an app run by a merchant entity. */
	public boolean isCustomerApp() {
		return false;
	}

	/**
	 * These three all lead back to isCustomerApp, which returns false here unless a subclass
	 * overrides it.
	 */
	public boolean isCustomerClient() {
		return isCustomerApp();
	}

	public boolean isPersonalMode() {
		return isCustomerApp();
	}

	public boolean isPersonalAccount() {
		return isPersonalMode();
	}
	
	public WNBaseApplication() {
		instance = this;
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installed in attachBaseContext so classes in secondary dex files can be loaded before
		// onCreate or any other code runs.
		MultiDex.install(this); 
	}

	/**
	 * Creates an empty AppSession on first access so callers never get null; restoreShareData may
	 * later replace it with the bundled copy.
	 */
	public static AppSession getShareDataStore() {
		if (shareDataStore == null) {
			shareDataStore = new AppSession();
		}
		return shareDataStore;
	}

	public static WNBaseApplication getInstance() {
		return instance;
	}

	/**
	 * Does nothing if the bundle is null or no session has been created yet, and in that case the
	 * chat manager's state is not saved either.
	 */
	public void saveShareData(Bundle outState) {		
		if (outState != null && shareDataStore != null) {
			outState.putSerializable("shared_data_store_key", shareDataStore);
			Log.d("WNBaseApplication", "save share data store");
			if(shareDataStore.getEntity() != null)
				Log.d("WNBaseApplication", "save share data store entity "+shareDataStore.getEntity().getEntity_name());

			XMPPChatManager.getInstance().saveState(outState);
		}
	}

	public void restoreShareData(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			Log.d("WNBaseApplication", "restore share bundle is null " );
			return;
		}
		// A session already initialized in memory wins over the bundled copy, so a restore never
		// overwrites live state.
		if (shareDataStore != null && shareDataStore.isInitialized()) {
			// already in memory
			Log.d("WNBaseApplication", "not need restore share bundle " );
			return;
		}		
		
		if (savedInstanceState.containsKey("shared_data_store_key")) {
			shareDataStore = 
					(AppSession)savedInstanceState.getSerializable("shared_data_store_key");

			if(shareDataStore.getEntity() != null)
				Log.d("WNBaseApplication", "restore share data store entity "+shareDataStore.getEntity().getEntity_name());
			XMPPChatManager.getInstance().restoreState(savedInstanceState);
			// After replacing the session from the bundle, the database, push and map managers are
			// set up again for the restored user.
			initUserSession();
		}
	}
	
	public String getSchemeName() {
		return "";
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Startup tasks are initialized first and started only at the end, after every service
		// below is configured.
		StartupTasks.init(getApplicationContext());
		EmojiManager.getInstance().loadEmojis(this);
		
		mainHandler = new Handler();
		appInstance = this;

		// 初始化时区
		DateUtil.setTimeZones("USE_LOCAL", "USE_LOCAL");
		
		// Installs a JVM-wide CookieManager that accepts all cookies, so requests made through
		// HttpURLConnection share one cookie store.
		initCookies();
		
		initImageLoader();

		// load sounds
		SoundManager.getInstance();

		// The bus is static, so an existing instance is kept; ThreadEnforcer.ANY lets events be
		// posted from any thread.
		if (bus == null) {
			// 默认配置
			bus = new Bus(ThreadEnforcer.ANY);
		}

		HttpDataService.initialize(this);		
		// The filter comes from createRequestFactory, which defaults to CookieVersionChecker and
		// can be replaced by a subclass.
		HttpDataService.setCookieFilter(createRequestFactory());	
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("User-Agent", DeviceUtil.getUserAgent(this));
		HttpDataService.setDefaultHeaders(headers);
		
		onAppStarted();
		StartupTasks.start(this);
	}
	
	private void initCookies() {
		CookieManager cookieManager = new CookieManager();
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(cookieManager);
	}
	
	private void initImageLoader() {
		// 图片加载框架
		File localFileCacheDir = StorageUtil.getCacheDirectory(this, "wn_file_cache");
		try {
			// Capped at 1 MB; if opening fails the error is ignored and diskCache stays null, so
			// readers must check it.
			this.diskCache = AudioCache.open(localFileCacheDir, 1, 1024 * 1024);// 1MB
		} catch (Exception e) {
		}
		// Started here and stopped in onTerminate.
		LocationTracker.getInstance().start(this);
		File imageCache = StorageUtil.getCacheDirectory(this, "image");
		ImageLoaderConfiguration defaultConfig;
		// With a cache directory, images also go to disk, capped at 50 MB and 100 files with MD5
		// file names; without one, the configuration is memory-only and keeps one size per image.
		// Both use a 2 MB LRU memory cache, three threads and LIFO order, so the most recently
		// requested images load first.
		if (imageCache != null) {
			DisplayImageOptions defaultOption = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true).build();
			defaultConfig = new ImageLoaderConfiguration.Builder(
					WNBaseApplication.getInstance())
					.memoryCacheExtraOptions(480, 800).threadPoolSize(3)
					.memoryCache(new LruMemoryCache(1024 * 1024 * 2)) // 2M
					.threadPriority(13)
					.diskCache(new UnlimitedDiskCache(imageCache))
					.diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(100) // 50M 100 files
					.diskCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.LIFO).defaultDisplayImageOptions(defaultOption).build();
		} else {
			DisplayImageOptions defaultOption = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true).build();
			defaultConfig = new ImageLoaderConfiguration.Builder(
					WNBaseApplication.getInstance())
					.memoryCacheExtraOptions(480, 800).threadPoolSize(3).denyCacheImageMultipleSizesInMemory().memoryCache(
							new LruMemoryCache(1024 * 1024 * 2)) // 2M
					.threadPriority(13)
					.tasksProcessingOrder(QueueProcessingType.LIFO).defaultDisplayImageOptions(defaultOption).build();
		}
		ImageLoader.getInstance().init(defaultConfig);
	}

	protected void onAppStarted()
	{}
	
	protected CookieFilter createRequestFactory()
	{
		return new CookieVersionChecker();
	}
	
	
	/**
	 * Each getInstance call creates its singleton if needed; map services are also initialized.
	 */
	public void initUserSession() {
		DatabaseHelper.getInstance();
		PushMessageManager.getInstance();
		MapServiceManager.getInstance().init();
	}

	@Override
	public void onTerminate() {
		// Errors from stopping the tracker are swallowed so super.onTerminate still runs.
		try{
			LocationTracker.getInstance().stop();
		}catch(Exception ex){
		}
		super.onTerminate();
	}

	public boolean isTestMode() {
		return false;
	}
		
	public static WNBaseApplication getAppInstance() {
		return appInstance;
	}

	public Class getHomeActivityClass() {
		return null;
	}
	
	public void onUserChanged() {}

	public void releaseResources() {
		HttpDataManager.clearCache();
	}

}
