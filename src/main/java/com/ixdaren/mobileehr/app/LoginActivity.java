/*
 * Runs the sign-on screen for the app. onCreate clears cached session state and builds the form.
 * onResume first tries a stored auto-login and, if none was started, a fingerprint login. The Sign
 * On button, auto-login and the fingerprint success callback all end in attemptLogin, which
 * validates the fields and starts CheckPracticeTask; that task resolves the practice on the server
 * and then, after a confirmation popup in new-client mode, starts UserLoginTask to authenticate
 * and prepare local data. A separate chain of tasks handles a password reset: request a code,
 * verify it, then set a new password, with each success opening the next dialog. Shared
 * preferences hold the last login values, the installation ID and the fingerprint association
 * string that these steps read and write.
 */
package com.ixdaren.mobileehr.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArraySet;
import androidx.core.util.Pair;
import androidx.core.view.GestureDetectorCompat;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.communications.ChatSyncService;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.components.SecurityUtil;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.dto.StringRef;
import com.ixdaren.mobileehr.model.realm.SessionCredentials;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.DocumentUtil;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.Logc;
import com.ixdaren.mobileehr.utilities.PopupManager;
import com.ixdaren.mobileehr.utilities.ProgressAnimator;
import com.ixdaren.mobileehr.utilities.SoundUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import io.realm.Realm;

