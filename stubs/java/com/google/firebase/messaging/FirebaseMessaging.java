/*
 * Stand-in for Firebase Messaging (the push service's sign-up), which can only get its token from Google's
 * servers. getToken() hands back a token made on this device: a random UUID, made once and kept in the
 * app's preferences (Store, key "StubFirebaseToken"), so the app's SaveFirebaseInstanceToken call
 * sends the same token on every login. No push messages ever arrive.
 */
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.ixdaren.mobileehr.dataaccess.Store;

import java.util.UUID;

public class FirebaseMessaging {

    private static final String TOKEN_KEY = "StubFirebaseToken";
    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        SharedPreferences prefs = Store.getStore();
        String token = prefs.getString(TOKEN_KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(TOKEN_KEY, token).apply();
        }
        return Task.forResult(token);
    }
}
