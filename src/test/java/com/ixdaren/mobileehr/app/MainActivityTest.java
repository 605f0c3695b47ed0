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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.ixdaren.mobileehr.HostTestBase;
import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.components.DateTimeTextPicker;
import com.ixdaren.mobileehr.components.Popup;
import com.ixdaren.mobileehr.components.SegmentedControl;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The chart screen's jobs, as a logged-in client uses them, against the web-service stand-in. */
public class MainActivityTest extends HostTestBase
{
    static final String PRACTICE = "Riverside Midwifery";
    static final String ANNA = "anna.baker@example.com", ANNA_PASSWORD = "Spring2025!";
    static final long ANNA_ID = 300001L;

    /** The tests of this class share one process: each starts as a freshly started app would. */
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

    @Test
    public void chartLoadsWithTheClientsTabsAndNextStepAndTabsSwitchTabs() throws Exception
    {
        ActivityController<MainActivity> main = openChart(ANNA, ANNA_PASSWORD);
        assertEquals(ANNA_ID, (long) App.CurrentClient.uniqueID);
        assertEquals(List.of("Basic", "Pregnancy", "Past Pregnancies", "Health", "Documents", "Summary"), tabNames(main.get()));
        assertEquals("Basic", App.CurrentTabName);
        assertEquals("Anna", ((TextView) control(main, "first name", "Basic Information")).getText().toString());
        assertEquals("5551234567", ((TextView) control(main, "cell phone", "Basic Information")).getText().toString());

        Button nextStep = main.get().findViewById(R.id.main_next_step_button);
        assertEquals(main.get().getString(R.string.Next_Step), nextStep.getText().toString());
        nextStep.performClick();
        waitForIdleChart(main, "Pregnancy");
        assertNotNull(control(main, "are you pregnant?", "currentPregnancy"));

        selectTab(main, "Health");
        waitForIdleChart(main, "Health");
        assertNotNull(control(main, "currentWeightHealth", "Health"));
        assertTrue(((com.ixdaren.mobileehr.components.MultiSelectHelper) control(main, "medical conditions", "Health")).isSelected("None"));
        main.pause().stop().destroy();
    }

    @Test
    public void anInvalidEmailStopsTheTabSwitchWithItsMessage() throws Exception
    {
        ActivityController<MainActivity> main = openChart(ANNA, ANNA_PASSWORD);
        typeInto(control(main, "email", "Basic Information"), "anna.baker@");
        selectTab(main, "Health");
        waitFor("the error popup", () -> popup(main) != null, 10);
        assertTrue(popup(main).getMessage(), popup(main).getMessage().startsWith("Your email address is not valid."));
        answer(popup(main), true);
        assertEquals("Basic", App.CurrentTabName);
        main.pause().stop().destroy();
    }

    @Test
    public void notPregnantIsConfirmedAndClearsTheDueDate() throws Exception
    {
        ActivityController<MainActivity> main = openChart(ANNA, ANNA_PASSWORD);
        selectTab(main, "Pregnancy");
        waitForIdleChart(main, "Pregnancy");
        press(control(main, "are you pregnant?", "currentPregnancy"), false);
        Popup confirm = popup(main);
        assertEquals(main.get().getString(R.string.SetClientNotPregnantQuestion), confirm.getMessage());
        answer(confirm, false);
        assertEquals(Boolean.TRUE, MainActivityTest.<SegmentedControl>control(main, "are you pregnant?", "currentPregnancy").getValue());
        assertTrue(App.CurrentClient.getIsPregnant());

        press(control(main, "are you pregnant?", "currentPregnancy"), false);
        answer(popup(main), true);
        waitForIdleChart(main, "Pregnancy");
        assertFalse(App.CurrentClient.getIsPregnant());
        assertNull(App.CurrentClient.getEstimatedDueDate());
        waitFor("the answer to reach the practice", () -> "false".equals(practiceAnswer(server, "are you pregnant?", "yesNo")), 30);
        main.pause().stop().destroy();
    }

    @Test
    public void genderAndMultiplesChangeTheTabsAndQuestions() throws Exception
    {
        ActivityController<MainActivity> main = openChart(ANNA, ANNA_PASSWORD);
        selectTab(main, "Pregnancy");
        waitForIdleChart(main, "Pregnancy");
        View howMany = control(main, "how many multiples", "currentPregnancy");
        assertFalse(howMany != null && howMany.isShown());
        press(control(main, "multiples?", "currentPregnancy"), true);
        waitForIdleChart(main, "Pregnancy");
        assertTrue(((View) control(main, "how many multiples", "currentPregnancy")).isShown());

        selectTab(main, "Basic");
        waitForIdleChart(main, "Basic");
        press(control(main, "gender", "Basic Information"), true);
        waitFor("the male chart", () -> tabNames(main.get()).equals(List.of("Basic", "Health", "Documents", "Summary")), 30);
        assertFalse(App.CurrentClient.getIsPregnant());
        main.pause().stop().destroy();
    }

