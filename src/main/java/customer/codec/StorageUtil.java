/*
 * Chooses a cache directory for the app, preferring external storage when it is mounted and
 * otherwise using the internal cache dir from the Context. The external location comes from a
 * provider picked once in the static initializer by API level. On Froyo and later the provider
 * asks the Context; on earlier levels it builds the Android/data/<package>/cache path under
 * external storage. getAppCacheDir creates that directory if it is missing and returns null on
 * failure, which makes getCacheDir fall back to internal storage.
 */
package customer.codec;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public final class StorageUtil {

	private interface CacheDirProvider {

		File resolve(Context context);
	}

	private static class LegacyCacheDirProvider implements CacheDirProvider {
		@Override
		public File resolve(Context context) {
			File ext = Environment.getExternalStorageDirectory();
			File cacheDir = new File(ext, "/Android/data/" + context.getPackageName() + "/cache");
			return cacheDir;
		}
	}

	private static class FroyoCacheDirProvider extends LegacyCacheDirProvider {

		private FroyoCacheDirProvider() {
			super();
		}

		@Override
		@TargetApi(Build.VERSION_CODES.FROYO)
		public File resolve(Context context) {
			// getExternalCacheDir may return null, and getAppCacheDir treats that as having no
			// external cache.
			return context.getExternalCacheDir();
		}
	}

	private static CacheDirProvider cacheDirProvider;

	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			cacheDirProvider = new FroyoCacheDirProvider();
		} else {
			cacheDirProvider = new LegacyCacheDirProvider();
		}
	}
	
	
	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}
	
	
	public static File getCacheDir(Context context) {
		File cacheDir = null;
		if (isExternalStorageMounted()) {
			cacheDir = getAppCacheDir(context);
		} 
		// This is still null when storage is unmounted or when the external directory could not be
		// resolved or created.
		if(cacheDir == null)
			cacheDir = context.getCacheDir();
		
		return cacheDir;
	}
	
	public static File getSubCacheDir(Context context, String subDir) {
		File cacheDir = getCacheDir(context);
		File subCacheDir = new File(cacheDir, subDir);
		// If the subdirectory cannot be made, the parent cache dir is returned instead, so the
		// result may not be the directory the caller named.
		if(subCacheDir.exists() || subCacheDir.mkdirs()){
			return subCacheDir;
		}
		return cacheDir;
	}
	
	
	/**
	 * Leaves an existing .nomedia file alone, and an IOException is only logged, so the caller is
	 * never told about a failure.
	 */
	public static void createNoMediaFile(File file) {
		File noMediaFile = new File(file, ".nomedia");
		try {
			if(!noMediaFile.exists()){
				noMediaFile.createNewFile();
			}
		} catch (IOException ex) {
			Log.w("StorageUtil", "Can't create \".nomedia\" file in " + file + ".", ex);
		}
	}
	
	private static File getAppCacheDir(Context context) {
		File cacheDir = cacheDirProvider.resolve(context);
		if (cacheDir == null) {
			Log.w("StorageUtil", "No cache directory.");
			return null;
		}
		if (!cacheDir.exists() && !cacheDir.mkdirs()) {
			Log.w("StorageUtil", "Unable to create external cache directory.");
			return null;
		}
		return cacheDir;
	}
}
