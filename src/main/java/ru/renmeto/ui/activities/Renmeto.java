/*
 * Runs once when the process starts, before any activity. It stores itself in a static context
 * that RestTaskListener uses for toasts, loads the Roboto Light typeface and sets up the global
 * Universal ImageLoader. The static fields are app-wide state shared by all screens.
 */
package ru.renmeto.ui.activities;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class Renmeto extends Application {

	public static Context context;
	/**
	 * Starts false; MainActivity reads it to size its pager.
	 */
	public static boolean isLoggedIn = false;
	public static String trackerCount;
	public static String messagesCount;
	public static Typeface font;

	@Override
	public void onCreate() {
		super.onCreate();

		context = this;

		font = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Light.ttf");

		// создаем дефолтную конфигурацию для Universal ImageLoader
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true).build();

		// Three loader threads, an unlimited disk cache in the app's cache directory and an LRU
		// memory cache of 2 * 1024 * 1024 = 2,097,152 bytes. Each image is kept in memory at only
		// one size.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY)
				.discCache(
						new UnlimitedDiscCache(getApplicationContext()
								.getCacheDir()))
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				.defaultDisplayImageOptions(defaultOptions)
				.denyCacheImageMultipleSizesInMemory().build();

		// This must happen before any displayImage call, such as the one in the discussions list.
		ImageLoader.getInstance().init(config);
	}
}
