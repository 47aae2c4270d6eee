// Stand-in for Google Play services' OnSuccessListener (com.google.android.gms.tasks), which is not available here.
package com.google.android.gms.tasks;

/** Stand-in: called with the result when a Task succeeds. */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
