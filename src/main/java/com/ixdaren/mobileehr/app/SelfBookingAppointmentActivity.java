/*
 * Shows the self-booking appointment list for one calendar and appointment type, both read from
 * intent extras, and reacts to the sync that runs after a booking. onCreate opens a Realm, reads
 * the extras, then builds the background, toolbar, progress panel and RecyclerView in that order,
 * because the adapter is given the progress animator and the extras. Between onResume and onPause
 * a single local broadcast receiver listens for sync progress and completion. Progress goes to
 * ProgressUtil, and completion goes to handleTaskCompletion, which uses App.ActionAfterSave to
 * either reload the list or show an acceptance popup built from the public TimeSlot field.
 * Receiver failures and errors reported through HandlesError all end in displayError, which hides
 * the progress panel and shows an error popup.
 */
package com.ixdaren.mobileehr.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.HandlesProgress;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.communications.Broadcaster;
import com.ixdaren.mobileehr.components.ChatIconDrawable;
import com.ixdaren.mobileehr.components.SelfBookingAppointmentAdapter;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.tasks.BackgroundTaskRunner;
import com.ixdaren.mobileehr.tasks.Task;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PopupManager;
import com.ixdaren.mobileehr.utilities.ProgressAnimator;
import com.ixdaren.mobileehr.utilities.ProgressUtil;
import com.ixdaren.mobileehr.utilities.SessionUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;

import io.realm.Realm;

/**
 * Implements HandlesError and HandlesProgress so that components given this activity can report
 * errors and drive the progress panel; every one of those callbacks works through
 * _progressAnimator and displayError.
 */
public class SelfBookingAppointmentActivity extends AppCompatActivity implements HandlesError, HandlesProgress {

    private final String TAG = LogUtil.makeTag(getClass());
    /**
     * Prefixed to every log message so entries from different instances of this screen can be told
     * apart.
     */
    private final String _hashCode = LogUtil.makeHashCode(this);
    /**
     * Lets the anonymous listener and receiver classes pass the activity, because inside them
     * `this` means the inner object.
     */
    private final SelfBookingAppointmentActivity _thisActivity = this;

    /**
     * Null if the launching intent did not carry the extra; the value is passed to the adapter and
     * printed in the acceptance popup.
     */
    private String _calendarName;
    private String _appointmentType;

    /**
     * Opened in onCreate and closed in onDestroy; it is handed to ChatUtil when the chat icon is
     * built.
     */
    private Realm _realm;

    /**
     * Created in initProgressView, so it must exist before initRecyclerView hands it to the
     * adapter and before any broadcast or HandlesProgress call arrives.
     */
    private ProgressAnimator _progressAnimator = null;

    private RecyclerView _recyclerView = null;

    private ChatIconDrawable _chatIcon;
    /**
     * Non-null only between registerBroadcastReceiversForTasks and unregisterBroadcastReceivers.
     */
    private BroadcastReceiver _broadcastReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreate()");

