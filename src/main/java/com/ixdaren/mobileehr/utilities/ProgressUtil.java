package com.ixdaren.mobileehr.utilities;

import android.content.Intent;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.tasks.Task;

/**
 * Applies the progress broadcasts of background tasks (actions ending in "_PROGRESS", sent by
 * tasks.ProgressHandler) to a progress panel.
 */
public final class ProgressUtil {

    private static final String TAG = LogUtil.makeTag(ProgressUtil.class);

    /**
     * Lower-case suffix of every progress action. Receivers lower-case the tail of the action
     * before comparing, so "…LOAD_DATA_PROGRESS" matches.
     */
    public static final String PROGRESS_SUFFIX = "_progress";

    private ProgressUtil() {
    }

    /**
     * Updates the panel from a progress broadcast. Every extra is optional: PROGRESS_TITLE,
     * PROGRESS_DETAIL and PROGRESS_DETAIL_2ND_LINE replace their line when present ("" clears it),
     * PROGRESS_MAX/PROGRESS_VALUE move the bar, and PROGRESS_ERROR shows a task's transient error
     * (a retry, for example) in the panel's second detail line; "" clears it and the error
     * handler's error. A broadcast from a task of another session is ignored. The panel is not
     * shown or hidden here: the task's owner does that.
     *
     * @param intent       the progress broadcast
     * @param animator     the panel
     * @param errorHandler the screen's error handler
     * @param hashCode     the receiver's log prefix
     */
    public static void handleProgressUpdate(Intent intent, ProgressAnimator animator, HandlesError errorHandler, String hashCode) {
        if (intent == null || animator == null) {
            LogUtil.logWarning(TAG, hashCode + "handleProgressUpdate(): Warning - intent or animator is null - update ignored");
            return;
        }
        String sessionToken = intent.getStringExtra(Task.IntentExtra.SESSION_TOKEN);
        if (sessionToken != null && !sessionToken.equals(App.getSessionToken())) {
            LogUtil.logWarning(TAG, hashCode + "handleProgressUpdate(): Warning - progress of another session ignored - action " + intent.getAction());
            return;
        }

        if (intent.hasExtra(Task.IntentExtra.PROGRESS_TITLE)) {
            animator.setTitle(intent.getStringExtra(Task.IntentExtra.PROGRESS_TITLE));
        }
        if (intent.hasExtra(Task.IntentExtra.PROGRESS_DETAIL)) {
            animator.setDetail(intent.getStringExtra(Task.IntentExtra.PROGRESS_DETAIL));
        }
        if (intent.hasExtra(Task.IntentExtra.PROGRESS_DETAIL_2ND_LINE)) {
            animator.setDetail2ndLine(intent.getStringExtra(Task.IntentExtra.PROGRESS_DETAIL_2ND_LINE));
        }
        if (intent.hasExtra(Task.IntentExtra.PROGRESS_MAX) || intent.hasExtra(Task.IntentExtra.PROGRESS_VALUE)) {
            int max = intent.getIntExtra(Task.IntentExtra.PROGRESS_MAX, 100);
            int value = intent.getIntExtra(Task.IntentExtra.PROGRESS_VALUE, 0);
            animator.setProgress(value, max);
        }
        if (intent.hasExtra(Task.IntentExtra.PROGRESS_ERROR)) {
            String error = intent.getStringExtra(Task.IntentExtra.PROGRESS_ERROR);
            if (error == null || error.isEmpty()) {
                if (errorHandler != null) {
                    errorHandler.clearError();
                }
                animator.setDetail2ndLine(null);
            } else {
                LogUtil.logWarning(TAG, hashCode + "handleProgressUpdate(): " + intent.getAction() + " reports '" + error + "'");
                animator.setDetail2ndLine(error);
            }
        }
    }
}
