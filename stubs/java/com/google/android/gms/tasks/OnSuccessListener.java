/*
 * Stand-in for Google Play Services' OnSuccessListener (used with the Firebase Messaging stand-in's Task).
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
