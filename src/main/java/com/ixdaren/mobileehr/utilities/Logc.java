package com.ixdaren.mobileehr.utilities;

import android.util.Log;

import com.ixdaren.mobileehr.app.App;

/**
 * Console-only debug logging whose message parts are joined only when the console log is on.
 */
public class Logc {

    public static void d(String tag, Object... parts) {
        if (App.LogToConsole) {
            StringBuilder sb = new StringBuilder();
            for (Object part : parts) {
                sb.append(part);
            }
            Log.d(tag, sb.toString());
        }
    }
}
