package com.ixdaren.mobileehr.utilities;

import android.app.Activity;
import android.util.Log;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.model.MWActionType;
import com.ixdaren.mobileehr.model.realm.MLog;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import io.realm.OrderedRealmCollectionSnapshot;
import io.realm.Realm;

/**
 * The app's log. Each line goes to the console (android.util.Log) when App.LogToConsole is on, and
 * is kept as an MLog row in Realm, stamped with the session token, until UploadMLogsC uploads it.
 * <p>
 * Calls that name an MWLogSubType are verbose logging: they are dropped unless the matching
 * App.UseVerbose...Logging switch is on.
 */
public class LogUtil {

    private static final String DEFAULT_TAG = "MobileEHR";

    // Set while this thread writes an MLog, so that logging done by that write is not stored again.
    private static final ThreadLocal<Boolean> WRITING_MLOG = new ThreadLocal<>();

    /**
     * The log tag for a class: its simple name.
     */
    public static String makeTag(Class<?> cls) {
        if (cls == null) {
            return DEFAULT_TAG;
        }
        String name = cls.getSimpleName();
        if (name.isEmpty()) {
            name = cls.getName().substring(cls.getName().lastIndexOf('.') + 1);
        }
        return name;
    }

    /**
     * A prefix that tells instances of one class apart in the log, e.g. "[1b6d3586] ".
     */
    public static String makeHashCode(Object object) {
        return "[" + Integer.toHexString(System.identityHashCode(object)) + "] ";
    }

    // ** Logging **

    public static void logInformation(String tag, String msg) {
        log(Log.INFO, null, tag, msg, null, false, null);
    }

    public static void logInformation(MWLogSubType subType, String tag, String msg) {
        if (isEnabled(subType)) {
            log(Log.INFO, subType, tag, msg, null, false, null);
        }
    }

    /**
     * The MLog row is written with the caller's open Realm.
     */
    public static void logInformation(String tag, String msg, Realm realm) {
        log(Log.INFO, null, tag, msg, null, false, realm);
    }

    public static void logInformation(MWLogSubType subType, String tag, String msg, Realm realm) {
        if (isEnabled(subType)) {
            log(Log.INFO, subType, tag, msg, null, false, realm);
        }
    }

    public static void logDebug(String tag, String msg) {
        log(Log.DEBUG, null, tag, msg, null, false, null);
    }

    public static void logDebug(MWLogSubType subType, String tag, String msg) {
        if (isEnabled(subType)) {
            log(Log.DEBUG, subType, tag, msg, null, false, null);
        }
    }

    public static void logWarning(String tag, String msg) {
        log(Log.WARN, null, tag, msg, null, false, null);
    }

    public static void logError(String tag, String msg) {
        log(Log.ERROR, null, tag, msg, null, false, null);
    }

    public static void logException(String tag, String msg, Throwable t) {
        log(Log.ERROR, null, tag, msg, t, false, null);
    }

    /**
     * alwaysToConsole true writes to the console even when App.LogToConsole is off.
     */
    public static void logException(String tag, String msg, Throwable t, boolean alwaysToConsole) {
        log(Log.ERROR, null, tag, msg, t, alwaysToConsole, null);
    }

    /**
     * Logs who is logged in, the client and the activity's state.
     */
    public static void logAppState(String tag, String msg, Activity activity) {
        logInformation(tag, msg + ": AppState - sessionToken=" + (App.getSessionToken() == null ? "null" : "set")
                + ", isNewClient=" + App.isNewClient()
                + ", CurrentClient=" + (App.CurrentClient == null ? "null" : String.valueOf(App.CurrentClient.uniqueID))
                + ", PracticeName=" + App.PracticeName
                + ", activity=" + (activity == null ? "null" : activity.getClass().getSimpleName()
                + " isTaskRoot=" + activity.isTaskRoot() + " isFinishing=" + activity.isFinishing()));
    }

    /**
     * Logs the VM's memory use (a Memory subtype line).
     */
    public static void logMemory(String tag, String msg) {
        if (isEnabled(MWLogSubType.Memory)) {
            Runtime runtime = Runtime.getRuntime();
            long used = runtime.totalMemory() - runtime.freeMemory();
            logInformation(MWLogSubType.Memory, tag, msg + ": Memory - used=" + used / 1024 + " KB, total=" + runtime.totalMemory() / 1024
                    + " KB, max=" + runtime.maxMemory() / 1024 + " KB");
        }
    }

    /**
     * Logs, from a background thread, the size of the Realm file and the number of MLog rows.
     */
    public static void logRealmSizeAsync(final String tag, final String msg) {
        new Thread(() -> {
            try {
                Realm realm = Realm.getDefaultInstance();
                try {
                    File realmFile = new File(App.FilesDir, realm.getConfiguration().getRealmFileName());
                    long mlogCount = realm.where(MLog.class).count();
                    logInformation(tag, msg + ": Realm file " + realmFile.getName() + " size=" + realmFile.length() / 1024
                            + " KB, MLogs=" + mlogCount);
                } finally {
                    realm.close();
                }
            } catch (Exception e) {
                logException(tag, msg + ": Error getting Realm size - " + e.getMessage(), e);
            }
        }, "logRealmSizeAsync").start();
    }

