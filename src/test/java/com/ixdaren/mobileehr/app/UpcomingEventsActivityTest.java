/*
 * Exercises UpcomingEventsActivity and AppointmentActivity by logging in, waiting for the chart,
 * and following the toolbar and list taps a user would make. Each screen a test reaches is built
 * with Robolectric from the intent its parent started and appended to the `screens` list. A screen
 * covered by a newer one is paused, stopped and recorded in the static HIDDEN set, so lifecycles
 * match a device; `show` reverses that. After each test, `close` destroys the list newest first.
 * The helpers `tap`, `next`, `show`, `texts` and `pressNavigation` are static and take the list as
 * a parameter where they need it.
 */
package com.ixdaren.mobileehr.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdaren.mobileehr.HostTestBase;
import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The upcoming-events and appointment jobs, from the chart's toolbar with a logged-in session, against the stand-in. */
public class UpcomingEventsActivityTest extends HostTestBase
{
    /**
     * Screens in the order they were started: `next` appends, and `close` walks the list
     * backwards.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeScreens()
    {
        close(screens);
    }

    /** Closes the screens, newest first. */
    static void close(List<ActivityController<?>> screens)
    {
        // Newest first, so a screen is destroyed before the screens beneath it.
        for (int i = screens.size() - 1; i >= 0; i--) {
            // `HIDDEN.remove` is true for a covered screen, which `next` already paused and
            // stopped, so only visible screens are paused and stopped here; every screen is then
            // destroyed.
            if (!HIDDEN.remove(screens.get(i).get())) screens.get(i).pause().stop();
            screens.get(i).destroy();
        }
        // HIDDEN is static and outlives the test instance, so it is emptied to keep Activities out
        // of the next test.
        HIDDEN.clear();
    }

    /** The screens another screen covers (paused and stopped, as on a device). */
    private static final java.util.Set<Activity> HIDDEN = new java.util.HashSet<>();

    /** Logs in and opens Upcoming Events from the chart's calendar button, as the user would. */
    private UpcomingEventsActivity openUpcomingEvents(String email, String password) throws Exception
    {
        ActivityController<MainActivity> main = logIn("Riverside Midwifery", email, password);
        screens.add(main);
        // Loading and syncing must finish before the calendar button is tapped, or the chart may
        // not be ready.
        waitFor("the chart to load", () -> !App.isLoadingOrSyncing(), 30);
        // `tap` returns the chart itself, which `next` uses as the screen that started Upcoming
        // Events.
        return next(screens, tap(main.get(), R.string.action_calendar), UpcomingEventsActivity.class);
    }

    @Test
    public void listsTheClientsAppointmentsByDayWithTypeTimesAndColour() throws Exception
    {
        UpcomingEventsActivity events = openUpcomingEvents("anna.baker@example.com", "Spring2025!");
        RecyclerView list = events.findViewById(R.id.upcoming_events_list);
        // Anna's one appointment (stubs/data/practice.json): a 30-minute Prenatal Visit in 3 days at 10:00
        Date start = DateTimeUtil.addMinutes(DateTimeUtil.startOfDay(DateTimeUtil.addDays(new Date(), 3)), 600);
        // The device's own time format, so the expected text matches what the list renders in any
        // locale.
        DateFormat time = android.text.format.DateFormat.getTimeFormat(events);
        // Three rows: the header, the day with its relative "in 3 days", and the appointment with
        // start and end 30 minutes apart (for example 10:00 - 10:30) followed by its type.
        assertEquals(List.of("Upcoming Events",
                DateFormat.getDateInstance(DateFormat.FULL).format(start) + " |  in 3 days",
                time.format(start) + " - " + time.format(DateTimeUtil.addMinutes(start, 30)) + " | Prenatal Visit"), texts(list));
        // Child 2 is the appointment row, after the header and the day row.
        View colourBar = list.getChildAt(2).findViewById(R.id.upcomingEventsAppointment_colorBar);
        assertEquals(ColorHelper.getAppointmentTypeColorForColorName("Forest Green"), ((ColorDrawable) colourBar.getBackground()).getColor());
    }

    @Test
    public void saysSoWhenThereAreNoAppointments() throws Exception
    {
        UpcomingEventsActivity events = openUpcomingEvents("beth.cole@example.com", "Autumn2025!");
        // With no appointments the list has a single row: the header and the empty message.
        assertEquals(List.of("Upcoming Events | No upcoming appointments"), texts(events.findViewById(R.id.upcoming_events_list)));
    }

    @Test
    public void opensAnAppointmentReadOnly() throws Exception
    {
        UpcomingEventsActivity events = openUpcomingEvents("anna.baker@example.com", "Spring2025!");
        RecyclerView list = events.findViewById(R.id.upcoming_events_list);
        // Called only for its layout pass, so the rows exist as children before `getChildAt`.
        texts(list);
        list.getChildAt(2).findViewById(R.id.upcomingEventsAppointment).performClick();
        AppointmentActivity appointment = next(screens, events, AppointmentActivity.class);
        assertEquals(View.GONE, appointment.findViewById(R.id.Appointment_error_view).getVisibility());
        List<View> form = new ArrayList<>();
        walk(appointment.findViewById(R.id.Appointment_content), form);
        List<String> shown = new ArrayList<>();
        for (View view : form) {
            // Only disabled text views are collected, so the values found are in controls that
            // can't be edited.
            if (view instanceof TextView && !view.isEnabled()) shown.add(((TextView) view).getText().toString());
        }
        // the appointment's type, date and time, minutes and calendar, in controls that can't be changed
        Date start = DateTimeUtil.addMinutes(DateTimeUtil.startOfDay(DateTimeUtil.addDays(new Date(), 3)), 600);
        assertTrue(shown.toString(), shown.containsAll(List.of("Prenatal Visit", DateTimeUtil.toShortDateTimeString(start), "30", "Main Office")));
        shadowOf(appointment).setIsTaskRoot(false);   // opened from Upcoming Events, in the same task
        // `pressNavigation` also checks that the button is labelled Close.
        pressNavigation(appointment);
        assertTrue(appointment.isFinishing());
    }

