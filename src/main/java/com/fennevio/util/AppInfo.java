/*
 * Static helpers that read this app's package metadata from PackageManager: the package name, the
 * debuggable flag, the version code, a tag built from the dotted name, and whether another package
 * is installed. Lookups that fail return false or 0 instead of throwing.
 */
package com.fennevio.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fennevio.reader.ReaderApp;

public class AppInfo {

    public static String getPackageName() {
        return ReaderApp.getAppContext().getPackageName();
    }

    /**
     * Holds the first isDebuggable result for the process. It is null until then, and afterwards
     * later calls skip PackageManager even when passed another context.
     */
    private static Boolean debuggableCache = null;

    public static boolean isDebuggable(Context context) {
        boolean result = false;
        if (null != debuggableCache) {
            result = debuggableCache;
        } else {
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(
                        context.getPackageName(), 0);
                result = (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
            } catch (PackageManager.NameNotFoundException e) {
            }
            debuggableCache = result;
        }
        return result;
    }

    public static boolean isPackageInstalled(Context ctx, String packageName) {
        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The package looked up is the app's own, taken from ReaderApp, not the package of c.
     */
    public static int getVersionCode(Context c) {
        int version = 0;
        try {
            PackageInfo packageInfo = c.getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return version;
    }

    public static String getPackageTag() {
        // Dots become underscores, so a.b.c yields a_b_c.
        return AppInfo.getPackageName().replaceAll("\\.", "_");
    }

}
