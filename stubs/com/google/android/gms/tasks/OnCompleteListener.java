// Stand-in for Google Play services' OnCompleteListener (com.google.android.gms.tasks), which is not available here.
package com.google.android.gms.tasks;

/** Stand-in: called when a Task completes, successfully or not. */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