    @Test
    public void appointmentScreenTellsWhyItCannotShowAnAppointment() throws Exception
    {
        UpcomingEventsActivity events = openUpcomingEvents("anna.baker@example.com", "Spring2025!");
        Intent missing = new Intent(events, AppointmentActivity.class);
        // An intent with no appointment ID, built without going through the events list.
        ActivityController<AppointmentActivity> screen = Robolectric.buildActivity(AppointmentActivity.class, missing).setup();
        screens.add(screen);
        assertEquals("An error occurred loading this appointment.  AppointmentID missing.",
                ((TextView) screen.get().findViewById(R.id.Appointment_error_view)).getText().toString());
        // An ID that no loaded appointment has, started the way the app starts it.
        App.gotoAppointmentActivity(events, 987654L);
        AppointmentActivity unknown = next(screens, events, AppointmentActivity.class);
        TextView error = unknown.findViewById(R.id.Appointment_error_view);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("An error occurred loading this appointment.  AppointmentID 987654 could not be located.", error.getText().toString());
    }

    @Test
    public void opensChatFromEventsAndAppointment() throws Exception
    {
        UpcomingEventsActivity events = openUpcomingEvents("anna.baker@example.com", "Spring2025!");
        tap(events, R.string.action_chat);
        // Only the start of the chat screen is checked; it is never built.
        assertEquals(ChatActivity.class.getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());
        RecyclerView list = events.findViewById(R.id.upcoming_events_list);
        texts(list);
        list.getChildAt(2).findViewById(R.id.upcomingEventsAppointment).performClick();
        AppointmentActivity appointment = next(screens, events, AppointmentActivity.class);
        tap(appointment, R.string.action_chat);
        assertEquals(ChatActivity.class.getName(), shadowOf(appointment).getNextStartedActivity().getComponent().getClassName());
    }

    /** Presses the toolbar's navigation button (Close, or the back arrow). */
    static void pressNavigation(Activity screen)
    {
        // Both tests that use it expect the navigation button to be labelled Close; any other
        // label fails here before the search.
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.action_Close), toolbar.getNavigationContentDescription());
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The navigation button has no ID of its own, so it is found as the toolbar child
            // whose content description matches. If none matches, an AssertionError is thrown.
            if (toolbar.getNavigationContentDescription().equals(toolbar.getChildAt(i).getContentDescription())) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no navigation button");
    }

    private static void walk(View v, List<View> out)
    {
        out.add(v);
        // Depth first, with each parent added before its children.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), out);
    }

    /** Taps the toolbar item with this title, as the user would; returns the activity. */
    static Activity tap(Activity activity, int titleRes)
    {
        // Idling first lets pending main-thread work, such as menu inflation, finish before the
        // menu is read.
        idleMain();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (activity.getString(titleRes).equals(String.valueOf(item.getTitle()))) {
                // Calls the activity's handler directly with the first item whose title matches
                // exactly, rather than clicking a view.
                activity.onOptionsItemSelected(item);
                return activity;
            }
        }
        throw new AssertionError("no '" + activity.getString(titleRes) + "' in the toolbar");
    }

    /** The screen that `from` started next, set up, of the expected class; added to the screens closed after the test. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(List<ActivityController<?>> screens, Activity from, Class<T> expected) throws Exception
    {
        // A one-element array lets the lambda store the intent it finds, since a local captured by
        // the lambda can't be reassigned.
        Intent[] next = new Intent[1];
        // Each `getNextStartedActivity` call takes the intent off Robolectric's queue, so the one
        // found must be kept in `next[0]` rather than asked for again.
        waitFor(expected.getSimpleName() + " to be started", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 30);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        for (ActivityController<?> shown : screens) {
            // `HIDDEN.add` is false if the screen is already covered, so a screen that starts
            // several others is paused and stopped only once.
            if (shown.get() == from && HIDDEN.add(from)) shown.pause().stop();
        }
        // `setup` takes the new screen through create, start and resume, as if it had just come to
        // the front.
        ActivityController<T> screen = Robolectric.buildActivity(expected, next[0]).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Brings a covered screen back to the front, as when the user comes back to it. */
    static void show(List<ActivityController<?>> screens, Activity activity)
    {
        for (ActivityController<?> shown : screens) {
            // Only a screen that was hidden is restarted and resumed, so calling this on a visible
            // screen does nothing but idle.
            if (shown.get() == activity && HIDDEN.remove(activity)) shown.restart().resume();
        }
        idleMain();
    }

    /** The list's rows, laid out in full, each as its shown texts joined by " | ". */
    static List<String> texts(RecyclerView list)
    {
        idleMain();
        // Exact size 1080 by 20000, so the RecyclerView lays out and binds every row. A real
        // screen height would bind only the rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            collect(list.getChildAt(i), row);
            rows.add(row.toString());
        }
        return rows;
    }

    private static void collect(View view, StringBuilder row)
    {
        // A view that is not VISIBLE (INVISIBLE or GONE) is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Empty texts are skipped, and " | " goes only between texts. A header and a message
            // therefore read as "Upcoming Events | No upcoming appointments".
            row.append(row.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), row);
        }
    }
}