    @Test
    public void dueDateIsWorkedOutFromTheLastPeriod() throws Exception
    {
        ActivityController<MainActivity> main = openChart(ANNA, ANNA_PASSWORD);
        selectTab(main, "Pregnancy");
        waitForIdleChart(main, "Pregnancy");
        Date lmp = DateTimeUtil.startOfDay(new Date(System.currentTimeMillis() - 100L * 86400000L));
        pickDate(control(main, "lmpDate", "currentPregnancy"), lmp);
        String expected = DateTimeUtil.toShortDateString(DateTimeUtil.addWeeks(lmp, 40));
        assertEquals(expected, ((TextView) control(main, "last normal period edd", "currentPregnancy")).getText().toString());
        assertEquals(expected, ((TextView) control(main, "edd", "currentPregnancy")).getText().toString());
        main.pause().stop().destroy();
    }

    @Test
    public void toolbarOpensChatAndEventsAndLogsOut() throws Exception
    {
        ActivityController<MainActivity> main = openChart(ANNA, ANNA_PASSWORD);
        MenuItem chat = menuItem(main, R.string.action_chat), calendar = menuItem(main, R.string.action_calendar);
        assertNotNull(chat);
        assertNotNull(calendar);
        main.get().onOptionsItemSelected(chat);
        assertEquals(ChatActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        main.get().onOptionsItemSelected(calendar);
        assertEquals(UpcomingEventsActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        logOut(main);
        main.pause().stop().destroy();
    }

    @Test
    public void chartAsksToAllowNotificationsWhenTheyAreOff() throws Exception
    {
        android.app.NotificationManager notifications = (android.app.NotificationManager)
                org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationsEnabled(false);
        ActivityController<MainActivity> main = openChart(ANNA, ANNA_PASSWORD);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
        assertNotNull(asked);
        assertEquals(List.of(android.Manifest.permission.POST_NOTIFICATIONS), List.of(asked.requestedPermissions));
        main.pause().stop().destroy();
    }

    @Test
    public void comingBackFromChatShowsTheChartWithTheAnswersSaved() throws Exception
    {
        ActivityController<MainActivity> main = openChart(ANNA, ANNA_PASSWORD);
        selectTab(main, "Health");
        waitForIdleChart(main, "Health");
        typeInto(control(main, "medications", "Health"), "Vitamin D 2000 IU");
        main.get().onOptionsItemSelected(menuItem(main, R.string.action_chat));
        assertEquals(ChatActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        main.pause().stop();
        waitFor("the answer to reach the practice", () -> "Vitamin D 2000 IU".equals(practiceAnswer(server, "medications", "comment")), 30);

        // She stays in chat for more than 15 s: the return syncs, and the page it reloads doesn't sync again.
        App.LastSuccessfulSync = new Date(System.currentTimeMillis() - 16_000);
        main.restart().start().resume();
        waitForIdleChart(main, "Health");
        assertEquals("Vitamin D 2000 IU", ((TextView) control(main, "medications", "Health")).getText().toString());
        assertNotNull("the calendar is back once the sync has ended", menuItem(main, R.string.action_calendar));
        main.pause().stop().destroy();
    }

    @Test
    public void stepperRevertsTypedValuesOutsideItsBoundsAndTrimsLeadingZeros() throws Exception
    {
        ActivityController<MainActivity> main = openChart(ANNA, ANNA_PASSWORD);
        selectTab(main, "Pregnancy");
        waitForIdleChart(main, "Pregnancy");
        com.ixdaren.mobileehr.components.NumberStepper weight = control(main, "prepregnancyWeight", "currentPregnancy");
        assertEquals(Integer.valueOf(138), weight.getCurrentValue());
        typeInto(weight, "500");
        assertEquals(Integer.valueOf(138), weight.getCurrentValue());
        assertEquals("138", editText(weight).getText().toString());
        typeInto(weight, "0400");
        assertEquals(Integer.valueOf(400), weight.getCurrentValue());
        assertEquals("400", editText(weight).getText().toString());
    }
}
