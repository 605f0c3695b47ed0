/*
 * Drives LoginActivity under Robolectric through whole sign-on flows and through its field checks.
 * These flows are typed login, new-client confirmation, auto login from saved credentials,
 * fingerprint linking and refusal, password reset, the drop-down history, the hidden options,
 * clearing a link, forced refresh and the privacy link. Each test opens screens through openLogin
 * or openChart, which record their controllers in _screens so closeScreens can tear down whatever
 * is still alive afterwards. Outcomes are read from the next started-activity intent, field
 * errors, the Popup fragment tagged "Popup", the latest AlertDialog, toasts, the Store preferences
 * and the test server's store, polling with waitFor since the screen works off the main thread.
 */
package com.ixdaren.mobileehr.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.ixdaren.mobileehr.HostTestBase;
import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.components.Popup;
import com.ixdaren.mobileehr.components.SecurityUtil;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.utilities.FileUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

/** The login screen's jobs (L1-L12) and input checks, against the web-service stand-in. */
public class LoginActivityTest extends HostTestBase
{
    private static final String PRACTICE = "Riverside Midwifery";
    private static final String ANNA = "anna.baker@example.com";
    private static final String ANNA_PASSWORD = "Spring2025!";

    /**
     * Every controller built during one test, so the teardown can close them all; JUnit makes a
     * fresh test instance per test, so the list starts empty each time.
     */
    private final List<ActivityController<?>> _screens = new ArrayList<>();

