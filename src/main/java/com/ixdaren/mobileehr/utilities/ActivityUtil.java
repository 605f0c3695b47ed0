package com.ixdaren.mobileehr.utilities;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.app.MainActivity;

public class ActivityUtil {

    private static final String TAG = LogUtil.makeTag(ActivityUtil.class);

    /**
     * Shows a navigation button on the toolbar that returns to the main screen: the MainActivity
     * already below is brought back (those above it are closed), or a new one is started.
     */
    public static void addHomeNavButtonToToolbar(Toolbar toolbar, final Activity activity) {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationContentDescription(R.string.action_Close);
        toolbar.setNavigationOnClickListener(v -> {
            LogUtil.logInformation(TAG, "addHomeNavButtonToToolbar(): navigation button pressed in " + activity.getClass().getSimpleName());
            Intent intent = new Intent(activity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            activity.finish();
        });
    }

    /**
     * Adds the calendar item, shown as an icon-less action, titled R.string.action_calendar: the
     * activities recognise it by that title in onOptionsItemSelected.
     */
    public static void addCalendarButtonToToolbarMenu(Menu menu) {
        MenuItem item = menu.add(R.string.action_calendar);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * Finishes the activity, returning to the screen below it; when nothing is below it (e.g. it
     * was opened from a notification) the main screen is opened in its place.
     */
    public static void close(Activity activity) {
        if (activity.isTaskRoot()) {
            App.gotoMainActivity(activity);
        } else {
            activity.finish();
        }
    }
}
