/*
 * Activity base that, on every resume, creates a new AlertManager, reapplies night-mode bar colors
 * and applies the orientation lock setting. A new AlertManager each time means a remote fetch and
 * a possible startup alert follow each resume. It also provides helpers that hide the system bars
 * and action bar and later restore them from a state saved in onCreate. Further helpers read
 * display settings from preferences and show Crouton alert and info messages.
 */
package com.fennevio.reader;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.fennevio.util.Prefs;

public class BaseActivity extends android.support.v7.app.AppCompatActivity {
	
	protected AlertManager alertManager;

	/**
	 * System UI flags captured in onCreate on Jelly Bean and later. showActionBars restores them
	 * after hideActionBars changed them.
	 */
	private int defaultSystemUiVisibility;
	
	private void setupScreenOrientation() {

		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
								
			// Any value other than portrait or landscape, including the default disabled, leaves
			// orientation to the system.
			String pref_orientation_lock = settings.getString("pref_orientation_lock", "disabled");

			if (pref_orientation_lock.equals("portrait")) {
				// Set to portrait mode
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);				
			} else if (pref_orientation_lock.equals("landscape")) {
				// Set to landscape mode
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);				
			} else {
				// Let the system choose the orientation
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);				
			}

		} catch (Exception e) {
			Log.e("reader", "Error", e);
		}
	}

	@SuppressLint("NewApi")
	public void hideActionBars() {
		// Jelly Bean and later hide the status and navigation bars through system UI flags. Older
		// versions fall back to the fullscreen window flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_IMMERSIVE);
		} else {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		getSupportActionBar().hide();
	}
	
	public boolean isNightMode() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		return prefs.getBoolean("nightmode", false);
	}
	
	public boolean isShowHiddenBooks() {
		return Prefs.readBoolean("show_hidden_books", false);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			defaultSystemUiVisibility = getWindow().getDecorView()
					.getSystemUiVisibility();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the settings item is handled here, and super is still called for every item.
		switch (item.getItemId()) {
		case R.id.action_settings:
			startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();	
		// Rebuilt on every resume, so the remote fetch and alert checks run again each time the
		// activity comes back.
		alertManager = new AlertManager(this);
	
		setActionBarColors();
		setupScreenOrientation();
	}
	
	public void setActionBarColors() {
		try {
			// Night-mode colors apply only when the running class is exactly one of these two, not
			// a subclass. The status bar color also needs Lollipop or later.
			Class<?>[] readerClasses = {BookTocActivity.class, BookActivity.class };

			for (Class<?> bookClass:readerClasses) {
				if (bookClass.equals(getClass()) && isNightMode()) {
				
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						getWindow().setStatusBarColor(0xff222222);
					}
					
					getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xff272727));
				}
			}
		} catch (Exception e) {
			Log.e("reader", "Error", e);
		}		
	}	

	@SuppressLint("NewApi")
	public void showActionBars() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().getDecorView().setSystemUiVisibility(
					defaultSystemUiVisibility);
		} else {
			// Clearing fullscreen and forcing non-fullscreen undoes the pre-Jelly Bean path of
			// hideActionBars.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
				
		getSupportActionBar().show();
	}
	
	public void showCroutonAlert(int msgId) {
		Crouton.makeText(this, getResources().getString(msgId), Style.ALERT).show();			
	}
	
	public void showCroutonAlert(String msg) {
		Crouton.makeText(this, msg, Style.ALERT).show();			
	}

	public void showCroutonInfo(int msgId) {
		Crouton.makeText(this, getResources().getString(msgId), Style.INFO).show();			
	}
	
	public void showCroutonInfo(String msg) {
		Crouton.makeText(this, msg, Style.INFO).show();			
	}
	
}