        try {
            // If any step below throws, the catch only logs it, leaving the screen partly built.
            _realm = Realm.getDefaultInstance();
            setTheme(App.ThemeResID);
            setContentView(R.layout.activity_self_booking_appointment);

            // The order matters: the extras must be read before the adapter is built, and the
            // progress view must exist before initRecyclerView passes the animator on.
            getDataPassedFromParentActivity();
            initBackground();
            initToolbar();
            initProgressView();
            initRecyclerView();

            // The UI is built before the session check, and nothing returns afterwards, so the
            // new-client check below also runs when the login screen was opened.
            if (!SessionUtil.isValidSession()) {
                // Recorded so that after a successful login the app navigates to the self-booking
                // calendar screen instead of its default target.
                App.ActionAfterLogin = App.AfterLoginAction.GOTO_SELF_BOOKING_CALENDAR_ACTIVITY;
                App.gotoLoginActivity(this);
            }

            if (App.isNewClient()) {
                App.gotoMainActivity(this);
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, _hashCode + "onCreate(): Error - " + ex.getMessage(), ex);
        }
    }

    private void getDataPassedFromParentActivity() {
        Intent intent = getIntent();
        _calendarName = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.CalendarName");
        _appointmentType = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.AppointmentType");
    }

    private void initBackground() {
        UIHelper.resizeViewToScreenSize(R.id.self_booking_appointment_background_imageView, this, false);

        // The screen-sized view is filled with a scaled-down image; the theme name "BlueTheme"
        // picks its own drawable, and any other theme uses the main background.
        UIHelper.loadScaledDownBackgroundImage(this, R.id.self_booking_appointment_background_imageView, App.ThemeName.equals("BlueTheme")
                ? R.drawable.BlueTheme_MainBackground : R.drawable.mainBackground);
    }

    private void initToolbar() {
        UIHelper.useToolbarAsActionBar(this);
        UIHelper.setToolbarTitle(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ColorHelper.getPrimaryColor());
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationContentDescription(R.string.action_Close);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow only finishes this activity, so the user returns to whatever
                // screen launched it.
                finish();
            }
        });
    }

    private void initProgressView() {
        View mainLayout = findViewById(R.id.self_booking_appointment_list);
        View progressLayout = findViewById(R.id.progress_layout);

        _progressAnimator = new ProgressAnimator(this, mainLayout, progressLayout);
        // SRC_IN tints the panel's background drawable with the theme colour while keeping the
        // drawable's own shape and alpha.
        progressLayout.getBackground().setColorFilter(ColorHelper.getProgressPanelBackgroundColor(), PorterDuff.Mode.SRC_IN);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The cast assumes the progress panel's parent gives it margin layout params.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) progressLayout.getLayoutParams();

        // Place the progress panel just below the toolbar so it never overlaps it.
        layoutParams.topMargin = toolbar.getLayoutParams().height + UIHelper.dipToPixels(8f);
    }

    private void initRecyclerView() {
        _recyclerView = findViewById(R.id.self_booking_appointment_list);
        // Draws a horizontal divider between rows of the vertical list.
        _recyclerView.addItemDecoration(new DividerItemDecoration(_thisActivity, DividerItemDecoration.VERTICAL));
        // Tells RecyclerView that adapter changes never change its own size, so it can skip a full
        // relayout on item updates.
        _recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(_thisActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        _recyclerView.setLayoutManager(linearLayoutManager);

        SelfBookingAppointmentAdapter selfBookingAppointmentAdapter =
                new SelfBookingAppointmentAdapter(_thisActivity, _progressAnimator, _recyclerView, _calendarName, _appointmentType);
        _recyclerView.setAdapter(selfBookingAppointmentAdapter);

        _recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                // Recycling is only observed for console logging and has no other effect.
                if (App.LogToConsole) {
                    Log.d(TAG, "onViewRecycled(): ViewHolder at position " + holder.getAdapterPosition() + " was recycled.  " + holder);
                }
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onPrepareOptionsMenu(): isFinishing() = " + isFinishing());

            // Returning false stops the menu from being shown while the activity is closing.
            if (isFinishing()) {
                return false;
            }

            if (App.isChatEnabled()) {
                LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onPrepareOptionsMenu(): App.isChatEnabled()=true");

                super.onPrepareOptionsMenu(menu);
                // The chat icon is built once and reused on later calls.
                if (_chatIcon == null) {
                    _chatIcon = ChatUtil.initChatIcon(getResources(), _realm, _hashCode);
                }

                // The menu is cleared before the chat item is added, so repeated calls never pile
                // up duplicate items.
                menu.clear();
                MenuItem menuItem = menu.add(R.string.action_chat);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(_chatIcon);

                return true;
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, _hashCode + "onPrepareOptionsMenu(): Error creating toolbar options - " + ex.getMessage(), ex);
        }

        // Reached when chat is disabled or preparing the menu threw, so no menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onOptionsItemSelected(): item title=" + item.getTitle()
                    + ", Id=" + item.getItemId() + ", App.isLoadingOrSyncing()=" + App.isLoadingOrSyncing());

            LogUtil.logInformation(TAG, _hashCode + "onOptionsItemSelected(): User pressed '"
                    + item.getTitle().toString() + "' button in toolbar.");

            // While data is loading or syncing, the press only shows a toast and no navigation
            // happens.
            if (App.isLoadingOrSyncing()) {
                String messageText = getResources().getString(R.string.main_PleaseWaitForDataProcessing);

                LogUtil.logInformation(TAG,
                        _hashCode + "onOptionsItemSelected(): Displaying Toast to user with message '"
                        + messageText + "'");
                Toast.makeText(this, messageText, Toast.LENGTH_SHORT).show();
            } else if (item.getTitle().toString().equals(getString(R.string.action_chat))) {
                App.gotoChatActivity(this);
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, _hashCode + "onOptionsItemSelected(): Error handling selected option "
                    + (item == null ? null : item.getTitle().toString()) + " on toolbar - " + ex.getMessage(), ex);
        }

        // Always falls through to the base handling, including after a toast or a navigation.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onResume(): started");
            super.onResume();

            // Receivers are not registered when the activity is already closing.
            if (!isFinishing()) {
                registerBroadcastReceiversForTasks();
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, _hashCode + "onResume(): Error - " + ex.getMessage(), ex);
        } finally {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onResume(): finished");
        }
    }

    /**
     * Responsible for registering broadcast receiver(s) for listening for
     * responses from spinoff tasks.
     * Note that all broadcast receivers should be unregistered (to avoid
     * memory leaks) in the onPause method below.
     */
    private void registerBroadcastReceiversForTasks() {
        // One receiver instance serves both registered actions and routes each intent by its
        // action name.
        _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (App.LogToConsole) {
                    Log.d(TAG, _hashCode + "onReceive(): intent action=" + intent.getAction());
                }

                try {
                    if (intent.getAction() == null) {
                        throw new MEHRException("Invalid intent action - null");
                    }

                    // Compares the lowercased tail of the action with PROGRESS_SUFFIX, so a match
                    // needs a lowercase suffix constant. An action shorter than the suffix makes
                    // substring throw, which the catch turns into an error popup.
                    if (intent.getAction().substring(intent.getAction().length() - ProgressUtil.PROGRESS_SUFFIX.length()).toLowerCase().equals(ProgressUtil.PROGRESS_SUFFIX)) {
                        ProgressUtil.handleProgressUpdate(intent, _progressAnimator, _thisActivity, _hashCode);
                    } else {
                        handleTaskCompletion(intent);
                    }
                } catch (Exception ex) {
                    String errorText = "Error - " + ex.getMessage();
                    LogUtil.logException(TAG, _hashCode + "onReceive(): " + errorText, ex);

                    displayError(errorText);
                }
            }
        };

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

        localBroadcastManager.registerReceiver(_broadcastReceiver,
                new IntentFilter("com.ixdaren.mobileehr.intentAction.NORMAL_SYNC_PROGRESS"));

        // The same receiver is registered under two filters; one unregisterReceiver call in
        // onPause removes both.
        localBroadcastManager.registerReceiver(_broadcastReceiver,
                new IntentFilter("com.ixdaren.mobileehr.intentAction.NORMAL_SYNC_COMPLETED"));
    }

    private void handleTaskCompletion(Intent intent) {
        try {
            // A missing extra counts as a failed task.
            boolean taskSucceeded = intent.getBooleanExtra("com.ixdaren.mobileehr.IntentExtra.TASK_SUCCEEDED", false);
            String taskSessionToken = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN");

            LogUtil.logInformation(MWLogSubType.Broadcast, TAG, _hashCode + "handleTaskCompletion(): Received broadcast with "
                    + "Action=" + intent.getAction()
                    + ", taskSucceeded=" + taskSucceeded);

            if (intent.getAction() == null) {
                throw new MEHRException("Invalid intent action - null");
            }

            String currentSessionToken = App.getSessionToken();
            // A broadcast from an earlier session is ignored. A missing token extra makes equals
            // throw on null, which ends in the catch and an error popup.
            if (!taskSessionToken.equals(currentSessionToken)) {
                LogUtil.logWarning(TAG, _hashCode + "handleTaskCompletion(): Warning - taskSessionToken does not match current session"
                        + " - ignoring broadcast");
            } else {
                if (intent.getAction().equals("com.ixdaren.mobileehr.intentAction.NORMAL_SYNC_COMPLETED")) {
                    if (App.ActionAfterSave == App.AfterSaveAction.RELOAD_PAGE) {
                        // Reset before handling, so a later completion broadcast does not reload
                        // the list a second time.
                        App.ActionAfterSave = App.AfterSaveAction.NOTHING;

                        if (taskSucceeded) {
                            LogUtil.logInformation(MWLogSubType.Calendar, TAG, _hashCode + "handleTaskCompletion(): Forced sync succeeded.  Reloading adapter of RecyclerView.");

                            SelfBookingAppointmentAdapter adapter = (SelfBookingAppointmentAdapter) _recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.reload();
                            } else {
                                LogUtil.logInformation(TAG, _hashCode + "handleTaskCompletion(): Warning - _recyclerView.getAdapter() returned null - reload skipped.");
                            }
                        } else {
                            LogUtil.logInformation(MWLogSubType.Calendar, TAG, _hashCode + "handleTaskCompletion(): Forced sync failed.");
                        }

                        // The progress panel is hidden whether the sync succeeded or failed.
                        _progressAnimator.showProgress(false);
                    } else if (App.ActionAfterSave == App.AfterSaveAction.DISPLAY_SUCCESS) {
                        _progressAnimator.showProgress(false);
                        App.ActionAfterSave = App.AfterSaveAction.NOTHING;

                        if (taskSucceeded) {
                            LogUtil.logInformation(MWLogSubType.Calendar, TAG, _hashCode + "handleTaskCompletion(): Forced sync succeeded.");
                        } else {
                            LogUtil.logInformation(MWLogSubType.Calendar, TAG, _hashCode + "handleTaskCompletion(): Forced sync failed.  "
                                    + "Informing client that they will not see their new appointment until sync succeeds.");
                        }

                        // The context is saved before the popup appears and again when it is
                        // dismissed.
                        DataLayerHelper.saveContext();

                        // The date and start time both come from TimeSlot.StartTime. If TimeSlot
                        // is still null here, the field access throws, and the catch shows an
                        // error popup instead.
                        PopupManager.initialize("Appointment Accepted",
                                "Your appointment request has been accepted.  Please remember to mark your calendar."
                                        + "\nCalendar: " + _calendarName
                                        + "\nType: " + _appointmentType
                                        + "\nDate: " + DateTimeUtil.toShortDateString(TimeSlot.StartTime)
                                        + "\nTime: " + DateTimeUtil.toShortTimeString(TimeSlot.StartTime)
                                        + " - " + DateTimeUtil.toShortTimeString(TimeSlot.EndTime)
                                        + (!taskSucceeded
                                        ? "\n\nAppointment not downloaded yet.  You won't see it in Upcoming Events popup until your app syncs.\n"
                                        + "Try logging out and in again."
                                        : ""),
                                null,
                                getString(R.string.OK));

                        // Dismissing the popup is what moves the user on to the upcoming events
                        // screen.
                        PopupManager.addOnDismissListener(dialogInterface -> {

                            LogUtil.logInformation(TAG, _hashCode + "handleTaskCompletion(): Client dismissed Appointment Accepted popup.");

                            DataLayerHelper.saveContext();

                            App.gotoUpcomingEventsActivity(_thisActivity);
                        });

                        PopupManager.show(_thisActivity);
                    } else {
                        // Covers any other ActionAfterSave value: progress is hidden and the
                        // context saved, with no popup and no reload.
                        _progressAnimator.showProgress(false);
                        LogUtil.logInformation(TAG, _hashCode + "handleTaskCompletion(): Forced sync was " + (taskSucceeded ? "" : "not") + " successful.  "
                                + "Warning - Unexpected ActionAfterSave: " + App.ActionAfterSave);

                        DataLayerHelper.saveContext();
                    }
                } else if (!taskSucceeded) {
                    // For any other failed action, the Task registered for that action supplies
                    // the fallback error text.
                    Task task = Task.getTaskForAction(intent.getAction());
                    displayTaskError(intent, task.getDefaultErrorText());
                } else {
                    LogUtil.logWarning(TAG, _hashCode + "handleTaskCompletion(): Received unexpected broadcast for action '" + intent.getAction() + "' from " + intent.getComponent() + " - ignoring broadcast.");
                }
            }
        } catch (Exception ex) {
            String errorText = "Error - " + ex.getMessage();
            LogUtil.logException(TAG, _hashCode + "handleTaskCompletion(): " + errorText, ex);

            displayError(errorText);
        }
    }

    @Override
    protected void onPause() {
        // The base onPause runs first, so it still runs even if the work below throws.
        super.onPause();

        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onPause()");

            // Save current progress title
            if (App.isLoadingOrSyncing()) {
                // Saved in App.LastProgressTitle while loading or syncing, so the current title
                // outlives this instance.
                App.LastProgressTitle = _progressAnimator.getProgressTitle();
            }

            // Pairs with the registration done in onResume.
            unregisterBroadcastReceivers();
        } catch (Exception ex) {
            LogUtil.logException(TAG, _hashCode + "onPause(): Error - " + ex.getMessage(), ex);
        }
    }

    /**
     * Takes care of unregistering broadcast receiver(s) to avoid memory leaks.
     */
    private void unregisterBroadcastReceivers() {
        LogUtil.logInformation(MWLogSubType.Broadcast, TAG, _hashCode + "unregisterBroadcastReceivers()");

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

        localBroadcastManager.unregisterReceiver(_broadcastReceiver);
        // Cleared so that onResume always installs a fresh receiver.
        _broadcastReceiver = null;
    }

    @Override
    protected void onDestroy() {
        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onDestroy(): isFinishing()=" + isFinishing());
            super.onDestroy();

            if (_chatIcon != null) {
                // Detaches the chat icon's badge listener before the activity goes away.
                _chatIcon.clearBadgeChangeListener();
            }

            if (_realm != null) {
                // Closes the Realm opened in onCreate; the null check covers the case where
                // getDefaultInstance threw.
                _realm.close();
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, _hashCode + "onDestroy(): ERROR - " + ex.getMessage(), ex);
        }
    }

    private void displayTaskError(Intent intent, String defaultErrorText) {
        String errorText = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.ERROR_TEXT");
        // Error text sent with the broadcast takes precedence over the task's default text.
        if (errorText == null) {
            errorText = defaultErrorText;
        }

        displayError(errorText);
    }

    private void displayError(String errorText) {
        LogUtil.logInformation(TAG, _hashCode + "displayError(): " + errorText);

        // Progress is hidden first, so the error popup never sits over a running progress panel.
        _progressAnimator.showProgress(false);

        PopupManager.initializeErrorPopup(errorText);
        PopupManager.show(_thisActivity);
    }

    @Override
    public void handleError(String errorText, Exception ex, String callingClassTag, String callingMethodName) {
        // When an exception is given, its class and message are appended on a new line. For
        // example, "Save failed" with an IOException whose message is "timeout" becomes "Save
        // failed\nIOException: timeout".
        errorText = errorText + (ex != null ? ("\n" + ex.getClass().getSimpleName() + ": " + ex.getMessage()) : "");

        // Without an exception the text is logged as an error; with one, the stack trace is logged
        // too.
        if (ex == null) {
            LogUtil.logError(callingClassTag, _hashCode + callingMethodName + ": " + errorText);
        } else {
            LogUtil.logException(callingClassTag, _hashCode + callingMethodName + ": " + errorText, ex);
        }

        displayError(errorText);

        // Every reported error also queues an upload of the logs in the background.
        BackgroundTaskRunner.submitTask(Task.Name.UPLOAD_MLOGS);

        // When the screen is closing or a logout is pending, the perform-action-after-save
        // broadcast is sent once the error is shown.
        if (this.isFinishing()
                || App.ActionAfterSave == App.AfterSaveAction.LOGOUT
                || App.LoggingOut) {
            Broadcaster.sendPerformActionAfterSaveBroadcast();
        }
    }

    /**
     * Does nothing; an error popup stays open until the user dismisses it.
     */
    @Override
    public void clearError() {
    }

    @Override
    public void showWarning(String warningText) {
        displayError(warningText);
    }

    @Override
    public void showProgressView(String progressTitle) {
        LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "showProgressView(): progressTitle=" + progressTitle);

        _progressAnimator.showProgress(true, progressTitle);
    }

    @Override
    public void hideProgressView() {
        LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "hideProgressView()");

        _progressAnimator.showProgress(false);
    }

    @Override
    public void resetProgress(String progressTitle) {
        LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "resetProgress(): progressTitle=" + progressTitle);

        _progressAnimator.resetProgress(progressTitle);
    }

    /**
     * Read only in the DISPLAY_SUCCESS branch of handleTaskCompletion, for the appointment's start
     * and end times, so it must be assigned before that sync completes.
     */
    public SelfBookingAppointmentAdapter.AvailableTimeSlot TimeSlot = null;
}