    @After
    public void closeScreens()
    {
        for (ActivityController<?> screen : _screens) {
            // Screens a test already destroyed itself are skipped, so none is driven through
            // pause, stop and destroy a second time.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    //region Helpers

    private LoginActivity openLogin()
    {
        // setup() takes the activity through create, start and resume, so its views and startup
        // work exist when this returns.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        _screens.add(controller);
        return controller.get();
    }

    private static void fill(LoginActivity login, String practice, String email, String password)
    {
        type(login, R.id.practiceName, practice);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
    }

    /** Waits until the login screen has started the chart screen, and returns its intent. */
    private static Intent chartStartedBy(LoginActivity login) throws Exception
    {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda keeps it in a
        // one-element array at the moment it first appears; a lambda cannot assign a local
        // variable.
        waitFor("the chart screen to be started", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null, 30);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static Intent signOn(LoginActivity login) throws Exception
    {
        login.findViewById(R.id.sign_on_button).performClick();
        return chartStartedBy(login);
    }

    /** Presses Sign On and waits until the login has ended with an error on the field, not in the chart. */
    private static String signOnRefused(LoginActivity login, int errorFieldId) throws Exception
    {
        login.findViewById(R.id.sign_on_button).performClick();
        TextView field = login.findViewById(errorFieldId);
        waitFor("an error on the field", () -> field.getError() != null, 30);
        // After the error shows, no activity may have been queued, which proves the refusal
        // happened instead of a login.
        assertNull(shadowOf(login).getNextStartedActivity());
        return field.getError().toString();
    }

    private void openChart(Intent intent) throws Exception
    {
        // The chart is built from the intent the login screen produced, so it receives the same
        // extras a real launch would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        _screens.add(controller);
        TabLayout tabs = controller.get().findViewById(R.id.main_tabs);
        // The chart counts as loaded only once a current client is set and the tab bar has at
        // least one tab.
        waitFor("the chart to load", () -> App.CurrentClient != null && tabs.getTabCount() > 0, 60);
    }

    /** The popup the screen shows now, once it is on screen. */
    private static Popup popup(LoginActivity login, String title) throws Exception
    {
        Popup[] shown = new Popup[1];
        waitFor("popup '" + title + "'", () -> {
            // A Popup is accepted only when its dialog is showing and its title matches, so an
            // older popup still held under the same tag is not taken for the new one.
            shown[0] = (Popup) login.getSupportFragmentManager().findFragmentByTag("Popup");
            return shown[0] != null && shown[0].getDialog() != null && shown[0].getDialog().isShowing() && title.equals(shown[0].getTitle());
        }, 30);
        return shown[0];
    }

    private static void press(Popup popup, int button)
    {
        ((AlertDialog) popup.getDialog()).getButton(button).performClick();
        // Running the main looper lets the click's handlers finish before the test reads the
        // outcome.
        idleMain();
    }

    /** The next dialog shown after the given one. */
    private static AlertDialog dialogAfter(AlertDialog previous) throws Exception
    {
        // Identity comparison skips the dialog just handled; passing null accepts any showing
        // dialog.
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 30);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<EditText> fieldsOf(Dialog dialog)
    {
        List<EditText> fields = new ArrayList<>();
        collectFields(dialog.getWindow().getDecorView(), fields);
        return fields;
    }

    private static void collectFields(View view, List<EditText> fields)
    {
        // Depth-first in child order, so index 0 is the first EditText in the dialog's layout.
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFields(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    /** Asks for a reset code, types the one the stand-in issued, and returns the new-password dialog. */
    private AlertDialog requestResetAndVerifyCode(LoginActivity login) throws Exception
    {
        login.findViewById(R.id.reset_password_button).performClick();
        AlertDialog codeDialog = dialogAfter(null);
        // The first field of the code dialog gets the code the test server issued for ANNA, read
        // from its store.
        fieldsOf(codeDialog).get(0).setText(server.getStore().getResetCode(ANNA));
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialogAfter(codeDialog);
    }

    /** The device's fingerprint sensor (Robolectric's), with or without enrolled fingers. */
    private static ShadowFingerprintManager sensor(boolean enrolled)
    {
        ShadowFingerprintManager sensor = Shadow.extract(App.AppContext.getSystemService(Context.FINGERPRINT_SERVICE));
        // Hardware is always reported present; only enrollment varies, so each test chooses
        // between the linking flow and the no-fingers popup.
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(enrolled);
        return sensor;
    }

    /** A fingerprint linked to Anna's login on an earlier visit, before passwords were stored encrypted. */
    private static String linkFingerprintEarlier() throws Exception
    {
        // The installation id is written before the association key is built, and the same key is
        // used for the key pair and the preference.
        Store.getStore().edit().putString("InstallationID", "installation-1").commit();
        String key = Store.buildFingerprintLoginAssociationKey();
        SecurityUtil.generateKeyPairAndSaveInKeyStore(key);
        // The value holds practice, email and plain password joined by "∫∫"; the linking test
        // checks that a freshly stored link never contains the plain password.
        Store.getStore().edit().putString(key, PRACTICE + "∫∫" + ANNA + "∫∫" + ANNA_PASSWORD).commit();
        return key;
    }

    //endregion

    //region Jobs

    @Test
    public void logIn_opensChartOfThatClient() throws Exception
    {
        LoginActivity login = openLogin();
        fill(login, PRACTICE, ANNA, ANNA_PASSWORD);
        // The chart is opened from the login's intent, and the current client must be ANNA's id as
        // the server store assigns it.
        openChart(signOn(login));
        assertEquals(server.getStore().getClientID(ANNA), App.getClientUniqueID());
        assertEquals("Anna", App.CurrentClient.getFirstName());
    }

    @Test
    public void newClient_confirmsPracticeThenOpensNewClientChart() throws Exception
    {
        LoginActivity login = openLogin();
        // A lower-case practice with blank email and password takes the new-client path instead of
        // a login.
        fill(login, "riverside midwifery", "", "");
        login.findViewById(R.id.sign_on_button).performClick();
        Popup confirm = popup(login, login.getString(R.string.ConfirmPracticePopup_Title));
        // The popup shows the practice's canonical spelling on its first line, so the typed name
        // was matched ignoring case.
        assertTrue(confirm.getMessage().startsWith(PRACTICE + "\n"));
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        // After No, any services the screen started are run, so a chart start they caused would
        // show in the assertion below.
        runStartedServices();
        assertNull(shadowOf(login).getNextStartedActivity());

        login.findViewById(R.id.sign_on_button).performClick();
        press(popup(login, login.getString(R.string.ConfirmPracticePopup_Title)), DialogInterface.BUTTON_POSITIVE);
        Intent next = chartStartedBy(login);
        // Accepting the popup writes the canonical name back into the practice field.
        assertEquals(PRACTICE, ((TextView) login.findViewById(R.id.practiceName)).getText().toString());
        openChart(next);
        assertTrue(App.isNewClient());
    }

    @Test
    public void autoLogin_fromSavedCredentials_refusedForOldOrNewerRecord() throws Exception
    {
        LoginActivity first = openLogin();
        fill(first, PRACTICE, ANNA, ANNA_PASSWORD);
        // The first sign-on saves the session credentials that the next screen logs in with on its
        // own.
        signOn(first);
        LoginActivity login = openLogin();
        chartStartedBy(login);
        assertEquals(ANNA, ((TextView) login.findViewById(R.id.email)).getText().toString());

        // Credentials saved while each record was still fine; by now Carol has a newer record and Dana's is old.
        String[][] refused = {
                {"carol.diaz@example.com", "Winter2024!", login.getString(R.string.error_newer_client_record_exists)},
                {"dana.ellis@example.com", "Harvest2025!", login.getString(R.string.error_old_client_record)}};
        // For each record, credentials are saved directly and a new screen attempts the auto
        // login; each must refuse with that record's message, clear the email and erase the saved
        // credentials.
        for (String[] record : refused) {
            DataLayerHelper.saveSessionCredentials(PRACTICE, record[0], record[1], true);
            LoginActivity again = openLogin();
            TextView practice = again.findViewById(R.id.practiceName);
            waitFor("the refusal", () -> practice.getError() != null, 30);
            assertEquals(record[2], practice.getError().toString());
            assertEquals("", ((TextView) again.findViewById(R.id.email)).getText().toString());
            assertNull(shadowOf(again).getNextStartedActivity());
            assertNull(DataLayerHelper.getSessionCredentials());
        }
    }

    @Test
    public void fingerprintLogin_refusedForOldRecord() throws Exception
    {
        ShadowFingerprintManager sensor = sensor(true);
        linkFingerprintEarlier();
        LoginActivity login = openLogin();
        // The sensor prompt line is visible but nothing starts until the sensor reports a touch.
        assertEquals(View.VISIBLE, login.findViewById(R.id.touch_fingerprint_sensor_line).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
        // Simulated touch fires the authentication callback, which logs in with the linked
        // credentials.
        sensor.authenticationSucceeds();
        chartStartedBy(login);
        assertEquals(server.getStore().getClientID(ANNA), App.getClientUniqueID());

        // A link to a record that has since become old is refused, and the link is dropped.
        DataLayerHelper.clearSessionCredentials();
        String key = Store.buildFingerprintLoginAssociationKey();
        // The link is overwritten with a record that is now old, in the same "∫∫" form.
        Store.getStore().edit().putString(key, PRACTICE + "∫∫dana.ellis@example.com∫∫Harvest2025!").commit();
        LoginActivity again = openLogin();
        sensor.authenticationSucceeds();
        TextView practice = again.findViewById(R.id.practiceName);
        waitFor("the refusal", () -> practice.getError() != null, 30);
        assertEquals(again.getString(R.string.error_old_client_record), practice.getError().toString());
        // A refused fingerprint login leaves the link empty instead of keeping it.
        assertEquals("", Store.getStore().getString(key, ""));
        assertNull(shadowOf(again).getNextStartedActivity());

        // Typed by hand, the same login is not a fingerprint login, and goes through.
        fill(again, PRACTICE, "dana.ellis@example.com", "Harvest2025!");
        signOn(again);
    }

    @Test
    public void offerToLinkFingerprint_yesStoresLogin_noRemembersDecline_noFingersTold() throws Exception
    {
        ShadowFingerprintManager sensor = sensor(true);
        LoginActivity login = openLogin();
        fill(login, PRACTICE, ANNA, ANNA_PASSWORD);
        login.findViewById(R.id.sign_on_button).performClick();
        press(popup(login, login.getString(R.string.AssociateFingerprintWithLoginPopup_Title)), DialogInterface.BUTTON_POSITIVE);
        popup(login, login.getString(R.string.touch_fingerprint_sensor_title));
        sensor.authenticationSucceeds();
        String key = Store.buildFingerprintLoginAssociationKey();
        // The stored value starts with practice and email but its third part is not the typed
        // password.
        waitFor("the link to be stored", () -> Store.getStore().getString(key, "").startsWith(PRACTICE + "∫∫" + ANNA + "∫∫"), 10);
        assertFalse(Store.getStore().getString(key, "").contains(ANNA_PASSWORD));
        chartStartedBy(login);

        // The stored link signs her in with her fingerprint.
        DataLayerHelper.clearSessionCredentials();
        LoginActivity linked = openLogin();
        sensor.authenticationSucceeds();
        chartStartedBy(linked);
        assertEquals(server.getStore().getClientID(ANNA), App.getClientUniqueID());

        // Removing the link and the saved credentials makes the next sign-on offer linking again.
        Store.getStore().edit().remove(key).commit();
        DataLayerHelper.clearSessionCredentials();
        LoginActivity again = openLogin();
        fill(again, PRACTICE, ANNA, ANNA_PASSWORD);
        again.findViewById(R.id.sign_on_button).performClick();
        press(popup(again, again.getString(R.string.AssociateFingerprintWithLoginPopup_Title)), DialogInterface.BUTTON_NEGATIVE);
        // Declining stores the marker "Declined" under the link key instead of credentials.
        assertEquals("Declined", Store.getStore().getString(key, ""));
        chartStartedBy(again);

        // Yes on a device without enrolled fingers: told so, then on to the chart, and asked again next time.
        sensor(false);
        Store.getStore().edit().remove(key).commit();
        DataLayerHelper.clearSessionCredentials();
        LoginActivity third = openLogin();
        fill(third, PRACTICE, ANNA, ANNA_PASSWORD);
        third.findViewById(R.id.sign_on_button).performClick();
        press(popup(third, third.getString(R.string.AssociateFingerprintWithLoginPopup_Title)), DialogInterface.BUTTON_POSITIVE);
        press(popup(third, third.getString(R.string.NoFingerprintsFoundPopup_Title)), DialogInterface.BUTTON_POSITIVE);
        chartStartedBy(third);
        // Nothing is stored after that popup, which is why the offer comes back on a later
        // sign-on.
        assertEquals("", Store.getStore().getString(key, ""));
    }

    @Test
    public void resetPassword_thenLogInWithNewPassword() throws Exception
    {
        LoginActivity login = openLogin();
        // Reset needs practice and email, and the password field may stay empty.
        fill(login, PRACTICE, ANNA, "");
        AlertDialog passwordDialog = requestResetAndVerifyCode(login);
        List<EditText> fields = fieldsOf(passwordDialog);
        fields.get(0).setText("Summer2026!");
        fields.get(1).setText("Summer2026!");
        // Both fields hold the same 11-character value, so the length and match checks pass.
        passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        press(popup(login, "Set New Password Succeeded"), DialogInterface.BUTTON_POSITIVE);

        // Only the password is retyped; practice and email are still filled.
        type(login, R.id.password, "Summer2026!");
        signOn(login);
    }

    @Test
    public void practiceNameGuessedFromNetworkOnFirstLaunch() throws Exception
    {
        // A fresh process has not yet looked the name up.
        Field tried = LoginActivity.class.getDeclaredField("_hasCheckedForPracticeNameByIP");
        tried.setAccessible(true);
        // The field is static (set on null) and keeps its value across tests in one process, so it
        // is reset to make this screen look the name up again.
        tried.set(null, false);
        LoginActivity login = openLogin();
        TextView practice = login.findViewById(R.id.practiceName);
        waitFor("the practice name", () -> PRACTICE.equals(practice.getText().toString()), 30);
    }

    @Test
    public void previousPracticeAndEmailOfferedInDropDowns() throws Exception
    {
        LoginActivity first = openLogin();
        fill(first, PRACTICE, ANNA, ANNA_PASSWORD);
        signOn(first);
        // Clearing credentials stops auto login, so the fields show only what the history
        // prefilled.
        DataLayerHelper.clearSessionCredentials();

        LoginActivity login = openLogin();
        AutoCompleteTextView practice = login.findViewById(R.id.practiceName);
        AutoCompleteTextView email = login.findViewById(R.id.email);
        assertEquals(PRACTICE, practice.getText().toString());
        assertEquals(ANNA, email.getText().toString());
        // The last practice and email used come first in their drop-down adapters.
        assertEquals(PRACTICE, practice.getAdapter().getItem(0));
        assertEquals(ANNA, email.getAdapter().getItem(0));
    }

    @Test
    public void longPressOnTitleRevealsOptions()
    {
        LoginActivity login = openLogin();
        // The refresh checkbox and clear-fingerprint button stay hidden until the title is
        // long-pressed.
        assertEquals(View.GONE, login.findViewById(R.id.refreshCheckbox).getVisibility());
        login.findViewById(R.id.toolbar_title).performLongClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.refreshCheckbox).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.clearFingerprintButton).getVisibility());
    }

    @Test
    public void clearFingerprintLink() throws Exception
    {
        sensor(true);
        String key = linkFingerprintEarlier();
        LoginActivity login = openLogin();
        login.findViewById(R.id.toolbar_title).performLongClick();
        // Clearing removes both the stored link and the key pair under the same alias.
        login.findViewById(R.id.clearFingerprintButton).performClick();
        assertEquals("Cleared.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, login.findViewById(R.id.touch_fingerprint_sensor_line).getVisibility());
        assertFalse(Store.getStore().contains(key));
        // The AndroidKeyStore must be loaded, with a null parameter, before aliases can be
        // queried.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertFalse(keyStore.containsAlias(key));
        // A second clear finds no link and reports that instead.
        login.findViewById(R.id.clearFingerprintButton).performClick();
        assertEquals("Nothing to clear.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forceRefreshDeletesSavedData() throws Exception
    {
        LoginActivity first = openLogin();
        fill(first, PRACTICE, ANNA, ANNA_PASSWORD);
        openChart(signOn(first));
        // Opening the chart saved practice data, so the refresh below has a file to delete.
        assertTrue(FileUtil.getSavedPracticeDataFile().exists());
        DataLayerHelper.clearSessionCredentials();

        LoginActivity login = openLogin();
        login.findViewById(R.id.toolbar_title).performLongClick();
        // Checking refresh before signing on deletes both saved data files during that login.
        login.findViewById(R.id.refreshCheckbox).performClick();
        // Practice and email are prefilled from the last login, so only the password is typed.
        type(login, R.id.password, ANNA_PASSWORD);
        signOn(login);
        assertFalse(FileUtil.getSavedPracticeDataFile().exists());
        assertFalse(FileUtil.getSavedClientDataFile().exists());
    }

    @Test
    public void privacyPolicyOpensInBrowser()
    {
        LoginActivity login = openLogin();
        login.findViewById(R.id.privacy_policy_button).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The URL is the production site resource with the policy page path appended.
        assertEquals(login.getString(R.string.production_website_url) + "/PatientPrivacyPolicy.aspx", intent.getDataString());
    }

    //endregion

    //region Input checks

    @Test
    public void loginInputChecks() throws Exception
    {
        LoginActivity login = openLogin();
        // Each fill replaces all three fields, so each step leaves exactly one fault and the error
        // lands on that fault's field.
        fill(login, "", ANNA, ANNA_PASSWORD);
        assertEquals(login.getString(R.string.error_practiceName_missing), signOnRefused(login, R.id.practiceName));
        fill(login, PRACTICE, "", ANNA_PASSWORD);
        assertEquals(login.getString(R.string.error_email_missing), signOnRefused(login, R.id.email));
        fill(login, PRACTICE, ANNA, "");
        assertEquals(login.getString(R.string.error_password_missing), signOnRefused(login, R.id.password));
        fill(login, PRACTICE, ANNA, "Wrong2025!");
        // This message is compared as a literal rather than a resource, unlike the other checks.
        assertEquals("Invalid email address or password.", signOnRefused(login, R.id.password));
        fill(login, "Hillside Birth Centre", ANNA, ANNA_PASSWORD);
        assertEquals(login.getString(R.string.error_does_practice_exist), signOnRefused(login, R.id.practiceName));

        ConnectivityManager connectivity = (ConnectivityManager) App.AppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline for the rest of this test; that
        // error shows on the email field.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        fill(login, PRACTICE, ANNA, ANNA_PASSWORD);
        assertEquals(login.getString(R.string.error_no_internet_connection), signOnRefused(login, R.id.email));
    }

    @Test
    public void resetPasswordInputChecks() throws Exception
    {
        LoginActivity login = openLogin();
        TextView practice = login.findViewById(R.id.practiceName);
        TextView email = login.findViewById(R.id.email);
        fill(login, "", ANNA, "");
        login.findViewById(R.id.reset_password_button).performClick();
        // These reset checks set their errors on the click itself, with no wait.
        assertEquals("practice required for password reset", practice.getError().toString());
        fill(login, PRACTICE, "", "");
        login.findViewById(R.id.reset_password_button).performClick();
        assertEquals("email required for password reset", email.getError().toString());

        fill(login, PRACTICE, ANNA, "");
        AlertDialog passwordDialog = requestResetAndVerifyCode(login);
        List<EditText> fields = fieldsOf(passwordDialog);
        // "Short1!" has 7 characters, one below the 8 required, so the first field gets the error.
        fields.get(0).setText("Short1!");
        fields.get(1).setText("Short1!");
        passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("a minimum of 8 characters are required", fields.get(0).getError().toString());
        fields.get(0).setText("Summer2026!");
        // The values differ in one digit; the error goes on the confirm field and the dialog stays
        // open.
        fields.get(1).setText("Summer2025!");
        passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("passwords to not match", fields.get(1).getError().toString());
        assertTrue(passwordDialog.isShowing());
    }

    //endregion
}
