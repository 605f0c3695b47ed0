/*
 * Drives MainActivity for the logged-in client ANNA through ChartTestBase helpers, reaching
 * question views through the base class's control lookup by question and page names. The tests
 * cover the tab list and Next Step, an invalid email blocking a tab switch, the not-pregnant
 * confirmation, tabs and questions changing with gender and multiples, the due date worked out
 * from the last period, toolbar actions, the notification permission request, returning from chat,
 * and the number stepper's typed-value rules. Answers that must reach the practice are polled
 * through practiceAnswer on the test server. Each test destroys its own chart controller at the
 * end.
 */
package com.ixdaren.mobileehr.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.components.MultiSelectHelper;
import com.ixdaren.mobileehr.components.Popup;
import com.ixdaren.mobileehr.components.SegmentedControl;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.List;

/** The chart screen's jobs, as a logged-in client uses them, against the web-service stand-in. */
public class MainActivityTest extends ChartTestBase
{
    @Test
    public void chartLoadsWithTheClientsTabsAndNextStepAndTabsSwitchTabs() throws Exception
    {
        ActivityController<MainActivity> main = openChart(ANNA, ANNA_PASSWORD);
        assertEquals(ANNA_ID, (long) App.CurrentClient.uniqueID);
        // The pregnant client's chart has six tabs in this order; the male chart later keeps only
        // four.
        assertEquals(List.of("Basic", "Pregnancy", "Past Pregnancies", "Health", "Documents", "Summary"), tabNames(main.get()));
        assertEquals("Basic", App.CurrentTabName);
        assertEquals("Anna", ((TextView) control(main, "first name", "Basic Information")).getText().toString());
        assertEquals("5551234567", ((TextView) control(main, "cell phone", "Basic Information")).getText().toString());

        Button nextStep = main.get().findViewById(R.id.main_next_step_button);
        assertEquals(main.get().getString(R.string.Next_Step), nextStep.getText().toString());
        // Next Step moves from Basic to the Pregnancy tab.
        nextStep.performClick();
        waitForIdleChart(main, "Pregnancy");
        assertNotNull(control(main, "are you pregnant?", "currentPregnancy"));

        showTab(main, "Health");
        assertNotNull(control(main, "currentWeightHealth", "Health"));
        // The medical conditions multi-select loads with "None" selected.
        assertTrue(((MultiSelectHelper) control(main, "medical conditions", "Health")).isSelected("None"));
        main.pause().stop().destroy();
    }

    @Test
    public void anInvalidEmailStopsTheTabSwitchWithItsMessage() throws Exception
    {
        ActivityController<MainActivity> main = openChart(ANNA, ANNA_PASSWORD);
        // "anna.baker@" has no domain part, so leaving the page is refused.
        typeInto(control(main, "email", "Basic Information"), "anna.baker@");
        selectTab(main, "Health");
        waitFor("the error popup", () -> popup(main) != null, 10);
        assertTrue(popup(main).getMessage(), popup(main).getMessage().startsWith("Your email address is not valid."));
        answer(popup(main), true);
        // After the error popup is dismissed the chart is still on Basic.
        assertEquals("Basic", App.CurrentTabName);
        main.pause().stop().destroy();
    }

    @Test
    public void notPregnantIsConfirmedAndClearsTheDueDate() throws Exception
    {
        ActivityController<MainActivity> main = openChart(ANNA, ANNA_PASSWORD);
        showTab(main, "Pregnancy");
        // Pressing No on the pregnancy control does not apply at once but asks for confirmation.
        press(control(main, "are you pregnant?", "currentPregnancy"), false);
        Popup confirm = popup(main);
        assertEquals(main.get().getString(R.string.SetClientNotPregnantQuestion), confirm.getMessage());
        answer(confirm, false);
        // Answering No to the confirmation puts the control back to yes and leaves the client
        // pregnant.
        assertEquals(Boolean.TRUE, ChartTestBase.<SegmentedControl>control(main, "are you pregnant?", "currentPregnancy").getValue());
        assertTrue(App.CurrentClient.getIsPregnant());

        press(control(main, "are you pregnant?", "currentPregnancy"), false);
        // Confirming clears the pregnancy and the estimated due date.
        answer(popup(main), true);
        waitForIdleChart(main, "Pregnancy");
        assertFalse(App.CurrentClient.getIsPregnant());
        assertNull(App.CurrentClient.getEstimatedDueDate());
        // The practice's stored yes/no answer is compared as the string "false".
        waitFor("the answer to reach the practice", () -> "false".equals(practiceAnswer(server, "are you pregnant?", "yesNo")), 30);
        main.pause().stop().destroy();
    }

