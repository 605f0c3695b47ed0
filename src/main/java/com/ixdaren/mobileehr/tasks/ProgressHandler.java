package com.ixdaren.mobileehr.tasks;

import android.content.Intent;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixdaren.mobileehr.app.App;

import java.util.Locale;

/**
 * Reports a background task's progress to the screens: every update sends a local broadcast with the
 * task's "..._PROGRESS" action, carrying the whole current state in the Task.IntentExtra PROGRESS_* extras
 * (title, detail, second detail line, error, max and value; a text that is not set is left out).
 * MainActivity passes these broadcasts to ProgressUtil.handleProgressUpdate for its progress overlay.
 */
public class ProgressHandler
{
    public String ProgressIntentAction;
    public int ProgressValue;
    public int ProgressMax;
    /** SystemClock.uptimeMillis() deadline callers use to report at most every 700 ms. */
    public long Checkpoint;
    /** SystemClock.uptimeMillis() when the current transfer started. */
    public long Start;

    private String _title;
    private String _detail;
    private String _detail2ndLine;

    public ProgressHandler(String progressIntentAction, int progressMax)
    {
        ProgressIntentAction = progressIntentAction;
        ProgressMax = progressMax;
        Start = SystemClock.uptimeMillis();
    }

    /**
     * A null title or detail leaves that text as it is.
     */
    public void updateProgress(int value, String title, String detail)
    {
        ProgressValue = value;
        if (title != null) _title = title;
        if (detail != null) _detail = detail;
        broadcast();
    }

    public void updateProgressTitle(String title)
    {
        _title = title;
        broadcast();
    }

    public void updateProgressDetail(String detail)
    {
        _detail = detail;
        broadcast();
    }

    /**
     * Reports an error once (it is not repeated by later updates); "" clears an earlier error.
     */
    public void updateProgressError(String error)
    {
        Intent intent = makeIntent();
        intent.putExtra(Task.IntentExtra.PROGRESS_ERROR, error);
        send(intent);
    }

    public void incrementProgressValueBy(int increment)
    {
        ProgressValue += increment;
        broadcast();
    }

    public void updateProgressLoadedOrIgnored(int loaded, int ignored)
    {
        _detail = loadedOrIgnoredText(loaded, ignored);
        broadcast();
    }

    public void updateProgressLoadedOrIgnored2ndLine(int loaded, int ignored)
    {
        _detail2ndLine = loadedOrIgnoredText(loaded, ignored);
        broadcast();
    }

    public void updateProgressDeleteTransactions(int deleted, int skipped)
    {
        _detail = deleted + " of " + ProgressMax + " deleted" + (skipped > 0 ? ", " + skipped + " skipped" : "");
        broadcast();
    }

    public void updateProgressUpdateTransactions(int updated, int skipped)
    {
        _detail = updated + " of " + ProgressMax + " updated" + (skipped > 0 ? ", " + skipped + " skipped" : "");
        broadcast();
    }

    public void updateProgressInsertTransactions(int inserted, int ignored, int alreadyExisted)
    {
        _detail = inserted + " of " + ProgressMax + " inserted" + (ignored > 0 ? ", " + ignored + " ignored" : "")
                + (alreadyExisted > 0 ? " (" + alreadyExisted + " already existed)" : "");
        broadcast();
    }

    /**
     * Shows how much of a transfer is done and its speed, e.g. "2.4 MB downloaded (0.8 MB/s)".
     */
    public void updateProgressMBPerSecond(int totalBytes, long startUptimeMillis, boolean forDownload)
    {
        double megabytes = totalBytes / (1024.0 * 1024.0);
        double seconds = Math.max(SystemClock.uptimeMillis() - startUptimeMillis, 1) / 1000.0;
        _detail2ndLine = String.format(Locale.US, "%.1f MB %s (%.1f MB/s)", megabytes,
                forDownload ? "downloaded" : "uploaded", megabytes / seconds);
        broadcast();
    }

    private static String loadedOrIgnoredText(int loaded, int ignored)
    {
        return loaded + " loaded" + (ignored > 0 ? ", " + ignored + " ignored" : "");
    }

    private void broadcast()
    {
        send(makeIntent());
    }

    private Intent makeIntent()
    {
        Intent intent = new Intent(ProgressIntentAction);
        intent.putExtra(Task.IntentExtra.PROGRESS_MAX, ProgressMax);
        intent.putExtra(Task.IntentExtra.PROGRESS_VALUE, ProgressValue);
        if (_title != null) intent.putExtra(Task.IntentExtra.PROGRESS_TITLE, _title);
        if (_detail != null) intent.putExtra(Task.IntentExtra.PROGRESS_DETAIL, _detail);
        if (_detail2ndLine != null) intent.putExtra(Task.IntentExtra.PROGRESS_DETAIL_2ND_LINE, _detail2ndLine);
        return intent;
    }

    private void send(Intent intent)
    {
        LocalBroadcastManager.getInstance(App.AppContext).sendBroadcast(intent);
    }
}
