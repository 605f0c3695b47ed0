/*
 * Holds process-wide static state for the app and the screen-switching helpers that use it.
 * Session token and expiry, server number and client unique ID are each read and written under
 * their own lock. The other flags are plain statics; loadPracticePrefs fills the country, hide and
 * feature flags from "Practice" answers and the device locale, and sets the theme. The goto
 * methods build intents with extras and start activities, falling back to AppContext when given no
 * context. The *AfterSave variants take their arguments from GotoParams, so those entries must be
 * filled before the chosen AfterSaveAction runs.
 */
package com.ixdaren.mobileehr.app;

import static com.ixdaren.mobileehr.utilities.LogUtil.logException;
import static com.ixdaren.mobileehr.utilities.LogUtil.logInformation;
import static com.ixdaren.mobileehr.utilities.LogUtil.makeTag;
import static com.ixdaren.mobileehr.utilities.QuestionUtility.getAnswerForQuestionName;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.fingerprint.FingerprintManager;
import android.media.RingtoneManager;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.ixdaren.mobileehr.BuildConfig;
import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.components.SelfBookingCalendarAdapter;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.dto.ChatAttachmentDownloadItem;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Clients;
import com.ixdaren.mobileehr.model.MWClientType;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;
import com.ixdaren.mobileehr.tasks.Task;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.JavaUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.URLHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class App {

    private static final String TAG = makeTag(App.class);

    /**
     * Set to true by gotoLoginActivity; nothing in this class resets it.
     */
    static boolean LoggingOut = false;
    public static boolean SubmittingNewClientData = false;
    public static double FullScreenDiagonalInInches;
    public static Point FullScreenSizeInPixels;
    public static final boolean UseVerboseActivityLogging = false;
    public static final boolean UseVerboseBackgroundLogging = false;
    public static final boolean UseVerboseBroadcastLogging = false;
    public static final boolean UseVerboseCalendarLogging = false;
    public static final boolean UseVerboseChatLogging = false;
    public static final boolean UseVerboseLayoutLogging = false;
    public static final boolean UseVerboseMemoryLogging = false;
    public static final boolean UseVerbosePDFLogging = false;
    public static final boolean UseVerboseTabLogging = false;
    public static final boolean UseVerboseSaveLogging = false;
    public static final boolean UseVerboseSoundLogging = false;
    public static final boolean UseVerboseWebServiceCallDetailLogging = false;
    public static final boolean UseVerboseWebServiceCallSummaryLogging = false;
    /**
     * True when the build type name contains "debug" in any case, e.g. "debug" or "stagingDebug";
     * it gates the Log.d call in gotoViewPhotoActivity.
     */
    public static final boolean LogToConsole = BuildConfig.BUILD_TYPE.toLowerCase().contains("debug");
    public static final long TICKS_AT_EPOCH = 621355968000000000L;
    public static RingtoneManager RingtoneManager;
    public static String ThemeName;
    public static int ThemeResID;
    public static boolean HideFinancialInfo;
    public static boolean HideHealthTab;
    public static boolean HideMothersHistory;
    public static boolean HidePastPregnanciesTab;
    public static boolean HidePrimaryCare;
    public static boolean HideState;
    public static boolean IncludeObstetricFeatures;
    public static boolean IncludePediatricFeatures;
    /**
     * Must be set before setVersions or loadPracticePrefs run and before any goto method is called
     * with a null context, since all of them call methods on it.
     */
    public static Context AppContext = null;
    public static Date ClientCreatedDate = null;
    public static String PracticeName;
    public static String CountryName;
    static String CurrentSection;
    /**
     * A non-null value is what isLoggedIn tests; isUnsubmittedNewClient and getClientType also
     * read it.
     */
    public static Clients CurrentClient;
    public static int ChatNotificationSoundID = -2;
    public static boolean IsJamaica;
    public static boolean IsUS;
    public static boolean IsCanada;
    public static boolean IsIndia;
    public static boolean IsAustralia;
    public static boolean IsNewZealand;
    /**
     * Fifteen seconds in milliseconds; the window syncRanRecently uses to decide whether the last
     * sync is recent.
     */
    private static final long ServerCheckDelay = 15 * 1000;
    /**
     * Joined with the client ID by getClientWorkRequestTag, e.g. ID 42 gives "ClientUniqueID42".
     */
    public static final String ClientUniqueIDTagPrefix = "ClientUniqueID";
    public static final String SessionTokenKey = "SessionToken";
    /**
     * Token and expiry date are both guarded by _session_Lock so setSessionTokenAndExpireDate can
     * replace them as one step.
     */
    private static String _sessionToken = null;
    private static Date _sessionExpireDate = null;

    /**
     * Starts true, so isChatEnabled returns false until loadPracticePrefs has read the practice's
     * "disable chat feature" answer.
     */
    public static boolean IsChatFeatureDisabledForPractice = true;
    /**
     * Compared by exact name in loadPracticePrefs, where Bulgarian, French and Dutch force
     * financial info to be hidden.
     */
    public static String CurrentLanguage = "English";
    public static File CacheDir;
    public static File FilesDir;
    public static final int MonthLimitForClientRecords = 6;
    public static final String PREFIX_contains = "contains:";
    public static final String DefaultChatAttachmentContentType = "image/png";
    public static final Object ListOfChatAttachmentsToDownload_Lock = new Object();
    /**
     * A plain ArrayList, which does not synchronize itself; ListOfChatAttachmentsToDownload_Lock
     * is the monitor object paired with it.
     */
    public static final List<ChatAttachmentDownloadItem> ListOfChatAttachmentsToDownload = new ArrayList<>();
    public static boolean ShouldPromptClientToSendChat;
    public static String LastQuestion;

    public static final String PLACEHOLDER_CustomParentQuestion_MultipleBabies =
            "[CustomParentQuestion_MultipleBabies?]";
    public static final String PLACEHOLDER_CustomParentQuestionAnswerLogic =
            "[CustomParentQuestionAnswerLogic]";
    public static String CurrentTabName = "Basic";
    static String PreviousTabName;
    static String TabToLoad;
    public static boolean DoesClientHaveNewerRecord;
    public static boolean ShouldDisplayReadReceiptsToClients;
    public static double ServerTimezoneOffset = 0;
    public static final String PREFIX_YearsLessThan = "Years<";
    public static boolean IsMDoula;
    public static boolean IsMLC;
    /**
     * The reference is final but the list itself can still be filled and cleared.
     */
    public static final List<String> Payers = new ArrayList<>();
    public static boolean IsMHealthCare;
    public static boolean IsMaia;
    public static Date LastSuccessfulSync;
    public static boolean PerformingAutoLoginForNewlySubmittedClient;
    public static ArrayList<AnswerGroup> AnswerGroups;
    public static HashMap<Long, QuestionGroup> QuestionGroups;
    public static int ChatNoticeChannelID_Suffix;
    public static final String ChatNoticeChannelID_Prefix = "com.ixdaren.mobileehr.ChatNoticeChannel_";
    public static String ChatNoticeChannelID;
    public static int PayerDropdownPreferredWidth;
    static String LastProgressTitle;
    public static FingerprintManager.AuthenticationCallback EmptyAuthenticationCallback;
    public static final String ACTION_CreateSelfBookedAppointment = "CreateSelfBookedAppointment";
    public static final String ActionParametersDelimiter1_v2 = "║";
    public static final String ActionParametersDelimiter2_v2 = "╏";
    private static boolean LoadedPracticePrefs;

    /**
     * Both filled together by setVersions on the first call to either getter and kept for the life
     * of the process.
     */
    private static String _appVersion = null;
    private static String _buildVersion = null;
    /**
     * Server number, session and client ID each have a separate lock, so a thread holding one does
     * not block readers of the others.
     */
    private static final Object _serverNumber_Lock = new Object();
    private static int _serverNumber;
    private static final Object _session_Lock = new Object();

    /**
     * Not guarded by a lock; null until setPracticeID is called, and the isPractice checks treat
     * null as no match.
     */
    private static Integer _practiceID = null;
    private static final Object _clientUniqueID_Lock = new Object();
    private static Long _clientUniqueID;

    /**
     * Stored in ActionAfterLogin, which starts as NOTHING.
     */
    public enum AfterLoginAction {
        NOTHING,
        GOTO_CHAT_ACTIVITY,
        GOTO_UPCOMING_EVENTS_ACTIVITY,
        GOTO_SELF_BOOKING_CALENDAR_ACTIVITY,
    }

    /**
     * Stored in ActionAfterSave, which starts as NOTHING; the *AfterSave methods below read their
     * arguments from GotoParams.
     */
    public enum AfterSaveAction {
        NOTHING,
        LOAD_TAB,
        RELOAD_PAGE,
        LOGOUT,
        GOTO_TAKE_PHOTO,
        GOTO_VIEW_PHOTO,
        GOTO_EDIT_PDF,
        GOTO_CHAT,
        GOTO_UPCOMING_EVENTS,
        DISPLAY_SUCCESS,
        CANCEL_TAB_SWITCH,
    }

    public static AfterLoginAction ActionAfterLogin = AfterLoginAction.NOTHING;
    public static AfterSaveAction ActionAfterSave = AfterSaveAction.NOTHING;
    /**
     * Keys read here are "Question", "AnswerGroup" and "IsReadOnly"; values are cast to the
     * expected types, so a wrong type throws ClassCastException. Entries are never removed by this
     * class.
     */
    public static final HashMap<String, Object> GotoParams = new HashMap<>();

    //region app info

    public static String getBuildVersion() {
        // setVersions fills both cached strings, so after the first call to either getter the
        // other one also skips the lookup.
        if (_buildVersion == null) {
            setVersions();
        }
        return _buildVersion;
    }

    public static String getAppVersion() {
        if (_appVersion == null) {
            setVersions();
        }
        return _appVersion;
    }

    /**
     * Reads this package's info with flags 0. If the lookup fails, both versions become "?".
     * Otherwise, e.g. versionName "3.2" and versionCode 57 give app version "3.2" and build
     * version "3.2:57".
     */
    private static void setVersions() {
        PackageManager manager = AppContext.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(AppContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            logException(TAG, ".getBuildVersion(): ERROR - " + e.getMessage(), e);
        }

        _appVersion = info == null ? "?" : info.versionName;
        _buildVersion = info == null ? "?" : info.versionName + ":" + info.versionCode;
    }

    //endregion

    //region server

    public static void gotoLoginActivity(Activity activity) {
        logInformation(TAG, "gotoLoginActivity()");
        // Marks that a logout is under way before the login screen starts.
        App.LoggingOut = true;

        // The auto-login flag is consumed here. Only the one login that follows submitting a new
        // client keeps the stored session credentials; every other call clears them.
        if (App.PerformingAutoLoginForNewlySubmittedClient) {
            App.PerformingAutoLoginForNewlySubmittedClient = false;
        } else {
            DataLayerHelper.clearSessionCredentials();
        }
        // With no activity, the application context starts the login screen and nothing is
        // finished.
        Context ctx = (activity == null ? AppContext : activity);
        ctx.startActivity(new Intent(ctx, LoginActivity.class));
        // Finishing the caller removes it from the back stack, so back from the login screen does
        // not return to it.
        if (activity != null) {
            activity.finish();
        }
    }

    public static void gotoMainActivity(Activity activity) {
        logInformation(TAG, "gotoMainActivity()");

        Context ctx = (activity == null ? AppContext : activity);
        ctx.startActivity(new Intent(ctx, MainActivity.class));
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Access under _serverNumber_Lock so a thread always reads the latest value written by another
     * thread.
     */
    public static int getServerNumber() {
        synchronized (_serverNumber_Lock) {
            return _serverNumber;
        }
    }

    public static void setServerNumber(int value) {
        synchronized (_serverNumber_Lock) {
            _serverNumber = value;
        }
    }

    public static String getSessionToken() {
        synchronized (_session_Lock) {
            return _sessionToken;
        }
    }

    public static void setSessionToken(String sessionToken) {
        synchronized (_session_Lock) {
            _sessionToken = sessionToken;
        }
    }

    public static void setSessionTokenAndExpireDate(String sessionToken, Date expireDate) {
        synchronized (_session_Lock) {
            _sessionToken = sessionToken;
            _sessionExpireDate = expireDate;
        }
    }

    public static Date getSessionExpireDate() {
        synchronized (_session_Lock) {
            return _sessionExpireDate;
        }
    }

    public static void setSessionExpireDate(Date value) {
        synchronized (_session_Lock) {
            _sessionExpireDate = value;
        }
    }

    /**
     * A missing expiry date counts as expired. Otherwise a date even one millisecond in the past
     * returns true. The date is read through the locked getter, separately from the token.
     */
    public static boolean isSessionExpired() {
        Date expireDate = getSessionExpireDate();
        return (expireDate == null || expireDate.before(new Date()));
    }

    public static Integer getPracticeID() {
        return _practiceID;
    }

    public static void setPracticeID(Integer value) {
        _practiceID = value;
    }

    /**
     * Only meaningful for an existing client. For a new client the ID is null and toString throws
     * NullPointerException.
     */
    public static String getClientWorkRequestTag() {
        return ClientUniqueIDTagPrefix + App.getClientUniqueID().toString();
    }

    public static Long getClientUniqueID() {
        synchronized (_clientUniqueID_Lock) {
            return _clientUniqueID;
        }
    }

    public static void setClientUniqueID(Long value) {
        synchronized (_clientUniqueID_Lock) {
            _clientUniqueID = value;
        }
    }

    /**
     * A client counts as new exactly while no unique ID has been assigned.
     */
    public static boolean isNewClient() {
        return getClientUniqueID() == null;
    }

    /**
     * True only for a new client that has a CurrentClient and a pending-data file on disk.
     */
    public static boolean isUnsubmittedNewClient() {
        boolean returnValue = false;
        // The file check reads the disk, so StrictMode disk reads are allowed on this thread for
        // the check. The previous policy is restored before returning.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskReads();
        if (isNewClient() && CurrentClient != null) {
            if (FileUtil.getNewClientPendingDataFile().exists()) {
                returnValue = true;
            }
        }
        StrictMode.setThreadPolicy(threadPolicy);
        return returnValue;
    }

    public static boolean isExistingClient() {
        return getClientUniqueID() != null;
    }

    /**
     * Needs both the practice to allow chat and the client to have a unique ID; before
     * loadPracticePrefs runs, the practice flag is still true, so this is false.
     */
    public static boolean isChatEnabled() {
        return !IsChatFeatureDisabledForPractice && !isNewClient();
    }

    public static boolean isNotLoggedIn() {
        return !isLoggedIn();
    }

    public static boolean isLoggedIn() { return CurrentClient != null; }

    /**
     * True for a practice whose country flag is Australia, or whose ID is one of the listed
     * PracticeIDs constants.
     */
    public static boolean isPracticeAustralia2() {
        if (IsAustralia) {
            return true;
        }
        // A null practice ID is replaced by -1, so the equals calls below run without a
        // NullPointerException.
        Integer practiceID = App.getPracticeID() != null ? App.getPracticeID() : -1;
        return practiceID.equals(PracticeIDs.MYMIDWIVESKIN) ||
               practiceID.equals(PracticeIDs.GEELONG) ||
               practiceID.equals(PracticeIDs.NICOLA) ||
               practiceID.equals(PracticeIDs.GENTLEMUMMA) ||
               practiceID.equals(PracticeIDs.WITHYOUMIDWIFERY) ||
               practiceID.equals(PracticeIDs.COMMUNITYMIDWIFERYPTY) ||
               practiceID.equals(PracticeIDs.MYMOBILEMIDWIFE) ||
               practiceID.equals(PracticeIDs.MYMIDWIVES_BRISBANE) ||
               practiceID.equals(PracticeIDs.MYMIDWIVES_MELBOURNE) ||
               practiceID.equals(PracticeIDs.MYMIDWIVES_TOOWOOMBA) ||
               practiceID.equals(PracticeIDs.KIRAWAETFORD) ||
               practiceID.equals(PracticeIDs.MYMIDWIVESBRISBANENORTH) ||
               practiceID.equals(PracticeIDs.MYMIDWIVESWAMINDA) ||
               practiceID.equals(PracticeIDs.MYMIDWIVESALUKURA);
    }

    /**
     * Matches either of two practice IDs; a null practice ID returns false.
     */
    public static boolean isPracticeQUESTIONDALLAITEMENT() {
        Integer practiceID = getPracticeID();
        if (practiceID == null) {
            return false;
        }
        return practiceID.equals(PracticeIDs.QUESTIONDALLAITEMENT) ||
                practiceID.equals(PracticeIDs.LAITSSENTIEL);
    }

    /**
     * Null input returns false; otherwise equals against the current practice ID, so a null
     * current ID also gives false.
     */
    public static boolean isPractice(Integer practiceID) {
        if (practiceID == null) {
            return false;
        }
        return practiceID.equals(getPracticeID());
    }

    /**
     * Metric when the practice is in the Australian group, the Indian group or New Zealand.
     */
    public static boolean isPracticeMetric() {
        return isPracticeAustralia2() || isPracticeIndia2() || App.IsNewZealand;
    }

    /**
     * True when the country flag is India or the practice ID matches PracticeIDs.PRISTINEWOMENS.
     */
    private static boolean isPracticeIndia2() {
        if (App.IsIndia) {
            return true;
        }
        if (isPractice(PracticeIDs.PRISTINEWOMENS)) {
            return true;
        }
        return false;
    }

    /**
     * True if any of the four data tasks is running for the current session token; a task started
     * under another token is not counted.
     */
    public static boolean isLoadingOrSyncing() {
        String sessionToken = App.getSessionToken();

        return Task.isRunning(Task.Name.LOAD_DATA, sessionToken) ||
                Task.isRunning(Task.Name.NORMAL_SYNC, sessionToken) ||
                Task.isRunning(Task.Name.UPLOAD_DATA, sessionToken) ||
                Task.isRunning(Task.Name.CREATE_CLIENT_DOCUMENTS, sessionToken);
    }
    /**
     * New clients have nothing to sync and always count as recent. Otherwise the last successful
     * sync must fall within ServerCheckDelay of now, e.g. now 100000 ms and last sync 86000 ms
     * gives 86000 >= 85000, true; a last sync at 84000 ms gives false.
     */
    public static boolean syncRanRecently() {
        if (! App.isExistingClient()) {
            return true;
        }
        Date now = new Date();
        long nowMillis = now.getTime();
        Date lastSuccessfulSync = App.LastSuccessfulSync;
        return lastSuccessfulSync != null && lastSuccessfulSync.getTime() >= (nowMillis - ServerCheckDelay);
    }

    //endregion

    public static void loadPracticePrefs() {
        // Reads IsMHealthCare and CurrentLanguage, so both must be set before this runs.
        // AppContext must be set for the final setTheme call.
        logInformation(MWLogSubType.Tab, TAG, "loadPracticePrefs()");

        Answer country = getAnswerForQuestionName("country", null, "Practice");
        // A missing or empty country answer defaults to "usa".
        if (country == null || TextUtils.isEmpty(country.getComment())) {
            CountryName = "usa";
        } else {
            // The answer is lowercased and passed to JavaUtil.strip with space, comma and double
            // quote as the characters to strip.
            CountryName = JavaUtil.strip(country.getComment().toLowerCase(), " ,\"");
        }
        // The device locale's country code can set each flag independently of the answer, so
        // several can be true at once. For example, a practice answer containing "canada" on a
        // device with locale US sets both IsCanada and IsUS.
        String myCountry = Locale.getDefault().getCountry();
        IsAustralia = CountryName.contains("australia") || myCountry.equals("AU");
        IsCanada = CountryName.contains("canada") || myCountry.equals("CA");
        IsIndia = CountryName.contains("india") || myCountry.equals("IN");
        // Jamaica needs an exact match, unlike the contains checks on the lines around it.
        IsJamaica = CountryName.equals("jamaica") || myCountry.equals("JM");
        IsNewZealand = CountryName.contains("new zealand") || myCountry.equals("NZ");

        IsUS = CountryName.equals("us") || CountryName.equals("usa") ||
                CountryName.startsWith("unitedstates") || CountryName.contains("u.s.") ||
                myCountry.equals("US");

        // The state field is shown only for US, Canadian or Australian practices.
        HideState = !IsUS && !IsCanada && !IsAustralia;

        Answer hideFinancialInfo = getAnswerForQuestionName("hide financial info", null, "Practice");
        HideFinancialInfo = hideFinancialInfo != null && hideFinancialInfo.getYesNo() != null && hideFinancialInfo.getYesNo();
        // Unless the answer already hides it or the practice is Jamaican, financial info is forced
        // hidden outside the US or in Bulgarian, French or Dutch. For example, a US practice in
        // French hides it, while a US practice in English keeps the answer's value.
        if (! HideFinancialInfo && ! IsJamaica &&
                (! IsUS || CurrentLanguage.equals("Bulgarian") ||
                        CurrentLanguage.equals("French") || CurrentLanguage.equals("Dutch"))) {
            HideFinancialInfo = true;
        }

        Answer hideMothersHistory = getAnswerForQuestionName("hideMothersHistory", null, "Practice");
        // Same pattern as the other yes/no flags: an absent answer or a null yes/no value gives
        // false.
        HideMothersHistory = hideMothersHistory != null && hideMothersHistory.getYesNo() != null && hideMothersHistory.getYesNo();

        Answer hidePastPregnancies = getAnswerForQuestionName("hide past pregnancies tab", null, "Practice");
        HidePastPregnanciesTab = hidePastPregnancies != null && hidePastPregnancies.getYesNo() != null && hidePastPregnancies.getYesNo();

        Answer hideHealthTab = getAnswerForQuestionName("hide health tab", null, "Practice");
        HideHealthTab = hideHealthTab != null && hideHealthTab.getYesNo() != null && hideHealthTab.getYesNo();

        // Only these practices read the two feature answers, which default to false. Every other
        // practice gets both feature sets.
        if (App.IsMHealthCare) {
            Answer includeObstetric = getAnswerForQuestionName("Include Obstetric features", null, "Practice");
            App.IncludeObstetricFeatures = includeObstetric != null && includeObstetric.getYesNo() != null && includeObstetric.getYesNo();

            Answer pediatricFeatures = getAnswerForQuestionName("Include Pediatric features", null, "Practice");
            App.IncludePediatricFeatures = pediatricFeatures != null && pediatricFeatures.getYesNo() != null && pediatricFeatures.getYesNo();
        } else {
            App.IncludeObstetricFeatures = true;
            App.IncludePediatricFeatures = true;
        }

        Answer hidePrimaryCare = getAnswerForQuestionName("hide primary care", null, "Practice");
        HidePrimaryCare = hidePrimaryCare != null && hidePrimaryCare.getYesNo() != null && hidePrimaryCare.getYesNo();

        Answer disableChatFeature = getAnswerForQuestionName("disable chat feature", null, "Practice");
        IsChatFeatureDisabledForPractice = disableChatFeature != null && disableChatFeature.getYesNo() != null && disableChatFeature.getYesNo();

        Answer screenShouldDisplayReadReceiptsToClients = getAnswerForQuestionName("displayChatReadReceiptsToClients", null, "Practice");
        // Unlike the other flags, this one defaults to true, so read receipts are shown unless the
        // answer is an explicit no.
        ShouldDisplayReadReceiptsToClients = screenShouldDisplayReadReceiptsToClients == null || screenShouldDisplayReadReceiptsToClients.getYesNo() == null || screenShouldDisplayReadReceiptsToClients.getYesNo();

        Answer colorThemeName = getAnswerForQuestionName("use blue theme", null, "Practice");
        if (colorThemeName != null && colorThemeName.getYesNo() != null && colorThemeName.getYesNo()) {
            ThemeName = "BlueTheme";
        } else {
            // Without a "use blue theme" yes, these practices still get the blue theme and all
            // others get the default theme.
            ThemeName = IsMHealthCare ? "BlueTheme" : "AppTheme";
        }
        // The chosen name is persisted with apply, which writes asynchronously, so the name is
        // available from the store on a later launch.
        Store.getStore()
            .edit()
            .putString("ColorThemeName", ThemeName)
            .apply();

        if (ThemeName.equals("BlueTheme")) {
            ThemeResID = R.style.BlueTheme;
        } else {
            ThemeResID = R.style.AppTheme;
        }
        // Applied to the application context, so it affects views built from AppContext rather
        // than any activity already on screen.
        AppContext.setTheme(ThemeResID);
    }

    /**
     * The current client's own type wins. Otherwise IsMLC is checked before IsMDoula, so if both
     * are set the result is the lactation type.
     */
    public static MWClientType getClientType() {
        if (CurrentClient != null && CurrentClient.getClientType() != null) {
            return CurrentClient.getClientType();
        }
        if (IsMLC) {
            return MWClientType.MWClientTypeLactation;
        } else if (IsMDoula) {
            return MWClientType.MWClientTypeDoula;
        } else {
            return MWClientType.MWClientTypeUnspecified;
        }
    }

    /**
     * Pulls its arguments from GotoParams. A missing "Question" or "AnswerGroup" throws
     * MEHRException before anything is started.
     */
    public static void gotoTakePhotoActivityAfterSave(Context context) {
        logInformation(TAG, "gotoTakePhotoActivityAfterSave()");

        Question question = (Question) GotoParams.get("Question");
        AnswerGroup photoAnswerGroup = (AnswerGroup) GotoParams.get("AnswerGroup");

        if (question == null) {
            throw new MEHRException("question param is null - gotoTakePhotoActivity failed");
        }
        if (photoAnswerGroup == null) {
            throw new MEHRException("photoAnswerGroup param is null - gotoTakePhotoActivity failed");
        }

        gotoTakePhotoActivity(context, question, photoAnswerGroup);
    }

    public static void gotoTakePhotoActivity(Context context, Question question, AnswerGroup photoAnswerGroup) {
        logInformation(TAG, "gotoTakePhotoActivity()");

        // Records MainActivity as the screen to open after the next login, then launches the photo
        // screen.
        DataLayerHelper.saveNextLoginActivity("MainActivity");

        if (context == null) {
            context = App.AppContext;
        }
        Intent intent = new Intent(context, TakePhotoActivity.class);
        // question.questionGroupObj is dereferenced, so it must be non-null. The answer group ID
        // is added only when a group is given, which direct callers may omit.
        intent.putExtra("com.ixdaren.mobileehr.IntentExtra.GroupName", question.questionGroupObj.groupName);
        intent.putExtra("com.ixdaren.mobileehr.IntentExtra.QuestionName", question.questionName);
        if (photoAnswerGroup != null) {
            intent.putExtra("com.ixdaren.mobileehr.IntentExtra.AnswerGroupID", photoAnswerGroup.uniqueID);
        }
        context.startActivity(intent);
    }

    public static void gotoViewPhotoActivityAfterSave(FragmentActivity activity) {
        logInformation(TAG, "gotoTakePhotoActivityAfterSave()");

        Question question = (Question) GotoParams.get("Question");
        AnswerGroup photoAnswerGroup = (AnswerGroup) GotoParams.get("AnswerGroup");
        // Must be a Boolean entry; it is unboxed when passed to gotoViewPhotoActivity.
        Boolean isReadOnly = (Boolean) GotoParams.get("IsReadOnly");

        if (question == null) {
            throw new MEHRException("question param is null - gotoViewPhotoActivityAfterSave failed");
        }
        if (photoAnswerGroup == null) {
            throw new MEHRException("photoAnswerGroup param is null - gotoViewPhotoActivityAfterSave failed");
        }
        if (isReadOnly == null) {
            throw new MEHRException("isReadOnly param is null - gotoViewPhotoActivityAfterSave failed");
        }

        gotoViewPhotoActivity(question, photoAnswerGroup, isReadOnly, activity);
    }

    /**
     * The answer's image URL is normalised and then reduced to a file name, which is what the
     * photo screen receives. Unlike the overload below, nothing is caught, so exceptions reach the
     * caller.
     */
    public static void gotoViewPhotoActivity(Question question, AnswerGroup photoAnswerGroup, boolean isReadOnly, FragmentActivity activity) {
        if (LogToConsole) {
            Log.d(TAG, "gotoViewPhotoActivity()");
        }

        DataLayerHelper.saveNextLoginActivity("MainActivity");

        Answer answer = QuestionUtility.getAnswerForQuestion(question, photoAnswerGroup);
        String filename = URLHelper.fixImageURL(QuestionUtility.getImageURLForAnswer(answer));

        filename = URLHelper.getFilenameFromURL(filename);

        Intent intent = new Intent(activity, ViewPhotoActivity.class);
        intent.putExtra("com.ixdaren.mobileehr.IntentExtra.Filename", filename);
        intent.putExtra("com.ixdaren.mobileehr.IntentExtra.IsReadOnly", isReadOnly);
        intent.putExtra("com.ixdaren.mobileehr.IntentExtra.GroupName", question.questionGroupObj.groupName);
        intent.putExtra("com.ixdaren.mobileehr.IntentExtra.QuestionName", question.questionName);
        if (photoAnswerGroup != null) {
            intent.putExtra("com.ixdaren.mobileehr.IntentExtra.AnswerGroupID", photoAnswerGroup.uniqueID);
        }
        activity.startActivity(intent);
    }

    /**
     * Overload that takes a file name directly, also carrying a title and the IsFromChatActivity
     * flag. Any exception is logged and swallowed.
     */
    public static void gotoViewPhotoActivity(Context context, String filename, String title, boolean isFromChatActivity, boolean isReadOnly) {
        try {
            logInformation(TAG, "gotoViewPhotoActivity()");

            if (context == null) {
                context = AppContext;
            }
            Intent intent = new Intent(context, ViewPhotoActivity.class);
            intent.putExtra("com.ixdaren.mobileehr.IntentExtra.Filename", filename);
            intent.putExtra("com.ixdaren.mobileehr.IntentExtra.Title", title);
            intent.putExtra("com.ixdaren.mobileehr.IntentExtra.IsFromChatActivity", isFromChatActivity);
            intent.putExtra("com.ixdaren.mobileehr.IntentExtra.IsReadOnly", isReadOnly);
            context.startActivity(intent);
        } catch (Exception e) {
            logException(TAG, "Error in gotoViewPhotoActivity()", e);
        }
    }

    public static void gotoEditPDFActivityAfterSave(FragmentActivity activity) {
        logInformation(TAG, "gotoEditPDFActivityAfterSave()");

        // Only the "AnswerGroup" entry is needed. If it is missing, MEHRException is thrown before
        // the activity is started.
        AnswerGroup documentAnswerGroup = (AnswerGroup) GotoParams.get("AnswerGroup");
        if (documentAnswerGroup == null) {
            throw new MEHRException("documentAnswerGroup param is null - gotoEditPDFActivityAfterSave failed");
        }

        gotoEditPDFActivity(activity, documentAnswerGroup);
    }

    public static void gotoEditPDFActivity(Context context, AnswerGroup documentAnswerGroup) {
        try {
            logInformation(TAG, "gotoEditPDFActivity()");

            // The next-login screen is saved before the null check, so it is recorded even when
            // the launch then fails.
            DataLayerHelper.saveNextLoginActivity("MainActivity");

            if (context == null) {
                context = AppContext;
            }
            // Thrown inside the try, so a null group ends up logged by the catch below rather than
            // reaching the caller.
            if (documentAnswerGroup == null) {
                throw new IllegalArgumentException("documentAnswerGroup is null");
            }
            Intent intent = new Intent(context, EditPDFActivity.class);
            intent.putExtra("com.ixdaren.mobileehr.IntentExtra.GroupName", documentAnswerGroup.questionGroupObj.groupName);
            intent.putExtra("com.ixdaren.mobileehr.IntentExtra.AnswerGroupID", documentAnswerGroup.uniqueID);
            context.startActivity(intent);
        } catch (Exception e) {
            logException(TAG, "Error in gotoEditPDFActivity()", e);
        }
    }

    /**
     * Saves ChatActivity, not MainActivity, as the next-login screen. There is no try block, so
     * launch errors propagate.
     */
    public static void gotoChatActivity(Context context) {
        logInformation(TAG, "gotoChatActivity()");

        DataLayerHelper.saveNextLoginActivity("ChatActivity");

        if (context == null) {
            context = AppContext;
        }
        context.startActivity(new Intent(context, ChatActivity.class));
    }

    public static void gotoUpcomingEventsActivity(Context context) {
        logInformation(TAG, "gotoUpcomingEventsActivity()");

        // Saves UpcomingEventsActivity as the next-login screen; like the chat helper, this does
        // not catch launch errors.
        DataLayerHelper.saveNextLoginActivity("UpcomingEventsActivity");

        if (context == null) {
            context = AppContext;
        }
        context.startActivity(new Intent(context, UpcomingEventsActivity.class));
    }

    public static void gotoAppointmentActivity(Context context, long appointmentAnswerGroupID) {
        try {
            logInformation(TAG, "gotoAppointmentActivity()");

            DataLayerHelper.saveNextLoginActivity("MainActivity");

            if (context == null) {
                context = AppContext;
            }
            Intent intent = new Intent(context, AppointmentActivity.class);
            // The group name is always "Appointment"; the caller supplies only the answer group
            // ID.
            intent.putExtra("com.ixdaren.mobileehr.IntentExtra.GroupName", "Appointment");
            intent.putExtra("com.ixdaren.mobileehr.IntentExtra.AnswerGroupID", appointmentAnswerGroupID);
            context.startActivity(intent);
        } catch (Exception e) {
            logException(TAG, "Error in gotoAppointmentActivity()", e);
        }
    }

    public static void gotoSelfBookingCalendarActivity(Context context) {
        try {
            logInformation(TAG, "gotoSelfBookingCalendarActivity()");

            DataLayerHelper.saveNextLoginActivity("MainActivity");

            if (context == null) {
                context = AppContext;
            }
            Intent intent = new Intent(context, SelfBookingCalendarActivity.class);
            context.startActivity(intent);
        } catch (Exception e) {
            logException(TAG, "Error in gotoSelfBookingCalendarActivity()", e);
        }
    }

    public static void gotoSelfBookingAppointmentTypeActivity(Context context, SelfBookingCalendarAdapter.SelfBookingCalendarItem selfBookingCalendarItem) {
        try {
            logInformation(TAG, "gotoSelfBookingAppointmentTypeActivity()");

            DataLayerHelper.saveNextLoginActivity("MainActivity");

            if (context == null) {
                context = AppContext;
            }
            Intent intent = new Intent(context, SelfBookingAppointmentTypeActivity.class);
            intent.putExtra("com.ixdaren.mobileehr.IntentExtra.CalendarName", selfBookingCalendarItem.CalendarName);
            // The item's list of types is sent as a String[]. A null item or list throws, and the
            // exception is caught and logged below.
            intent.putExtra("com.ixdaren.mobileehr.IntentExtra.AppointmentTypes", selfBookingCalendarItem.AppointmentTypes.toArray(new String[0]));
            context.startActivity(intent);
        } catch (Exception e) {
            logException(TAG, "Error in gotoSelfBookingAppointmentTypeActivity()", e);
        }
    }

    public static void gotoSelfBookingAppointmentActivity(Context context, String calendarName, String appointmentType) {
        try {
            logInformation(TAG, "gotoSelfBookingAppointmentActivity()");

            DataLayerHelper.saveNextLoginActivity("MainActivity");

            if (context == null) {
                context = AppContext;
            }
            // Receives only the calendar name and appointment type as strings. Any launch error is
            // logged and swallowed like the other booking helpers.
            Intent intent = new Intent(context, SelfBookingAppointmentActivity.class);
            intent.putExtra("com.ixdaren.mobileehr.IntentExtra.CalendarName", calendarName);
            intent.putExtra("com.ixdaren.mobileehr.IntentExtra.AppointmentType", appointmentType);
            context.startActivity(intent);
        } catch (Exception e) {
            logException(TAG, "Error in gotoSelfBookingAppointmentActivity()", e);
        }
    }

}
