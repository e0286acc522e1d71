// Stand-in for the Google Play services Tasks API, which no public registry serves.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {

    void onComplete(Task<T> task);
}
