/*
 * Exercises the self-booking flow reached from Upcoming Events: it books appointments, gets
 * refusals and failures, checks the offered times, and uses the booking screens' toolbar actions,
 * all against the test server. Each screen a test opens goes through next, which records it in
 * screens, and closeScreens hands that list to UpcomingEventsActivityTest.close after every test.
 * openCalendars and openSlots give the path a test starts from. click, popup and awaitPopup act on
 * list rows and dialogs as a user would, and texts reads what a list shows. The events, calendars
 * and types fields keep the screens opened so far, so a test can go back to them or act on them.
 */
package com.ixdaren.mobileehr.app;

import static com.ixdaren.mobileehr.app.UpcomingEventsActivityTest.tap;
import static com.ixdaren.mobileehr.app.UpcomingEventsActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdaren.mobileehr.HostTestBase;
import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.utilities.CalendarUtil;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubs.server.StubServer;

/** The self-booking jobs, from Upcoming Events with a logged-in session, against the stand-in. */
public class SelfBookingTest extends HostTestBase
{
    /**
     * Handed to each UpcomingEventsActivityTest helper that opens, shows or closes screens, so one
     * list holds every screen a test opened.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Assigned as the path is walked, so later steps can return to an earlier screen or act on it.
     */
    private Activity events, calendars, types;

    @After
    public void closeScreens()
    {
        UpcomingEventsActivityTest.close(screens);
    }

    /** Logs in as Anna, opens Upcoming Events from the chart and "+" there, as the user would. */
    private Activity openCalendars() throws Exception
    {
        ActivityController<MainActivity> main = logIn("Riverside Midwifery", "anna.baker@example.com", "Spring2025!");
        screens.add(main);
        // The chart must have finished loading and syncing before its calendar action is tapped.
        waitFor("the chart to load", () -> !App.isLoadingOrSyncing(), 30);
        // Each step taps an action on the current screen and takes the screen it started as the
        // start of the next step.
        events = next(tap(main.get(), R.string.action_calendar), UpcomingEventsActivity.class);
        return calendars = next(tap(events, R.string.action_add), SelfBookingCalendarActivity.class);
    }

    /** Goes on from the calendars to the free times of one calendar and type. */
    private SelfBookingAppointmentActivity openSlots(String calendar, String type) throws Exception
    {
        // click returns the list's activity, which next then uses as the screen that started the
        // following one.
        types = next(click(list(openCalendars()), calendar), SelfBookingAppointmentTypeActivity.class);
        return next(click(list(types), type), SelfBookingAppointmentActivity.class);
    }

    @Test
    public void booksAnAppointment() throws Exception
    {
        // Each list shows a heading row and a prompt row first; the choices follow from the third
        // row on.
        assertEquals(List.of("Online Appointment Booking", "Select a Calendar", "Home Visits", "Main Office"), texts(list(openCalendars())));
        types = next(click(list(calendars), "Main Office"), SelfBookingAppointmentTypeActivity.class);
        assertEquals(List.of("Online Appointment Booking | Main Office", "Select an Appointment Type",
                "Prenatal Visit", "Initial Consultation", "Postpartum Visit"), texts(list(types)));
        SelfBookingAppointmentActivity slots = next(click(list(types), "Prenatal Visit"), SelfBookingAppointmentActivity.class);
        List<String> rows = texts(list(slots));
        assertEquals("Online Appointment Booking | Main Office | Prenatal Visit - (30 minutes)", rows.get(0));
        assertEquals("Select an Appointment Time", rows.get(1));
        // The third row is the first offered time.
        String slot = rows.get(2);
        click(list(slots), slot);
        // popup returns "title: message". The date part is left open because the offered times
        // depend on the current time.
        assertTrue(popup(DialogInterface.BUTTON_POSITIVE).startsWith("Confirm Appointment: Calendar: Main Office\nType: Prenatal Visit\nDate: "));
        String accepted = awaitPopup(DialogInterface.BUTTON_POSITIVE);
        assertTrue(accepted, accepted.startsWith("Appointment Accepted: Your appointment request has been accepted."));
        // The part after " at " is the time span: indexOf plus 4 skips the four characters of " at
        // ". A row ending " at 9:00 AM - 10:00 AM" gives "9:00 AM - 10:00 AM".
        assertTrue(accepted, accepted.endsWith("Time: " + slot.substring(slot.indexOf(" at ") + 4)));
        Activity upcoming = next(slots, UpcomingEventsActivity.class);
        // Upcoming Events then lists the booked time span joined to the type with " | ".
        assertTrue(texts(list(upcoming)).contains(slot.substring(slot.indexOf(" at ") + 4) + " | Prenatal Visit"));
    }

