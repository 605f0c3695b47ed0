package com.ixdaren.mobileehr.utilities;

import android.text.TextUtils;

import com.ixdaren.mobileehr.app.App;

public class SessionUtil {

    /**
     * True while the app holds a session token, i.e. the user has logged in and the process has not
     * been restarted since (the token lives only in memory). An expired token still counts: it is
     * renewed by WebServiceUtil.renewSessionIfExpired before the next server call.
     */
    public static boolean isValidSession() {
        return !TextUtils.isEmpty(App.getSessionToken());
    }
}
