/*
 * Covers settings and the library's start-up prompts. Each test starts MainActivity through
 * startLibrary, which drains queued work so update, suggestion and rate dialogs are shown before
 * the test reads the latest dialog. Inputs are set up first, as the installed version code,
 * shadow-installed packages and stored alert dates in Prefs; the test then presses dialog buttons
 * with click and reads back the preferences those buttons write.
 */
package com.fennevio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import com.fennevio.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class SettingsTest extends ReaderTestBase {

    private MainActivity startLibrary() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Button handlers may post work, so the main looper is idled before the caller reads the
        // results.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /**
     * Changes the version code the package manager reports for the app itself; the update-alert
     * test varies it to pick which dialog appears.
     */
    private static void installedVersion(int versionCode) {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.versionCode = versionCode;
    }

    /**
     * Registers bare packages with the shadow package manager so the app finds them installed.
     */
    private static void install(String... packageNames) {
        for (String packageName : packageNames) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void settingsOpenFromTheMenusAndChangesApplyBackOnTheScreens() throws Exception {
        MainActivity library = startLibrary();
        library.onOptionsItemSelected(((Toolbar) library.findViewById(android.support.v7.appcompat.R.id.action_bar))
                .getMenu().findItem(R.id.action_settings));
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // These preferences must all be present on the settings screen.
        for (String key : new String[]{"pref_no_cover_extraction", "pref_orientation_lock", "pref_volume_buttons_change_page", "pref_about"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
        // Swipe and side-tap page turning are on by default.
        assertTrue(((CheckBoxPreference) fragment.findPreference("pref_swipe_change_page")).isChecked());
        assertTrue(((CheckBoxPreference) fragment.findPreference("pref_sides_touch_change_page")).isChecked());
        CheckBoxPreference analytics = (CheckBoxPreference) fragment.findPreference("config_google_analytics_enabled");
        assertTrue(analytics.isChecked());

        // The log is cleared so index 0 is the message from unchecking analytics.
        ShadowLog.clear();
        analytics.setChecked(false);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.endsWith("enabled: false"));
        ((CheckBoxPreference) fragment.findPreference("pref_no_cover_extraction")).setChecked(true);
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("pref_orientation_lock", "landscape").commit();

        // A fresh library start reads the stored choices: cover extraction turns off and the
        // landscape lock fixes the orientation.
        MainActivity back = startLibrary();
        assertFalse(MainActivity.coverExtractionEnabled);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, back.getRequestedOrientation());
    }

    @Test
    public void aboutShowsTheAppAndVersionAndMoreAppsNeedsAStore() throws Exception {
        // With activity checks on, an intent no activity resolves fails, which makes the neutral
        // more-apps button show market_not_found.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference about = fragment.findPreference("pref_about");
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        AlertDialog dialog = latest();
        assertEquals("About Fennevio Reader 1.0.3", title(dialog));
        assertEquals("file:///android_asset/about.html",
                shadowOf((android.webkit.WebView) shadowOf(dialog).getView()).getLastLoadedUrl());
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(settings.getString(R.string.market_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateAlertsFollowTheVersionCodes() throws Exception {
        // Version code 1 brings the hard update dialog and 2 the soft one; the soft one also moves
        // the next alert time into the future.
        installedVersion(1);
        startLibrary();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.new_version_available_hard_dialog_title), title(latest()));

        // Reset so latest() cannot return the first dialog.
        ShadowAlertDialog.reset();
        installedVersion(2);
        startLibrary();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.new_version_available_soft_dialog_title), title(latest()));
        assertTrue(Prefs.readLong("dtNewVersionAlert", 0L) > System.currentTimeMillis());
    }

    @Test
    public void newAppSuggestionsSkipInstalledAppsAndAreCounted() throws Exception {
        // With the dictionary and atlas installed, notes is the suggestion; a
        // dtNewAppsSuggestionAlert of 1 puts its due time in the past.
        install("com.fennevio.dictionary", "com.fennevio.atlas");
        Prefs.writeLong("dtNewAppsSuggestionAlert", 1L);
        startLibrary();
        AlertDialog dialog = latest();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.new_apps_suggestion_dialog_title), title(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Accepting records the suggested package, bumps its counter to 1 and marks the installed
        // dictionary.
        assertEquals("com.fennevio.notes", Prefs.readString("app_last_suggested_name", null));
        assertEquals(1, (int) Prefs.readInt("app_com_fennevio_notes_already_suggested_count", 0));
        assertTrue(Prefs.readBoolean("app_com_fennevio_dictionary_already_installed", false));
    }

    @Test
    public void rateDialogShowsWhenDueAndItsButtonsSetTheNextDate() throws Exception {
        // All three packages are installed, so no suggestion dialog competes; on first start the
        // rate time is only scheduled in the future and nothing is shown.
        install("com.fennevio.dictionary", "com.fennevio.notes", "com.fennevio.atlas");
        startLibrary();
        assertTrue(Prefs.readLong("dtRateAlert", 0L) > System.currentTimeMillis());
        assertFalse(LibraryTest.hasDialog(RuntimeEnvironment.getApplication().getString(R.string.rate_title)));

        // Writing 1 makes the rate dialog due again before each start.
        Prefs.writeLong("dtRateAlert", 1L);
        startLibrary();
        // Neutral postpones by seven days, checked within a minute.
        click(latest(), DialogInterface.BUTTON_NEUTRAL);
        Calendar week = Calendar.getInstance();
        week.add(Calendar.DATE, 7);
        assertEquals(week.getTimeInMillis(), Prefs.readLong("dtRateAlert", 0L), 60000);

        Prefs.writeLong("dtRateAlert", 1L);
        startLibrary();
        // Negative stores -2, and positive below stores -1 and also opens a view intent.
        click(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(-2L, (long) Prefs.readLong("dtRateAlert", 0L));

        Prefs.writeLong("dtRateAlert", 1L);
        startLibrary();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rate_title), title(latest()));
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1L, (long) Prefs.readLong("dtRateAlert", 0L));
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
}
