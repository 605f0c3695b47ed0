/*
 * Lists the calendars available for self booking in a vertical RecyclerView whose adapter builds
 * its own rows, with nothing read from the launching intent. onCreate opens a Realm, applies the
 * theme and sets up background, toolbar and list, then redirects to login when the session is not
 * valid, recording this screen as the post-login destination, and to the main screen for a new
 * client. When chat is enabled the toolbar shows a single chat action whose icon is built lazily
 * from the held Realm; onDestroy clears that icon's listener and closes the Realm.
 */
package com.ixdaren.mobileehr.app;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.components.ChatIconDrawable;
import com.ixdaren.mobileehr.components.SelfBookingCalendarAdapter;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.SessionUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;

import io.realm.Realm;

public class SelfBookingCalendarActivity extends AppCompatActivity {
    private final String TAG = LogUtil.makeTag(getClass());
    /**
     * Per-instance hash string prefixed to each log message so entries from separate instances of
     * this screen can be told apart.
     */
    private final String _hashCode = LogUtil.makeHashCode(this);
    private final AppCompatActivity _thisActivity = this;
    private RecyclerView _recyclerView = null;

    private ChatIconDrawable _chatIcon;

    /**
     * Held from onCreate to onDestroy because the chat icon is built from it.
     */
    private Realm _realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreate()");

        try {
            // Opened before anything else so the menu can use it later; an exception in any
            // following step is logged by the catch and the remaining steps are skipped.
            _realm = Realm.getDefaultInstance();
            // Applied before setContentView so the inflated views use the selected theme.
            setTheme(App.ThemeResID);
            setContentView(R.layout.activity_self_booking_calendar);
            initBackground();
            initToolbar();
            initSelfBookingCalendarLayout();

            if (!SessionUtil.isValidSession()) { // Save destination activity in ActionAfterLogin and go to login screen
                // After a successful login, the app uses this value to return to this calendar
                // list.
                App.ActionAfterLogin = App.AfterLoginAction.GOTO_SELF_BOOKING_CALENDAR_ACTIVITY;
                App.gotoLoginActivity(this);
            }

            if (App.isNewClient())
                App.gotoMainActivity(this);
        } catch (Exception exception) {
            LogUtil.logException(TAG, _hashCode + "onCreate(): Error - " + exception.getMessage(), exception);
        }
    }

    // Defines the background to be used when displaying self booking calendars
    private void initBackground() {
        UIHelper.resizeViewToScreenSize(R.id.self_booking_calendar_background_imageView, this, false);
        UIHelper.loadScaledDownBackgroundImage(this, R.id.self_booking_calendar_background_imageView,
                (App.ThemeName.equals("BlueTheme") ? R.drawable.BlueTheme_MainBackground : R.drawable.mainBackground));
    }

    // Defines the toolbar to be used when displaying the available self booking calendars
    private void initToolbar() {
        UIHelper.useToolbarAsActionBar(this);
        UIHelper.setToolbarTitle(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ColorHelper.getPrimaryColor());
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationContentDescription(R.string.action_Close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    // Defines the RecyclerView to be used when displaying the available self booking calendars
    private void initSelfBookingCalendarLayout() {
        _recyclerView = findViewById(R.id.self_booking_calendar_list);
        _recyclerView.addItemDecoration(new DividerItemDecoration(_thisActivity, DividerItemDecoration.VERTICAL));
        // Lets RecyclerView skip re-measuring itself when adapter contents change.
        _recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(_thisActivity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        _recyclerView.setLayoutManager(llm);
        _recyclerView.setAdapter(new SelfBookingCalendarAdapter(_thisActivity, _recyclerView));
        // Logs recycled holders only when App.LogToConsole is set; getAdapterPosition can report
        // -1 (RecyclerView.NO_POSITION) for a holder no longer bound to an item.
        _recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                if (App.LogToConsole)
                    Log.d(TAG, "onViewRecycled(): ViewHolder at position " + holder.getAdapterPosition() + " was recycled.  " + holder);
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onPrepareOptionsMenu(): isFinishing() = " + isFinishing());
            // A finishing activity gets no menu.
            if (isFinishing())
                return false;
            if (App.isChatEnabled()) {
                LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onPrepareOptionsMenu(): App.isChatEnabled()=true");
                super.onPrepareOptionsMenu(menu);

                // The icon is built on the first prepare call and reused afterwards.
                if (_chatIcon == null)
                    _chatIcon = ChatUtil.initChatIcon(getResources(), _realm, _hashCode);

                // onPrepareOptionsMenu runs every time the menu is prepared, so clearing first
                // keeps exactly one chat item instead of adding another on each call.
                menu.clear();
                // Added with a title only and no id, which is why onOptionsItemSelected matches it
                // by title text.
                MenuItem menuItem = menu.add(R.string.action_chat);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(_chatIcon);
                return true;
            }
            return false;
        } catch (Exception exception) {
            LogUtil.logException(TAG, _hashCode + "onPrepareOptionsMenu(): Error creating toolbar options - " + exception.getMessage(), exception);
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onOptionsItemSelected(): item title=" + item.getTitle() + ", Id=" + item.getItemId() + ", App.isLoadingOrSyncing()=" + App.isLoadingOrSyncing());

            LogUtil.logInformation(TAG, _hashCode + "onOptionsItemSelected(): User pressed '" + item.getTitle().toString() + "' button in toolbar.");
            // During loading or syncing, any toolbar item only produces a toast; otherwise only
            // the chat title opens the chat screen.
            if (App.isLoadingOrSyncing()) {
                String strMessage = getResources().getString(R.string.main_PleaseWaitForDataProcessing);
                LogUtil.logInformation(TAG, _hashCode + "onOptionsItemSelected(): Displaying Toast to user with message '" + strMessage + "'");
                Toast.makeText(this, strMessage, Toast.LENGTH_SHORT).show();
            } else if (item.getTitle().toString().equals(getString(R.string.action_chat))) {
                App.gotoChatActivity(this);
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "onOptionsItemSelected(): Error handling selected option " + (item == null ? null : item.getTitle().toString()) + " on toolbar - " + e.getMessage(), e);
        }

        // Returned for every item, including after chat was opened, so the base class decides
        // whether the selection counts as handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onDestroy(): isFinishing()=" + isFinishing());

            super.onDestroy();

            // The badge listener is cleared before the Realm is closed; each is null-checked in
            // case onCreate failed before setting it.
            if (_chatIcon != null) _chatIcon.clearBadgeChangeListener();
            if (_realm != null) _realm.close();
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "onDestroy(): ERROR - " + e.getMessage(), e);
        }
    }
}
