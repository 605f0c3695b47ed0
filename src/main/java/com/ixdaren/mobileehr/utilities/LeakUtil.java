package com.ixdaren.mobileehr.utilities;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

/**
 * Releases references that some Android builds keep to destroyed activities' views. Every step
 * uses reflection on private framework fields, so on a device without them nothing happens.
 */
public class LeakUtil {

    private static final String TAG = LogUtil.makeTag(LeakUtil.class);

    /**
     * LG's android.widget.BubblePopupHelper holds the last text view it decorated in a static
     * field, which keeps that view's activity alive.
     */
    public static void clearLGBubblePopupHelper() {
        try {
            Class<?> helperClass = Class.forName("android.widget.BubblePopupHelper");
            Field field = helperClass.getDeclaredField("sHelper");
            field.setAccessible(true);
            field.set(null, null);
        } catch (Throwable t) {
            LogUtil.logWarning(TAG, "clearLGBubblePopupHelper(): nothing cleared - " + t);
        }
    }

    /**
     * InputMethodManager keeps the views that last had or asked for input focus; those belonging
     * to the given context are cleared.
     */
    public static void clearViewsInInputMethodManagerOfContext(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        for (String fieldName : new String[]{"mCurRootView", "mServedView", "mNextServedView", "mLastSrvView"}) {
            try {
                Field field = InputMethodManager.class.getDeclaredField(fieldName);
                field.setAccessible(true);
                Object value = field.get(imm);
                if (value instanceof View && ((View) value).getContext() == context) {
                    field.set(imm, null);
                }
            } catch (Throwable t) {
                // The field is absent or not accessible on this Android version.
            }
        }
    }
}
