/*
 * Settings screen. On Honeycomb and later, a PreferenceFragment loads the books list and book
 * preferences; older versions load only the book preferences directly into the activity. In both
 * paths the pref_about entry opens a dialog that shows a bundled HTML page. The dialog is titled
 * with the app name and version and has a button that searches the store for more apps.
 */
package com.fennevio.reader;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.Toast;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsActivity extends PreferenceActivity {
	
	/**
	 * The about page is a local asset shown in a WebView with JavaScript on. Unlike AlertManager's
	 * prompts, this dialog can be dismissed with back or an outside tap.
	 */
	private static void showAboutDialog(final Context context) {
		WebView wvAbout = new WebView(context);
		wvAbout.getSettings().setJavaScriptEnabled(true);
		wvAbout.loadUrl("file:///android_asset/about.html");

		// Stays empty if the package lookup fails, leaving the title as just the about label and
		// app name.
		String versionName = "";
		
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		String strAbout = context.getResources().getString(R.string.action_about);
		String appName = context.getResources().getString(R.string.app_name);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(strAbout + " " + appName + " " + versionName);
		builder.setView(wvAbout);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.setNeutralButton(R.string.action_moreapps,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						Uri marketUri = Uri.parse("market://search?q=pub:publisher.example");
					
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
						
						try {
							// When no store app handles the search link, a long toast is shown
							// instead.
							context.startActivity(marketIntent);
						} catch (ActivityNotFoundException e) {
							String strMarketNotFound = context.getResources().getString(R.string.market_not_found);
							Toast.makeText(context, strMarketNotFound, Toast.LENGTH_LONG).show();
						}
					}
				});
		AlertDialog aboutDialog = builder.setCancelable(true).create();
		aboutDialog.show();
	}	
	
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		String settingsType = intent.getStringExtra("settingsType");
		
		// The fragment path replaces the whole content view. The else path uses deprecated
		// activity methods, hence the warning suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getFragmentManager().beginTransaction() 
			.replace(android.R.id.content, new SettingsFragment()) 
			.commit(); 
		} else {
			addPreferencesFromResource(R.xml.preferences_book);
			final Context activity = this;
			Preference pref = findPreference("pref_about");

			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					SettingsActivity.showAboutDialog(activity);
					return true;
				}
			});		
		}

	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SettingsFragment extends PreferenceFragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState); 
				// Order matters: the books list preferences appear above the book preferences.
				addPreferencesFromResource(R.xml.preferences_bookslist); 
				addPreferencesFromResource(R.xml.preferences_book);
				Preference pref = findPreference("pref_about");

				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						SettingsActivity.showAboutDialog(getActivity());
						return true;
					}
				});				

		} 
	}		

	
}
