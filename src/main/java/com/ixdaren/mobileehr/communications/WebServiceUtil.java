/*
 * Sends JSON requests to the practice's web service over HTTPS, retries on timeouts and connection
 * resets, and tracks in a single Realm ConnectionInfo row whether the internet and the server are
 * reachable. Each call* method builds a JSONObject body, passes it through
 * callWebServiceViaPOSTWithRetries to callWebServiceViaPOST, and then parses the JSON reply and
 * any "errorReport" object. Transport failures come back as strings that begin with ERROR_PREFIX,
 * not as exceptions, so callers test the prefix before they parse. A connectivity broadcast
 * receiver re-probes reachability on worker threads. Log buffers, MLog rows and transaction
 * entries are LZ4-compressed, Base64-encoded and uploaded in batches, and files are sent either as
 * multipart bodies or as Base64 JSON.
 */
package com.ixdaren.mobileehr.communications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.util.Pair;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.HandlesProgress;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.dto.FileToUpload;
import com.ixdaren.mobileehr.dto.IntRef;
import com.ixdaren.mobileehr.dto.StringRef;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.model.realm.ChatAttachment;
import com.ixdaren.mobileehr.model.realm.ConnectionInfo;
import com.ixdaren.mobileehr.model.realm.MLog;
import com.ixdaren.mobileehr.model.realm.SessionCredentials;
import com.ixdaren.mobileehr.tasks.BackgroundTaskRunner;
import com.ixdaren.mobileehr.tasks.ProgressHandler;
import com.ixdaren.mobileehr.tasks.Task;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.JSONUtil;
import com.ixdaren.mobileehr.utilities.JavaUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.MIMEUtil;
import com.ixdaren.mobileehr.utilities.URLHelper;
import com.ixdaren.mobileehr.utilities.Util;

import io.realm.OrderedRealmCollectionSnapshot;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.compress.compressors.lz4.BlockLZ4CompressorOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the logger, the connectivity receiver and its runnable are shared by
 * every caller in the process.
 */
public class WebServiceUtil {
    private static final String TAG = LogUtil.makeTag(WebServiceUtil.class);

    /**
     * Timeout for the first attempt of a service call, used for both connect and read.
     */
    public static final int DEFAULT_TIMEOUT_DURATION = 15000;
    /**
     * Added to the timeout before each retry in callWebServiceViaPOSTWithRetries, so three
     * attempts use 15000, 30000 and 45000 ms.
     */
    public static final int TIMEOUT_DURATION_INCREMENT = 15000;
    /**
     * 7,200,000 ms, added to the current time to set the local session expiry after a successful
     * login.
     */
    private static final long TWO_HOURS_MS = 2 * 60 * 60 * 1000L;

    /**
     * Every error string returned by callWebServiceViaPOST starts with this text, so callers test
     * startsWith(ERROR_PREFIX) to tell a failure from a JSON reply.
     */
    public static final String ERROR_PREFIX = "Error :";
    /**
     * Matched by prefix in the retry loop, and by equality in uploadChatAttachmentFile, to
     * recognise a socket timeout.
     */
    private static final String TIMEOUT_ERROR = "Error : timeout";
    /**
     * Returned when the exception message reports a connection reset; the retry loop treats it
     * like a timeout.
     */
    private static final String INPUT_OUTPUT_ERROR = "Error : I/O error during system call";
    /**
     * Returned in place of the generic error text when the server's error stream says the session
     * has expired; it does not trigger a retry.
     */
    private static final String SESSION_EXPIRED_ERROR = "Error : session has expired";

    /**
     * Lazily created shared logger; its log buffer is what normalSync attaches to error reports
     * and what buildRequestBodyForTask turns into a log transaction entry.
     */
    private static MWLogger _logger = null;
    public static MWLogger getLogger()
    {
        if (_logger == null) {
            _logger = new MWLogger(true);
        }
        return _logger;
    }