    @Test
    public void genderAndMultiplesChangeTheTabsAndQuestions() throws Exception
    {
        ActivityController<MainActivity> main = openChart(ANNA, ANNA_PASSWORD);
        showTab(main, "Pregnancy");
        View howMany = control(main, "how many multiples", "currentPregnancy");
        // Before multiples is answered yes, the count question is absent or hidden.
        assertFalse(howMany != null && howMany.isShown());
        press(control(main, "multiples?", "currentPregnancy"), true);
        waitForIdleChart(main, "Pregnancy");
        assertTrue(((View) control(main, "how many multiples", "currentPregnancy")).isShown());

        showTab(main, "Basic");
        press(control(main, "gender", "Basic Information"), true);
        // Pressing the gender control's true segment yields the male chart, with Pregnancy and
        // Past Pregnancies dropped.
        waitFor("the male chart", () -> tabNames(main.get()).equals(List.of("Basic", "Health", "Documents", "Summary")), 30);
        assertFalse(App.CurrentClient.getIsPregnant());
        main.pause().stop().destroy();
    }

    @Test
    public void dueDateIsWorkedOutFromTheLastPeriod() throws Exception
    {
        ActivityController<MainActivity> main = openChart(ANNA, ANNA_PASSWORD);
        showTab(main, "Pregnancy");
        // The last period is set 100 days back at start of day; adding 40 weeks (280 days) puts
        // the due date 180 days from now.
        Date lmp = DateTimeUtil.startOfDay(new Date(System.currentTimeMillis() - 100L * 86400000L));
        pickDate(control(main, "lmpDate", "currentPregnancy"), lmp);
        String expected = DateTimeUtil.toShortDateString(DateTimeUtil.addWeeks(lmp, 40));
        // Both due-date fields show the same worked-out date.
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
        // Menu items are passed to onOptionsItemSelected directly instead of through a toolbar
        // click.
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
        // Notifications are turned off before the chart opens, so opening it should request
        // POST_NOTIFICATIONS.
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
        showTab(main, "Health");
        typeInto(control(main, "medications", "Health"), "Vitamin D 2000 IU");
        main.get().onOptionsItemSelected(menuItem(main, R.string.action_chat));
        assertEquals(ChatActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // Stopping the chart, as leaving for chat does, must be enough for the typed medication to
        // reach the practice.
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
    public void stepperRevertsTypedValuesAboveItsMaximumAndTrimsLeadingZeros() throws Exception
    {
        ActivityController<MainActivity> main = openChart(ANNA, ANNA_PASSWORD);
        showTab(main, "Pregnancy");
        com.ixdaren.mobileehr.components.NumberStepper weight = control(main, "prepregnancyWeight", "currentPregnancy");
        // The stepper loads the stored pre-pregnancy weight of 138.
        assertEquals(Integer.valueOf(138), weight.getCurrentValue());
        typeInto(weight, "500");
        // 500 is above the maximum, so both the value and the text go back to 138.
        assertEquals(Integer.valueOf(138), weight.getCurrentValue());
        assertEquals("138", editText(weight).getText().toString());
        typeInto(weight, "0400");
        // "0400" is accepted as 400 with the leading zero trimmed, so the maximum lies between 400
        // and 499.
        assertEquals(Integer.valueOf(400), weight.getCurrentValue());
        assertEquals("400", editText(weight).getText().toString());

        // Typed key by key, as on a phone: 1 and 14 are below the least (70) on the way to 145.
        EditText box = editText(weight);
        box.setText("");
        for (char key : "145".toCharArray()) {
            // Appending one key at a time passes 1 and 14 on the way, both below the minimum of
            // 70.
            box.append(String.valueOf(key));
        }
        // Idling the main looper lets deferred checks settle before reading the final value of
        // 145.
        idleMain();
        assertEquals(Integer.valueOf(145), weight.getCurrentValue());
    }
}
