package com.ixdaren.mobileehr.utilities;

import android.view.View;

public class ViewIDGenerator {

    /**
     * An ID for setId that clashes with no other generated ID nor with aapt's resource IDs.
     */
    public static int generateViewId() {
        return View.generateViewId();
    }
}
