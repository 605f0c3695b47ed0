/*
 * Shows one appointment, located by an answer group ID in the launching Intent, as a single
 * "Appointment" question group that QuestionHelper builds inside a scrolling layout, with a Close
 * button and an optional chat icon in the toolbar. onCreate opens a Realm, resolves the answer
 * group, checks the session, then builds the group and loads its answers; onDestroy closes that
 * Realm. Load errors, errors the helper reports back through the HandlesError callbacks, and
 * warnings all go to one error TextView that collects messages and scrolls to the top. Most
 * question-interaction callbacks do nothing, and setDirtyState only records the flag.
 */
package com.ixdaren.mobileehr.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.components.ChatIconDrawable;
import com.ixdaren.mobileehr.components.DateTimeTextPicker;
import com.ixdaren.mobileehr.components.SegmentedControl;
import com.ixdaren.mobileehr.components.TextDrawable;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.utilities.ActivityUtil;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.QuestionHelper;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.SessionUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class AppointmentActivity extends AppCompatActivity implements HandlesError, HandlesDirtyState {
    private final String TAG = LogUtil.makeTag(getClass());
    private final String _hashCode = LogUtil.makeHashCode(this);
    private final AppCompatActivity _thisActivity = this;
    /**
     * Passed to QuestionHelper so that errors raised while building or loading questions come back
     * to handleError and appear in this screen's error view.
     */
    private final HandlesError _errorHandler = this;
    /**
     * Width left for question layout, set in onCreate as screen width minus the horizontal margin
     * on both sides; for example a 400 dip screen with a 16 dip margin gives 368.
     */
    float _layoutWidthInDip;
    /**
     * Opened in onCreate and closed in onDestroy; it is also handed to ChatUtil when the chat icon
     * is first built.
     */
    private Realm _realm;
    /**
     * Changed only through setDirtyState, and only when the helper is not loading.
     */
    private boolean _isDirty;

    private AnswerGroup _appointmentAnswerGroup;
    private List<String> _groupNames;
    private ChatIconDrawable _chatIcon;
    private LinearLayout _contentViewGroup;
    private QuestionHelper _helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreate()");
        try {
            // The Realm is opened first so onDestroy has an instance to close even if a later step
            // throws.
            _realm = Realm.getDefaultInstance();
            // The theme is set before setContentView so the layout inflates with the app's theme.
            setTheme(App.ThemeResID);
            setContentView(R.layout.activity_appointment);
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Must run after setContentView, because its failure path calls displayError, which
            // looks up the error view in the inflated layout.
            getDataPassedFromParentActivity();
            initToolbar();

            // With no valid session the user is sent to login and no question content is built.
            if (!SessionUtil.isValidSession()) {
                App.gotoLoginActivity(this);
            } else {
                // A null group means the lookup already failed and its error is on screen, so the
                // form is left empty.
                if(_appointmentAnswerGroup != null) {

                    LogUtil.logInformation(TAG, _hashCode + "onCreate(): Loading Appointment, _isDirty = " + _isDirty);

                    float marginInDip = UIHelper.getActivityHorizontalMarginInDip();
                    float screenWidthInDip = DeviceUtil.getAppScreenWidthInDip(_thisActivity);
                    LogUtil.logDebug(MWLogSubType.Layout, TAG, _hashCode + "onCreate(): screenWidthInDip = " + screenWidthInDip);
                    _layoutWidthInDip = screenWidthInDip - marginInDip - marginInDip;

                    _groupNames = new ArrayList<>(1);
                    _groupNames.add("Appointment");

                    _contentViewGroup = (LinearLayout) findViewById(R.id.Appointment_content);

                    _helper = new QuestionHelper(this, _errorHandler);
                    // The group is built first so that loadQuestionGroupData and triggerRearrange
                    // below have views for the "Appointment" group to work on.
                    _helper.createGroups(_groupNames, _contentViewGroup, false, true, null, _layoutWidthInDip, _appointmentAnswerGroup);

                    _helper.loadQuestionGroupData("Appointment", null, _appointmentAnswerGroup);
                    _helper.triggerRearrange(true);
                }
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "onCreate(): Error - " + e.getMessage(), e);
            displayError("An error occurred viewing this Appointment : " + e.getMessage());
        }
    }

    private void getDataPassedFromParentActivity() {
        Intent parentIntent = getIntent();
        // -1 is the default returned when the extra is missing, so it marks an absent ID.
        long answerGroupID = parentIntent.getLongExtra("com.ixdaren.mobileehr.IntentExtra.AnswerGroupID", -1);

        if(answerGroupID == -1) {
            LogUtil.logError(TAG, "Error in getDataPassedFromParentActivity() - no AnswerGroupID passed in Intent");
            displayError("An error occurred loading this appointment." + "  AppointmentID missing.");
        } else {
            _appointmentAnswerGroup = QuestionUtility.getAnswerGroupByID(answerGroupID);

            // A valid ID that matches no stored answer group gives null, which is reported
            // separately from a missing ID.
            if(_appointmentAnswerGroup == null) {
                LogUtil.logError(TAG, "Error in getDataPassedFromParentActivity() - no AnswerGroup found for Appointment AnswerGroupID " + answerGroupID);
                displayError("An error occurred loading this appointment." + "  AppointmentID " + answerGroupID + " could not be located.");
            }
        }
    }

    private void initToolbar() {
        UIHelper.useToolbarAsActionBar(this);
        UIHelper.setToolbarTitle(this);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setBackgroundColor(ColorHelper.getPrimaryColor());
        addNavButtonToToolbar(myToolbar);
    }

    private void addNavButtonToToolbar(final Toolbar toolbar) {
        // The navigation icon is a drawable that draws the Close label as text rather than an
        // image.
        toolbar.setNavigationIcon(new TextDrawable(getResources(), getString(R.string.action_Close)));

        toolbar.setNavigationContentDescription(R.string.action_Close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LogUtil.logInformation(TAG, _hashCode + "onClick(): " + toolbar.getNavigationContentDescription() + " button pressed.");

                // Exceptions from closing are logged only, so a failed close leaves the user on
                // this screen with no message.
                try {
                    ActivityUtil.close(_thisActivity);
                } catch (Exception e) {
                    LogUtil.logException(TAG, _hashCode + "onClick(): Error handling " + toolbar.getNavigationContentDescription() + " button press - " + e.getMessage(), e);
                }
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onPrepareOptionsMenu(): isFinishing() = " + this.isFinishing());
            // Returning false here keeps the menu from showing once the activity is finishing.
            if (this.isFinishing()) {
                //Avoid performing operations on a non-existent activity
                return false;
            } else if (App.isChatEnabled()) {
                LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onPrepareOptionsMenu(): App.isChatEnabled()=true");

                super.onPrepareOptionsMenu(menu);
                // The chat icon is built once and reused on later menu preparations; onDestroy
                // clears its badge listener.
                if (_chatIcon == null) {
                    _chatIcon = ChatUtil.initChatIcon(getResources(), _realm, _hashCode);
                }
                // The menu is cleared each time so repeated preparation never adds a second chat
                // item.
                menu.clear();
                MenuItem chatIconMenuItem = menu.add(R.string.action_chat);
                chatIconMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                chatIconMenuItem.setIcon(_chatIcon);
                return true;
            } else {
                // With chat disabled the menu is not shown at all.
                return false;
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "onPrepareOptionsMenu(): Error creating toolbar options - " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onOptionsItemSelected(): item title=" + item.getTitle() + ", Id=" + item.getItemId() + ", App.isLoadingOrSyncing()=" + App.isLoadingOrSyncing());

            LogUtil.logInformation(TAG, _hashCode + "onOptionsItemSelected(): User pressed '" + item.getTitle().toString() + "' button in toolbar.");

            // While data is loading or syncing, the tap only produces a toast and nothing opens.
            if (App.isLoadingOrSyncing()) {
                String message = getResources().getString(R.string.main_PleaseWaitForDataProcessing);
                LogUtil.logInformation(TAG, _hashCode + "onOptionsItemSelected(): Displaying Toast to user with message '" + message + "'");
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } else if (item.getTitle().toString().equals(getString(R.string.action_chat))) {
                App.gotoChatActivity(this);
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "onOptionsItemSelected(): Error handling selected option " + (item == null ? null : item.getTitle().toString()) + " on toolbar - "+e.getMessage(), e);
        }
        // The superclass is called on every path, including after a toast or a logged exception.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onDestroy(): isFinishing()=" + this.isFinishing());

            super.onDestroy();

            // Clearing the listener stops badge updates from reaching an icon whose activity is
            // gone.
            if(_chatIcon != null) {
                _chatIcon.clearBadgeChangeListener();
            }
            if(_realm != null) {
                _realm.close();
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "onDestroy(): ERROR - " + e.getMessage(), e);
        }
    }

    private void displayError(String errorText) {
        TextView errorView = (TextView) findViewById(R.id.Appointment_error_view);
        // An empty view takes the text directly; otherwise the new message goes on a new line, so
        // successive errors pile up until clearError runs.
        if(TextUtils.isEmpty(errorView.getText())) {
            errorView.setText(errorText);
        } else {
            errorView.append("\n" + errorText);
        }
        errorView.setVisibility(View.VISIBLE);

        scrollToTop();
    }

    private void scrollToTop() {
        // The scroll is posted to the current thread's message queue, so it runs after the current
        // work, such as the error text just set, has been handled.
        new Handler().post(new Runnable() {
            public void run() {
                try {
                    NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.Appointment_scrollView);
                    scrollView.scrollTo(0, 0);

                    if (App.LogToConsole) Log.d(TAG, _hashCode + "scrollToTop(): scrollView.isFillViewPort()=" + scrollView.isFillViewport());
                } catch (Exception e) {
                    LogUtil.logException(TAG, _hashCode + "scrollToTop(): ERROR - " + e.getMessage(), e);
                }
            }
        });
    }

    @Override
    public void handleError(String errorMessage, Exception exception, String tag, String subMessage) {
        // Adds the exception's class and message on a new line; for example "Save failed" with an
        // IllegalStateException("x") becomes "Save failed\nIllegalStateException: x".
        errorMessage += (exception == null) ? "" : "\n" + exception.getClass().getSimpleName() + ": " + exception.getMessage();

        // Without an exception only the message is logged; with one, logException also receives
        // the exception.
        if (exception == null) {
            LogUtil.logError(tag, _hashCode + subMessage + ": " + errorMessage);
        } else {
            LogUtil.logException(tag, _hashCode + subMessage + ": " + errorMessage, exception);
        }

        displayError(errorMessage);
    }

    @Override
    public void showWarning(String warningMessage) {
        // Warnings use the same view and accumulation as errors.
        displayError(warningMessage);
    }

    @Override
    public void clearError() {
        // Emptying the text makes the next displayError replace it rather than append to it.
        TextView errorView = (TextView) findViewById(R.id.Appointment_error_view);
        errorView.setText("");
        errorView.setVisibility(View.GONE);
    }

    /**
     * The question callbacks below are left empty; the boolean ones always return false.
     */
    @Override
    public void questionButtonWasPressed(View curElement, Question question) {}

    @Override
    public boolean yesNoPressed(View curElement) { return false; }

    @Override
    public boolean yesNoPressedCompleted(SegmentedControl yesNo) { return false; }

    @Override
    public boolean stepperPressed(View curElement) { return false; }

    @Override
    public void setSelection(String Value, View curElement) {}

    @Override
    public void dateChanged(DateTimeTextPicker timeTextPicker) {}

    /**
     * Sets whether the data on the Appointment has been edited and needs to be saved at some point
     * @param dirtyState    True if there are edits to the Appointment that need to be saved
     */
    @Override
    public void setDirtyState(boolean dirtyState) {
        // Changes made while the helper is loading answers are ignored, so filling fields during
        // load does not mark the appointment as edited; the flag and log change only when the
        // value actually differs.
        if (!_helper.isLoading() && _isDirty != dirtyState) {
            LogUtil.logInformation(TAG, _hashCode + "setDirtyState(): dirtyState=" + dirtyState);
            _isDirty = dirtyState;
        }
    }
}
