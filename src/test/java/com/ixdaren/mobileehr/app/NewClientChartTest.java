/*
 * Walks a new client from the login screen through the chart's submit checks to the practice, and
 * checks symptom detail rows on an existing client's chart, using ChartTestBase helpers and the
 * test server's store. openNewClientChart is the entry both new-client tests share. It confirms
 * the practice popup, builds the chart from the intent the login screen started, and waits for the
 * chart to settle. The submit test answers the popups in the order the app shows them, checks the
 * server and the local pending file, then follows the auto-login into chat. The logout test runs
 * three starts to show kept and then erased intake data.
 */
package com.ixdaren.mobileehr.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.components.MWToggleButton;
import com.ixdaren.mobileehr.components.Popup;
import com.ixdaren.mobileehr.components.SymptomDetailsView;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** A new client's intake: started from the login screen with the practice name only, then submitted. */
public class NewClientChartTest extends ChartTestBase
{
    /**
     * Email the intake is submitted under, and the key used to find the new client in the server's
     * store.
     */
    private static final String NORA = "nora.quinn@example.com";

    /** Starts as a new client (practice name only, practice confirmed) and waits for the intake chart. */
    private static ActivityController<MainActivity> openNewClientChart() throws Exception
    {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        type(login, R.id.practiceName, PRACTICE);
        login.findViewById(R.id.sign_on_button).performClick();
        // The fragment must be found by tag and also be showing; the tag alone could be found
        // before its dialog is up.
        waitFor("the practice popup", () -> login.getSupportFragmentManager().findFragmentByTag("Popup") != null
                && ((Popup) login.getSupportFragmentManager().findFragmentByTag("Popup")).isShowing(), 30);
        Popup confirm = (Popup) login.getSupportFragmentManager().findFragmentByTag("Popup");
        ((android.app.AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda hand out the intent it found, since a lambda can
        // only capture effectively final locals.
        Intent[] next = new Intent[1];
        waitFor("the chart screen to be started", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null, 30);
        // The login screen is taken down before the chart is built from its intent, so only one of
        // the two is live at a time.
        controller.pause().stop().destroy();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        OPENED.add(main);
        waitForIdleChart(main, null);
        // Every later new-client step relies on the chart having come up as an unsubmitted new
        // client.
        assertTrue(App.isUnsubmittedNewClient());
        return main;
    }

    private static Popup pressSubmit(ActivityController<MainActivity> main)
    {
        // The next-step button must already read Submit; on this chart it is the button that sends
        // the intake.
        Button submit = main.get().findViewById(R.id.main_next_step_button);
        assertEquals(main.get().getString(R.string.Submit), submit.getText().toString());
        submit.performClick();
        idleMain();
        // The popup is read after the main looper has run, so a popup posted by the click is
        // already there.
        return popup(main);
    }

    @Test
    public void intakeIsSubmittedAfterItsChecksAndReachesThePracticeAsANewClient() throws Exception
    {
        ActivityController<MainActivity> main = openNewClientChart();
        showTab(main, "Summary");
        // With no name entered, submit is refused first with a "Missing Client Name" popup.
        Popup missing = pressSubmit(main);
        assertEquals("Missing Client Name", missing.getTitle());
        answer(missing, true);

        showTab(main, "Basic");
        typeInto(control(main, "first name", "Basic Information"), "Nora");
        typeInto(control(main, "last name", "Basic Information"), "Quinn");
        typeInto(control(main, "email", "Basic Information"), NORA);
        showTab(main, "Summary");
        Popup shown = pressSubmit(main);
        // With a name, submit goes on to an Unsigned Documents popup and, once that is accepted,
        // an Are you finished popup. Both are accepted before the intake is sent.
        assertEquals(main.get().getString(R.string.Unsigned_Documents), shown.getTitle());
        answer(shown, true);
        shown = popup(main);
        assertEquals(main.get().getString(R.string.Are_you_finished), shown.getTitle());
        answer(shown, true);
        // After the final popup the chart starts the login screen; its intent is kept to drive the
        // auto-login below.
        Intent toLogin = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // The server's store must now hold a client id for the submitted email, and its "last
        // name" answer must hold the surname typed above.
        Long id = server.getStore().getClientID(NORA);
        assertNotNull(id);
        assertTrue(server.getStore().getClientAnswer(id, "last name").contains("Quinn"));
        // The submitted intake is no longer kept as an unsubmitted new client's data.
        assertFalse(App.SubmittingNewClientData);
        assertFalse(FileUtil.getNewClientPendingDataFile().exists());

        // The login screen logs her in as the practice's client, and chat asks her once to write.
        main.pause().stop().destroy();
        // The login screen is built from the chart's own intent, which is what leads it on to log
        // in the new client.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup();
        Intent[] next = new Intent[1];
        waitFor("the auto-login", () -> (next[0] = shadowOf(login.get()).getNextStartedActivity()) != null, 30);
        login.pause().stop().destroy();
        // The logged-in id must be the one the server gave the submitted email.
        assertEquals(id, App.getClientUniqueID());
        main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        OPENED.add(main);
        waitForIdleChart(main, null);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
        // Opening chat right after this first login shows a prompt to write, read as the latest
        // AlertDialog.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertEquals(main.get().getString(R.string.ChatPopup_PromptClientToSendChat_Title), shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        chat.pause().resume();
        idleMain();
        // Pausing and resuming chat would show a second prompt if the prompt were not once-only;
        // the latest dialog staying the same object shows none appeared.
        assertEquals("prompted once", prompt, ShadowAlertDialog.getLatestAlertDialog());
        chat.pause().stop().destroy();
    }

    @Test
    public void loggingOutBeforeSubmittingAsksToKeepOrEraseTheIntake() throws Exception
    {
        ActivityController<MainActivity> main = openNewClientChart();
        // Only a first name is typed, which is enough data for the keep-or-erase popup to have
        // something to act on.
        typeInto(control(main, "first name", "Basic Information"), "Nora");
        Popup keepOrErase = pressLogout(main);
        assertEquals(main.get().getString(R.string.KeepNewClientDataPopup), keepOrErase.getMessage());
        answer(keepOrErase, true);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        main.pause().stop().destroy();

        // Kept: the next new-client start finds the answers again; erased: they are gone.
        main = openNewClientChart();
        // On the second start, the first name typed before logging out is back.
        assertEquals("Nora", ((TextView) control(main, "first name", "Basic Information")).getText().toString());
        // This time the popup is answered false. The pending file is then gone, and a third start
        // shows an empty first-name field.
        answer(pressLogout(main), false);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertFalse(FileUtil.getNewClientPendingDataFile().exists());
        main.pause().stop().destroy();
        main = openNewClientChart();
        assertEquals("", ((TextView) control(main, "first name", "Basic Information")).getText().toString());
    }

    @Test
    public void symptomChoicesOpenDetailRowsWhoseAnswersReachThePractice() throws Exception
    {
        // This test uses an existing client's chart, not a new client's.
        ActivityController<MainActivity> main = openChart(ANNA, ANNA_PASSWORD);
        showTab(main, "Pregnancy");
        View tab = chart(main).getView();
        // The client's saved data already has Nausea selected, with its details in the first
        // detail row.
        assertTrue(toggle(tab, "Nausea").isChecked());
        assertEquals("Mornings, better after breakfast", editText(detailRows(tab).get(0)).getText().toString());

        // Headache: a detail row opens; typing its details (a committing answer) makes its answer group.
        toggle(tab, "Headache").performClick();
        idleMain();
        // Selecting Headache adds its row after Nausea's, making two rows.
        assertEquals(2, detailRows(tab).size());
        View headache = detailRows(tab).get(1);
        assertEquals("", editText(headache).getText().toString());
        typeInto(headache, "Every afternoon");
        // Nausea unselected: its row and stored details go.
        toggle(tab, "Nausea").performClick();
        idleMain();
        // Clearing Nausea removes its row, leaving only Headache's.
        assertEquals(1, detailRows(tab).size());

        // The wait below starts after the tab change; the typed details then have to appear in the
        // server's "details" answer.
        showTab(main, "Health");
        waitFor("the details to reach the practice", () -> {
            String answer = server.getStore().getClientAnswer(ANNA_ID, "details");
            return answer != null && answer.contains("Every afternoon");
        }, 30);
        List<String> kept = new ArrayList<>();
        // The first Prenatal answer group holds one child group per symptom. Groups flagged
        // deleted are skipped, so only Headache may remain.
        for (AnswerGroup symptom : QuestionUtility.getAnswerGroups("Prenatal", App.CurrentClient.userObj).get(0).answerGroups) {
            if (!symptom.deleted) {
                kept.add(symptom.getName());
            }
        }
        assertEquals(List.of("Headache"), kept);
    }

    private static MWToggleButton toggle(View tab, String choice)
    {
        // Fails with the choice as its message when the view showing that text is not an
        // MWToggleButton.
        TextView button = ChartTabFragmentTest.withText(tab, choice);
        assertTrue(choice, button instanceof MWToggleButton);
        return (MWToggleButton) button;
    }

    /** The symptom detail rows under the view, in screen order. */
    private static List<SymptomDetailsView> detailRows(View view)
    {
        List<SymptomDetailsView> rows = new ArrayList<>();
        // The view itself is added before its children, and children are visited by index, so rows
        // come out depth first. A view that is not a ViewGroup ends the recursion.
        if (view instanceof SymptomDetailsView) {
            rows.add((SymptomDetailsView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            rows.addAll(detailRows(((ViewGroup) view).getChildAt(i)));
        }
        return rows;
    }

    /** Presses "Logout" in the toolbar and returns the popup it shows. */
    private static Popup pressLogout(ActivityController<MainActivity> main) throws Exception
    {
        Toolbar toolbar = main.get().findViewById(R.id.toolbar);
        // Toolbar items are matched by content description against the logout string. Every
        // matching child is clicked; the loop does not stop at the first.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (main.get().getString(R.string.action_logout).contentEquals(String.valueOf(child.getContentDescription()))) {
                child.performClick();
            }
        }
        // The popup may appear only after the main looper has run, so it is waited for rather than
        // read at once.
        waitFor("the keep or erase popup", () -> popup(main) != null, 30);
        return popup(main);
    }
}
