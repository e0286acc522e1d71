/*
 * Static shortcuts to the app's default SharedPreferences, reached through the ReaderApp context
 * so callers need no Context. Each write takes a fresh editor, stores one value and calls apply().
 * apply() updates the in-memory values at once and saves them to disk in the background.
 */
package com.fennevio.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fennevio.reader.ReaderApp;

public class Prefs {

    public static SharedPreferences getDefaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(ReaderApp.getAppContext());
    }

    /**
     * The boxed default is unboxed for SharedPreferences, so defValue must not be null here or in
     * readInt and readLong.
     */
    public static Boolean readBoolean(String name, Boolean defValue) {
        return getDefaultPrefs().getBoolean(name, defValue);
    }

    public static Integer readInt(String name, Integer defValue) {
        return getDefaultPrefs().getInt(name, defValue);
    }

    public static Long readLong(String name, Long defValue) {
        return getDefaultPrefs().getLong(name, defValue);
    }

    public static String readString(String name, String defValue) {
        return getDefaultPrefs().getString(name, defValue);
    }

    public static void writeInt(String name, int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(name, value);
        editor.apply();
    }

    public static void writeLong(String name, long value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(name, value);
        editor.apply();
    }

    public static void writeBoolean(String name, boolean value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(name, value);
        editor.apply();
    }

    public static SharedPreferences.Editor getEditor() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ReaderApp.getAppContext());
        return prefs.edit();
    }

    public static void writeString(String name, String value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(name, value);
        editor.apply();
    }

}
