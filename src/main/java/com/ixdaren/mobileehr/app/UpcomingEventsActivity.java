/*
 * Shows the client's upcoming events as a vertical list under a themed toolbar, and offers add and
 * chat buttons in the toolbar when chat is enabled. onCreate opens a Realm for the UI thread and
 * applies the theme before inflating the layout. It then builds the toolbar and the list, and may
 * send the user on to login or to the main activity. The Realm is used later to build the chat
 * icon lazily in onPrepareOptionsMenu, and onDestroy closes it after clearing the icon's badge
 * listener.
 */
package com.ixdaren.mobileehr.app;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.components.ChatIconDrawable;
import com.ixdaren.mobileehr.components.UpcomingEventsAdapter;
import com.ixdaren.mobileehr.utilities.ActivityUtil;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.SessionUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;

import io.realm.Realm;

public class UpcomingEventsActivity extends AppCompatActivity {

    private final String TAG = LogUtil.makeTag(getClass());
    /**
     * Put in front of every log message from this class, so entries from different instances of
     * the activity can be told apart.
     */
    private final String _hashCode = LogUtil.makeHashCode(this);

    private final AppCompatActivity _thisActivity = this;
    private RecyclerView _recyclerView = null;
    /**
     * Opened in onCreate and closed in onDestroy; it must stay open while the chat icon built from
     * it is in use.
     */
    private Realm _realm;
    private ChatIconDrawable _chatIcon;

    //*****************************************************************************************
    // Activity Lifecycle
    //*****************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both navigation checks below run after the UI is built and neither finishes this
        // activity, so an invalid session for a new client requests both the login and the main
        // activity.
        super.onCreate(savedInstanceState);
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreate()");
        try {
            // Open Default Realm instance for the thread
            _realm = Realm.getDefaultInstance();
            // Set theme.  Must be called before layout inflation to make sure theme is in effect before any views are created
            setTheme(App.ThemeResID);
            setContentView(R.layout.activity_upcoming_events);
            initToolbar();
            initUpcomingEventsLayout();

            //If the session is not valid, go to login and come back here afterwards
            if(!SessionUtil.isValidSession()) {
                App.ActionAfterLogin = App.AfterLoginAction.GOTO_UPCOMING_EVENTS_ACTIVITY;
                App.gotoLoginActivity(UpcomingEventsActivity.this);
            }

            //A new client is sent to the main activity instead
            if(App.isNewClient()){
                App.gotoMainActivity(UpcomingEventsActivity.this);
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, _hashCode + "onCreate(): Error - " + ex.getMessage(), ex);
        }
    }

    private void initToolbar() {
        UIHelper.useToolbarAsActionBar(this);

        UIHelper.setToolbarTitle(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ColorHelper.getPrimaryColor());
        ActivityUtil.addHomeNavButtonToToolbar(toolbar, this);
    }

    private void initUpcomingEventsLayout() {
        _recyclerView = findViewById(R.id.upcoming_events_list);

        // Tells RecyclerView that adapter changes never resize the list view itself, so item
        // updates can skip a full relayout of the parent.
        _recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(_thisActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        _recyclerView.setLayoutManager(layoutManager);

        UpcomingEventsAdapter adapter = new UpcomingEventsAdapter(_thisActivity, _recyclerView);
        _recyclerView.setAdapter(adapter);

        _recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                // Only logs; recycled holders are not otherwise touched here.
                if(App.LogToConsole)
                    Log.d(TAG, "onViewRecycled(): ViewHolder at position " + holder.getAdapterPosition() +
                            " was recycled.  " + holder);
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onPrepareOptionsMenu(): isFinishing() = " + isFinishing());
            // Returning false while finishing keeps the menu from being shown on a closing screen.
            if (isFinishing()) { return false; }

            if (App.isChatEnabled()) {
                LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onPrepareOptionsMenu(): App.isChatEnabled()=true");

                // The menu is cleared and rebuilt on every prepare call, so repeated invalidations
                // don't stack duplicate add/chat items.
                super.onPrepareOptionsMenu(menu);
                menu.clear();
                MenuItem add = menu.add(R.string.action_add);
                add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                add.setIcon(R.drawable.add_circle_outline_white_24);
                // The icon is built once and reused across prepare calls; it needs the Realm
                // opened in onCreate.
                if (_chatIcon == null) {
                    // Initialize Chat icon
                    _chatIcon = ChatUtil.initChatIcon(getResources(), _realm, _hashCode);
                }

                MenuItem chat = menu.add(R.string.action_chat);
                chat.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                chat.setIcon(_chatIcon);
                return true;
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, _hashCode + "onPrepareOptionsMenu(): Error creating toolbar options - " +
                    ex.getMessage(), ex);
        }
        // Reached when chat is disabled or an error occurred; false hides the whole menu,
        // including the add button.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onOptionsItemSelected(): item title=" + item.getTitle() + ", Id=" + item.getItemId() + ", App.isLoadingOrSyncing()=" + App.isLoadingOrSyncing());

            LogUtil.logInformation(TAG,  _hashCode + "onOptionsItemSelected(): User pressed '" + item.getTitle().toString() + "' button in toolbar.");

            // While data is loading or syncing, every toolbar press only shows a wait toast and
            // navigates nowhere.
            if (App.isLoadingOrSyncing()) {
                String msg = getResources().getString(R.string.main_PleaseWaitForDataProcessing);
                LogUtil.logInformation(TAG, _hashCode + "onOptionsItemSelected(): Displaying Toast to user with message '" + msg + "'");
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            } else if (item.getTitle().toString().equals(getString(R.string.action_add))) {
                App.gotoSelfBookingCalendarActivity(this);
            } else if (item.getTitle().toString().equals(getString(R.string.action_chat))) {
                App.gotoChatActivity(this);
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG,  _hashCode + "onOptionsItemSelected(): Error handling selected option " +
                    (item == null ? null : item.getTitle().toString()) + " on toolbar - " + ex.getMessage(), ex);
        }
        // The superclass result is returned for every item, handled here or not.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onDestroy(): isFinishing()=" + isFinishing());
            super.onDestroy();

            if (_chatIcon != null) {
                // Detaches the listener on the chat icon so it no longer reaches this destroyed
                // activity.
                _chatIcon.clearBadgeChangeListener();
            }
            if (_realm != null) {
                // Balances Realm.getDefaultInstance() from onCreate; each instance obtained that
                // way must be closed on the same thread.
                _realm.close();
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, _hashCode + "onDestroy(): ERROR - " + ex.getMessage(), ex);
        }
    }
}
