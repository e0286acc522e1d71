// Stand-in for Firebase Crash Reporting, which no public registry serves: it only logs.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "Reported", throwable);
    }
}