    @Test
    public void refusedBookingTellsWhyAndReloadsTheTimes() throws Exception
    {
        SelfBookingAppointmentActivity slots = openSlots("Main Office", "Prenatal Visit");
        // The same slot is booked twice. The first booking is accepted, and the second, made from
        // the still-stale list, is refused.
        String slot = texts(list(slots)).get(2);
        click(list(slots), slot);
        popup(DialogInterface.BUTTON_POSITIVE);
        awaitPopup(DialogInterface.BUTTON_POSITIVE);
        next(slots, UpcomingEventsActivity.class);
        // back on the times screen, whose list still offers the time just taken
        UpcomingEventsActivityTest.show(screens, slots);
        click(list(slots), slot);
        popup(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Appointment Creation Failed: Time taken - That time has just been booked. Please choose another time.",
                awaitPopup(DialogInterface.BUTTON_POSITIVE));
        // After the refusal the list is reloaded without the taken time, and the progress layout
        // has to be hidden by then.
        waitFor("the times to be reloaded", () -> !texts(list(slots)).contains(slot), 30);
        assertEquals(View.GONE, slots.findViewById(R.id.progress_layout).getVisibility());
    }

    @Test
    public void errorReplyShowsTheFailurePopup() throws Exception
    {
        SelfBookingAppointmentActivity slots = openSlots("Home Visits", "Postpartum Visit");
        server.stop();                  // the service can't be reached: WebServiceUtil's "Error :" reply
        server = StubServer.start(0);   // (not the app's port; stopped after the test)
        // " at " matches the first time row, since every time row contains it and the heading rows
        // do not.
        click(list(slots), " at ");
        popup(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Error: Appointment creation failed.  Please try again later or ask your care provider to schedule the appointment.",
                awaitPopup(DialogInterface.BUTTON_POSITIVE));
        // The wait covers the resync that follows the failure, so the progress check below sees
        // its final state.
        waitFor("the failed resync", () -> !App.isLoadingOrSyncing(), 60);
        assertEquals(View.GONE, slots.findViewById(R.id.progress_layout).getVisibility());
    }

    @Test
    public void offersTimesCutFromAvailabilityBlocksAfterTheMinimumNotice() throws Exception
    {
        // Home Visits' blocks offer only Postpartum Visits
        openCalendars();
        types = next(click(list(calendars), "Home Visits"), SelfBookingAppointmentTypeActivity.class);
        assertEquals(List.of("Online Appointment Booking | Home Visits", "Select an Appointment Type", "Postpartum Visit"), texts(list(types)));
        // The types screen is finished to go back to the calendars, where the other calendar is
        // chosen.
        show(types, calendars);
        types = next(click(list(calendars), "Main Office"), SelfBookingAppointmentTypeActivity.class);
        SelfBookingAppointmentActivity slots = next(click(list(types), "Initial Consultation"), SelfBookingAppointmentActivity.class);
        // The expected bounds come from the app's own minimum-notice rule, so they move with the
        // clock instead of being fixed.
        Date earliest = CalendarUtil.determineMinimumFutureTimeForSelfBooking();
        List<String> rows = texts(list(slots));
        // The last row is Show More, with the end of the search: two weeks past the earliest time
        // on the first load.
        assertEquals("Show More | Searched through " + DateTimeUtil.toShortDateString(DateTimeUtil.addWeeks(earliest, 2)), rows.get(rows.size() - 1));
        List<Date[]> times = times(rows);
        assertFalse(times.isEmpty());
        for (Date[] time : times) {
            // 60 minutes each, after the minimum notice, inside the 9-12 weekday blocks (the Monday/Wednesday
            // afternoons don't offer this type)
            assertEquals(60 * 60000L, time[1].getTime() - time[0].getTime());
            assertTrue(row(time), time[0].after(earliest));
            Calendar start = Calendar.getInstance();
            start.setTime(time[0]);
            // Minutes since midnight: a 9:00 start gives 540 and ends at 600, inside 540 to 720.
            // An 11:30 start (690) would end at 750 and fail.
            int minute = start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE);
            assertTrue(row(time), minute >= 9 * 60 && minute + 60 <= 12 * 60);
            assertTrue(start.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && start.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
        }
        // Show More searches one week further and adds its times after the others
        click(list(slots), "Show More");
        // After one Show More the end moves to three weeks past the earliest time.
        rows = texts(list(slots));
        assertEquals("Show More | Searched through " + DateTimeUtil.toShortDateString(DateTimeUtil.addWeeks(earliest, 3)), rows.get(rows.size() - 1));
        List<Date[]> more = times(rows);
        assertTrue(more.size() > times.size());
        // The list grows, and its last time starts after the first search's end, so the new times
        // are added after the earlier ones.
        assertTrue(more.get(more.size() - 1)[0].after(DateTimeUtil.addWeeks(earliest, 2)));
    }