    public static String formatStackTrace(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The text of the MWLogger buffer as a "LogMessage" transaction, to be uploaded with
     * ReceiveTransactions2C.
     */
    public static TransactionEntry prepareLogMessagesTransactionEntry(String logText) {
        TransactionEntry entry = new TransactionEntry();
        entry.uniqueID = DataLayerHelper.generateUniqueID();
        entry.objectName = "LogMessage";
        entry.actionType = MWActionType.MWActionTypeInsert.getId();
        entry.createdDate = new Date();
        if (App.CurrentClient != null && App.CurrentClient.userObj != null) {
            entry.byID = App.CurrentClient.userObj.uniqueID;
        }
        entry.data = logText;
        return entry;
    }

    private static boolean isEnabled(MWLogSubType subType) {
        if (subType == null) {
            return true;
        }
        switch (subType) {
            case Activity: return App.UseVerboseActivityLogging;
            case Background: return App.UseVerboseBackgroundLogging;
            case Broadcast: return App.UseVerboseBroadcastLogging;
            case Calendar: return App.UseVerboseCalendarLogging;
            case Chat: return App.UseVerboseChatLogging;
            case Layout: return App.UseVerboseLayoutLogging;
            case Memory: return App.UseVerboseMemoryLogging;
            case Save: return App.UseVerboseSaveLogging;
            case Sound: return App.UseVerboseSoundLogging;
            case Tab: return App.UseVerboseTabLogging;
            case WebServiceDetail: return App.UseVerboseWebServiceCallDetailLogging;
            case WebServiceSummary: return App.UseVerboseWebServiceCallSummaryLogging;
            default: return true;
        }
    }

    private static String levelName(int priority) {
        switch (priority) {
            case Log.DEBUG: return "Debug";
            case Log.WARN: return "Warning";
            case Log.ERROR: return "Error";
            default: return "Information";
        }
    }

    private static void log(int priority, MWLogSubType subType, String tag, String msg, Throwable t, boolean alwaysToConsole, Realm realm) {
        if (tag == null) {
            tag = DEFAULT_TAG;
        }
        String text = (t == null) ? String.valueOf(msg) : msg + "\n" + formatStackTrace(t);
        if (App.LogToConsole || alwaysToConsole) {
            Log.println(priority, tag, text);
        }
        if (Boolean.TRUE.equals(WRITING_MLOG.get())) {
            return;
        }
        WRITING_MLOG.set(true);
        try {
            MLog mlog = new MLog();
            mlog.setDate(new Date());
            mlog.setLevel(levelName(priority));
            mlog.setSubType(subType == null ? null : subType.name());
            mlog.setTag(tag);
            mlog.setMessage(text);
            mlog.setSessionToken(App.getSessionToken());
            insertMLogs(Collections.singletonList(mlog), realm);
        } catch (Throwable e) {
            // Realm is not initialised yet (early in start-up) or not usable: the line stays on the
            // console only.
            if (App.LogToConsole) {
                Log.w(DEFAULT_TAG, "LogUtil: MLog not stored - " + e);
            }
        } finally {
            WRITING_MLOG.remove();
        }
    }

    /**
     * Inserts the rows with the given Realm, or with this thread's default instance when none is
     * given or it cannot be used here (closed, or another thread's); inside the instance's open
     * transaction if there is one, else in a transaction of their own.
     */
    private static void insertMLogs(List<MLog> mlogs, Realm realm) {
        if (realm != null) {
            try {
                insertMLogsWith(realm, mlogs);
                return;
            } catch (IllegalStateException e) {
                // fall through to this thread's own instance
            }
        }
        Realm ownRealm = Realm.getDefaultInstance();
        try {
            insertMLogsWith(ownRealm, mlogs);
        } finally {
            ownRealm.close();
        }
    }

    private static void insertMLogsWith(Realm realm, final List<MLog> mlogs) {
        if (realm.isInTransaction()) {
            realm.insert(mlogs);
        } else {
            realm.executeTransaction(r -> r.insert(mlogs));
        }
    }

    // ** MLog store **

    public static int getMLogsCount() {
        Realm realm = Realm.getDefaultInstance();
        try {
            return (int) realm.where(MLog.class).count();
        } finally {
            realm.close();
        }
    }

    /**
     * Detached copies of all MLogs, oldest first.
     */
    public static List<MLog> getMLogsCopy() {
        Realm realm = Realm.getDefaultInstance();
        try {
            return realm.copyFromRealm(realm.where(MLog.class).sort("date").findAll());
        } finally {
            realm.close();
        }
    }

    /**
     * Deletes the uploaded rows. The snapshot must come from this thread's Realm.
     */
    public static void clearMLogs(final OrderedRealmCollectionSnapshot<MLog> uploaded) {
        Realm realm = Realm.getDefaultInstance();
        try {
            if (realm.isInTransaction()) {
                uploaded.deleteAllFromRealm();
            } else {
                realm.executeTransaction(r -> uploaded.deleteAllFromRealm());
            }
        } finally {
            realm.close();
        }
    }

    /**
     * Stores the MLogs of a saved pending-data file ("MLogs" array, written with
     * MLog.toJSONObject()). Null does nothing.
     */
    public static void addMLogsFromJSON(JSONArray mlogsJSON) throws JSONException {
        if (mlogsJSON == null || mlogsJSON.length() == 0) {
            return;
        }
        List<MLog> mlogs = new ArrayList<>(mlogsJSON.length());
        for (int i = 0; i < mlogsJSON.length(); i++) {
            mlogs.add(new MLog(mlogsJSON.getJSONObject(i)));
        }
        insertMLogs(mlogs, null);
    }
}