    /**
     * Held in a static field so the registered receiver stays reachable for the life of the
     * process.
     */
    private static BroadcastReceiver _connectivityBroadcastReceiver = null;
    /**
     * The runnable must be assigned before the receiver is registered, because onReceive starts a
     * thread with _handleConnectivityBroadcast and would pass null otherwise.
     */
    public static void registerConnectivityBroadcastReceiver() {
        _handleConnectivityBroadcast = new Runnable() {
            @Override
            public void run() {
                handleConnectivityBroadcast();
            }

            // Runs on a worker thread because the probes open sockets and block for up to 1.5 s
            // each, and it writes the result into the ConnectionInfo row inside one Realm
            // transaction.
            private void handleConnectivityBroadcast() {
                // Lowers the worker thread's priority so repeated probes do not compete with UI
                // work.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                Realm realm = Realm.getDefaultInstance();
                try {
                    realm.beginTransaction();
                    // Fetched after beginTransaction so that, if the row does not exist yet,
                    // getConnectionInfo can copy a new one into Realm inside this open
                    // transaction.
                    ConnectionInfo connInfo = getConnectionInfo(realm);

                    //compute and set connectivity variables
                    boolean needRetryUsingGoogle = false;
                    // The cases are: device offline, so both flags are false; device online but
                    // the internet probe fails, so both are false and a retry is scheduled; probe
                    // succeeds while the stored state says no internet, so both become true
                    // without probing the server; stored internet true but server unreachable, so
                    // only the server is probed; otherwise nothing changes.
                    if (!DeviceUtil.isOnline()) {
                        connInfo.setHasInternetConnection(false);
                        connInfo.setIsServerReachable(false);
                    } else if (!hasInternetConnection(null)) {
                        connInfo.setHasInternetConnection(false);
                        connInfo.setIsServerReachable(false);
                        needRetryUsingGoogle = true;
                    } else if (!connInfo.hasInternetConnection()) {
                        connInfo.setHasInternetConnection(true);
                        connInfo.setIsServerReachable(true);
                    } else {
                        if (!connInfo.isServerReachable()) {
                            connInfo.setIsServerReachable(isServerReachable());
                        }
                    }

                    // Committed before the sleep below so the 3 s wait does not hold a write
                    // transaction open.
                    realm.commitTransaction();

                    // The retry reruns this same runnable on a new thread, so it keeps repeating
                    // every 3 s for as long as the device reports itself online and the internet
                    // probe fails; when the device goes offline the chain stops.
                    if (needRetryUsingGoogle) {
                        Thread.sleep(3000L); //wait to see if connectivity changes
                        Thread th = new Thread(_handleConnectivityBroadcast);
                        th.start();
                    }
                } catch (Exception e) {
                    LogUtil.logException(TAG, "handleConnectivityBroadcast(): Error handling a connectivity change - " + e.getMessage(), e);
                } finally {
                    // If an exception struck between begin and commit, the transaction is rolled
                    // back before the thread's Realm instance is closed.
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    realm.close();
                }
            }
        };
        // Receives connectivity and Wi-Fi broadcasts; it only collects diagnostic text and hands
        // the real work to a new thread.
        _connectivityBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Each extra that is present adds a ", key=value" fragment; missing extras leave
                // their fragment empty, so the log line lists only what the broadcast carried.
                try {
                    String noConnectivityString = "";
                    String reason = "";
                    String extraInfo = "";
                    String wifi_state = "";
                    String previous_wifi_state = "";
                    String wifiInfo = "";
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        if (extras.containsKey(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
                            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                            noConnectivityString = ", noConnectivity=" + noConnectivity;
                        }
                        if (extras.containsKey(ConnectivityManager.EXTRA_REASON)) {
                            reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
                            reason = ", reason=" + reason;
                        }
                        if (extras.containsKey(ConnectivityManager.EXTRA_EXTRA_INFO)) {
                            extraInfo = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
                            extraInfo = ", extraInfo=" + extraInfo;
                        }
                        if (extras.containsKey(ConnectivityManager.EXTRA_IS_FAILOVER)) {
                            boolean isFailoverBool = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
                            // The failover flag is appended to the no-connectivity fragment rather
                            // than to its own variable, so both appear together in the log line.
                            noConnectivityString += ", isFailover=" + isFailoverBool;
                        }
                        if (extras.containsKey(WifiManager.EXTRA_WIFI_STATE)) {
                            int wifi_state_int = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                            wifi_state = ", wifi_state=" + wifiStateName(wifi_state_int);
                        }
                        if (extras.containsKey(WifiManager.EXTRA_PREVIOUS_WIFI_STATE)) {
                            int previous_wifi_state_int = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                            previous_wifi_state = ", previous_wifi_state=" + wifiStateName(previous_wifi_state_int);
                        }
                        if (extras.containsKey(WifiManager.EXTRA_WIFI_INFO)) {
                            // The supplicant state is mapped to a NetworkInfo.DetailedState so the
                            // log shows both the raw and the summarised Wi-Fi state.
                            WifiInfo info = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                            SupplicantState ss = info.getSupplicantState();
                            NetworkInfo.DetailedState ds = WifiInfo.getDetailedStateOf(ss);
                            wifiInfo = ", wifiInfo: SupplicantState=" + ss.name() + ", DetailedState=" + ds.name();
                        }
                    }
                    if (App.LogToConsole) {
                        Log.d(TAG, "onReceive(): intent action=" + intent.getAction() + reason + extraInfo + noConnectivityString + wifi_state + previous_wifi_state + wifiInfo);
                    }
                    //handle the broadcast in a separate thread
                    Thread th = new Thread(_handleConnectivityBroadcast);
                    // A receiver registered this way runs onReceive on the main thread, so the
                    // blocking socket probes and Realm writes are moved to a separate thread.
                    th.start();
                } catch (Exception e) {
                    LogUtil.logException(TAG, "onReceive(): Error handling connectivity broadcast - " + e.getMessage(), e);
                }

            }
        };
        // Listens for general connectivity changes, Wi-Fi network state changes and Wi-Fi enable
        // or disable changes; any of them triggers the same reachability check.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        // Registered on the application context, so it is not tied to any activity's lifecycle.
        App.AppContext.registerReceiver(_connectivityBroadcastReceiver, intentFilter);
    }

    /**
     * Shared by the receiver and by the runnable's own delayed retry, which starts a new thread
     * with this same object.
     */
    private static Runnable _handleConnectivityBroadcast;

    /**
     * Turns a WifiManager state constant into a readable name for logging; a value outside the
     * five known constants gives, for example, "Invalid code: 7".
     */
    private static String wifiStateName(int state)
    {
        if (state == WifiManager.WIFI_STATE_DISABLED) {
            return "Disabled";
        } else if (state == WifiManager.WIFI_STATE_DISABLING) {
            return "Disabling";
        } else if (state == WifiManager.WIFI_STATE_ENABLED) {
            return "Enabled";
        } else if (state == WifiManager.WIFI_STATE_ENABLING) {
            return "Enabling";
        } else if (state == WifiManager.WIFI_STATE_UNKNOWN) {
            return "Unknown";
        } else {
            return "Invalid code: " + state;
        }
    }

    /**
     * Probes the host and port configured in URLHelper; a null logger makes canConnectTo create a
     * fresh one.
     */
    private static boolean hasInternetConnection(MWLogger logger) {
        //Google's public DNS server by default (settings in URLHelper)
        String inetSocketHost = URLHelper.getInternetProbeHost();
        int inetSocketPort = URLHelper.getInternetProbePort(); //DNS port by default
        return canConnectTo(inetSocketHost, inetSocketPort, "Internet", logger);
    }

    /**
     * Probes the service host (the URL without its port) on the configured HTTP port, with a fresh
     * logger.
     */
    private static boolean isServerReachable() {
        String inetSocketHost = URLHelper.getURLOnlyMinusPort();
        int inetSocketPort = URLHelper.getHttpPort();
        return canConnectTo(inetSocketHost, inetSocketPort, "Server", null);
    }

    /**
     * Returns true only when a TCP connection opens within 1500 ms. A ConnectException whose
     * message says "Network is unreachable" is logged as info and gives false; any other
     * IOException, including timeouts, unknown hosts and other ConnectExceptions, is logged as an
     * exception and also gives false. Exceptions that are not IOExceptions are not caught here.
     */
    private static boolean canConnectTo(String inetSocketHost, int inetSocketPort, String connectionDescription, MWLogger logger) {
        if (logger == null) {
            logger = new MWLogger(false);
        }
        String logMessagePrefix = connectionDescription + " at " + inetSocketHost + ":" + inetSocketPort;
        try {

            Socket socket = new Socket();
            InetSocketAddress socketAddress = new InetSocketAddress(inetSocketHost, inetSocketPort);

            try {
                // Gives internet probes and server probes different thread tags, so their traffic
                // can be told apart in per-thread traffic statistics.
                int trafficStatsTag = Objects.equals(connectionDescription, "Internet") ? 8888 : 1111;
                TrafficStats.setThreadStatsTag(trafficStatsTag);
                socket.connect(socketAddress, 1500); //wait up to 1.5 seconds for connection to succeed
                logger.logInfo(TAG, "canConnectTo(): connected to " + logMessagePrefix + " successfully");
                return true;
            } catch (ConnectException e1) {
                if (e1.getMessage() != null && e1.getMessage().contains("Network is unreachable")) {
                    logger.logInfo(TAG, "canConnectTo(): connecting to " + logMessagePrefix + " failed - " + e1.getMessage());
                    return false;
                } else {
                    // Rethrown so the outer catch logs it with its stack trace and returns false.
                    throw e1;
                }
            } finally {
                // Runs on every path, including the early returns, so the socket is closed and the
                // thread tag is cleared before later traffic on this thread.
                socket.close(); //close the socket
                TrafficStats.clearThreadStatsTag();
            }
        } catch (IOException e) {
            logger.logException(TAG, "canConnectTo(): Error checking connection to " + logMessagePrefix + " - " + e.getMessage(), e);
            return false;
        }
    }


    //Service Calls


    public static String encode(String urlOrParameter) {
        // Only spaces are escaped, so "a b" becomes "a%20b" while every other character is left
        // unchanged.
        urlOrParameter = urlOrParameter.replace(" ", "%20");
        return urlOrParameter;
    }

    /**
     * Returns the server's PerformActionResult text on success. A transport error string is
     * returned unchanged, so callers must test ERROR_PREFIX; null is returned for a null transport
     * result, an empty result field, or any exception while building or parsing.
     */
    public static String callPerformAction(String sessionToken, String actionName, String actionParameters)
    {
        try {
            LogUtil.logInformation(MWLogSubType.WebServiceSummary, TAG, "callPerformAction(): actionName=" + actionName + ", actionParameters=" + actionParameters);
            JSONObject entity = new JSONObject();
            entity.put("sessionToken", sessionToken);
            entity.put("appName", App.AppContext.getString(R.string.internal_app_name));
            entity.put("actionName", actionName);
            entity.put("actionParameters", actionParameters);
            String result = callWebServiceViaPOSTWithRetries("PerformAction", entity);
            if (result != null && !result.startsWith(ERROR_PREFIX)) {
                JSONObject rsp = new JSONObject(result);
                // getString throws JSONException when the field is missing, which the catch turns
                // into a null return.
                result = rsp.getString("PerformActionResult");
                if (!TextUtils.isEmpty(result)) {
                    return result;
                } else
                {
                    logErrorReportIfAny("callPerformAction()", "PerformAction", rsp);
                    return null;
                }
            }
            return result;
        } catch (Exception e) {
            LogUtil.logException(TAG, "callPerformAction(): Error calling PerformAction - " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns a pair of the server's spelling of the practice name and a JSON string of practice
     * details when the practice exists, and null when it does not or on an exception. When the
     * transport gives null or an error string, that value comes back as the pair's first element
     * with a null second element, so callers can tell a lookup failure from a negative answer.
     */
    public static Pair<String, String> callDoesPracticeExist(String practiceName, String MobileemailAddress, String installationID) {
        try
        {
            LogUtil.logInformation(MWLogSubType.WebServiceSummary, TAG, "callDoesPracticeExist(): practiceName=" + practiceName);
            JSONObject entity = new JSONObject();
            entity.put("practiceName", practiceName);
            entity.put("appName", App.AppContext.getString(R.string.internal_app_name));
            entity.put("userName", MobileemailAddress);
            entity.put("deviceID", installationID);
            String result = callWebServiceViaPOSTWithRetries("DoesPracticeExist5", entity);
            if (result != null && !result.startsWith(ERROR_PREFIX)) {
                JSONObject rsp = new JSONObject(result);
                // getBoolean throws if the field is absent or not a boolean, which sends control
                // to the catch and a null result.
                boolean rslt = rsp.getBoolean("DoesPracticeExist5Result");
                LogUtil.logInformation(MWLogSubType.WebServiceSummary, TAG, "callDoesPracticeExist(): exists=" + rslt);
                if (rslt) {
                    String actualPracticeName = rsp.getString("actualPracticeName");
                    String practiceDetails = rsp.getString("practiceDetails"); //JSON string
                    return new Pair<>(actualPracticeName, practiceDetails);
                } else {
                    logErrorReportIfAny("callDoesPracticeExist()", "DoesPracticeExist5", rsp);
                    return null;
                }
            } else {
                return new Pair<>(result, null);
            }
        }
        catch (Exception e)
        {
            LogUtil.logException(TAG, "callDoesPracticeExist(): Error validating Practice name - " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Writes an error log entry only when the response carries an errorReport with a non-empty
     * ErrorMessage.
     */
    private static void logErrorReportIfAny(String callingMethodName, String serviceOperation, JSONObject rsp) {
        String errorMessageAndDetails = getErrorReport(rsp);
        if (!TextUtils.isEmpty(errorMessageAndDetails))
        {
            LogUtil.logError(TAG, callingMethodName + ": Error - " + serviceOperation + " returned error report.  " + errorMessageAndDetails);
        }
    }

    /**
     * Builds "ErrorMessage=..., ErrorDetails=..." from the response's errorReport object; it
     * returns null when that object is missing or its ErrorMessage is empty. For example
     * {"errorReport":{"ErrorMessage":"Bad","ErrorDetails":"x"}} gives "ErrorMessage=Bad,
     * ErrorDetails=x", and a missing ErrorDetails shows as an empty value.
     */
    private static String getErrorReport(JSONObject rsp) {
        JSONObject errReport = rsp.optJSONObject("errorReport");
        if (errReport != null) {
            String errorMessage = errReport.optString("ErrorMessage");
            if (!TextUtils.isEmpty(errorMessage)) {
                String errorDetails = errReport.optString("ErrorDetails");
                return "ErrorMessage=" + errorMessage + ", ErrorDetails=" + errorDetails;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Convenience overload with no logger; the full version then creates a fresh one.
     */
    private static String callWebServiceViaPOSTWithRetries(String serviceOperation, JSONObject requestBodyJSON)
    {
        return callWebServiceViaPOSTWithRetries(serviceOperation, requestBodyJSON, null);
    }

    /**
     * Makes up to three attempts. Only the timeout and connection-reset error strings cause
     * another attempt; a JSON reply, null, a session-expired string and any other error string end
     * the loop at once. The value returned is whatever the last attempt produced, so after three
     * timeouts the caller receives the timeout string.
     */
    public static String callWebServiceViaPOSTWithRetries(String serviceOperation, JSONObject requestBodyJSON, MWLogger logger)
    {
        if (App.LogToConsole) {
            Log.d(TAG, "callWebServiceViaPOSTWithRetries()");
        }
        String result = null;
        boolean hasTimeoutError = false;
        boolean hasIOError = false;
        int attemptNum = 0;
        if (logger == null) {
            logger = new MWLogger(false);
        }
        int timeout = DEFAULT_TIMEOUT_DURATION;
        // Read once and used only in the log messages below, not in the request.
        String sessionToken = App.getSessionToken();
        do {
            attemptNum++;
            // Before a retry the timeout grows by one increment and both flags are cleared, so a
            // later attempt is judged only on its own result.
            if (hasTimeoutError || hasIOError) {
                timeout += TIMEOUT_DURATION_INCREMENT;
                logger.logInfo(MWLogSubType.WebServiceDetail, TAG, "callWebServiceViaPOSTWithRetries(): Attempt " + attemptNum + " calling " + serviceOperation + " from session " + sessionToken + " - timeouts increased to " + timeout + "ms");
                hasTimeoutError = false;
                hasIOError = false;
            }
            result = callWebServiceViaPOST(serviceOperation, requestBodyJSON, logger, timeout);
            if (result != null) {
                // After the third timeout the message is worded as a final failure; the flag is
                // still set, but the loop condition stops at three attempts.
                if (result.startsWith(TIMEOUT_ERROR)) {
                    if (attemptNum >= 3) {
                        logger.logError(TAG, "callWebServiceViaPOSTWithRetries(): Connection timed out on attempt " + attemptNum + " for service call " + serviceOperation + " from session " + sessionToken + " - download failed.");
                    } else {
                        logger.logError(TAG, "callWebServiceViaPOSTWithRetries(): Timeout error on attempt " + attemptNum + " of service call " + serviceOperation + " from session " + sessionToken);
                    }
                    hasTimeoutError = true;
                }
                // Checked separately from the timeout case, although a single result can only
                // match one of the two prefixes.
                if (result.startsWith(INPUT_OUTPUT_ERROR)) {
                    if (attemptNum >= 3) {
                        logger.logError(TAG, "callWebServiceViaPOSTWithRetries(): I/O error occurred on attempt " + attemptNum + " for service call " + serviceOperation + " from session " + sessionToken + " - download failed.");
                    } else {
                        logger.logError(TAG, "callWebServiceViaPOSTWithRetries(): I/O error on attempt " + attemptNum + " of service call " + serviceOperation + " from session " + sessionToken);
                    }
                    hasIOError = true;
                }
            }
            //retry calling web service if there is a timeout error or IO error
        } while ((hasTimeoutError || hasIOError) && attemptNum < 3);
        return result;
    }

    /**
     * Makes exactly one HTTPS POST with the given timeout and returns the raw response body, null
     * for an empty body, or an error string. On success it marks the server and internet as
     * reachable; on a generic failure it marks the server unreachable and re-probes the internet,
     * while timeouts and connection resets leave ConnectionInfo untouched.
     */
    static String callWebServiceViaPOST(String serviceOperation, JSONObject requestBodyJSON, MWLogger logger, int timeoutDurationMilliseconds)
    {
        if (logger == null) {
            logger = new MWLogger(false);
        }
        URL url = null;
        BufferedOutputStream requestStream = null;
        HttpsURLConnection urlConnection = null;

        try {
            String requestBody = requestBodyJSON.toString();
            // Encoded to UTF-8 bytes first, so the fixed-length header counts bytes and not
            // characters; a body containing multi-byte characters is longer in bytes than in
            // chars.
            byte[] requestBodyBytes = requestBody.getBytes(StandardCharsets.UTF_8);

            String serviceURL = URLHelper.getMidwifeServiceURL();
            // The operation name is appended directly to the service URL with no separator added.
            url = new URL(serviceURL + serviceOperation);
            long threadID;
            threadID = Thread.currentThread().getId();
            // Tags this thread's socket traffic with the thread ID, truncated to an int.
            TrafficStats.setThreadStatsTag((int) threadID);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(timeoutDurationMilliseconds);
            urlConnection.setReadTimeout(timeoutDurationMilliseconds);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept", "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Fixed-length streaming sends a Content-Length header and writes the body straight to
            // the socket without buffering it in the connection.
            urlConnection.setFixedLengthStreamingMode(requestBodyBytes.length);
            //keep passwords out of the log
            String loggedRequestBody = requestBody;
            // The mask is applied to a copy parsed from the serialized text, so the password in
            // the body that is actually sent is unchanged.
            if (requestBodyJSON.has("password")) {
                JSONObject maskedRequestBodyJSON = new JSONObject(requestBody);
                maskedRequestBodyJSON.put("password", "****");
                loggedRequestBody = maskedRequestBodyJSON.toString();
            }
            // Only the first 1000 characters of the possibly masked body are logged, which keeps
            // large uploads from flooding the log.
            logger.logDebug(MWLogSubType.WebServiceDetail, TAG, "callWebServiceViaPOST(): Sending request " + url + ", requestBodyBytes.length=" + requestBodyBytes.length + ", requestBody=" + loggedRequestBody.substring(0, Math.min(1000, loggedRequestBody.length())));
            requestStream = new BufferedOutputStream(urlConnection.getOutputStream());
            requestStream.write(requestBodyBytes, 0, requestBodyBytes.length);
            requestStream.close(); //must flush or close the writer before the response can be received
            // Nulled so the finally block does not close the stream a second time.
            requestStream = null;

            // For HTTP error statuses getInputStream throws an IOException, which sends control to
            // the generic catch where the error stream is read.
            String response = JavaUtil.getStringFromStream(urlConnection.getInputStream());
            logger.logDebug(MWLogSubType.WebServiceDetail, TAG, "callWebServiceViaPOST(): Checking response");
            // Marked as reachable before the empty check, because even an empty reply proves the
            // server answered.
            connectionToServiceSucceeded();
            // An empty body gives null, which the retry loop does not retry and which most callers
            // treat as a failure.
            if (response == null || response.isEmpty())
            {
                LogUtil.logError(TAG, "callWebServiceViaPOST(): Error - empty response returned by " + serviceOperation);
                return null;
            }
            else
            {
                return response;
            }
        }
        catch (java.net.SocketTimeoutException timeoutException)
        {
            // This literal matches TIMEOUT_ERROR, which is what lets the retry loop recognise it
            // by prefix.
            String errorToReturn = "Error : timeout";
            return errorToReturn;
        }
        catch (Exception e) {

            String errorToReturn = "";
            // A connection reset is logged only as a warning and reported with the I/O error text
            // so the caller can retry; reachability is not updated in this case.
            if (e.getMessage() != null && e.getMessage().contains("I/O error during system call, Connection reset by peer"))
            {
                errorToReturn = "Error : I/O error during system call";
                logger.logWarning(TAG, "callWebServiceViaPOST(): Warning - service call " + serviceOperation + " failed - " + e.getMessage());
            }
            else
            {
                logger.logException(TAG, "callWebServiceViaPOST(): Error calling " + serviceOperation + " - " + e.getMessage(), e);
                boolean sessionHasExpired = false;
                if (urlConnection != null)
                {
                    // The server's error body is logged and searched for "Session has expired" to
                    // pick the session-expired string over the generic one.
                    String errorStream = logger.getStringFromErrorStream(urlConnection.getErrorStream());
                    logger.logErrorFromErrorStream(errorStream);
                    if (errorStream != null && errorStream.contains("Session has expired"))
                    {
                        sessionHasExpired = true;
                    }
                }
                // Runs a synchronous internet probe, so this failure path can block for up to
                // another 1.5 s before returning.
                connectionToServiceFailed(logger);
                if (sessionHasExpired)
                {
                    errorToReturn = SESSION_EXPIRED_ERROR;
                }
                else
                {
                    // The generic form is the prefix, a space and the exception's toString, for
                    // example "Error : java.io.IOException: ..." followed by its message.
                    errorToReturn = ERROR_PREFIX + " " + e;
                }
            }
            return errorToReturn;
        } finally {
            // The request stream is still open only if an exception struck while writing; on the
            // normal path it was closed and nulled above.
            if (requestStream != null) {
                try {
                    requestStream.close();
                } catch (IOException e) {
                    logger.logException(TAG, "callWebServiceViaPOST(): Error closing requestStream - " + e.getMessage(), e);
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Sets both reachability flags to true in the ConnectionInfo row; the finally rolls back an
     * unfinished transaction and closes this thread's Realm instance.
     */
    private static void connectionToServiceSucceeded() {

        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            ConnectionInfo connInfo = getConnectionInfo(realm);
            connInfo.setHasInternetConnection(true);
            connInfo.setIsServerReachable(true);
            realm.commitTransaction();
        } finally {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
    }

    /**
     * Looks up the single ConnectionInfo row with id 1 and creates it when missing, seeding both
     * flags from the device's online state. copyToRealm needs a write transaction, so the method
     * reuses the caller's open transaction or opens and commits its own, and the managed copy it
     * returns is the one that callers modify.
     */
    public static ConnectionInfo getConnectionInfo(Realm realm) {
        ConnectionInfo result = realm.where(ConnectionInfo.class).equalTo("id", 1).findFirst();
        if (result == null) {
            result = new ConnectionInfo();
            boolean isOnline = DeviceUtil.isOnline();
            result.setHasInternetConnection(isOnline);
            result.setIsServerReachable(isOnline);

            if (realm.isInTransaction()) {
                result = realm.copyToRealm(result); //does not work unless in a transaction like this
            } else {
                try {
                    realm.beginTransaction();
                    result = realm.copyToRealm(result);
                    realm.commitTransaction();
                } finally {
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Uses two transactions: the first commits "server unreachable" before the internet probe
     * starts, so that flag is stored even if the probe or the second commit fails. The second
     * transaction is open while the probe runs and stores its result.
     */
    private static void connectionToServiceFailed(MWLogger logger) {
        logger.logInfo(MWLogSubType.WebServiceDetail, TAG, "connectionToServiceFailed()");
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            ConnectionInfo connInfo = getConnectionInfo(realm);
            connInfo.setIsServerReachable(false);
            realm.commitTransaction();
            realm.beginTransaction();
            connInfo.setHasInternetConnection(hasInternetConnection(logger));
            realm.commitTransaction();
        } catch (Exception e) {
            logger.logException(TAG, "connectionToServiceFailed()" + "Error - " + e.getMessage(), e);
        } finally {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
    }

    /**
     * Returns the server number on success, -2 when the reply has an error report, -1 when the
     * transport result is null, and -3 on any exception. A transport error string such as "Error :
     * timeout" is not valid JSON, so parsing it throws and the method returns -3.
     */
    public static int callGetServerNumber(String practiceName)
    {
        try {
            LogUtil.logInformation(MWLogSubType.WebServiceSummary, TAG, "callGetServerNumber(): serviceOperation=GetServerNumber3");
            JSONObject entity = new JSONObject();
            entity.put("practiceName", practiceName);
            entity.put("appName", App.AppContext.getString(R.string.internal_app_name));
            String result = callWebServiceViaPOSTWithRetries("GetServerNumber3", entity);
            if (result != null)
            {
                JSONObject rsp = new JSONObject(result);
                // Stored before the error check, so App.ServerTimezoneOffset is updated, or set to
                // 0 when the field is absent, even when the reply reports an error.
                App.ServerTimezoneOffset = rsp.optDouble("serverTimezoneOffset", 0);
                String errorMessageAndDetails = getErrorReport(rsp);
                if (errorMessageAndDetails == null)
                {
                    int serverNumber = rsp.getInt("GetServerNumber3Result");
                    return serverNumber;
                }
                else
                {
                    LogUtil.logError(TAG, "callGetServerNumber(): Error - " + "GetServerNumber3" + " returned error report.  " + errorMessageAndDetails);
                    return -2;
                }
            }
            return -1;
        } catch (Exception e) {
            LogUtil.logException(TAG, "callGetServerNumber(): Error getting server number of practice - " + e.getMessage(), e);
        }
        return -3;
    }

    /**
     * On success this stores the client ID, a session token that expires two hours from now, the
     * client's creation date and whether it has a newer record, all in App fields. A transport
     * error string fails to parse as JSON, so it ends in the catch and returns false.
     */
    public static boolean callLoginClient(String practiceName, String userName, String password, StringRef errorMessage)
    {
        //returns true if the client was authenticated; on failure the server's error message is put in errorMessage, if given
        try {
            LogUtil.logInformation(MWLogSubType.WebServiceSummary, TAG, "callLoginClient(): serviceOperation=LoginClient3");
            SharedPreferences prefs = App.AppContext.getSharedPreferences("MobileEHRStore", Context.MODE_PRIVATE);
            String installationID = prefs.getString("InstallationID", "");
            JSONArray deviceDetails = getDeviceDetailsJSON();

            JSONObject entity = new JSONObject();
            entity.put("practiceName", practiceName);
            entity.put("appName", App.AppContext.getString(R.string.internal_app_name));
            entity.put("userName", userName);
            entity.put("password", password);
            entity.put("deviceID", installationID);
            entity.put("location", "0.000000-0.000000");
            entity.put("platform", Build.MANUFACTURER + " " + Build.MODEL);
            entity.put("buildVersion", App.getBuildVersion());
            entity.put("friendlyName", DeviceUtil.getFriendlyName());
            entity.put("osType", "Android");
            entity.put("deviceDetails", deviceDetails);

            String result = callWebServiceViaPOSTWithRetries("LoginClient3", entity);
            if (result != null) {
                JSONObject rsp = new JSONObject(result);
                // optBoolean gives false when the field is missing, so a reply without
                // "isAuthenticated" counts as a failed login.
                boolean isAuthenticated = rsp.optBoolean("isAuthenticated");
                if (isAuthenticated) {
                    long clientID = rsp.optLong("clientID");
                    App.setClientUniqueID(clientID);
                    String sessionToken = rsp.optString("sessionToken");
                    // The expiry is computed from the device clock at the moment of login, for
                    // example a login at 10:00 gives an expiry of 12:00.
                    Date sessionExpireDate = new Date(System.currentTimeMillis() + TWO_HOURS_MS);
                    App.setSessionTokenAndExpireDate(sessionToken, sessionExpireDate);
                    JSONArray dynamicResults = rsp.optJSONArray("dynamicResults");
                    // The two values are read from the response's "dynamicResults" array by key,
                    // not from top-level fields.
                    App.ClientCreatedDate = JSONUtil.getDateFromDotNetJSONDictionary(dynamicResults, "clientCreatedDate");
                    App.DoesClientHaveNewerRecord = JSONUtil.getBooleanFromDotNetJSONDictionary(dynamicResults, "doesClientHaveNewerRecord");
                    LogUtil.logInformation(MWLogSubType.WebServiceSummary, TAG, "callLoginClient(): App.ClientCreatedDate=" + App.ClientCreatedDate + ", App.DoesClientHaveNewerRecord=" + App.DoesClientHaveNewerRecord);
                    return true;
                } else {
                    logErrorReportIfAny("callLoginClient()", "LoginClient3", rsp);
                    // The caller's errorMessage is set only when an errorReport object exists; a
                    // missing ErrorMessage inside it sets an empty string.
                    JSONObject errReport = rsp.optJSONObject("errorReport");
                    if (errReport != null) {
                        String errorMessageValue = errReport.optString("ErrorMessage");
                        if (errorMessage != null) {
                            errorMessage.setString(errorMessageValue);
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            LogUtil.logException(TAG, "callLoginClient(): Error logging in - " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns key/value objects describing the device. Decimal values are formatted with Locale.US
     * so the separator is always a point; for example a density of 2.625 becomes "2.63".
     * PhysicalMemory is left out when its value is unknown.
     */
    private static JSONArray getDeviceDetailsJSON() throws JSONException {

        //this is used during login
        //IMPORTANT: if you change anything here, you MUST update getDeviceDetails() below

        JSONArray result = new JSONArray();
        result.put(JSONUtil.createKeyValueObject("OSVersion", android.os.Build.VERSION.RELEASE + ", API " + android.os.Build.VERSION.SDK_INT));
        result.put(JSONUtil.createKeyValueObject("OSName", "Android"));
        result.put(JSONUtil.createKeyValueObject("FullScreenDiagonal", String.format(Locale.US, "%.2f", App.FullScreenDiagonalInInches)));
        result.put(JSONUtil.createKeyValueObject("FullScreenSize", DeviceUtil.getFullScreenSizeFormatted()));
        result.put(JSONUtil.createKeyValueObject("AvailableScreenSize", DeviceUtil.getAvailableScreenSizeFormatted()));
        DisplayMetrics met = App.AppContext.getResources().getDisplayMetrics();
        result.put(JSONUtil.createKeyValueObject("ScreenDensity", String.format(Locale.US, "%.2f", met.density)));
        result.put(JSONUtil.createKeyValueObject("xdpi", String.format(Locale.US, "%.2f", met.xdpi)));
        result.put(JSONUtil.createKeyValueObject("ydpi", String.format(Locale.US, "%.2f", met.ydpi)));

        String physicalMemory = DeviceUtil.getTotalSystemMemoryAsString();
        if (physicalMemory != null) {
            result.put(JSONUtil.createKeyValueObject("PhysicalMemory", physicalMemory + ""));
        }
        result.put(JSONUtil.createKeyValueObject("VMTotalMemory", DeviceUtil.getCurrentTotalMemoryOfVM() + ""));
        result.put(JSONUtil.createKeyValueObject("VMFreeMemory", DeviceUtil.getCurrentFreeMemoryOfVM() + ""));
        result.put(JSONUtil.createKeyValueObject("SERIAL", Build.SERIAL));
        String ANDROID_ID = DeviceUtil.getAndroidID();
        result.put(JSONUtil.createKeyValueObject("ANDROID_ID", ANDROID_ID));
        result.put(JSONUtil.createKeyValueObject("isGooglePlayServicesAvailable", DeviceUtil.getGooglePlayServicesAvailabilityDescription()));

        return result;
    }

    /**
     * Builds a two-line plain-text summary of the device and installation that
     * sendCriticalExceptionEmail places between the message and the stack trace.
     */
    private static String getDeviceDetails() {

        //this is used during exception reports
        //IMPORTANT: If you change anything here, you MUST update getDeviceDetailsJSON() above

        String result = "OSVersion = " + android.os.Build.VERSION.RELEASE + " API " + android.os.Build.VERSION.SDK_INT +
        ", Manufacturer = " + Build.MANUFACTURER +
        ", Brand = " + Build.BRAND +
        ", Model = " + Build.MODEL + ", FriendlyDeviceName = " + DeviceUtil.getFriendlyName() + "\n" +
        "InstallationID = " + getInstallationID() +
                ", ANDROID_ID = " + DeviceUtil.getAndroidID();
        return result;
    }

    /**
     * Reads from Store rather than from SharedPreferences; a missing ID gives null, which string
     * concatenation renders as "null".
     */
    private static String getInstallationID() {
        return Store.getStore().getString("InstallationID", null);
    }


    /**
     * Starts a session for a client without credentials, using only the practice name and device
     * details. Success means the reply has no error report, in which case the session token and a
     * two-hour expiry are stored; an error report is written only to the console log, and a
     * transport error string fails JSON parsing and returns false.
     */
    public static boolean callLoginNewClient(String practiceName)
    {
        try {
            LogUtil.logInformation(MWLogSubType.WebServiceSummary, TAG, "callLoginNewClient(): serviceOperation=LoginNewClient3");
            SharedPreferences prefs = App.AppContext.getSharedPreferences("MobileEHRStore", Context.MODE_PRIVATE);
            String installationID = prefs.getString("InstallationID", "");
            JSONArray deviceDetails = getDeviceDetailsJSON();
            JSONObject entity = new JSONObject();
            entity.put("practiceName", practiceName);
            entity.put("appName", App.AppContext.getString(R.string.internal_app_name));
            entity.put("deviceID", installationID);
            entity.put("location", "0.000000-0.000000");
            entity.put("platform", Build.MANUFACTURER + " " + Build.MODEL);
            entity.put("buildVersion", App.getBuildVersion());
            entity.put("friendlyName", DeviceUtil.getFriendlyName());
            entity.put("osType", "Android");
            entity.put("deviceDetails", deviceDetails);
            String result = callWebServiceViaPOSTWithRetries("LoginNewClient3", entity);
            if (result != null) {
                JSONObject rsp = new JSONObject(result);
                String errorMessageAndDetails = getErrorReport(rsp);
                if (TextUtils.isEmpty(errorMessageAndDetails)) {
                    String sessionToken = rsp.optString("sessionToken");
                    Date sessionExpireDate = new Date(System.currentTimeMillis() + TWO_HOURS_MS);
                    App.setSessionTokenAndExpireDate(sessionToken, sessionExpireDate);

                    return true;
                } else {
                    if (App.LogToConsole) {Log.e(TAG, "callLoginNewClient(): LoginNewClient3 returned error report.  " + errorMessageAndDetails);}
                }
            }
            return false;
        } catch (Exception e) {
            LogUtil.logException(TAG, "callLoginNewClient(): Error logging in new client - " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Does nothing when a background task is already loading or syncing. Otherwise it checks
     * login, session token and connectivity, then queues an UPLOAD_DATA task while new-client data
     * is being submitted or a NORMAL_SYNC task otherwise. A failed check throws MEHRException,
     * which goes to handlesError and is then emailed together with the shared log buffer.
     */
    public static void normalSync(HandlesProgress handlesProgress, HandlesError handlesError)
    {
        if (App.isLoadingOrSyncing()) {
            LogUtil.logWarning(TAG, "normalSync(): App.isLoadingOrSyncing() == true.  Some background task is uploading, downloading, saving, or loading data, so NORMAL_SYNC not submitted.");
            return;
        }
        MWLogger logger = getLogger();
        logger.logInfo(MWLogSubType.WebServiceSummary, TAG, "normalSync(): Beginning Normal Sync");
        try {
            if (App.CurrentClient == null) {
                throw new MEHRException("User not logged in.");
            }
            if (TextUtils.isEmpty(App.getSessionToken())) {
                throw new MEHRException("Could not obtain session token.");
            }
            if (!DeviceUtil.isOnline()) {
                throw new MEHRException("No internet connection.");
            }
            // The pending transaction count is only logged here; the queued task does the actual
            // upload.
            int transCount = ManagedObjectContext.getTransactionObjectsCount();
            logger.logInfo(MWLogSubType.WebServiceSummary, TAG, "normalSync(): preparing to upload " + transCount + " recs");
            //submit the sync task to the task queue
            Task.Name taskName = Task.Name.NORMAL_SYNC;
            if (App.SubmittingNewClientData) {
                taskName = Task.Name.UPLOAD_DATA;
            }
            Task task = Task.getTask(taskName);
            // The progress view shows the task's title before submission, so it is visible even if
            // the task starts at once.
            if (handlesProgress != null) {
                handlesProgress.showProgressView(task.getProgressTitle());
            }
            BackgroundTaskRunner.submitTask(task);
        } catch (Exception e) {
            logger.logException(TAG, "normalSync(): Error - " + e.getMessage(), e);
            try {
                handlesError.handleError("Error in syncing data with server.", e, TAG, "normalSync()");
                reportError(logger.getLogBuffer().toString(), e);
            } catch (Exception e1) {
                // A failure while reporting is logged only, so normalSync itself never throws.
                logger.logException(TAG, "normalSync(): Error reporting an exception - " + e1.getMessage(), e1, true);
            }
        }
    }

    /**
     * Sends the error email on a new thread when called on the main thread, because the send is a
     * blocking network call; on any other thread it sends inline.
     */
    public static void reportError(String detailedMessage, Throwable exception) {

        if (App.LogToConsole) {Log.d(TAG, "reportError()");}
        if (Util.isMainThread()) {
            //send the report off the main thread
            Runnable errorRunnable = new Runnable() {
                public void run() {

                    android.os.Process.setThreadPriority(-1);
                    sendCriticalExceptionEmail(detailedMessage, exception);
                }
            };
            Thread th = new Thread(errorRunnable);
            th.start();
        } else {
            sendCriticalExceptionEmail(detailedMessage, exception);
        }
    }

    /**
     * The body is the caller's message, the device summary, a row of asterisks and the formatted
     * stack trace. Failures are logged and not rethrown, so reporting an error cannot raise
     * another one.
     */
    public static void sendCriticalExceptionEmail(String detailedMessage, Throwable exception) {

        if (App.LogToConsole) {Log.d(TAG, "sendCriticalExceptionEmail()");}
        try {
            String strTrace = LogUtil.formatStackTrace(exception);
            sendEmail(null, App.AppContext.getString(R.string.support_email_address),
                    "Critical Exception in Android " + App.AppContext.getString(R.string.displayed_app_name) + " v" + App.getBuildVersion(),
                    detailedMessage + "\n" + getDeviceDetails() + "\n*******\n" + strTrace + "\n");
        } catch (Exception e) {
            LogUtil.logException(TAG, "sendCriticalExceptionEmail(): Error sending Critical Exception email - " + e.getMessage(), e);
        }
    }

    /**
     * Asks the server whether the file's asset was stored with the given size and returns the
     * asset URL only when the server confirms it and the URL contains ".com"; otherwise it returns
     * null. A null or error reply throws MEHRException, with " - No Internet Connection" appended
     * when the device is offline after the call.
     */
    public static String verifyAssetUploaded(File file, FileToUpload fileToUpload, String attributeName) throws JSONException
    {
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }
        if (fileToUpload == null) {
            throw new IllegalArgumentException("fileToUpload is null");
        }
        if (TextUtils.isEmpty(attributeName)) {
            throw new IllegalArgumentException("attributeName is empty");
        }
        // The size is sent as a decimal string of the file's byte length, for example "204800".
        String assetSize = String.format(Locale.US, "%d", file.length());
        SharedPreferences appStore = App.AppContext.getSharedPreferences("MobileEHRStore", Context.MODE_PRIVATE);
        String installationID = appStore.getString("InstallationID", "");

        JSONObject entity = new JSONObject();
        entity.put("uniqueID", fileToUpload.uniqueID);
        entity.put("practiceName", App.PracticeName);
        entity.put("objectName", fileToUpload.className);
        entity.put("attributeName", attributeName);
        entity.put("assetSize", assetSize);
        entity.put("deviceID", installationID);
        entity.put("sessionToken", App.getSessionToken());
        entity.put("appName", App.AppContext.getString(R.string.internal_app_name));
        getLogger().logInfo(MWLogSubType.WebServiceSummary, TAG, "verifyAssetUploaded(): " + fileToUpload.filename + ", fileToUpload.uniqueID=" + fileToUpload.uniqueID + ", assetSize=" + assetSize);

        String rspStr = callWebServiceViaPOSTWithRetries("VerifyAssetUploaded", entity, getLogger());

        String connectionStatusMessage;
        if (!DeviceUtil.isOnline()) {
            connectionStatusMessage = " - No Internet Connection";
        } else {
            connectionStatusMessage = "";
        }
        if (rspStr == null) {
            throw new MEHRException("VerifyAssetUploaded failed.  Response empty." + connectionStatusMessage);
        } else if (rspStr.startsWith(ERROR_PREFIX)) {
            throw new MEHRException("VerifyAssetUploaded failed.  " + rspStr + connectionStatusMessage);
        } else {
            JSONObject rsp = new JSONObject(rspStr);
            boolean uploadCompleted = rsp.optBoolean("VerifyAssetUploadedResult");
            if (uploadCompleted) {
                String assetURL = rsp.optString("assetURL");
                if (assetURL.contains(".com")) {
                    return assetURL;
                }
            }
        }
        return null;
    }

    /**
     * Uploads a file as one multipart/form-data POST and returns the asset URL parsed out of the
     * reply. An empty file returns null without any network call; every failure after the size
     * check is wrapped in a MEHRException that carries the original cause.
     */
    public static String uploadDataFile(File file, FileToUpload fileToUpload, String attributeName) throws FileNotFoundException
    {
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }
        if (!file.exists()) {
            throw new FileNotFoundException("file does not exists : " + file.getName() + ", path=" + file.getPath());
        }
        if (fileToUpload == null) {
            throw new IllegalArgumentException("fileToUpload is null");
        }
        if (TextUtils.isEmpty(attributeName)) {
            throw new IllegalArgumentException("attributeName is empty");
        }
        MWLogger logger = getLogger();
        if (file.length() == 0) {
            logger.logWarning(TAG, "uploadDataFile(): Warning - file is empty so nothing uploaded.  Path=" + file.getPath());
            return null;
        }
        String assetSize = String.format(Locale.US, "%d", file.length());
        URL url;

        final String BOUNDARYVALUE = "0xKhTmLbOuNdArY";
        long uniqueID = DataLayerHelper.generateUniqueID();
        // The closing marker embeds a freshly generated unique ID, so an ID of 42 gives
        // "--0xKhTmLbOuNdArY-42--"; the same text is also sent as the "endBoundry" form field.
        String endBoundry = String.format(Locale.US, "--%s-%d--", BOUNDARYVALUE, uniqueID); //--0xKhTmLbOuNdArY-0123456789--
        String CRLF = "\r\n";
        String contentType = String.format(Locale.US, "multipart/form-data; boundary=%s", BOUNDARYVALUE);

        StringBuilder requestBodyFirst = new StringBuilder("");
        StringBuilder requestBodyLast = new StringBuilder("");
        // Fields are written in HashMap iteration order, which need not match the order of the put
        // calls.
        HashMap<String, String> formData = new HashMap<String, String>(6);
        formData.put("uniqueID", String.format(Locale.US, "%d", fileToUpload.uniqueID));
        formData.put("practiceName", JavaUtil.extractAlphaNumericCharacters(App.PracticeName));
        formData.put("objectName", fileToUpload.className);
        formData.put("attributeName", attributeName);
        formData.put("endBoundry", endBoundry);
        formData.put("assetSize", assetSize);

        // Each form field becomes a boundary line, a Content-Disposition header, a blank line and
        // the value line.
        for (String key : formData.keySet()) {
            requestBodyFirst.append(String.format(Locale.US, "--%s" + CRLF, BOUNDARYVALUE));
            requestBodyFirst.append(String.format(Locale.US, "Content-Disposition: form-data; name=\"%s\"" + CRLF + CRLF, key));
            requestBodyFirst.append(String.format(Locale.US, "%s" + CRLF, formData.get(key)));
        }
        // The file part's headers come last in the header block, so the raw file bytes follow
        // directly after them.
        requestBodyFirst.append(String.format(Locale.US, "--%s" + CRLF, BOUNDARYVALUE));
        requestBodyFirst.append(String.format(Locale.US, "Content-Disposition: form-data; name=\"fileparam\"; filename=\"%s\"" + CRLF, file.getName()));
        requestBodyFirst.append("Content-Type: image/png" + CRLF + CRLF); //TODO:  could also be audio/ogg or video/ogg

        requestBodyLast.append(CRLF);
        requestBodyLast.append(endBoundry);
        requestBodyLast.append(CRLF);
        final byte[] requestBodyHeaderBytes = requestBodyFirst.toString().getBytes(StandardCharsets.UTF_8);
        final byte[] requestBodyFooterBytes = requestBodyLast.toString().getBytes(StandardCharsets.UTF_8);
        // The exact length must be known before streaming; for example a 500-byte header, a
        // 1,000,000-byte file and a 40-byte footer give 1,000,540.
        long contentLength = requestBodyHeaderBytes.length + file.length() + requestBodyFooterBytes.length;
        long maxContentLength = 920000000L;
        // The limit keeps contentLength far below Integer.MAX_VALUE, so the (int) cast for
        // fixed-length streaming below cannot overflow.
        if (contentLength > maxContentLength) {
            throw new MEHRException("uploadDataFile() failed.  Data too large: " + contentLength);
        }

        BufferedOutputStream requestStream = null;
        HttpsURLConnection urlConnection = null;

        BufferedInputStream bufferedFileInputStream = null;
        String result = null;
        // CookieHandler.setDefault is process-wide, so for the duration of the upload every
        // connection in the app uses the accept-nothing manager; the previous handler is restored
        // in the finally block.
        CookieHandler defaultCookieHandler = CookieHandler.getDefault();
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_NONE);
        CookieHandler.setDefault(cookieManager);
        try
        {
            logger.logDebug(MWLogSubType.WebServiceSummary, TAG, "uploadDataFile(): serviceOperation=UploadDataFile, file=" + file.getName());
            String serviceURL = URLHelper.getMidwifeServiceURL();
            url = new URL(serviceURL + "UploadDataFile");
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            // A fixed 10 s connect and read timeout applies, and there is no retry for this
            // upload.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", contentType);
            urlConnection.setFixedLengthStreamingMode((int) contentLength);
            requestStream = new BufferedOutputStream(urlConnection.getOutputStream());
            requestStream.write(requestBodyHeaderBytes, 0, requestBodyHeaderBytes.length);
            bufferedFileInputStream = new BufferedInputStream(new FileInputStream(file)); //TODO: replace with a class that has the readLine method

            // The file is copied through a 16 KB buffer, so it is never held in memory all at
            // once.
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = bufferedFileInputStream.read(buffer)) != -1)
            {
                requestStream.write(buffer, 0, count);
            }
            requestStream.write(requestBodyFooterBytes, 0, requestBodyFooterBytes.length);
            requestStream.close();
            requestStream = null;

            logger.logInfo(MWLogSubType.WebServiceDetail, TAG, "uploadDataFile(): sending request - " + url + " for file " + file.getName() + ", attributeName " + attributeName);
            String response = JavaUtil.getStringFromStream(urlConnection.getInputStream());

            logger.logDebug(MWLogSubType.WebServiceDetail, TAG, "uploadDataFile(): HTTP response : " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
            // Error statuses make getInputStream throw earlier, so this branch logs only non-200
            // codes that still returned a body.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                logger.logErrorStreamOfConnection(urlConnection);
            }

            if (response == null || response.isEmpty()) {
                throw new MEHRException("Empty response string returned by " + "UploadDataFile");
            }
            else
            {
                logger.logDebug(MWLogSubType.WebServiceDetail, TAG, "UploadDataFile response string=" + response);
                // The reply is searched case-insensitively for "error:" and the "</string>" end
                // tag; when both occur, the text between them becomes the exception message, so
                // "<string>Error: bad</string>" throws "Error: bad".
                String lowerResponse = response.toLowerCase();
                int indexOfStrEnd = lowerResponse.indexOf("</string>");
                String ERROR_LABEL = "error:";
                int errorLabelIndex = lowerResponse.indexOf(ERROR_LABEL);
                if (errorLabelIndex > -1 && indexOfStrEnd > -1) {
                    String msg = response.substring(errorLabelIndex, indexOfStrEnd);
                    throw new MEHRException(msg);
                }
                //the uploaded asset URL starts with the server's URL and ends before </string>
                String urlOnlyMinusPort = URLHelper.getURLOnlyMinusPort().toLowerCase();
                logger.logDebug(MWLogSubType.WebServiceDetail, TAG, "uploadDataFile(): urlOnlyMinusPort=" + urlOnlyMinusPort);
                int indexOfHttp = lowerResponse.lastIndexOf("http://" + urlOnlyMinusPort);
                if (indexOfHttp == -1) {
                    indexOfHttp = lowerResponse.indexOf("https://" + urlOnlyMinusPort);
                }
                if (indexOfHttp > -1 && indexOfStrEnd > -1) {
                    result = response.substring(indexOfHttp, indexOfStrEnd);
                } else {
                    throw new MEHRException("Unable to parse response.");
                }
            }
        }
        catch (Exception e)
        {
            // When the device is offline the logged message is replaced with "No Internet
            // Connection", but the thrown exception still wraps the original cause.
            String errorMessage;
            if (!DeviceUtil.isOnline()) {
                errorMessage = "No Internet Connection";
            } else {
                errorMessage = e.getMessage();
            }
            logger.logException(TAG, "uploadDataFile(): Error calling " + "UploadDataFile" + " - " + errorMessage, e);
            if (urlConnection != null)
            {
                logger.logErrorStreamOfConnection(urlConnection);
            }
            MEHRException ex = new MEHRException("uploadDataFile(): Error calling UploadDataFile", e);
            throw ex;
        }
        finally {
            // Streams are closed and the connection dropped on every path; the request stream is
            // non-null here only if writing failed.
            if (bufferedFileInputStream != null)
            {
                try {
                    bufferedFileInputStream.close();
                } catch (IOException e) {
                    logger.logException(TAG, "uploadDataFile(): Error closing bufferedFileInputStream - " + e.getMessage(), e);
                }
            }
            if (requestStream != null)
            {
                try {
                    requestStream.close();
                } catch (IOException e) {
                    logger.logException(TAG, "uploadDataFile(): Error closing requestStream - " + e.getMessage(), e);
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // Restored last, after the connection is closed, so no request from this upload runs
            // under the caller's handler.
            CookieHandler.setDefault(defaultCookieHandler);
        }

        return result;
    }



    //requestBodyJSON format is { "sessionToken" : sessionToken, "appName" : appName, "firebaseInstanceToken" : instanceToken }
    public static void callSaveFirebaseInstanceToken(String firebaseInstanceToken)
    {
        // Sends the push token only when it is non-null, a client ID exists and a session token is
        // available; each skip is logged and returns without a call. Only the first 10 characters
        // of the token are logged, and the server's reply is not checked.
        if (firebaseInstanceToken == null) {
            LogUtil.logInformation(TAG, "callSaveFirebaseInstanceToken(): skipped - token is null");
            return;
        }
        LogUtil.logInformation(MWLogSubType.WebServiceSummary, TAG, "callSaveFirebaseInstanceToken(): started - token starts with " + (firebaseInstanceToken.length() > 10 ? firebaseInstanceToken.substring(0,10) : firebaseInstanceToken));
        if (App.getClientUniqueID() == null) {
            LogUtil.logInformation(TAG, "callSaveFirebaseInstanceToken(): skipped - user is not logged in as an existing client");
            return;
        }
        if (TextUtils.isEmpty(App.getSessionToken())) {
            LogUtil.logWarning(TAG, "callSaveFirebaseInstanceToken(): failed - could not obtain a sessionToken");
            return;
        }
        try {
            JSONObject entity = new JSONObject();
            entity.put("sessionToken", App.getSessionToken());
            entity.put("appName", App.AppContext.getString(R.string.internal_app_name));
            entity.put("firebaseInstanceToken", firebaseInstanceToken);
            callWebServiceViaPOSTWithRetries("SaveFirebaseInstanceToken", entity);
            LogUtil.logInformation(MWLogSubType.WebServiceSummary, TAG, "callSaveFirebaseInstanceToken(): finished");
        } catch (Exception e) {
            LogUtil.logException(TAG, "callSaveFirebaseInstanceToken(): Error calling SaveFirebaseInstanceToken - " + e.getMessage(), e);
        }
    }

    /**
     * Builds the compressed body for a transaction or MLog upload task and writes the number of
     * entries into outCount. The operation name picks the data source, and any other operation
     * throws IllegalArgumentException.
     */
    public static JSONObject buildRequestBodyForTask(Task task, String taskSessionToken, IntRef outCount) throws JSONException, IOException {
        JSONObject requestBodyJSON = null;
        if (task == null) {
            throw new IllegalArgumentException("task argument cannot be null");
        }
        if (TextUtils.isEmpty(taskSessionToken)) {
            throw new IllegalArgumentException("taskSessionToken cannot be empty");
        }
        String serviceOperation = task.getServiceOperation();
        if (serviceOperation.equals("ReceiveTransactions2C")) {
            requestBodyJSON = new JSONObject();
            requestBodyJSON.put("sessionToken", taskSessionToken);

            // Transaction-log uploads mark the batch as "L"; other ReceiveTransactions2C tasks
            // send "1".
            String isLastBatch = "1";
            if (task.getName() == Task.Name.UPLOAD_TRANSACTION_LOG) {
                isLastBatch = "L";
            }
            requestBodyJSON.put("isLastBatch", isLastBatch);

            if (task.getName() == Task.Name.UPLOAD_TRANSACTION_LOG) {
                //generate a transaction entry with all of the log messages and clear the log buffer
                TransactionEntry logTransactionEntry = LogUtil.prepareLogMessagesTransactionEntry(getLogger().getLogBuffer().toString());
                // The log entry is queued before the copy below so it is included in this body,
                // and the buffer is cleared only after it has been queued.
                ManagedObjectContext.addTransactionObject(logTransactionEntry);
                getLogger().clearLogBuffer();
            }
            List<TransactionEntry> actualTransactionBlock = ManagedObjectContext.getTransactionObjectsCopy();
            JSONArray transJSON = JSONUtil.convertCollectionToJSONArray(actualTransactionBlock);
            // Counts entries in the JSON array, not bytes, so a block of 12 transactions reports
            // 12.
            outCount.setInt(transJSON.length());
            JSONObject transObj = new JSONObject();
            transObj.put("trans", transJSON);
            IntRef refCompressedLen = new IntRef(0);
            byte[] compressedByteArr = compress(transObj, refCompressedLen);
            // "blob" carries the Base64 text of the LZ4-compressed JSON, and "len" carries the
            // uncompressed UTF-8 byte length written by compress.
            requestBodyJSON.put("blob", Base64.encodeToString(compressedByteArr, Base64.DEFAULT));
            requestBodyJSON.put("len", refCompressedLen.getInt());
        } else if (serviceOperation.equals("UploadMLogsC")) {

            requestBodyJSON = new JSONObject();
            requestBodyJSON.put("sessionToken", taskSessionToken);
            requestBodyJSON.put("isLastBatch", "1");
            // Uses a copy of the stored MLogs, so the data sent is fixed at this moment even if
            // new logs arrive later.
            List<MLog> actualTransactionBlock = LogUtil.getMLogsCopy();
            JSONArray transJSON = JSONUtil.convertCollectionToJSONArray(actualTransactionBlock);
            outCount.setInt(transJSON.length());
            JSONObject transObj = new JSONObject();
            transObj.put("trans", transJSON);
            IntRef refCompressedLen = new IntRef(0);
            byte[] compressedByteArr = compress(transObj, refCompressedLen);
            requestBodyJSON.put("blob", Base64.encodeToString(compressedByteArr, Base64.DEFAULT));
            requestBodyJSON.put("len", refCompressedLen.getInt());

        } else {
            throw new IllegalArgumentException("Unexpected serviceOperation '" + serviceOperation + "'");
        }
        return requestBodyJSON;
    }

    public static void uploadLog(String sessionToken, MWLogger logger) {
        uploadLog(sessionToken, logger, null);
    }

    /**
     * Sends the log buffer in pieces of at most 40,000 characters, cutting each at its last
     * newline. For example, with 95,000 characters and the last newline of the first slice at
     * index 39,950, the first batch is 39,951 characters. A slice with no newline after position 0
     * is sent whole, and the loop stops once 2 or fewer characters remain, which stay in the
     * buffer.
     */
    public static void uploadLog(String sessionToken, MWLogger logger, ProgressHandler progressHandler) {

    	//upload the log buffer in batches of at most 40,000 characters, split at line ends
        logger.logDebug(MWLogSubType.WebServiceDetail, TAG, "uploadLog()");
        String serviceOperation = Task.getTask(Task.Name.UPLOAD_TRANSACTION_LOG).getServiceOperation();
        StringBuilder logBuffer = logger.getLogBuffer();
    	int batchLength;
    	String batch;
    	int batchNum = 0;
    	do {
            batchLength = Math.min(logBuffer.length(), 40000);
            batch = logBuffer.substring(0, batchLength);
            int indexOfLastNewline = batch.lastIndexOf("\n");
            if (indexOfLastNewline > 0) {
                batch = batch.substring(0, indexOfLastNewline + 1);
                batchLength = batch.length();
            }

            batchNum++;
            LogUtil.logDebug(MWLogSubType.WebServiceDetail, TAG, "uploadLog(): Uploading log batch " + batchNum + ", length=" + batchLength + " out of logBuffer.length()=" + logBuffer.length());
            uploadLogBatch(serviceOperation, sessionToken, batch);
            // The sent text is removed from the buffer even when its upload failed, because
            // uploadLogBatch has already requeued it as a transaction entry.
            logBuffer.delete(0, batchLength);
            if (progressHandler != null)
            {
                progressHandler.updateProgress(batchNum, null, null);
            }
        }
        while (logBuffer.length() > 2);
    }

    /**
     * Batches shorter than 3 characters are skipped, which matches the loop's stopping point in
     * uploadLog.
     */
    private static void uploadLogBatch(String serviceOperation, String sessionToken, String batch)
    {
        if (batch == null || batch.length() < 3) {
            return;
        }

        TransactionEntry logTransactionEntry = null;
        try {
            JSONObject requestBodyJSON = new JSONObject();
            requestBodyJSON.put("sessionToken", sessionToken);
            // Each log batch is marked "L", the same marker buildRequestBodyForTask uses for
            // transaction-log uploads.
            requestBodyJSON.put("isLastBatch", "L");
            logTransactionEntry = LogUtil.prepareLogMessagesTransactionEntry(batch);

            List<TransactionEntry> actualTransactionBlock = new ArrayList<>();
            actualTransactionBlock.add(logTransactionEntry);
            JSONArray transJSON = JSONUtil.convertCollectionToJSONArray(actualTransactionBlock);

            JSONObject transObj = new JSONObject();
            transObj.put("trans", transJSON);
            IntRef refCompressedLen = new IntRef(0);
            byte[] compressedByteArr = compress(transObj, refCompressedLen);
            requestBodyJSON.put("blob", Base64.encodeToString(compressedByteArr, Base64.DEFAULT));
            requestBodyJSON.put("len", refCompressedLen.getInt());

            // Empty and error replies are turned into exceptions, so every failure ends in the
            // catch, which requeues the entry.
            String result = callWebServiceViaPOSTWithRetries(serviceOperation, requestBodyJSON);
            if (TextUtils.isEmpty(result)) {
                throw new MEHRException("empty response from " + serviceOperation);
            } else if (result.startsWith(ERROR_PREFIX)) {
                throw new MEHRException("error response from " + serviceOperation + " - " + result);
            }

        } catch (Exception e) {

            LogUtil.logException(TAG, "uploadLogBatch(): Error uploading log messages : " + e.getMessage(), e);
            //restore log transaction entry so it is not lost
            ManagedObjectContext.addTransactionObject(logTransactionEntry);
        }
    }


    /**
     * Returns the LZ4 block-format compression of the JSON text's UTF-8 bytes and writes the
     * uncompressed byte count into outUncompressedLength; a null object returns null and leaves
     * that count unchanged.
     */
    public static byte[] compress(JSONObject transObj, IntRef outUncompressedLength) throws IOException {

        byte[] compressedByteArr = null;
        if (transObj == null) {
            LogUtil.logWarning(TAG, "compress(): Warning - transObj argument is empty");
            return compressedByteArr;
        }
        if (App.LogToConsole) {android.util.Log.d(TAG, "compress(): start");}
        LogUtil.logMemory(TAG, "compress()");

        byte[] uncompressedByteArr = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        BlockLZ4CompressorOutputStream blockLZ4CompressorOutputStream = null;
        try {
            String jsonText = transObj.toString();
            uncompressedByteArr = jsonText.getBytes("UTF-8");
            byteArrayOutputStream = new ByteArrayOutputStream();
            blockLZ4CompressorOutputStream = new BlockLZ4CompressorOutputStream(byteArrayOutputStream);
            blockLZ4CompressorOutputStream.write(uncompressedByteArr);
            // Closing finishes the compressed block and writes it into the byte stream, so
            // toByteArray must come after this call.
            blockLZ4CompressorOutputStream.close();
            // Set only after compression succeeded, so a failure leaves the caller's count at its
            // previous value.
            outUncompressedLength.setInt(uncompressedByteArr.length);
            compressedByteArr = byteArrayOutputStream.toByteArray();
        } finally {
            if (blockLZ4CompressorOutputStream != null) {
                try {
                    blockLZ4CompressorOutputStream.close();
                } catch (IOException e) {
                    LogUtil.logException(TAG, "compress(): Error closing blockLZ4CompressorOutputStream - " + e.getMessage(), e);
                }
            }
            if (App.LogToConsole) {android.util.Log.d(TAG, "compress(): end");}
        }
        return compressedByteArr;
    }


    //MLOGS

    public static void uploadMLogsFromRealm(Task task, String clientSessionToken, IntRef outCount) throws JSONException, IOException {

        // A null outCount is replaced by a local counter seeded from the stored MLog count, so
        // such a caller cannot read the result. A count of zero returns without opening Realm;
        // otherwise the counter is reset and then rises by each batch actually uploaded.
        if (outCount == null) {
            outCount = new IntRef(LogUtil.getMLogsCount());
        }
        if (outCount.getInt() == 0) {
            return;
        }
        LogUtil.logDebug(MWLogSubType.WebServiceSummary, TAG, "uploadMLogsFromRealm(): Uploading " + outCount.getInt() + " MLogs to server.");
        outCount.setInt(0);
        Realm realm = Realm.getDefaultInstance();
        try {
            // Refreshes this instance so rows committed on other threads are visible to the
            // queries below.
            realm.refresh();

            //FIRST: we group the logs by sessionToken
            RealmResults<MLog> distinctLogSessions = realm.where(MLog.class).distinct("sessionToken").sort("date").findAll();
            // distinct returns one representative row per sessionToken, including one for rows
            // whose token is null.
            if (distinctLogSessions.size() > 1) {
                LogUtil.logInformation(MWLogSubType.WebServiceSummary, TAG, "uploadMLogsFromRealm(): Found " + distinctLogSessions.size() + " distinct SessionTokens in MLogs.  Uploading them in separate batches.");
            }
            //for each distinct log sessionToken
            for (MLog dist : distinctLogSessions) {
                String logSessionToken = dist.getSessionToken(); //this could be null
                //SECOND: we get a count of all rows with the logSessionToken
                long mlogsCountForSession = realm.where(MLog.class).equalTo("sessionToken", logSessionToken).sort("date").count();

                long rowsUploadedTotal = 0;
                // Each pass takes the oldest 5,000 logs for the session; because uploaded rows are
                // deleted, the next pass starts at the front again. For example, 12,000 logs go up
                // as 5,000, 5,000 and 2,000. A failed batch throws out of the method, so rows from
                // earlier batches stay deleted while the rest remain stored.
                while (rowsUploadedTotal < mlogsCountForSession) {
                    //THIRD: upload the first batch of up to 5,000 logs with the logSessionToken; uploaded logs are cleared, so the next batch starts at the front
                    OrderedRealmCollectionSnapshot<MLog> mlogsSnapshot = realm.where(MLog.class).equalTo("sessionToken", logSessionToken).sort("date").limit(5000).findAll().createSnapshot();
                    LogUtil.logDebug(MWLogSubType.WebServiceDetail, TAG, "uploadMLogsFromRealm(): Uploading " + mlogsSnapshot.size() + " MLogs in batch for SessionToken '" + logSessionToken + "'");

                    String taskSessionToken;
                    if (logSessionToken != null) {
                        taskSessionToken = logSessionToken;
                    } else { //fall back to the client's sessionToken when the log has none
                        taskSessionToken = clientSessionToken;
                    }
                    // Each session's logs are sent under that session's own token, so logs from an
                    // older session are not attributed to the current one.
                    JSONObject requestBodyJSON = buildUploadMLogsRequestBody(task, taskSessionToken, mlogsSnapshot);

                    String result = callWebServiceViaPOSTWithRetries(task.getServiceOperation(), requestBodyJSON);
                    if (TextUtils.isEmpty(result)) {
                        throw new MEHRException("empty response from " + task.getServiceOperation());
                    } else if (result.startsWith(ERROR_PREFIX)) {
                        throw new MEHRException("error response from " + task.getServiceOperation() + " - " + result);
                    } else {
                        int rowsJustUploaded = mlogsSnapshot.size();
                        rowsUploadedTotal += rowsJustUploaded;
                        outCount.setInt(outCount.getInt() + rowsJustUploaded);
                        // Rows are deleted only after the server accepted the batch; the snapshot
                        // keeps the set fixed even as deletion changes the live results.
                        LogUtil.clearMLogs(mlogsSnapshot);
                        LogUtil.logDebug(MWLogSubType.WebServiceDetail, TAG, "uploadMLogsFromRealm(): Uploaded " + rowsJustUploaded + " MLogs to server.  Remaining MLogs=" + (mlogsCountForSession - rowsUploadedTotal));
                    }
                }
            }
        } finally {
            // Closed on success and on failure, because the exceptions above propagate to the
            // caller.
            realm.close();
        }
    }

    private static boolean existsMLogsForSessionToken(String sessionToken, Realm realm)
    {
        // limit(1) stops the count at the first match, so the result says only whether any row
        // exists.
        long count = realm.where(MLog.class).equalTo("sessionToken", sessionToken).limit(1).count();
        boolean result = count > 0;
        return result;
    }

    /**
     * Builds the same body shape as buildTransactionBody's MLog branch, but from the given
     * snapshot, and always marks the batch "1". The task is only checked for null and does not
     * affect the content.
     */
    public static JSONObject buildUploadMLogsRequestBody(Task task, String taskSessionToken, OrderedRealmCollectionSnapshot<MLog> mlogsSnapshot) throws JSONException, IOException {

        if (task == null) {
            throw new IllegalArgumentException("task argument cannot be null");
        }
        if (TextUtils.isEmpty(taskSessionToken)) {
            throw new IllegalArgumentException("taskSessionToken cannot be empty");
        }
        if (mlogsSnapshot == null) {
            throw new IllegalArgumentException("mlogsSnapshot cannot be null");
        }

        JSONObject requestBodyJSON = new JSONObject();
        JSONArray mlogJSON = JSONUtil.convertCollectionToJSONArray(mlogsSnapshot);
        JSONObject transObj = new JSONObject();
        transObj.put("trans", mlogJSON);
        IntRef refCompressedLen = new IntRef(0);
        byte[] compressedByteArr = compress(transObj, refCompressedLen);
        requestBodyJSON.put("blob", Base64.encodeToString(compressedByteArr, Base64.DEFAULT));
        requestBodyJSON.put("sessionToken", taskSessionToken);
        requestBodyJSON.put("len", refCompressedLen.getInt());
        requestBodyJSON.put("isLastBatch", "1");
        return requestBodyJSON;
    }

    /**
     * Nothing is returned; transport errors (any reply beginning with "error" in any case, which
     * covers ERROR_PREFIX strings), error reports and exceptions are all logged and swallowed.
     */
    private static void sendEmail(String practiceName, String toEmailAddress, String emailSubject, String emailBody)
    {
        try {
            LogUtil.logInformation(MWLogSubType.WebServiceSummary, TAG, "sendEmail(): serviceOperation=SendEmail2");
            SharedPreferences prefs = App.AppContext.getSharedPreferences("MobileEHRStore", Context.MODE_PRIVATE);
            String installationID = prefs.getString("InstallationID", "");
            JSONObject entity = new JSONObject();
            entity.put("sessionToken", App.getSessionToken());
            entity.put("practiceName", practiceName);
            entity.put("appName", App.AppContext.getString(R.string.internal_app_name));
            entity.put("toEmailAddress", toEmailAddress);
            entity.put("subject", emailSubject);
            entity.put("body", emailBody);
            entity.put("deviceID", installationID);
            String result = callWebServiceViaPOSTWithRetries("SendEmail2", entity);
            if (result != null) {
                if (result.toLowerCase().startsWith("error")) {
                    LogUtil.logError(TAG, "sendEmail(): SendEmail2 returned error:  " + result);
                } else {
                    JSONObject rsp = new JSONObject(result);
                    String errorMessageAndDetails = getErrorReport(rsp);
                    if (!TextUtils.isEmpty(errorMessageAndDetails)) {
                        LogUtil.logError(TAG, "sendEmail(): SendEmail2 returned error report:  " + errorMessageAndDetails);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, "sendEmail(): Error sending email - " + e.getMessage(), e);
        }
    }

    /**
     * Returns the old token unchanged when no session exists. An expired session is renewed by
     * logging in again: as a new client with the practice name, or with stored credentials
     * otherwise. A failed renewal clears the stored token and expiry, and missing stored
     * credentials throw MEHRException to the caller.
     */
    public static String renewSessionIfExpired(String oldSessionToken) {

        if (App.getSessionToken() == null) {
            //not logged in
            return oldSessionToken;
        }
        //renew the sessionToken when it expires
        if (App.isSessionExpired()) {
            boolean success;
            if (App.isNewClient()) {
                success = callLoginNewClient(App.PracticeName);
            } else {
                SessionCredentials credentials = DataLayerHelper.getSessionCredentials();
                if (credentials == null) {
                    throw new MEHRException("sessionCredentials not found");
                }
                // A null errorMessage is passed, so the server's login error text is discarded and
                // only the failure is logged.
                success = callLoginClient(credentials.getPracticeName(), credentials.getEmail(), credentials.getPassword(), null);
            }
            if (success) {
                LogUtil.logInformation(TAG, "renewSessionIfExpired(): Renewed the session because it had expired.  Old sessionToken=" + oldSessionToken + ", new sessionToken=" + App.getSessionToken());
            } else {
                LogUtil.logError(TAG, "renewSessionIfExpired(): Error - Session expired and could not be renewed.  sessionToken=" + oldSessionToken);
                App.setSessionTokenAndExpireDate(null, null);
            }
        }
        return App.getSessionToken();
    }

    /**
     * Sends the attachment as Base64 inside one JSON POST with the default timeout and no retries.
     * It returns true only for a non-null reply that is not an error string; invalid arguments,
     * read failures and error replies all return false.
     */
    public static boolean uploadChatAttachmentFile(ChatAttachment chatAttachment, String sessionToken, MWLogger logger) {
        String internalFilename = "";
        try {
            if (chatAttachment == null) {
                throw new InvalidParameterException("chatAttachment param is null");
            }
            if (chatAttachment.getMessageUniqueID() <= 0) {
                throw new InvalidParameterException("chatAttachment.messageUniqueID is <= 0");
            }
            if (TextUtils.isEmpty(chatAttachment.getInternalFilename())) {
                throw new InvalidParameterException("chatAttachment.internalFilename is empty for MessageUniqueID=" + chatAttachment.getMessageUniqueID() + ", AttachmentNum=" + (int) chatAttachment.getAttachmentNum());
            }
            if (logger == null) {
                logger = getLogger();
            }
            logger.logDebug(MWLogSubType.Chat, TAG, "uploadChatAttachmentFile(): " + chatAttachment.getInternalFilename());
            internalFilename = chatAttachment.getInternalFilename();
            String extension = FileUtil.getExtensionFromFilename(internalFilename);
            String contentType = MIMEUtil.getContentTypeForExtension(extension);
            if (TextUtils.isEmpty(contentType)) {
                // When the extension maps to no known MIME type, the attachment is labelled
                // "image/png" and a warning is logged.
                contentType = "image/png";
                logger.logWarning(TAG, "uploadChatAttachmentFile(): Warning - contentType is unknown - defaulting to " + contentType + " for file " + internalFilename);
            }
            File file = FileUtil.getFileByFilename(internalFilename);
            // The whole file is read into memory and Base64 text adds about a third to its size,
            // so large attachments use a lot of heap.
            byte[] data = FileUtil.getBytesFromFile(file);
            String encodedData = Base64.encodeToString(data, Base64.DEFAULT);
            if (encodedData == null)
                return false;
            JSONObject request = new JSONObject();
            request.put("sessionToken", sessionToken);
            request.put("filename", chatAttachment.getInternalFilename());
            request.put("messageUniqueID", chatAttachment.getMessageUniqueID());
            request.put("attachmentNum", chatAttachment.getAttachmentNum());
            if (!TextUtils.isEmpty(chatAttachment.getTitle())) {
                request.put("title", chatAttachment.getTitle());
            }
            request.put("contentType", contentType);
            request.put("data", encodedData);


            String result = callWebServiceViaPOST("UploadChatAttachment", request, logger, DEFAULT_TIMEOUT_DURATION);
            if (result != null && !result.startsWith(ERROR_PREFIX)) {
                logger.logInfo(TAG, "uploadChatAttachmentFile(): finished for " + internalFilename);
            } else {
                // Only timeouts get their own warning; other error strings were already logged
                // inside callWebServiceViaPOST.
                if (result != null && result.equals(TIMEOUT_ERROR)) {
                    logger.logWarning(TAG, "uploadChatAttachmentFile(): Warning - UploadChatAttachment service call timed out for file " + internalFilename);
                }
                return false;
            }
        } catch (Exception e) {

            // The logger is still null if the argument checks threw before it was assigned, so the
            // shared logger is used as a fallback.
            MWLogger exceptionLogger = logger != null ? logger : getLogger();
            exceptionLogger.logException(TAG, "uploadChatAttachmentFile(): Error uploading chat attachment file " + (chatAttachment != null ? chatAttachment.getOriginalFilename() : "") + " - " + e.getMessage(), e);
            return false;
        }
        return true;
    }
}
