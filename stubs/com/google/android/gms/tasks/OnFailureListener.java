// Stand-in for Google Play services' OnFailureListener (com.google.android.gms.tasks), which is not available here.
package com.google.android.gms.tasks;

/** Stand-in: called with the exception when a Task fails. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
