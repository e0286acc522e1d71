/*
 * Application setup: stores a static application context, starts LocalServer, and ties Firebase
 * Analytics collection to the config_google_analytics_enabled preference, which defaults to on.
 */
package com.fennevio.reader;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fennevio.util.AppInfo;

public class ReaderApp extends Application {
	
	public enum ReaderState {
		RENDER_PAGE, NO_BOOKS
	}
	
	private static Context appContext;
	private FirebaseAnalytics analytics;
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

	public static Context getAppContext() {
		return appContext;
	}
	
	public static boolean isAnalyticsEnabled(Context context) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				
        return prefs.getBoolean("config_google_analytics_enabled", true);
	}	

	/**
	 * Event names are normalized before logging: Open Book becomes open_book. Failures, including
	 * analytics not having been set up, are only logged.
	 */
	public void logEvent(String eventName) {
		try {
			String safeEventName = eventName.replace(' ', '_').toLowerCase();
			if (AppInfo.isDebuggable(appContext)) {
				Log.i("reader", "ZZZEvent: " + safeEventName);
			}
			
			analytics.logEvent(safeEventName, null);
		} catch (Exception e) {
			Log.e("reader", "Error", e);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set before the guarded setup, so getAppContext works even if a later step throws.
		appContext = this;
		
		try {
			LocalServer.startServer();
			analytics = FirebaseAnalytics.getInstance(this);
			analytics.setAnalyticsCollectionEnabled(isAnalyticsEnabled(appContext));
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			
	        // Kept in a field because SharedPreferences holds registered listeners only weakly.
	        // The listener reapplies the analytics setting whenever that key changes.
	        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	        {
	            public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	            {
	                if(key.equals("config_google_analytics_enabled")) {
	        			analytics.setAnalyticsCollectionEnabled(isAnalyticsEnabled(appContext));
	                }
	            }
	        };
	        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
						
		} catch (Exception e) {
			Log.e("reader", "Error", e);
		}
	}
		
}