    @Test
    public void opensChatFromTheBookingScreens() throws Exception
    {
        SelfBookingAppointmentActivity slots = openSlots("Main Office", "Prenatal Visit");
        // Each of the three screens, not only the last, must start ChatActivity from its own chat
        // action.
        for (Activity screen : new Activity[]{calendars, types, slots}) {
            tap(screen, R.string.action_chat);
            assertEquals(ChatActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void backArrowLeavesEachBookingScreen() throws Exception
    {
        SelfBookingAppointmentActivity slots = openSlots("Main Office", "Prenatal Visit");
        // The screens are left newest first, as they were stacked, and each must be finishing
        // after its navigation press.
        for (Activity screen : new Activity[]{slots, types, calendars}) {
            UpcomingEventsActivityTest.pressNavigation(screen);
            assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
        }
    }

    /** The start and end of each offered time ("December 21, 2026 at 9:00 AM - 10:00 AM"). */
    private static List<Date[]> times(List<String> rows) throws Exception
    {
        // Locale.US makes the month names and AM/PM parse whatever the default locale is.
        SimpleDateFormat format = new SimpleDateFormat("MMMM d, yyyy h:mm a", Locale.US);
        List<Date[]> times = new ArrayList<>();
        for (String row : rows) {
            // Rows without " at ", the headings and Show More, are skipped.
            if (!row.contains(" at ")) continue;
            String day = row.substring(0, row.indexOf(" at "));
            // The part after " at " splits on " - " into start and end, and each is parsed
            // together with the day text before " at ".
            String[] span = row.substring(row.indexOf(" at ") + 4).split(" - ");
            times.add(new Date[]{format.parse(day + " " + span[0]), format.parse(day + " " + span[1])});
        }
        return times;
    }

    private static String row(Date[] time)
    {
        // Only a message for failed assertions, made from both Dates' toString.
        return time[0] + " - " + time[1];
    }

    private void show(Activity covering, Activity covered)
    {
        // The covering screen is finished before the covered one is shown again through the shared
        // helper.
        covering.finish();
        UpcomingEventsActivityTest.show(screens, covered);
    }

    private static RecyclerView list(Activity screen)
    {
        // The list id is chosen by screen class; any other screen falls back to the Upcoming
        // Events list.
        int id = screen instanceof SelfBookingCalendarActivity ? R.id.self_booking_calendar_list
                : screen instanceof SelfBookingAppointmentTypeActivity ? R.id.self_booking_appointment_type_list
                : screen instanceof SelfBookingAppointmentActivity ? R.id.self_booking_appointment_list : R.id.upcoming_events_list;
        return screen.findViewById(id);
    }

    /** Taps the first row of the list that shows this text, as the user would; returns the screen. */
    private static Activity click(RecyclerView list, String text)
    {
        for (String row : texts(list)) {
            if (row.contains(text)) {
                // The row's index in texts is used as the RecyclerView child index, and clickable
                // then finds the view inside that child that has a click listener.
                View target = clickable(list.getChildAt(texts(list).indexOf(row)));
                target.performClick();
                idleMain();
                // The list's context is cast back to its activity, which callers pass on to next
                // as the screen that started the next one.
                return (Activity) list.getContext();
            }
        }
        throw new AssertionError("no row shows '" + text + "' in " + texts(list));
    }

    private static View clickable(View view)
    {
        // A view with click listeners is taken as it is; otherwise its children are searched depth
        // first, and null means none has a listener.
        if (view.hasOnClickListeners()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Answers the popup on show with the button; returns "title: message". */
    private static String popup(int button)
    {
        // The looper is run first, so a popup posted by the last click is the latest dialog.
        idleMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("a popup is shown", dialog != null && dialog.isShowing());
        // The title and message are read before the button is pressed, because pressing it
        // dismisses the dialog.
        String shown = shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
        dialog.getButton(button).performClick();
        idleMain();
        return shown;
    }

    /** Waits for the next popup (the reply to a request), then answers it. */
    private static String awaitPopup(int button) throws Exception
    {
        // Waits for a dialog that is showing, not just one that exists, before answering it like
        // popup does.
        waitFor("a popup", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 60);
        return popup(button);
    }

    private <T extends Activity> T next(Activity from, Class<T> expected) throws Exception
    {
        // Delegates to the shared helper, which also records the opened screen in screens.
        return UpcomingEventsActivityTest.next(screens, from, expected);
    }
}
