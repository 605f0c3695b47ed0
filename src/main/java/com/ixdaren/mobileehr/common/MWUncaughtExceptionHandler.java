package com.ixdaren.mobileehr.common;

import com.ixdaren.mobileehr.utilities.LogUtil;

/**
 * Installed as the default uncaught exception handler before Realm is initialised. A crash is first
 * recorded in the app's log (LogUtil, which keeps it for the next log upload), then handed on to the
 * handler that was the default before this one, which ends the process the platform's way.
 * The constructor touches neither Realm nor App state.
 */
public class MWUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private static final String TAG = "MWUncaughtExceptionHandler";

    private final Thread.UncaughtExceptionHandler _previousHandler;

    public MWUncaughtExceptionHandler()
    {
        _previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        try {
            LogUtil.logException(TAG, "uncaughtException(): Uncaught exception in thread '" + thread.getName() + "' - " + ex, ex);
        } catch (Throwable loggingError) {
            // Logging must never hide the original crash, e.g. when Realm is not initialised yet.
            android.util.Log.e(TAG, "uncaughtException(): could not log the crash - " + loggingError, ex);
        }

        if (_previousHandler != null)
            _previousHandler.uncaughtException(thread, ex);
    }
}