import java.security.Signature;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * A login screen that offers login via PracticeName/Email/Password.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Tag and per-instance prefix that go in front of this activity's log messages; the inner
     * tasks declare their own pair, which hides these inside them.
     */
    private final String TAG = LogUtil.makeTag(getClass());
    private final String _hashCode = LogUtil.makeHashCode(this);
    /**
     * Lets anonymous listeners and the inner tasks pass the activity where a bare `this` would
     * mean the listener or task itself.
     */
    private final AppCompatActivity _thisActivity = this;
    /**
     * Width cap in dp. initLoginForm applies it only when the screen is wider than this value plus
     * the horizontal margin on both sides.
     */
    private static final float MAX_WIDTH_FOR_LOGIN_FORM = 416; //dp
    private AutoCompleteTextView _practiceNameView;
    private AutoCompleteTextView _emailView;
    private TextInputEditText _passwordView;
    private Button _clearFingerprintButton;
    private CheckBox _refreshCheckbox;
    private LinearLayout _touchFingerprintSensorLine;
    /**
     * Signal for the fingerprint listen that is currently running. A new one is created for each
     * authenticate call, including the one in UserLoginTask.associateFingerprintWithLogin. onPause
     * and the clear-fingerprint button cancel the listen through this field.
     */
    private CancellationSignal _fingerprintAuthCanceler;
    private ProgressAnimator _progressAnimator = null;
    private GestureDetectorCompat _toolbarGestureDetector;
    /**
     * Opened in onCreate and closed in onDestroy. It is passed only to log calls made on the UI
     * thread; the background doInBackground methods log without it.
     */
    private Realm _realm;

    private FindPracticeNameByIPTask _findPracticeNameByIPTask = null;
    /**
     * Static, so the practice-name lookup runs at most once for as long as the process lives, even
     * if the activity is created again.
     */
    private static boolean _hasCheckedForPracticeNameByIP = false;

    private ResetPasswordRequestTask _resetPasswordRequestTask = null;
    private ResetPasswordVerifyCodeRequestTask _resetPasswordVerifyCodeRequestTask = null;
    private SetNewPasswordRequestTask _setNewPasswordRequestTask = null;
    private CheckPracticeTask _checkPracticeTask = null;
    /**
     * Together with _checkPracticeTask, this works as the in-flight guard. While either field is
     * non-null, attemptLogin and attemptAutoLoginIfApplicable return without starting anything.
     */
    private UserLoginTask _userLoginTask = null;
    /**
     * The fingerprint success callback sets this to true and the Sign On button sets it to false.
     * UserLoginTask.doInBackground reads it to decide whether a rejected login should clear the
     * fingerprint association.
     */
    private boolean _isFingerprintLoginAttempt = false;

    //region Initialization
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if(!App.LogToConsole) Log.i(TAG, _hashCode + "onCreate(): LogToConsole=" + App.LogToConsole);
            try {
                // The Realm instance must be open before the log calls below that take _realm.
                _realm = Realm.getDefaultInstance();
                LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreate(): LogToConsole=" + App.LogToConsole,_realm);

                // The screen size is recomputed on every onCreate. The diagonal is computed only
                // while the shared App value is still 0.0, so it is measured once per process.
                App.FullScreenSizeInPixels = DeviceUtil.getFullScreenSizeInPixels(this);
                if(App.FullScreenDiagonalInInches==0.0) {
                    App.FullScreenDiagonalInInches = DeviceUtil.getFullScreenDiagonalInInches(this, App.FullScreenSizeInPixels);
                }

                LogUtil.logAppState(TAG, _hashCode + "onCreate()", this);
                LogUtil.logRealmSizeAsync(TAG, _hashCode + "onCreate()");
                LogUtil.logMemory(TAG, _hashCode + "onCreate()");
                Logc.d(TAG, _hashCode, "onCreate()", ": fileprovider_authorities=", getString(R.string.fileprovider_authorities));

                // This uses the client ID left over from the previous session, so it has to run
                // before setClientUniqueID(null) clears that ID.
                SoundUtil.initSoundForLastClientUniqueIDAsync(App.getClientUniqueID());
                    //Note:  We are clearing session-specific info from cache every time LoginActivity is loaded from onCreate().
                App.setClientUniqueID(null);
                App.setSessionTokenAndExpireDate(null, null);
                App.CurrentClient = null;
                App.CurrentTabName = null;
                App.LoggingOut = false;
                DocumentUtil.clearAddedStandardDocumentsAnswer();

                // The theme must be set before setContentView so the inflated views pick it up.
                setTheme(App.ThemeResID);

                setContentView(R.layout.activity_login);

                // This lookup exists only to log the checkbox's starting visibility; the field
                // itself is assigned in initLoginForm.
                CheckBox checkbox = findViewById(R.id.refreshCheckbox);
                Logc.d(TAG, _hashCode, "onCreate()", ": refreshCheckbox.getVisibility()=", checkbox.getVisibility());

                View loginForm = findViewById(R.id.login_form); //This is needed for showing/hiding the progress display.
                // Shared preferences store, used below for the last-login values and the
                // installation ID.
                SharedPreferences store = Store.getStore();

                initBackground();

                initToolbar();

                initProgressView(loginForm);

                initLoginForm(loginForm, store);

                generateInstallationIdIfNeeded(store);

                // PDFBox on Android needs its resource loader initialised with a context before it
                // is used.
                PDFBoxResourceLoader.init(App.AppContext);

            } catch (Exception ex) {
                LogUtil.logException(TAG, "onCreate() Error - " + ex.getMessage(), ex);
            }

    }

    /**
     * Sizes the background image and the logo container to the screen, then loads a scaled-down
     * background chosen by the current theme.
     */
    private void initBackground(){
        UIHelper.resizeViewToScreenSize(R.id.login_background_imageView, this, false);
        UIHelper.resizeViewToScreenSize(R.id.login_logo_container, this, true);
        UIHelper.resizeBackgroundLogoView(R.id.login_large_logo, this);
        UIHelper.loadScaledDownBackgroundImage(this, R.id.login_background_imageView, getLoginBackgroundResourceID());
    }

    /**
     * Uses an exact, case-sensitive match on "BlueTheme"; any other theme name gets the default
     * background. App.ThemeName must not be null here.
     */
    private int getLoginBackgroundResourceID() {
        int resourceID;
        if (App.ThemeName.equals("BlueTheme")) {
            resourceID = R.drawable.BlueTheme_LoginBackground;
        } else {
            resourceID = R.drawable.loginBackground;
        }
        return resourceID;
    }

    private void initToolbar() {
        UIHelper.useToolbarAsActionBar(this);
        UIHelper.setToolbarTitle(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ColorHelper.getPrimaryColor());

        // Touches on the toolbar title go to this detector. Its long-press callback in
        // ToolbarGestureListener reveals the advanced options.
        _toolbarGestureDetector = new GestureDetectorCompat(this, new ToolbarGestureListener());
        View toolbarTitle = findViewById(R.id.toolbar_title);

        toolbarTitle.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // performClick is called so the title still reports a click. The return value
                // comes from the detector, which reports the down event as handled because
                // ToolbarGestureListener.onDown returns true.
                v.performClick();
                return _toolbarGestureDetector.onTouchEvent(event);
            }
        });

        // A second route to the same advanced options, through the view's own long-click handling.
        toolbarTitle.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View arg0) {
                if (App.LogToConsole) Log.d(TAG, _hashCode + "onLongPress(): long click performed on titleView");
                showAdvancedOptions();
                return true;
            }
        });
    }

    /**
     * ProgressAnimator gets both the form and the progress view, so showProgress(true/false) swaps
     * one for the other. Every background task below toggles it.
     */
    private void initProgressView(View loginForm) {
        View progressView = findViewById(R.id.login_progress);
        _progressAnimator = new ProgressAnimator(this, loginForm, progressView);
    }

    private void initLoginForm(View loginForm, SharedPreferences store) {
        View loginFormLinearLayout = loginForm.findViewById(R.id.login_form_linear_layout);
        Drawable loginFormLinearLayout_background = loginFormLinearLayout.getBackground();

        // The SRC_IN filter repaints the panel drawable in the login panel colour while keeping
        // its alpha, so the shape and rounded edges stay the same.
        loginFormLinearLayout_background.setColorFilter(ColorHelper.getLoginPanelBackgroundColor(), PorterDuff.Mode.SRC_IN);

        // Set up the login loginForm.
        float appScreenWidthInDip = DeviceUtil.getAppScreenWidthInDip(this);
        // Example, assuming a 16 dp margin: the threshold is 416 + 32 = 448 dp. On a 600 dp wide
        // screen the form is pinned to dipToPixels(416). On a 400 dp screen the layout width is
        // left as inflated.
        if(appScreenWidthInDip > MAX_WIDTH_FOR_LOGIN_FORM + UIHelper.getActivityHorizontalMarginInDip() * 2){
            loginForm.getLayoutParams().width = UIHelper.dipToPixels(MAX_WIDTH_FOR_LOGIN_FORM);
        }

        _practiceNameView = findViewById(R.id.practiceName);
        _emailView = findViewById(R.id.email);
        // Both values are written by UserLoginTask.onPostExecute after a successful login, and
        // both default to "" before the first one.
        String lastLoginPracticeName = store.getString("LastLoginPracticeName", "");
        String lastLoginEmail = store.getString("LastLoginEmail", "");
        if (!TextUtils.isEmpty(lastLoginPracticeName)) {
            LogUtil.logInformation(TAG, _hashCode + "initLoginForm(): Populating PracticeName field from last login.  PracticeName='" + lastLoginPracticeName + "'",_realm);
        }
        if (!TextUtils.isEmpty(lastLoginEmail)) {
            LogUtil.logInformation(TAG, _hashCode + "initLoginForm(): Populating Email field from last login.  Email='" + lastLoginEmail + "'",_realm);
        }
        _practiceNameView.setText(lastLoginPracticeName);
        _emailView.setText(lastLoginEmail);

        // The lookup runs only when nothing is remembered and it has not already run. The flag is
        // set before the task starts, so a recreated activity will not launch a second lookup.
        if (TextUtils.isEmpty(lastLoginPracticeName) && TextUtils.isEmpty(lastLoginEmail) && !_hasCheckedForPracticeNameByIP) {
            _hasCheckedForPracticeNameByIP = true;

            _findPracticeNameByIPTask = new FindPracticeNameByIPTask();
            _findPracticeNameByIPTask.execute();
        }
        
        // This is null until the first successful login adds a practice name.
        // populatePracticeNameAutoComplete treats null as an empty list.
        Set<String> loginPracticeNames = store.getStringSet("LoginPracticeNames", null);
        populatePracticeNameAutoComplete(loginPracticeNames);
        populateEmailAutoComplete(lastLoginEmail);

        _passwordView = findViewById(R.id.password);

        _touchFingerprintSensorLine = findViewById(R.id.touch_fingerprint_sensor_line);
        ImageView fingerprintIcon = _touchFingerprintSensorLine.findViewById(R.id.fingerprint_icon);
        // The fingerprint icon is tinted with the selected-button colour to match the styled
        // buttons.
        fingerprintIcon.setColorFilter(ColorHelper.getSelectedButtonBackgroundColor());

        _refreshCheckbox = findViewById(R.id.refreshCheckbox);


        _clearFingerprintButton = findViewById(R.id.clearFingerprintButton);
        _clearFingerprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String message;
                    // DataLayerHelper reports whether there was an association to remove; that
                    // result picks the toast text.
                    if (DataLayerHelper.clearFingerprintLoginPreference()) {
                        message = "Cleared.";
                    } else {
                        message = "Nothing to clear.";
                    }
                    LogUtil.logInformation(TAG, _hashCode + ": User clicked '" + _clearFingerprintButton.getText() + "'.  Displaying Toast to user with message '" + message + "'",_realm);
                    Toast.makeText(_thisActivity, message, Toast.LENGTH_SHORT).show();
                    // The sensor prompt is hidden and any running listen is cancelled, so a touch
                    // after clearing no longer triggers the stored-credentials login callback.
                    _touchFingerprintSensorLine.setVisibility(View.GONE);
                    if (_fingerprintAuthCanceler != null) {
                        _fingerprintAuthCanceler.cancel();
                    }
                } catch (Exception ex) {
                    LogUtil.logException(TAG, "onClick(): Error clearing fingerprint login association - " + ex.getMessage(), ex);
                }
            }
        });
        UIHelper.applySelectedButtonBackgroundStyle(_clearFingerprintButton);


        Button signOnButton = findViewById(R.id.sign_on_button);
        signOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.logInformation(TAG, _hashCode + ": User clicked Sign On button.",_realm);
                // A typed login is marked as not a fingerprint attempt, so UserLoginTask will not
                // clear the fingerprint association on its behalf.
                _isFingerprintLoginAttempt = false;
                attemptLogin();
            }
        });
        UIHelper.applySelectedButtonBackgroundStyle(signOnButton);



        TextView resetPasswordButton = findViewById(R.id.reset_password_button);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.logInformation(TAG, _hashCode + ": User clicked Reset Password button.",_realm);
                // A reset needs both the practice and the email. The first empty field gets an
                // error and focus. Otherwise progress is shown and ResetPasswordRequestTask starts
                // the code-verify-new-password chain.
                String practiceName = _practiceNameView.getText().toString();
                String email = _emailView.getText().toString();
                if (TextUtils.isEmpty(practiceName)) {
                    _practiceNameView.setError("practice required for password reset");
                    LogUtil.logInformation(TAG, _hashCode + "initLoginForm(): Displaying error on PracticeName field: '" + _practiceNameView.getError() + "'",_realm);
                    _practiceNameView.requestFocus();
                } else if (TextUtils.isEmpty(email)) {
                    _emailView.setError("email required for password reset");
                    LogUtil.logInformation(TAG, _hashCode + "initLoginForm(): Displaying error on Email field: '" + _emailView.getError() + "'",_realm);
                    _emailView.requestFocus();
                } else {
                    _progressAnimator.showProgress(true);
                    _resetPasswordRequestTask = new ResetPasswordRequestTask(practiceName, email);
                    _resetPasswordRequestTask.execute();
                }
            }
        });

        TextView privacyPolicyButton = findViewById(R.id.privacy_policy_button);
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.logInformation(TAG, _hashCode + ": User clicked Privacy Policy button.",_realm);
                // Opens the privacy policy page, built from production_website_url plus a fixed
                // path, in whatever app handles ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.production_website_url) + "/PatientPrivacyPolicy.aspx"));
                startActivity(intent);
            }
        });
    }

    //Reveals the normally hidden refresh checkbox and clear-fingerprint button.
    private void showAdvancedOptions() {
        _refreshCheckbox.setVisibility(View.VISIBLE);
        _clearFingerprintButton.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the ID only when none is stored: a random UUID saved with commit, which writes to
     * disk before returning. Later calls just log the existing ID. CheckPracticeTask sends this
     * value with each practice check.
     */
    private void generateInstallationIdIfNeeded(SharedPreferences store) {
        String id = store.getString("InstallationID", null);
        if (id == null) {
            LogUtil.logInformation(TAG, _hashCode + "generateInstallationIdIfNeeded(): Generating InstallationID...",_realm);
            id = UUID.randomUUID().toString();
            store.edit().putString("InstallationID", id).commit();
        }
        LogUtil.logInformation(TAG, _hashCode + "generateInstallationIdIfNeeded(): InstallationID = " + id,_realm);
    }

    /**
     * The adapter gets a list copied from the stored set, so suggestions follow the set's
     * iteration order. A null set gives an adapter with no suggestions.
     */
    private void populatePracticeNameAutoComplete(Set<String> loginPracticeNames) {
        List<String> creds = new ArrayList<String>();
        if (loginPracticeNames != null){
            creds.addAll(loginPracticeNames);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(LoginActivity.this, android.R.layout.simple_dropdown_item_1line, creds);
        _practiceNameView.setAdapter(adapter);
    }

    /**
     * Only the last login email is offered. A null argument leaves the list empty.
     */
    private void populateEmailAutoComplete(String lastEmail) {
        List<String> creds = new ArrayList<String>();
        if (lastEmail != null){
            creds.add(lastEmail);
        }
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(LoginActivity.this, android.R.layout.simple_dropdown_item_1line, creds);
        _emailView.setAdapter(adapter);
    }

    /**
     * Validates the three fields and starts CheckPracticeTask. It does nothing while a check or
     * login is already in flight. The else-if chain means only the first failing rule shows an
     * error. Email and password must be both filled or both empty; both empty means new-client
     * mode. Example: practice "P", email "", password "" passes. Practice "P", email "u", password
     * "" fails on the password field.
     */
    private void attemptLogin() {
        try {
            if (_checkPracticeTask != null || _userLoginTask!= null) return;
            else{
                // Reset errors.
                _practiceNameView.setError(null);
                _emailView.setError(null);
                _passwordView.setError(null);

                // Store values at the time of the login attempt.
                String practiceName = _practiceNameView.getText().toString();
                String email = _emailView.getText().toString();
                String password = _passwordView.getText().toString();

                // cancel and focusView are always set together, so focusView is non-null whenever
                // cancel is true.
                boolean cancel = false;
                View focusView = null;

                // Check for a valid practice name.
                if (TextUtils.isEmpty(practiceName)) {
                    _practiceNameView.setError(getString(R.string.error_practiceName_missing));
                    LogUtil.logInformation(TAG, _hashCode + "attemptLogin(): Displaying error on PracticeName field: '" + _practiceNameView.getError() + "'",_realm);
                    focusView = _practiceNameView;
                    cancel = true;
                }
                else if(TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
                    _emailView.setError(getString(R.string.error_email_missing));
                    LogUtil.logInformation(TAG, _hashCode + "attemptLogin(): Displaying error on Email field: '" + _emailView.getError() + "'",_realm);
                    focusView = _emailView;
                    cancel = true;
                }
                else if(!TextUtils.isEmpty(email) && TextUtils.isEmpty(password)) {
                    _passwordView.setError(getString(R.string.error_password_missing));
                    LogUtil.logInformation(TAG, _hashCode + "attemptLogin(): Displaying error on Password field: '" + _passwordView.getError() + "'",_realm);
                    focusView = _passwordView;
                    cancel = true;
                } else if(!DeviceUtil.isOnline()) {
                    _emailView.setError(getString(R.string.error_no_internet_connection));
                    LogUtil.logInformation(TAG, _hashCode + "attemptLogin(): Displaying error on Email field: '" + _emailView.getError() + "'",_realm);
                    focusView = _emailView;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt login and focus the first form field with an error.
                    focusView.requestFocus();
                } else {
                    // Show a progress icon and kick off a background task to perform the user login attempt.
                    _progressAnimator.showProgress(true);

                    // The refresh checkbox is read now, so toggling it later does not affect this
                    // attempt. _checkPracticeTask is set before execute, so the guard above holds
                    // at once.
                    _checkPracticeTask = new CheckPracticeTask(practiceName, email, password, _refreshCheckbox.isChecked());
                    _checkPracticeTask.execute();
                }
            }

        } catch (Exception ex) {
            LogUtil.logException(TAG, _hashCode + "attemptLogin(): Error handling sign-on button press - " + ex.getMessage(), ex);
        }
    }


    /**
     * Returns true when the caller may go on to try a fingerprint login: there are no stored
     * credentials, or auto-login is turned off. Returns false when a login is already in flight,
     * when an auto-login was just started, or on an exception.
     */
    private boolean attemptAutoLoginIfApplicable() {
        try {
            if (_checkPracticeTask != null || _userLoginTask!= null) {
                LogUtil.logInformation(TAG, _hashCode + "attemptAutoLoginIfApplicable(): login attempt already in progress - skipped", _realm);
                return false;
            } else{
                // Check if auto-login credentials exist in db.
                SessionCredentials sessionCredentials = DataLayerHelper.getSessionCredentials(_realm);
                if (sessionCredentials == null) {
                    LogUtil.logInformation(TAG, _hashCode + "attemptAutoLoginIfApplicable(): no session credentials in db - skipped", _realm);
                    return true; //Caller may go on to attempt a fingerprint login.
                }

                // Check if auto-login is enabled in db.
                if (!sessionCredentials.getIsAutoLoginEnabled()) {
                    LogUtil.logInformation(TAG, _hashCode + "attemptAutoLoginIfApplicable(): auto-login not enabled - skipped", _realm);
                    return true; //Caller may go on to attempt a fingerprint login.
                }

                // Fill in the credentials and attempt a login.
                LogUtil.logInformation(TAG, _hashCode + "attemptAutoLoginIfApplicable(): attempting auto-login using PracticeName=" + sessionCredentials.getPracticeName()
                        + ", Email=" + sessionCredentials.getEmail(), _realm);
                // attemptLogin reads its values from the views, so the stored credentials must be
                // put into the fields before it is called. _isFingerprintLoginAttempt is left
                // unchanged here.
                _practiceNameView.setText(sessionCredentials.getPracticeName());
                _emailView.setText(sessionCredentials.getEmail());
                _passwordView.setText(sessionCredentials.getPassword());
                attemptLogin();

                return false; //Auto login attempted, so no fingerprint login.
            }
        }
        catch(Exception ex) {
            LogUtil.logException(TAG, _hashCode + "attemptAutoLoginIfApplicable(): Error - " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Reads the fingerprint association string and decrypts the saved password. It then shows the
     * sensor prompt and listens for a touch bound to a signature under the same key alias. A
     * successful touch fills the form and calls attemptLogin. Each failed check logs and returns
     * without listening.
     */
    private void attemptFingerprintLoginIfApplicable() {
        try {
            LogUtil.logInformation(TAG, _hashCode + "attemptFingerprintLoginIfApplicable(): Checking for fingerprint association.",_realm);

            String fingerprintKey;
            String fingerprintValue;
            SharedPreferences store = Store.getStore();

            fingerprintKey = Store.buildFingerprintLoginAssociationKey();

            fingerprintValue = store.getString(fingerprintKey,  "");

            // "Declined" is matched case-insensitively; it is written when the user answers No to
            // the association offer. An empty value means no association exists.
            if(fingerprintValue.equalsIgnoreCase("Declined")){
                LogUtil.logInformation(TAG, _hashCode + "attemptFingerprintLoginIfApplicable(): Client has not associated a fingerprint with their login and previously declined the option.", _realm);
                return;
            }

            if(fingerprintValue.isEmpty()){
                LogUtil.logInformation(TAG, _hashCode + "attemptFingerprintLoginIfApplicable(): Client has not associated a fingerprint with their login.", _realm);
                return;
            }

            //Stored value is practiceName, email and encrypted password separated by "∫∫".
            String[] parts = fingerprintValue.split("∫∫");
            // Example: "PracticeA∫∫userA∫∫CIPHER" splits into three parts and passes. A value with
            // only one separator gives two parts and aborts. Any parts after the third are
            // ignored.
            if(parts.length < 3){
                LogUtil.logError(TAG, _hashCode + "attemptFingerprintLoginIfApplicable(): Invalid format in fingerprintValue - login via fingerprint will not be attempted");
                return;
            }

            String practiceName = parts[0];
            String emailAddress = parts[1];
            // The key alias that names the association is also the key used to decrypt the
            // password. The clear text is kept only in the success callback below.
            String password = SecurityUtil.decrypt(fingerprintKey, parts[2]);


            // The prompt is shown as soon as a well-formed association is found.
            _touchFingerprintSensorLine.setVisibility(View.VISIBLE);

            // The signature comes from the key under this alias. Wrapping it in a CryptoObject
            // ties the fingerprint check to that key.
            Signature signature = SecurityUtil.initSignature(fingerprintKey);
            if (signature == null) {
                LogUtil.logError(TAG, _hashCode + "attemptFingerprintLoginIfApplicable(): Error - Signature could not be initialized for fingerprintKey=" + fingerprintKey);
                return;
            }

            FingerprintManager fingerprintManager = (FingerprintManager) App.AppContext.getSystemService(Context.FINGERPRINT_SERVICE);

            if(fingerprintManager == null){
                LogUtil.logError(TAG, _hashCode + "attemptFingerprintLoginIfApplicable(): Error - Failed to get an instance of FingerprintManager.");
                return;
            }

            // A fresh signal is needed for each authenticate call; onPause cancels it through the
            // field.
            _fingerprintAuthCanceler = new CancellationSignal();

            Callable<Void> onSuccess = new Callable<Void>(){
                public Void call(){
                    LogUtil.logInformation(TAG, _hashCode + "attemptFingerprintLoginIfApplicable(): attempting login using PracticeName=" + practiceName
                            + ", EmailAddress=" + emailAddress + " for Action 'Login Via Fingerprint'", _realm);
                    _practiceNameView.setText(practiceName);
                    _emailView.setText(emailAddress);
                    _passwordView.setText(password);
                    // The flag is set before attemptLogin so that the UserLoginTask started
                    // afterwards sees this as a fingerprint attempt.
                    _isFingerprintLoginAttempt = true;
                    attemptLogin();
                    return null;
                }
            };

            // null is passed where associateFingerprintWithLogin passes its continuation Runnable.
            FingerprintManager.AuthenticationCallback authenticationCallback = SecurityUtil.makeAuthenticationCallback("Login Via Fingerprint",
                    _thisActivity, onSuccess, null, fingerprintManager, _fingerprintAuthCanceler);

            if (App.LogToConsole)Log.d(TAG, _hashCode + "attemptFingerprintLoginIfApplicable(): _fingerprintAuthCanceler.isCanceled() = " + (_fingerprintAuthCanceler == null ? "NULL" : _fingerprintAuthCanceler.isCanceled()));

            if (App.LogToConsole)Log.d(TAG, _hashCode + "attemptFingerprintLoginIfApplicable(): Calling authenticate() to listen for fingerprint from user.");
            // With flags 0 and a null handler, FingerprintManager delivers callbacks on the main
            // looper, where the success callback can safely touch the views.
            fingerprintManager.authenticate(new FingerprintManager.CryptoObject(signature), _fingerprintAuthCanceler, 0, authenticationCallback, null);

            if (App.LogToConsole)Log.d(TAG, _hashCode + "attemptFingerprintLoginIfApplicable(): _fingerprintAuthCanceler.isCanceled() = " + (_fingerprintAuthCanceler == null ? "NULL" : _fingerprintAuthCanceler.isCanceled()));

        } catch (Exception ex) {
            LogUtil.logException(TAG, _hashCode + "attemptFingerprintLoginIfApplicable(): Error - " + ex.getMessage(), ex);
        }
    }

    //endregion

    //region Lifecycle
    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onRestart()",_realm);
        LogUtil.logAppState(TAG, _hashCode + "onRestart()", this);
    }

    @Override
    protected  void onStart(){
        super.onStart();
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onStart()",_realm);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onResume()",_realm);

        boolean shouldAttemptFingerprintLogin = attemptAutoLoginIfApplicable();

        if (shouldAttemptFingerprintLogin && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            attemptFingerprintLoginIfApplicable();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onPause(): isFinishing()=" + this.isFinishing(),_realm);

        // Stops the sensor listen while the activity is not in the foreground; onResume starts a
        // new one.
        if (_fingerprintAuthCanceler != null && !_fingerprintAuthCanceler.isCanceled()){
            if (App.LogToConsole)Log.d(TAG, _hashCode + "onPause(): Canceling fingerprint authentication.");
            _fingerprintAuthCanceler.cancel();
            if (App.LogToConsole)Log.d(TAG, _hashCode + "onPause(): _fingerprintAuthCanceler.isCanceled() = " + _fingerprintAuthCanceler.isCanceled());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onStop(): isFinishing()=" + this.isFinishing(),_realm);

        try {
            // cancel(true) makes AsyncTask run onCancelled instead of onPostExecute. Those
            // handlers clear the guard fields and hide progress, so the next onResume can start a
            // login again.
            if(_checkPracticeTask != null) {
                LogUtil.logInformation(TAG, _hashCode + "onStop(): Warning - Cancelling CheckPracticeTask.",_realm);
                _checkPracticeTask.cancel(true);
            }
            if(_userLoginTask != null) {
                LogUtil.logInformation(TAG, _hashCode + "onStop(): Warning - Cancelling UserLoginTask.",_realm);
                _userLoginTask.cancel(true);
            }
        }
        catch(Exception ex){
            LogUtil.logException(TAG, _hashCode + "onStop(): ERROR - " + ex.getMessage(), ex);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onDestroy(): isFinishing()=" + this.isFinishing(),_realm);

        try {
            // Closes the instance opened in onCreate. The log call above still uses it, so the
            // close must stay last.
            if(_realm != null) {
                _realm.close();
            }
        }
        catch(Exception ex){
            LogUtil.logException(TAG, _hashCode + "onDestroy(): ERROR - " + ex.getMessage(), ex);
        }
    }

    //endregion

    private class UserLoginTask extends AsyncTask<Void, Void, String> {

        /**
         * Second stage of sign-on. doInBackground resolves the server number, logs in, applies the
         * record-age rules and prepares local data. It returns null on success, the sentinel
         * "Password Reset", or an error message. onPostExecute saves the last-login values, offers
         * a fingerprint association, then opens the main activity.
         */
        private final String TAG = LogUtil.makeTag(getClass());
        private final String _hashCode = LogUtil.makeHashCode(this);

        private final String _practiceName;
        private final String _email;
        private final String _password;
        /**
         * Comes from the refresh checkbox. When true, local data and practice data are wiped after
         * a successful login.
         */
        private boolean _shouldRefresh;

        UserLoginTask(String practiceName, String email, String password, boolean shouldRefresh) {
            _practiceName = practiceName;
            _email = email;
            _password = password;
            _shouldRefresh = shouldRefresh;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "doInBackground()");
                //Get server number.
                int serverNumber = WebServiceUtil.callGetServerNumber(_practiceName);
                if (serverNumber < 0) {
                    return getString(R.string.error_get_server_number_failed);
                }
                App.setServerNumber(serverNumber);

                //Login to app.
                StringRef loginResult = new StringRef(getString(R.string.error_invalid_login));
                boolean success;
                // An empty email means new-client login, which uses the practice name only. That
                // path saves no credentials and skips the record-age checks.
                if (TextUtils.isEmpty(_email)) {
                    success = WebServiceUtil.callLoginNewClient(_practiceName);
                    if (success) {
                        LogUtil.logMemory(TAG, _hashCode + "doInBackground()");
                        FileUtil.createNewClientFolderIfNeeded();
                        DataLayerHelper.updateSessionTokenInMLogsIfEmpty();
                    }
                } else {
                    success = WebServiceUtil.callLoginClient(_practiceName, _email, _password, loginResult);
                    if (success) {

                        SessionCredentials credentials = DataLayerHelper.getSessionCredentials();
                        boolean isAutoLoginRequested = credentials != null && credentials.getIsAutoLoginEnabled();

                        Date now = new Date();
                        // compareTo returns 0 when the dates are equal, so a record created
                        // exactly six months ago already counts as older. One created five months
                        // ago gives a positive result and counts as recent.
                        boolean isClientRecordOlderThan6Months = DateTimeUtil.addMonths(App.ClientCreatedDate, 6).compareTo(now) <= 0;

                        // Only auto-login and fingerprint logins are rejected for a newer or
                        // older-than-six-months record. A typed login goes ahead, but its
                        // credentials are then saved with auto-login disabled.
                        if((isAutoLoginRequested || _isFingerprintLoginAttempt) && (App.DoesClientHaveNewerRecord || isClientRecordOlderThan6Months)){
                            String reason;
                            if(App.DoesClientHaveNewerRecord){
                                reason = "client has newer client record";
                            }
                            else{
                                reason = "client record is older than 6 months";
                            }
                            // A rejected auto-login deletes the stored session credentials. A
                            // rejected fingerprint login blanks the association, which
                            // attemptFingerprintLoginIfApplicable treats as none. A "Declined"
                            // value is left alone.
                            if(isAutoLoginRequested){
                                LogUtil.logInformation(TAG, "doInBackground(): Auto-login rejected because " + reason + ".");
                                DataLayerHelper.clearSessionCredentials();
                            }
                            else{
                                LogUtil.logInformation(TAG, "doInBackground(): Fingerprint login rejected because " + reason + ".");
                                SharedPreferences store = Store.getStore();
                                String fingerprintKey = Store.buildFingerprintLoginAssociationKey();
                                String fingerprintValue = store.getString(fingerprintKey,  "");
                                if (!fingerprintValue.equalsIgnoreCase("Declined") && !fingerprintValue.isEmpty()) {
                                    LogUtil.logInformation(TAG, _hashCode + "doInBackground(): Clearing client's fingerprint login association.");
                                    store.edit().putString(fingerprintKey, "").commit();
                                }
                            }

                            // The newer-record message takes priority over the age message.
                            // onPostExecute matches these exact strings to clear the form.
                            if(App.DoesClientHaveNewerRecord){
                                return getString(R.string.error_newer_client_record_exists);
                            }
                            return getString(R.string.error_old_client_record);
                        }

                        LogUtil.logMemory(TAG, _hashCode + "doInBackground()");

                        // A password with the prefix "T??" returns the "Password Reset" sentinel.
                        // onPostExecute then starts the reset chain instead of signing in. This
                        // return comes before token registration, data preparation and credential
                        // saving.
                        if (_password.startsWith("T??")) {
                            return "Password Reset";
                        }

                        // The push token is fetched asynchronously and does not hold up the login.
                        // The success listener runs on the main thread, so the web call is moved
                        // onto AsyncTask's background executor.
                        FirebaseMessaging.getInstance().getToken()
                                .addOnSuccessListener(new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(String instanceIdResult) {

                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        WebServiceUtil.callSaveFirebaseInstanceToken(instanceIdResult);
                                    }
                                });
                            }
                        });

                        DataLayerHelper.updateSessionTokenInMLogsIfEmpty();
                        boolean hasDifferentClientID = DataLayerHelper.realmDataHasDifferentClientID();
                        // If the stored Realm data belongs to another client, or a refresh was
                        // asked for, everything except the logs is deleted. The new client ID is
                        // then saved and the stored server get time is cleared.
                        if (hasDifferentClientID || _shouldRefresh) {
                            DataLayerHelper.deleteRealmDataExceptMLogs();
                            DataLayerHelper.saveClientIDInRealm();
                            DataLayerHelper.clearNewServerGetTime();
                        }

                        // This runs after the possible wipe above, so a wiped store still ends up
                        // with chat info.
                        ChatUtil.createChatInfoInRealmIfNotExists();


                        // Practice data is deleted only on an explicit refresh, not merely because
                        // the client changed.
                        if (_shouldRefresh) {
                            DataLayerHelper.deletePracticeData();
                        }
                        DataLayerHelper.setChatNotificationSoundIDForCurrentClient();

                        // Example: a record three months old with no newer record saves
                        // credentials with auto-login on. The same login on a seven-month-old
                        // record saves them with auto-login off.
                        boolean shouldEnableAutoLogin = !App.DoesClientHaveNewerRecord && !isClientRecordOlderThan6Months;
                        DataLayerHelper.saveSessionCredentials(_practiceName, _email, _password, shouldEnableAutoLogin);

                    } else {
                        // A failed typed login removes any stored credentials, so auto-login will
                        // not keep retrying them.
                        DataLayerHelper.clearSessionCredentials();
                    }
                }
                // A failed new-client login returns the default invalid-login text, because
                // nothing else writes to loginResult on that path.
                if (success) {
                    return null;
                }
                return loginResult.getString();
            } catch (Exception ex) {
                LogUtil.logException(TAG, _hashCode + "doInBackground(): Error during login attempt - " + ex.getMessage(), ex);
                // The exception text is kept in the message so onPostExecute can detect network
                // and SSL failures by substring.
                return "Internal Error - " + ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(final String error) {
            try {
                // The guard is cleared first so another attempt can start, whatever the outcome.
                _userLoginTask = null;
                _progressAnimator.showProgress(false);

                if (error == null) {
                    LogUtil.logInformation(TAG, _hashCode + "onPostExecute(): Login successful",_realm);

                    SharedPreferences store = App.AppContext.getSharedPreferences("MobileEHRStore", MODE_PRIVATE);
                    SharedPreferences.Editor editor = store.edit();
                    editor.putString("LastLoginPracticeName", _practiceName);
                    editor.putString("LastLoginEmail", _email);

                    // The set returned by getStringSet must not be modified, so it is copied into
                    // a new ArraySet before the practice name is added. Nothing is written when
                    // the name is already present.
                    Set<String> practiceNames = store.getStringSet("LoginPracticeNames", new ArraySet<String>());
                    if (!practiceNames.contains(_practiceName)) {
                        practiceNames = new ArraySet<>(practiceNames);
                        practiceNames.add(_practiceName);
                        editor.putStringSet("LoginPracticeNames", practiceNames);
                    }
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background.
                    editor.apply();

                    // The main activity opens only after any fingerprint prompts finish, through
                    // this continuation.
                    askWhetherToAssociateFingerprintWithLoginIfAppropriate(new Runnable(){
                        @Override
                        public void run(){
                            App.gotoMainActivity(_thisActivity);
                        }
                    });

                    ChatSyncService._firstRun = true;
                } else {
                    LogUtil.logInformation(TAG, _hashCode + "onPostExecute(): Login failed - " + error,_realm);

                    String shortError;
                    // Example: "Internal Error - java.net.UnknownHostException: host" becomes the
                    // check-your-connection message. Any text containing SSLException becomes the
                    // try-again message. Server messages pass through unchanged.
                    if(!DeviceUtil.isOnline() || error.contains("UnknownHostException") || error.contains("Network is unreachable")){
                        shortError = getString(R.string.error_connection_failed_check_internet_connection);
                    }
                    else if(error.contains("SSLException")){
                        shortError = getString(R.string.error_connection_failed_try_again);
                    }
                    else{
                        shortError = error;
                    }

                    // Practice-not-found goes on the practice field. The record-age rejections
                    // clear all three fields. The reset sentinel starts ResetPasswordRequestTask
                    // with the same practice and email. Anything else goes on the password field.
                    if (shortError.equals(getString(R.string.error_does_practice_exist))) {
                        _practiceNameView.setError(shortError);
                        _practiceNameView.requestFocus();
                    } else if (shortError.equals(getString(R.string.error_newer_client_record_exists)) || shortError.equals(getString(R.string.error_old_client_record))) {
                        _practiceNameView.setText("");
                        _emailView.setText("");
                        _passwordView.setText("");
                        _practiceNameView.setError(shortError);
                        _practiceNameView.requestFocus();
                    }
                    else if (shortError.equals("Password Reset")) {
                        _progressAnimator.showProgress(true);
                        _resetPasswordRequestTask = new ResetPasswordRequestTask(_practiceName, _email);
                        _resetPasswordRequestTask.execute();
                    }
                    else {
                        _passwordView.setError(shortError);
                        _passwordView.requestFocus();
                    }
                }

            } catch (Exception ex) {
                LogUtil.logException(TAG, _hashCode + "onPostExecute(): Error handling login result - " + ex.getMessage(), ex);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Reached after onStop cancels the task; it clears the guard so a later attempt
                // may start.
                LogUtil.logInformation(TAG, _hashCode + "onCancelled: Login attempt cancelled by user.",_realm);
                _userLoginTask = null;
                _progressAnimator.showProgress(false);
            } catch(Exception ex){
                LogUtil.logException(TAG, _hashCode + "onCancelled: Error cancelling login attempt - " + ex.getMessage(), ex);
            }
        }

        //region Fingerprint Association Handlers
        private void askWhetherToAssociateFingerprintWithLoginIfAppropriate(Runnable runAfterUserPrompts){
            // Offers to tie a fingerprint to this login. The offer is skipped in new-client mode,
            // without sensor hardware, for a newer or older-than-six-months record, or when the
            // user already declined or associated. Every skip branch runs the continuation right
            // away. Otherwise a Yes/No popup is shown and its dismiss listener decides the rest.
            try {

                if (App.isNewClient()) {
                    if (App.LogToConsole)Log.d(TAG, _hashCode + "askWhetherToAssociateFingerprintWithLoginIfAppropriate(): Skipped because in New Client mode.");
                    runAfterUserPrompts.run();
                    return;
                }

                if (!DeviceUtil.isFingerprintHardwareDetected()) {
                    if (App.LogToConsole)Log.d(TAG, _hashCode + "askWhetherToAssociateFingerprintWithLoginIfAppropriate(): No fingerprint hardware detected.");
                    runAfterUserPrompts.run();
                    return;
                }

                if(App.DoesClientHaveNewerRecord){
                    if (App.LogToConsole)Log.d(TAG, _hashCode + "askWhetherToAssociateFingerprintWithLoginIfAppropriate(): Skipped because client has newer client record.");
                    runAfterUserPrompts.run();
                    return;
                }

                Date now = (new Date());
                // Same six-month rule as in doInBackground, so the offer is never made for a login
                // that would later be rejected for record age.
                boolean isClientRecordOlderThan6Months = (DateTimeUtil.addMonths(App.ClientCreatedDate, 6).compareTo(now) <= 0);
                if(isClientRecordOlderThan6Months){
                    if (App.LogToConsole)Log.d(TAG, _hashCode + "askWhetherToAssociateFingerprintWithLoginIfAppropriate(): Skipped because client record is older than 6 months.");
                    runAfterUserPrompts.run();
                    return;
                }


                String fingerprintKey;
                String fingerprintValue;
                SharedPreferences store = Store.getStore();

                fingerprintKey = Store.buildFingerprintLoginAssociationKey();

                fingerprintValue = store.getString(fingerprintKey,  "");

                if(fingerprintValue.equalsIgnoreCase("Declined")){
                    if (App.LogToConsole)Log.d(TAG, _hashCode + "askWhetherToAssociateFingerprintWithLoginIfAppropriate(): Client has already declined the option to associate a fingerprint with their login.");
                    runAfterUserPrompts.run();
                    return;
                }

                if(!fingerprintValue.isEmpty()){
                    if (App.LogToConsole)Log.d(TAG, _hashCode + "askWhetherToAssociateFingerprintWithLoginIfAppropriate(): Client has already associated a fingerprint with their login.");
                    runAfterUserPrompts.run();
                    return;
                }

                if (App.LogToConsole)Log.d(TAG, _hashCode + "askWhetherToAssociateFingerprintWithLoginIfAppropriate(): Displaying popup.");
                // "No" is the negative button and "Yes" the positive one. The dismiss listener
                // asks PopupManager which button was pressed.
                PopupManager.initialize(getString(R.string.AssociateFingerprintWithLoginPopup_Title), getString(R.string.AssociateFingerprintWithLoginPopup_Message), getString(R.string.No), getString(R.string.Yes));
                PopupManager.addOnDismissListener(associateFingerprintPopup_OnDismissListener(runAfterUserPrompts));
                PopupManager.show(_thisActivity);

            } catch(Exception ex){
                LogUtil.logException(TAG, _hashCode + "askWhetherToAssociateFingerprintWithLoginIfAppropriate(): Error - " + ex.getMessage(), ex);
            }
        }

        /**
         * Handles the association popup. Yes with enrolled fingerprints hands the continuation to
         * associateFingerprintWithLogin. Yes with none shows an informational popup and continues
         * afterwards. No stores "Declined". A dismissal with no answer saves nothing and
         * continues.
         */
        private DialogInterface.OnDismissListener associateFingerprintPopup_OnDismissListener(final Runnable runAfterUserPrompts){
            return new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface dialog){
                    try {

                        String fingerprintKey = Store.buildFingerprintLoginAssociationKey();

                        if(PopupManager.isResponsePositive()){
                            LogUtil.logInformation(TAG, _hashCode + "onDismiss(): User pressed Yes.",_realm);

                            boolean doFingerprintsExist = DeviceUtil.hasEnrolledFingerprints();
                            if (!doFingerprintsExist){
                                if (App.LogToConsole)Log.d(TAG, _hashCode + "onDismiss(): No fingerprints enrolled in device.");
                                //Note:  'Declined' is not saved to preferences in this case.

                                PopupManager.initialize(getString(R.string.NoFingerprintsFoundPopup_Title), getString(R.string.NoFingerprintsFoundPopup_Message), null, getString(R.string.OK));
                                PopupManager.addOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        runAfterUserPrompts.run();
                                    }
                                });
                                PopupManager.show(_thisActivity);
                                return;
                            }

                            associateFingerprintWithLogin(fingerprintKey, runAfterUserPrompts);
                            return;
                        }
                        else if(PopupManager.isResponseNegative()){
                            LogUtil.logInformation(TAG, _hashCode + "onDismiss(): User pressed No.",_realm);
                            Store.getStore().edit().putString(fingerprintKey, "Declined").commit();
                        }

                        runAfterUserPrompts.run();

                    } catch(Exception ex){
                        LogUtil.logException(TAG, _hashCode + "onDismiss(): Error handling response from AssociateFingerprint popup - " + ex.getMessage(), ex);
                    }
                }
            };
        }

        /**
         * Creates a key pair under the association alias and starts a sensor listen bound to that
         * key. A successful touch runs the callable that saves the encrypted association. The
         * continuation is passed both to the callback helper and to the Cancel popup.
         */
        private void associateFingerprintWithLogin(String fingerprintKey, final Runnable runAfterUserPrompts){

            try {

                SecurityUtil.generateKeyPairAndSaveInKeyStore(fingerprintKey);

                Signature signature = SecurityUtil.initSignature(fingerprintKey);
                if (signature == null) {
                    LogUtil.logError(TAG, _hashCode + "associateFingerprintWithLogin(): Error - Signature could not be initialized for fingerprintKey=" + fingerprintKey);
                    runAfterUserPrompts.run();
                    return;
                }

                FingerprintManager fingerprintManager = (FingerprintManager) App.AppContext.getSystemService(Context.FINGERPRINT_SERVICE);

                if(fingerprintManager == null){
                    LogUtil.logError(TAG, _hashCode + "associateFingerprintWithLogin(): Error - Failed to get an instance of FingerprintManager.");
                    runAfterUserPrompts.run();
                    return;
                }

                // This overwrites the activity's field, so onPause also cancels this listen.
                _fingerprintAuthCanceler = new CancellationSignal();

                Callable<Void> onSuccess = makeOnSuccessCallableForFingerprintLoginAssociation(fingerprintKey);

                FingerprintManager.AuthenticationCallback authenticationCallback = SecurityUtil.makeAuthenticationCallback("Associate Fingerprint With Login",
                        _thisActivity, onSuccess, runAfterUserPrompts, fingerprintManager, _fingerprintAuthCanceler);

                LogUtil.logInformation(TAG, "associateFingerprintWithLogin(): Calling authenticate() to listen for user's fingerprint.",_realm);

                fingerprintManager.authenticate(new FingerprintManager.CryptoObject(signature), _fingerprintAuthCanceler, 0, authenticationCallback, null);

                // The popup has only a Cancel button. Its dismiss listener continues only on
                // Cancel; other dismissals are left to the authentication callback.
                PopupManager.initialize(getString(R.string.touch_fingerprint_sensor_title), getString(R.string.touch_fingerprint_sensor_to_associate), getString(R.string.Cancel), null);
                PopupManager.addOnDismissListener(new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface dialog){
                        if(PopupManager.isResponseNegative()){
                            LogUtil.logInformation(TAG, "onDismiss(): User pressed Cancel instead of providing a fingerprint to associate with their login.",_realm);
                            runAfterUserPrompts.run();
                        }
                    }
                });
                PopupManager.show(_thisActivity);

            } catch (Exception ex) {
                // On any failure the user sees an error popup, and dismissing it continues to the
                // main activity.
                LogUtil.logException(TAG, _hashCode + "associateFingerprintWithLogin(): Error associating fingerprint with login - " + ex.getMessage(), ex);
                PopupManager.initialize(getString(R.string.Error), "Associating fingerprint with login failed.", getString(R.string.Cancel), null);
                PopupManager.addOnDismissListener(dialog -> runAfterUserPrompts.run());
                PopupManager.show(_thisActivity);
            }
        }

        private Callable<Void> makeOnSuccessCallableForFingerprintLoginAssociation(final String fingerprintKey){
            Callable<Void> onSuccess = () -> {
                // The password is encrypted on the calling thread. The preference write with
                // commit runs on a new thread, keeping the disk write off the callback thread. The
                // practice∫∫email∫∫cipher layout is exactly what
                // attemptFingerprintLoginIfApplicable splits apart.
                String encryptedPassword = SecurityUtil.encrypt(fingerprintKey, _password);
                new Thread(new Runnable(){
                    @Override
                    public void run(){
                        Store.getStore().edit().putString(fingerprintKey, _practiceName + "∫∫" + _email + "∫∫" + encryptedPassword).commit();
                    }
                }).start();
                return null;
            };
            return onSuccess;
        }
        //endregion
    }

    /**
     * First stage of sign-on: asks the server whether the practice exists and takes its canonical
     * name and details. In new-client mode the user must confirm the practice in a popup.
     * Otherwise UserLoginTask starts right away with the canonical name.
     */
    private class CheckPracticeTask extends AsyncTask<Void, Void, String> {

        private final String TAG = LogUtil.makeTag(getClass());
        private final String _hashCode = LogUtil.makeHashCode(this);

        /**
         * Not final, because the server may return a canonical name that replaces what was typed.
         */
        private String _practiceName;
        private String _practiceDetails;
        private final String _email;
        private final String _password;
        private final boolean _shouldRefresh;
        private final boolean _inNewClientMode;

        CheckPracticeTask(String practiceName, String email, String password, boolean shouldRefresh) {
            _practiceName = practiceName;
            _practiceDetails = null;
            _email = email;
            _password = password;
            _shouldRefresh = shouldRefresh;
            // attemptLogin only lets an empty email through when the password is empty too, so
            // this mode always comes with an empty password.
            _inNewClientMode = TextUtils.isEmpty(_email);
        }

        @Override
        protected String doInBackground(final Void... params) {
            try {
                LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "doInBackground()");

                String installationID = Store.getStore().getString("InstallationID", "");
                // The installation ID is sent with the check and defaults to "" if it was never
                // generated. The server number is reset to 0 before the practice check.
                App.setServerNumber(0);

                Pair<String, String> pair;
                pair = WebServiceUtil.callDoesPracticeExist(_practiceName, "client@ipadaccess.com", installationID);

                if(pair == null || pair.first == null){
                    return getString(R.string.error_does_practice_exist);
                }

                // Server errors are marked by the prefix "Error :" and returned unchanged as the
                // error text.
                if(pair.first.startsWith("Error :")){
                    return pair.first;
                }
                String actualPracticeName = pair.first;
                // Example: typed "acme", server returns ("Acme", "null"). The literal string
                // "null" is treated like a missing value, so the details become "Acme" and the
                // practice name is changed to "Acme".
                _practiceDetails = pair.second != null && !pair.second.equals("null") ? pair.second : actualPracticeName;
                if(!pair.first.equals(_practiceName)){
                    LogUtil.logInformation(TAG, _hashCode + "doInBackground(): Changing practice name to actualPracticeName: " + actualPracticeName);
                    _practiceName = actualPracticeName;
                }
                // Set on the background thread, before UserLoginTask is created from
                // onPostExecute.
                App.PracticeName = _practiceName;

            } catch (Exception ex) {
                LogUtil.logException(TAG, _hashCode + "doInBackground(): Error checking practice name before login - " + ex.getMessage(), ex);
                return "Internal Error - " + ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String error) {
            LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "onPostExecute()",_realm);

            try {
                _checkPracticeTask = null;
                _progressAnimator.showProgress(false);

                if (error != null) {
                    LogUtil.logInformation(TAG, _hashCode + "onPostExecute(): CheckPracticeTask failed - " + error,_realm);
                    String shortError;

                    if(!DeviceUtil.isOnline() || error.contains("UnknownHostException") || error.contains("Network is unreachable")){
                        shortError = getString(R.string.error_connection_failed_check_internet_connection);
                    }
                    else if(error.contains("SSLException")){
                        shortError = getString(R.string.error_connection_failed_try_again);
                    }
                    else{
                        shortError = error;
                    }


                    // Same network mapping as UserLoginTask. Here only the practice-not-found
                    // message goes on the practice field; everything else goes on the password
                    // field.
                    if (shortError.equals(getString(R.string.error_does_practice_exist))) {
                        _practiceNameView.setError(shortError);
                        _practiceNameView.requestFocus();
                    } else {
                        _passwordView.setError(shortError);
                        _passwordView.requestFocus();
                    }
                } else {
                    if(_inNewClientMode){
                        // Progress is already hidden at this point. If the user answers No, the
                        // attempt ends, and the cleared guard lets them try again.
                        PopupManager.initialize(getString(R.string.ConfirmPracticePopup_Title), _practiceDetails, getString(R.string.No), getString(R.string.Yes));
                        PopupManager.addOnDismissListener(confirmPracticePopup_OnDismissListener());
                        PopupManager.show(_thisActivity);
                    }
                    else{
                        updatePracticeNameIfNeeded();
                        startUserLoginTask();
                    }
                }

            } catch (Exception ex) {
                LogUtil.logException(TAG, _hashCode + "onPostExecute(): Error handling login result - " + ex.getMessage(), ex);
            }
        }

        private DialogInterface.OnDismissListener confirmPracticePopup_OnDismissListener(){
            return new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface dialog){
                    try {
                        if(PopupManager.isResponsePositive()){
                            LogUtil.logInformation(TAG, _hashCode + "onDismiss(): User pressed Yes.",_realm);
                            updatePracticeNameIfNeeded();
                            startUserLoginTask();
                        }
                        else{
                            LogUtil.logInformation(TAG, _hashCode + "onDismiss(): User pressed No or closed the popup without answering.",_realm);
                        }
                    } catch(Exception ex){
                        LogUtil.logException(TAG, _hashCode + "onDismiss(): Error handling response from ConfirmPractice popup - " + ex.getMessage(), ex);
                    }
                }
            };
        }

        private void updatePracticeNameIfNeeded(){
            // Writes the server's canonical name into the field when it differs from what was
            // typed.
            if(!_practiceNameView.getText().toString().equals(_practiceName)){
                if (App.LogToConsole)Log.d(TAG, _hashCode + "updatePracticeNameIfNeeded: Updating practice name view with actual practice name");
                _practiceNameView.setText(_practiceName);
            }
        }

        private void startUserLoginTask(){
            // Progress is shown again because onPostExecute hid it. _userLoginTask is set before
            // execute, so the guard in attemptLogin holds.
            _progressAnimator.showProgress(true);
            _userLoginTask = new UserLoginTask(_practiceName, _email, _password, _shouldRefresh);
            _userLoginTask.execute((Void) null);
        }

        @Override
        protected void onCancelled() {
            LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "onCancelled",_realm);
            _checkPracticeTask = null;
            _progressAnimator.showProgress(false);
        }
    }

    /**
     * Asks the server for a practice name by sending the app name, OS and device string, and
     * friendly name joined by "_-_". onPostExecute fills the practice field only if a name came
     * back, both fields are still empty and the activity is not finishing, so anything the user
     * typed meanwhile wins.
     */
    private class FindPracticeNameByIPTask extends AsyncTask<Void, Void, String> {

        private final String TAG = LogUtil.makeTag(getClass());
        private final String _hashCode = LogUtil.makeHashCode(this);

        FindPracticeNameByIPTask() {
        }

        @Override
        protected String doInBackground(final Void... params) {
            try {
                LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "doInBackground()");

                String practiceName = WebServiceUtil.callPerformAction("no token", "get practice name",
                        String.format("%s_-_%s_-_%s",
                                getString(R.string.internal_app_name),
                                android.os.Build.VERSION.RELEASE + " API " + android.os.Build.VERSION.SDK_INT + ", Manufacturer = " + Build.MANUFACTURER + ", Brand = " + Build.BRAND + ", Model = " + Build.MODEL,
                                DeviceUtil.getFriendlyName()));

                // An empty reply or one starting with "Error :" is turned into null, so nothing is
                // filled in.
                if (!TextUtils.isEmpty(practiceName) && !practiceName.startsWith("Error :")) {
                    return practiceName;
                }
                return null;

            } catch (Exception ex) {
                LogUtil.logException(TAG, _hashCode + "doInBackground(): Error finding practice name by IP before login - " + ex.getMessage(), ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(final String practiceName) {
            LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "onPostExecute()",_realm);

            try {
                _findPracticeNameByIPTask = null;

                if(practiceName != null
                        && TextUtils.isEmpty(_practiceNameView.getText().toString())
                        && TextUtils.isEmpty(_emailView.getText().toString())
                        && !_thisActivity.isFinishing()
                ){
                    LogUtil.logInformation(TAG, _hashCode + "onPostExecute(): Updating practice name view with practice name looked up by IP.  PracticeName='" + practiceName + "'",_realm);
                    _practiceNameView.setText(practiceName);
                }

            } catch (Exception ex) {
                LogUtil.logException(TAG, _hashCode + "onPostExecute(): Error handling result of practice name lookup - " + ex.getMessage(), ex);
            }
        }

        @Override
        protected void onCancelled() {
            LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "onCancelled",_realm);
            _checkPracticeTask = null;
        }
    }


    /**
     * Last step of the reset chain: sends practice, email, app name, device string, friendly name,
     * verification code and new password joined by "_-_". A reply counts as success only if it has
     * at least two "_-_" segments and the first starts with "Success".
     */
    private class SetNewPasswordRequestTask extends AsyncTask<Void, Void, String> {

        private final String TAG = LogUtil.makeTag(getClass());
        private final String _hashCode = LogUtil.makeHashCode(this);

        private final String _practiceName;
        private final String _email;
        private final String _verifyCode;
        private final String _newPassword;

        SetNewPasswordRequestTask(String practiceName, String email, String verifyCode, String newPassword) {
            _practiceName = practiceName;
            _email = email;
            _verifyCode = verifyCode;
            _newPassword = newPassword;
        }

        @Override
        protected String doInBackground(final Void... params) {
            try {
                LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "doInBackground()");

                String requestDetails = android.os.Build.VERSION.RELEASE + " API " + android.os.Build.VERSION.SDK_INT + ", Manufacturer = " + Build.MANUFACTURER + ", Brand = " + Build.BRAND + ", Model = " + Build.MODEL;

                return WebServiceUtil.callPerformAction("no token", "reset password with new password",
                        String.format("%s_-_%s_-_%s_-_%s_-_%s_-_%s_-_%s",
                                _practiceName,
                                _email,
                                getString(R.string.internal_app_name),
                                requestDetails,
                                DeviceUtil.getFriendlyName(),
                                _verifyCode,
                                _newPassword
                        ));

            } catch (Exception ex) {
                LogUtil.logException(TAG, _hashCode + "doInBackground(): Error setting new password - " + ex.getMessage(), ex);
                return "Internal Error - " + ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(final String completionMessage) {
            LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "onPostExecute()",_realm);
            _progressAnimator.showProgress(false);
            try {
                _setNewPasswordRequestTask = null;
                // isEmpty short-circuits before details is used, so a null reply never reaches
                // details.length. Example: "Success_-_Done" succeeds. "Failed_-_Code expired"
                // shows "Code expired". "" splits to one segment and shows "Unknown failure".
                String[] details = completionMessage != null ? completionMessage.split("_-_") : null;
                if(TextUtils.isEmpty(completionMessage) || details.length < 2 || !details[0].startsWith("Success")){
                    // A timeout is detected by substring in the first segment and gets its own
                    // try-again message.
                    if(details != null && details.length > 0 && details[0].contains("The request timed out")){
                        PopupManager.initialize("Set New Password Failed", "The request took too long to respond.  Please try again.", null, "OK");
                        PopupManager.show(_thisActivity);
                    }
                    else {
                        PopupManager.initialize("Set New Password failed", details != null && details.length > 1 ? details[1] : "Unknown failure", null, "OK");
                        PopupManager.show(_thisActivity);
                    }
                    if(completionMessage != null){
                        LogUtil.logInformation(TAG, completionMessage,_realm);
                    }
                    return;
                }

                PopupManager.initialize("Set New Password Succeeded", "Please login with your new password", null, "OK");
                // The password field is cleared so the user types the new password for the next
                // sign-on.
                _passwordView.setText("");
                PopupManager.show(_thisActivity);

            } catch (Exception ex) {
                LogUtil.logException(TAG, _hashCode + "onPostExecute(): Error handling result of Set New Password - " + ex.getMessage(), ex);
            }
        }

        @Override
        protected void onCancelled() {
            _progressAnimator.showProgress(false);
            LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "onCancelled",_realm);
            _setNewPasswordRequestTask = null;
        }
    }

    /**
     * Middle step of the reset chain: sends the code the user entered. On success it opens a
     * dialog to enter and confirm the new password. Failures use the same "_-_" parsing as the
     * other reset tasks.
     */
    private class ResetPasswordVerifyCodeRequestTask extends AsyncTask<Void, Void, String> {

        private final String TAG = LogUtil.makeTag(getClass());
        private final String _hashCode = LogUtil.makeHashCode(this);

        private final String _practiceName;
        private final String _email;
        private final String _verifyCode;

        ResetPasswordVerifyCodeRequestTask(String practiceName, String email, String verifyCode) {
            _practiceName = practiceName;
            _email = email;
            _verifyCode = verifyCode;
        }

        @Override
        protected String doInBackground(final Void... params) {
            try {
                LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "doInBackground()");

                String requestDetails = android.os.Build.VERSION.RELEASE + " API " + android.os.Build.VERSION.SDK_INT + ", Manufacturer = " + Build.MANUFACTURER + ", Brand = " + Build.BRAND + ", Model = " + Build.MODEL;

                return WebServiceUtil.callPerformAction("no token", "reset password verify code",
                        String.format("%s_-_%s_-_%s_-_%s_-_%s_-_%s",
                                _practiceName,
                                _email,
                                getString(R.string.internal_app_name),
                                requestDetails,
                                DeviceUtil.getFriendlyName(),
                                _verifyCode
                                ));

            } catch (Exception ex) {
                LogUtil.logException(TAG, _hashCode + "doInBackground(): Error verifying reset password code - " + ex.getMessage(), ex);
                return "Internal Error - " + ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(final String completionMessage) {
            LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "onPostExecute()",_realm);
            _progressAnimator.showProgress(false);
            try {
                _resetPasswordVerifyCodeRequestTask = null;
                String[] details = completionMessage != null ? completionMessage.split("_-_") : null;
                if(TextUtils.isEmpty(completionMessage) || details.length < 2 || !details[0].startsWith("Success")){
                    if(details != null && details.length > 0 && details[0].contains("The request timed out")){
                        PopupManager.initialize("Reset Password Verify Code failed", "The request took too long to respond.  Please try again.", null, "OK");
                        PopupManager.show(_thisActivity);
                    }
                    else {
                        PopupManager.initialize("Reset Password Verify Code failed", details != null && details.length > 1 ? details[1] : "Unknown failure", null, "OK");
                        PopupManager.show(_thisActivity);
                    }
                    if(completionMessage != null){
                        LogUtil.logInformation(TAG, completionMessage,_realm);
                    }
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(_thisActivity);
                builder.setTitle("Reset Password");
                builder.setMessage("Enter your new password below. A minimum of eight characters is required. Include at least one number and one letter.");

                final LinearLayout layout= new LinearLayout(_thisActivity);
                layout.setOrientation(LinearLayout.VERTICAL);

                final EditText input = new EditText(_thisActivity);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                input.setHint("password");
                layout.addView(input);

                final EditText confirmPasswordTxt = new EditText(_thisActivity);
                confirmPasswordTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                confirmPasswordTxt.setHint("confirm password");
                layout.addView(confirmPasswordTxt);
                builder.setView(layout);

                // Not cancelable, so only Done or Cancel closes the dialog.
                builder.setCancelable(false);


                // The empty listener only makes the Done button exist. Its real handler is
                // attached after show, because a dialog button's default click always dismisses
                // the dialog.
                builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                final AlertDialog alert = builder.create();
                alert.show();
                // getButton returns the button only after show. Replacing its click listener keeps
                // the dialog open when validation fails.
                final Button doneButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String newPassword = input.getText().toString();
                        String verifyNewPassword = confirmPasswordTxt.getText().toString();
                        // Length is checked first, then the match. Example: "abc1234" entered
                        // twice gets the length error; "abcd1234" and "abcd1235" get the mismatch
                        // error.
                        if (newPassword.length() < 8) {
                            input.setError("a minimum of 8 characters are required");
                        } else if (!newPassword.equals(verifyNewPassword)) {
                            confirmPasswordTxt.setError("passwords to not match");
                        } else {
                            _progressAnimator.showProgress(true);
                            _setNewPasswordRequestTask = new SetNewPasswordRequestTask(_practiceName, _email, _verifyCode, newPassword);
                            _setNewPasswordRequestTask.execute();
                            // The dialog is dismissed only after the task is started with valid
                            // input.
                            alert.dismiss();
                        }
                    }
                });

            } catch (Exception ex) {
                LogUtil.logException(TAG, _hashCode + "onPostExecute(): Error handling result of verify reset password code - " + ex.getMessage(), ex);
            }
        }

        @Override
        protected void onCancelled() {
            _progressAnimator.showProgress(false);
            LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "onCancelled",_realm);
            _resetPasswordVerifyCodeRequestTask = null;
        }
    }

    /**
     * First step of the reset chain: asks the server to send a reset code. A successful reply's
     * second segment becomes the message of a dialog with a code input. Verify passes the entered
     * code to ResetPasswordVerifyCodeRequestTask.
     */
    private class ResetPasswordRequestTask extends AsyncTask<Void, Void, String> {

        private final String TAG = LogUtil.makeTag(getClass());
        private final String _hashCode = LogUtil.makeHashCode(this);

        private final String _practiceName;
        private final String _email;

        ResetPasswordRequestTask(String practiceName, String email) {
            _practiceName = practiceName;
            _email = email;
        }

        @Override
        protected String doInBackground(final Void... params) {
            try {
                LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "doInBackground()");

                String requestDetails = android.os.Build.VERSION.RELEASE + " API " + android.os.Build.VERSION.SDK_INT + ", Manufacturer = " + Build.MANUFACTURER + ", Brand = " + Build.BRAND + ", Model = " + Build.MODEL;

                return WebServiceUtil.callPerformAction("no token", "reset client password",
                        String.format("%s_-_%s_-_%s_-_%s_-_%s",
                                _practiceName,
                                _email,
                                getString(R.string.internal_app_name),
                                requestDetails,
                                DeviceUtil.getFriendlyName()));

            } catch (Exception ex) {
                LogUtil.logException(TAG, _hashCode + "doInBackground(): Error calling reset password - " + ex.getMessage(), ex);
                return "Internal Error - " + ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(final String completionMessage) {
            LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "onPostExecute()",_realm);
            _progressAnimator.showProgress(false);
            try {
                _resetPasswordRequestTask = null;

                String[] details = completionMessage != null ? completionMessage.split("_-_") : null;
                if(TextUtils.isEmpty(completionMessage) || details.length < 2 || !details[0].startsWith("Success")){
                    if(details != null && details.length > 0 && details[0].contains("The request timed out")){
                        PopupManager.initialize("Reset Password Request failed", "The request took too long to respond.  Please try again.", null, "OK");
                        PopupManager.show(_thisActivity);
                    }
                    else {
                        PopupManager.initialize("Reset Password Request failed", details != null && details.length > 1 ? details[1] : "Unknown failure", null, "OK");
                        PopupManager.show(_thisActivity);
                    }
                    if(completionMessage != null){
                        LogUtil.logInformation(TAG, completionMessage,_realm);
                    }
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(_thisActivity);
                // details[1] exists here, because success requires at least two segments.
                builder.setMessage(details[1]);

                final EditText input = new EditText(_thisActivity);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(input);

                builder.setPositiveButton("Verify", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The code is sent exactly as typed, including an empty entry; only the
                        // server checks it.
                        String verifyCode = input.getText().toString();
                        _progressAnimator.showProgress(true);
                        _resetPasswordVerifyCodeRequestTask = new ResetPasswordVerifyCodeRequestTask(_practiceName, _email, verifyCode);
                        _resetPasswordVerifyCodeRequestTask.execute();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();

            } catch (Exception ex) {
                LogUtil.logException(TAG, _hashCode + "onPostExecute(): Error handling result of practice name lookup - " + ex.getMessage(), ex);
            }
        }

        @Override
        protected void onCancelled() {
            _progressAnimator.showProgress(false);
            LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "onCancelled",_realm);
            _resetPasswordRequestTask = null;
        }
    }

    /**
     * Gesture listener for the toolbar title. onDown returns true so the detector reports the down
     * event as handled and the gesture continues. A long press reveals the refresh checkbox and
     * clear-fingerprint button.
     */
    class ToolbarGestureListener extends GestureDetector.SimpleOnGestureListener {
        private final String TAG = LogUtil.makeTag(getClass());

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            // This class declares no _hashCode, so the activity's prefix is used here.
            if (App.LogToConsole) Log.d(TAG, _hashCode + "onLongPress(): " + motionEvent.toString());
            showAdvancedOptions();
        }
    }
}
