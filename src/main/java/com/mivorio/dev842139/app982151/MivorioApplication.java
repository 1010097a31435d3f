/*
 * The application class. It installs multidex, keeps static access to the app context and
 * resources, and starts the app's initializers and the rating prompt. A count of started
 * activities drives foreground changes. Only the 0-to-1 and 1-to-0 transitions notify the static
 * foregroundListener. notifyForeground forwards such a change to AppVisibilityHandler.
 */
package com.mivorio.dev842139.app982151;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

public class MivorioApplication extends AirBopApplication {
	/**
	 * Null until onCreate has run.
	 */
	private static Context appContext;
	private static Resources resources;

	public interface ForegroundListener {
		void onForegroundChanged(boolean isForegrounded);
	}

	/**
	 * Static and optional; when null, foreground changes are simply not reported.
	 */
	public static ForegroundListener foregroundListener;
	// Number of started activities; the app is in the foreground while this is above zero.
	public int startedActivities = 0;

	@Override protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs before onCreate so that classes in secondary dex files can load when onCreate uses
		// them.
		MultiDex.install(this);
	}

	@Override public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public final void onActivityCreated(Activity activity, Bundle bundle) {
			}

			@Override
			public final void onActivityDestroyed(Activity activity) {
			}

			@Override
			public final void onActivityPaused(Activity activity) {
			}

			@Override
			public final void onActivityResumed(Activity activity) {
			}

			@Override
			public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
			}

			@Override
			public final void onActivityStarted(Activity activity) {
				startedActivities++;
				// A new activity starts before the previous one stops, so switching activities
				// never brings the count down to zero.
				if (startedActivities == 1) {
					if (MivorioApplication.foregroundListener != null) {
						MivorioApplication.foregroundListener.onForegroundChanged(true);
					}
				}
			}

			@Override
			public final void onActivityStopped(Activity activity) {
				startedActivities--;
				if (startedActivities == 0) {
					if (MivorioApplication.foregroundListener != null) {
						MivorioApplication.foregroundListener.onForegroundChanged(false);
					}
				}
			}
		});
		resources = getResources();
		appContext = getApplicationContext();
		AppInitializer.init();
		AdLoader.init();

		// Set up the rating prompt, store the install date on first run and count launches.
		// Counted once per process creation in onCreate, not once per activity launch.
		AppRate.with(this)
				.setInstallDays(1)
				.setLaunchTimes(0)
				.setRemindInterval(2)
				.setMessage(R.string.rate_popup_text)
				.monitor();
	}

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Background handling receives the stored app context, which is null before onCreate.
	 */
	static void notifyForeground(boolean isForegrounded) {
		if (isForegrounded) {
			AppVisibilityHandler.onForeground();
		} else {
			AppVisibilityHandler.onBackground(appContext);
		}
	}
}
