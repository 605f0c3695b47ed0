package com.ixdaren.mobileehr.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.ixdaren.mobileehr.HostTestBase;
import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.components.DateTimeTextPicker;
import com.ixdaren.mobileehr.components.Popup;
import com.ixdaren.mobileehr.components.SegmentedControl;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The chart screen's tests: a logged-in chart opened as the user does, and the user's touches on it. */
public abstract class ChartTestBase extends HostTestBase
{
    static final String PRACTICE = "Riverside Midwifery";
    static final String ANNA = "anna.baker@example.com", ANNA_PASSWORD = "Spring2025!";
    static final long ANNA_ID = 300001L;

    /** The tests of a class share one process: each starts as a freshly started app would. */
    @Before
    public void freshAppState()
    {
        App.ActionAfterSave = App.AfterSaveAction.NOTHING;
    }

    //region Helpers (the user's touches)

    /** The chart screens a test opened; closed after it even when it fails, so none hears the next test's broadcasts. */
    static final List<ActivityController<MainActivity>> OPENED = new ArrayList<>();

    static void closeCharts()
    {
        for (ActivityController<MainActivity> main : OPENED) {
            if (!main.get().isDestroyed()) {
                main.pause().stop().destroy();
            }
        }
        OPENED.clear();
    }

    @After
    public void closeOpenedCharts()
    {
        closeCharts();
    }

    static ActivityController<MainActivity> openChart(String email, String password) throws Exception
    {
        ActivityController<MainActivity> main = logIn(PRACTICE, email, password);
        OPENED.add(main);
        waitForIdleChart(main, null);
        return main;
    }

    /** Waits until no load or sync runs and the given tab (or any) is shown. */
    static void waitForIdleChart(ActivityController<MainActivity> main, String tab) throws Exception
    {
        waitFor("the chart" + (tab == null ? "" : " tab " + tab), () -> App.CurrentClient != null && !App.isLoadingOrSyncing()
                && chart(main) != null && chart(main)._tabName != null && (tab == null || tab.equals(chart(main)._tabName)), 60);
        Popup error = popup(main);
        assertNull(error == null ? null : error.getMessage(), error);
    }

    static List<String> tabNames(MainActivity activity)
    {
        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return names;
    }

    /** Selects the tab and waits until it shows, loaded. */
    static void showTab(ActivityController<MainActivity> main, String name) throws Exception
    {
        selectTab(main, name);
        waitForIdleChart(main, name);
    }

    static void selectTab(ActivityController<MainActivity> main, String name)
    {
        TabLayout tabs = main.get().findViewById(R.id.main_tabs);
        tabs.getTabAt(tabNames(main.get()).indexOf(name)).select();
        idleMain();
    }

    static TabFragmentBase chart(ActivityController<MainActivity> main)
    {
        return (TabFragmentBase) main.get().getSupportFragmentManager().findFragmentByTag("tab fragment");
    }

    @SuppressWarnings("unchecked")
    static <T> T control(ActivityController<MainActivity> main, String question, String group)
    {
        return (T) chart(main)._helper.getControlForQuestionName(question, group);
    }

    static void press(SegmentedControl yesNo, boolean yes)
    {
        yesNo.getChildAt(yes ? 0 : 1).performClick();
        idleMain();
    }

    /** Taps into the text box and types, as the user would. */
    static void typeInto(View view, String text)
    {
        EditText box = editText(view);
        assertTrue(box.requestFocus());
        box.setText(text);
        idleMain();
    }

    static EditText editText(View view)
    {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks a date in the picker's dialog, as the user would. */
    static void pickDate(DateTimeTextPicker picker, Date date)
    {
        picker.getChildAt(0).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        dialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idleMain();
    }

    /** The popup showing on the screen, or null. */
    static Popup popup(ActivityController<MainActivity> main)
    {
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Popup && ((Popup) fragment).isShowing()) {
                return (Popup) fragment;
            }
        }
        return null;
    }

    static void answer(Popup popup, boolean positive)
    {
        ((AlertDialog) popup.getDialog()).getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idleMain();
    }

    static Intent nextStarted(ActivityController<MainActivity> main) throws Exception
    {
        Intent[] next = new Intent[1];
        waitFor("the next screen", () -> (next[0] = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 30);
        return next[0];
    }

    /** Presses "Logout" in the toolbar and waits for the login screen. */
    static void logOut(ActivityController<MainActivity> main) throws Exception
    {
        Toolbar toolbar = main.get().findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (main.get().getString(R.string.action_logout).contentEquals(String.valueOf(child.getContentDescription()))) {
                child.performClick();
            }
        }
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    /** The toolbar's item with this title, or null when the menu leaves it out. */
    static MenuItem menuItem(ActivityController<MainActivity> main, int title)
    {
        Menu menu = ((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (main.get().getString(title).contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        return null;
    }

    /** A field of the client's answer as the practice holds it, or null. */
    static String practiceAnswer(stubs.server.StubServer server, String question, String field)
    {
        try {
            String answer = server.getStore().getClientAnswer(ANNA_ID, question);
            return answer == null ? null : new org.json.JSONObject(answer).optString(field, null);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    //endregion
}
