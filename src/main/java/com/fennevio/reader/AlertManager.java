/*
 * Decides at most one startup alert per check, using Firebase Remote Config values and due times
 * kept in Prefs. The constructor fetches remote values, activates them on success, and then calls
 * checkAlerts whether or not the fetch succeeded. checkAlerts tries a forced or optional update
 * prompt first, then a suggestion of another app, and shows a rating prompt only if neither
 * appeared. Each prompt stores its next due time in milliseconds under its own Prefs key, so the
 * buttons the user presses postpone or silence later prompts. Store pages open through
 * openMarketPage, which adds a referrer query and shows a toast when no store app handles the
 * link.
 */
package com.fennevio.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.fennevio.util.AppInfo;
import com.fennevio.util.Prefs;
import com.fennevio.util.TextScrollFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AlertManager {
	
	/**
	 * Maximum age of cached remote values passed to fetch: one hour, which is 3600 seconds. A
	 * fetch within that window is served from the cache.
	 */
	long fetchIntervalSeconds = TimeUnit.SECONDS.convert(1, TimeUnit.HOURS);
	
	Context context;
	/**
	 * Shared Remote Config singleton read by the getters at the end of the class. Those getters
	 * return the XML defaults until fetched values have been activated.
	 */
	FirebaseRemoteConfig remoteConfig;

	public AlertManager(Context context) {
		this.context = context;

		// Any failure while configuring or starting the fetch is only logged, and in that case no
		// alert check runs.
		try {
			FirebaseRemoteConfigSettings.Builder configBuilder = new FirebaseRemoteConfigSettings.Builder()
				.setDeveloperModeEnabled(false);
			
			FirebaseRemoteConfigSettings configSettings = configBuilder.build();

			remoteConfig = FirebaseRemoteConfig.getInstance();
			remoteConfig.setConfigSettings(configSettings);
			
			// Set default Remote Config parameter values.
			remoteConfig.setDefaults(R.xml.remote_config_defaults);

			// Fetch remote values, activate them on success, then check which alert to show.
			remoteConfig.fetch(fetchIntervalSeconds).addOnCompleteListener(
					new OnCompleteListener<Void>() {
						@Override
						public void onComplete(Task<Void> task) {
							if (task.isSuccessful()) {
								remoteConfig.activateFetched();
							} else {
								Log.e("reader", "Error",
										task.getException());
							}
							// Runs after a failed fetch too, so alerts are then decided from the
							// defaults or from values activated earlier.
							checkAlerts();
						}
					});
		} catch (Exception e) {
			Log.e("reader", "Error", e);
		}		
		
	}
	
    /**
     * Builds the rating prompt. It can't be cancelled, so one of its three buttons must set the
     * next dtRateAlert value. showRateAlertIfDue shows the dialog only while that value is
     * positive and already past.
     */
    private static void showRateDialog(final Context context) {
		ScrollView scrollView = TextScrollFactory.createScrollViewFromResId(context, R.string.rate_message);
		String title = context.getResources().getString(R.string.rate_title);
    		
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(scrollView);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
       			// -1 marks the app as rated. Because it is negative, the prompt stops for good.
       			Prefs.writeLong("dtRateAlert", -1);

        		openMarketPage(context, AppInfo.getPackageName());
        		dialog.dismiss();
            }
        });
		builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
        		// Cancel postpones the prompt by seven days: pressed at noon on the 1st, it is due
        		// again from noon on the 8th.
        		Calendar calendar = Calendar.getInstance();
        		calendar.add(Calendar.DATE, 7);

        		Prefs.writeLong("dtRateAlert", calendar.getTimeInMillis());
        		dialog.dismiss();
            }
        });
    
		builder.setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
               	// -2 records the choice never to be asked. Like -1, it fails the positive check in
               	// showRateAlertIfDue.
               	Prefs.writeLong("dtRateAlert", -2);
               	dialog.dismiss();
            }
        });            

        
    	AlertDialog alert = builder.setCancelable(false).create();
		alert.show();
    }	

    /**
     * Appends each package from the comma-separated list that is not installed and has been
     * suggested fewer than getMaxAppAlertCount() times. An app present in both the global and the
     * localized list is added twice.
     */
    private void collectNewApps(List<String> possibleSuggestions, String appNames) {

    	int maxAlertCount = getMaxAppAlertCount();
    	
		String[] appArray = appNames.split(",");
		
		for (String appName:appArray) {

			appName = appName.trim();
			
			if (appName.isEmpty()) continue;
			
			// Dots become underscores in the key, so com.x.app maps to
			// app_com_x_app_already_installed. Once an install is seen this flag stays true, and
			// the app is never checked or suggested again.
			String preferenceKey = "app_" + appName.replaceAll("\\.", "_") + "_already_installed";
			
			if (!Prefs.readBoolean(preferenceKey, false)) {
				if (AppInfo.isPackageInstalled(context, appName)) {
					Prefs.writeBoolean(preferenceKey, true);
				} else {
					// The count grows only when the user accepts a suggestion. With a maximum of
					// 3, an app already accepted three times is left out.
					String suggestedCountKey = "app_" + appName.replaceAll("\\.", "_") + "_already_suggested_count";
					
					int alertCount = Prefs.readInt(suggestedCountKey, 0);
					
					if (alertCount < maxAlertCount) {
						possibleSuggestions.add(appName);
					}
				}
			}
		}
    }
	
	private static void openMarketPage(Context context, String packageName) {
		// The referrer is percent-encoded so it stays a single query value. After decoding it
		// reads utm_source=<package tag>&utm_medium=alert&utm_campaign=alert.
		Uri uri = Uri.parse("market://details?id=" + packageName + "&referrer="
				+ "utm_source%3D" + AppInfo.getPackageTag()
				+ "%26utm_medium%3Dalert%26utm_campaign%3Dalert");

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// NEW_TASK lets the store be opened from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			String strMarketNotFound = context.getResources().getString(
					R.string.market_not_found);
			Toast.makeText(context, strMarketNotFound, Toast.LENGTH_LONG)
					.show();
		}
	}	

	/**
	 * Each step returns whether it showed a dialog and the next step runs only if it did not, so
	 * at most one prompt appears per check.
	 */
	private void checkAlerts() {

		try {
			if (!checkHardUpdate()) {
				if (!showNewAppSuggestion()) {
					// show rate dialog only if no other alerts are shown
					showRateAlertIfDue();
				}
			}
		} catch (Exception e) {
			Log.e("reader", "Error", e);
		}
	}    
	
	/**
	 * Shows one randomly chosen app suggestion once the due time under dtNewAppsSuggestionAlert
	 * has passed. Returns true only when the dialog was shown, and false after any exception.
	 */
	private boolean showNewAppSuggestion() {
		boolean alertShown = false;
		
		try {
			long currentTime = System.currentTimeMillis();

			long dtNewAppsSuggestionAlert = Prefs.readLong("dtNewAppsSuggestionAlert", 0L);
			int intervalDays = getSuggestionIntervalDays();
			
			// first time check
			if (dtNewAppsSuggestionAlert == 0) {
				// The first call schedules the first suggestion intervalDays from now instead of
				// showing it at once. With an interval of 7, a first run on the 1st gives a due
				// time on the 8th.
				Calendar caldt = Calendar.getInstance();
				caldt.add(Calendar.DATE, intervalDays);
				dtNewAppsSuggestionAlert = caldt.getTimeInMillis();
				Prefs.writeLong("dtNewAppsSuggestionAlert", dtNewAppsSuggestionAlert);
			}

			if (dtNewAppsSuggestionAlert > currentTime) {
				return false;
			}
			
			
			List<String> possibleSuggestions = new ArrayList<String>();
			
			String appNames = getSuggestionList();
			// Both lists are optional, and blank remote values are skipped.
			if (appNames != null && appNames.trim().length() > 0) {

				collectNewApps(possibleSuggestions, appNames);
			}

			appNames = getLocalizedSuggestionList();			
		    if (appNames != null && appNames.trim().length() > 0) {
		    	
		    	collectNewApps(possibleSuggestions, appNames);
			}

			if (AppInfo.isDebuggable(context)) {
				Log.i("reader", "Possible Suggestions: " + possibleSuggestions.toString());
			}

		    if (possibleSuggestions.isEmpty()) return false;

		    Collections.shuffle(possibleSuggestions);

			// With two or more candidates, the one suggested last time is dropped so the same app
			// does not appear twice in a row. A single candidate is kept even if it repeats. For
			// example, if the shuffle gives [a, b] and a was suggested last, b is chosen.
			if (possibleSuggestions.size() > 1) {
				String last_suggested_package = Prefs.readString(
						"app_last_suggested_name", null);

				if (possibleSuggestions.contains(last_suggested_package)) {
					possibleSuggestions.remove(last_suggested_package);
				}
			}
			
		    final String pkgname = possibleSuggestions.get(0);
		    		    
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getString(R.string.new_apps_suggestion_dialog_title));
			builder.setMessage(Html.fromHtml(context.getString(R.string.new_apps_suggestion_dialog_text)));
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

				        	try {   
				        		// Accepting bumps this app's suggestion count, records it as last
				        		// suggested, and sets the next due time intervalDays ahead. Errors
				        		// here are only logged, so the store page still opens.
				        		String preferenceKey = "app_" + pkgname.replaceAll("\\.", "_") + "_already_suggested_count";					
				        		int pref_already_suggested_count = Prefs.readInt(preferenceKey, 0) + 1;					
				        		Prefs.writeInt(preferenceKey, pref_already_suggested_count);
				        		Prefs.writeString("app_last_suggested_name", pkgname);
					        	
			        			Calendar caldt = Calendar.getInstance();
			    				caldt.add(Calendar.DATE, intervalDays);
			    				Prefs.writeLong("dtNewAppsSuggestionAlert", caldt.getTimeInMillis());
				        	} catch (Exception e) {
				        		Log.e("reader", "Error", e);
				        	} 
				        	
				        	openMarketPage(context, pkgname);
							dialog.dismiss();
						}
					});

			builder.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
		        			// Declining only reschedules; the count and the last-suggested name
		        			// stay as they were.
		        			Calendar caldt = Calendar.getInstance();
		    				caldt.add(Calendar.DATE, intervalDays);
		    				Prefs.writeLong("dtNewAppsSuggestionAlert", caldt.getTimeInMillis());					
		    				
		    				dialog.dismiss();
						}
					});
			builder.setCancelable(false).create().show();
			
			alertShown = true;
			
		} catch (Exception e) {
			Log.i("reader", "Error", e);
		}
		
		return alertShown;
	}
	
    /**
     * Returns true when an update dialog was shown. A positive min_version_code above the
     * installed version code triggers the forced dialog, whose OK opens the store and finishes the
     * hosting Activity. Otherwise a positive last_version_code above it offers the optional one.
     * Example: installed 10 and minimum 12 gives the forced dialog; minimum 0 and latest 11 gives
     * the optional one. Zero values turn each check off.
     */
    private boolean checkHardUpdate() {     
    	
		try {
			
		    int min_version_code = getMinVersionCode();
		    
		    int last_version_code = getLastVersionCode();
		    
		    if (AppInfo.isDebuggable(context)) {
				Log.i("reader", "LAST_VERSION: " + last_version_code);
				Log.i("reader", "MIN_VERSION_CODE: " + min_version_code);
			}
		    
		    int current_version_code = AppInfo.getVersionCode(context);
		    
		    if (min_version_code > 0 && current_version_code < min_version_code) {
		    	showActionDialog(context.getString(R.string.new_version_available_hard_dialog_title), context.getString(R.string.new_version_available_hard_dialog_text), new Runnable() {
		    		@Override
		    		public void run() {
		                openMarketPage(context, AppInfo.getPackageName());
		                
		                // Only an Activity context can be finished; with any other context the
		                // store just opens.
		                if (context instanceof Activity) {
		                	((Activity) context).finish();
		                }					
		    		}
		    	});
		    	return true;
		    } else if (last_version_code > 0 && current_version_code < last_version_code) {
		    	return showSoftUpdateAlert();
		    }
		    
		 } catch (Exception e) {
			 Log.e("reader", "Error", e); 
		 }
		 
		 return false;
    }

    protected void showMessageDialog(String title, String message) {
    	showActionDialog(title, message, null);
    }

    /**
     * These dialogs can't be dismissed with back or an outside tap and have only an OK button. The
     * message is parsed as HTML, and action, when not null, runs on OK.
     */
    protected void showActionDialog(String title, String message, final Runnable action) {
    	
			new AlertDialog.Builder(context).setTitle(title)
				.setMessage(Html.fromHtml(message)).setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {			
						if (action != null) {
							action.run();
						}
					}
				}).show();
    }

    /**
     * Returns whether the rate prompt is shown. The first call only schedules it one day later.
     * After that it shows once a positive stored time has passed, while the -1 and -2 written by
     * the dialog buttons keep it off.
     */
    public boolean showRateAlertIfDue() {  
    	boolean alertShown = true;
    	
		try {
			long currentTime = System.currentTimeMillis();

			long dtRateAlert = Prefs.readLong("dtRateAlert", 0L);

			// first time check
			if (dtRateAlert == 0) {
				Calendar caldt = Calendar.getInstance();
				caldt.add(Calendar.DATE, 1);

				Prefs.writeLong("dtRateAlert", caldt.getTimeInMillis());

				alertShown = false;
			} else if (dtRateAlert > 0 && dtRateAlert <= currentTime) {
				showRateDialog(context);
				alertShown = true;
			} else {
				alertShown = false;
			}
		} catch (Exception e) {
			Log.e("reader", "Error", e);
		}		
		
		return alertShown;
    }
    
    /**
     * Shows the optional update prompt unless its due time is still in the future. A first call
     * stores a due time one day ahead but still shows the dialog now. Pressing OK pushes the due
     * time one further day from then before opening the store.
     */
    public final boolean showSoftUpdateAlert() {     
        
    	long currentTime = System.currentTimeMillis();

		 // check new version update
		long dtNewVersionAlert = Prefs.readLong("dtNewVersionAlert", 0L);

		if (dtNewVersionAlert > currentTime) {
			return false;
		}
		
		// first time check
		if (dtNewVersionAlert == 0) {
			Calendar caldt = Calendar.getInstance();
			caldt.add(Calendar.DATE, 1);
			Prefs.writeLong("dtNewVersionAlert", caldt.getTimeInMillis());
		}

        showActionDialog(context.getString(R.string.new_version_available_soft_dialog_title), context.getString(R.string.new_version_available_soft_dialog_text), new Runnable() {
    		@Override
    		public void run() {
    			Calendar caldt = Calendar.getInstance();
    			caldt.add(Calendar.DATE, 1);
    			Prefs.writeLong("dtNewVersionAlert", caldt.getTimeInMillis());	                
                openMarketPage(context, AppInfo.getPackageName());				
    		}        	
        });
		
        return true;
    }
	
	/**
	 * Remote numbers are stored as longs and narrowed to int by each numeric getter.
	 */
	public int getMaxAppAlertCount() {
		return (int) remoteConfig.getLong("new_apps_suggestion_max_app_alert_count");
	}

	public int getSuggestionIntervalDays() {
		return (int) remoteConfig.getLong("new_apps_suggestion_days_interval");
	}	
	
	public String getSuggestionList() {
		return remoteConfig.getString("new_apps_suggestion");
	}

	public String getLocalizedSuggestionList() {
		// Per-country list key, lowercased: a device country of DE reads de_new_apps_suggestion.
		String preferenceKey = Locale.getDefault().getCountry().toLowerCase() + "_new_apps_suggestion";
		
		return remoteConfig.getString(preferenceKey);
	}
	
	public int getMinVersionCode() {
		return (int) remoteConfig.getLong("min_version_code");
	}
	
	public int getLastVersionCode() {
		return (int) remoteConfig.getLong("last_version_code");
	}
	
}
