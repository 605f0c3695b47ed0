package com.ixdaren.mobileehr.app;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.utilities.QuestionUtility;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The Past Pregnancies and Summary tabs, used as the logged-in client would. */
public class ChartTabFragmentTest extends ChartTestBase
{
    /** Every TextView (buttons included) under the view, in screen order. */
    static List<TextView> texts(View view, List<TextView> found)
    {
        // A view is added before its children, so a TextView always comes ahead of anything nested
        // inside it.
        if (view instanceof TextView) {
            found.add((TextView) view);
        }
        // The loop ends at once for a view that is not a ViewGroup, which ends the recursion
        // there.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /**
     * Returns the first TextView in that depth-first order whose text starts with the prefix, or
     * null if none does.
     */
    static TextView withText(View view, String start)
    {
        for (TextView text : texts(view, new ArrayList<>())) {
            if (text.getText().toString().startsWith(start)) {
                return text;
            }
        }
        return null;
    }

    @Test
    public void answersAreSavedSyncedAndComeBackAfterLoggingInAgain() throws Exception
    {
        ActivityController<MainActivity> main = openChart(ANNA, ANNA_PASSWORD);
        typeInto(control(main, "FOB name", "FOB Information"), "Tom Becker");
        showTab(main, "Health");
        waitFor("the answer to reach the practice", () -> "Tom Becker".equals(practiceAnswer(server, "FOB name", "comment")), 30);

        // Health: the user types her weight; saving works out weight gain and BMI (138 lb before, 5 ft 6 in).
        typeInto(control(main, "currentWeightHealth", "Health"), "160");
        showTab(main, "Summary");
        // 160 lb now against 138 lb before gives 160 − 138 = 22.
        waitFor("weight gain to reach the practice", () -> "22".equals(practiceAnswer(server, "weightGainHealth", "number")), 30);
        assertEquals("22", practiceAnswer(server, "bmiHealth", "comment"));

        logOut(main);
        main.pause().stop().destroy();
        ActivityController<MainActivity> again = openChart(ANNA, ANNA_PASSWORD);
        // The chart may reopen with Basic already showing, and then the tab is not selected again.
        if (!"Basic".equals(chart(again)._tabName)) {
            showTab(again, "Basic");
        }
        assertEquals("Tom Becker", ((TextView) control(again, "FOB name", "FOB Information")).getText().toString());
        again.pause().stop().destroy();
    }

    @Test
    public void pastPregnancyOpensInItsDialogAndIsDeletedAfterConfirming() throws Exception
    {
        ActivityController<MainActivity> main = openChart(ANNA, ANNA_PASSWORD);
        showTab(main, "Past Pregnancies");
        // A prefix match finds the button although its text ends in the date of delivery.
        Button first = (Button) withText(chart(main).getView(), "1st Pregnancy - ");
        assertNotNull("a button named by the date of delivery", first);
        first.performClick();
        idleMain();
        DialogFragment pregnancy = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("PregnancyInstance");
        // getRootView climbs from a known panel to the dialog's whole view tree, where the title
        // and the delete button are found.
        View dialog = pregnancy.getDialog().findViewById(R.id.pregnancy_instance_main_panel).getRootView();
        assertEquals("1st Pregnancy", ((TextView) dialog.findViewById(R.id.pregnancy_instance_title)).getText().toString());

        dialog.findViewById(R.id.pregnancy_instance_deleteButton).performClick();
        idleMain();
        assertEquals(main.get().getString(R.string.DeletePopup_confirm_delete_pregnancy), popup(main).getMessage());
        answer(popup(main), true);
        // Besides waiting, waitForIdleChart fails the test if an error popup is showing.
        waitForIdleChart(main, "Past Pregnancies");
        // The deletion is checked in the local data as well as on the screen.
        assertTrue(QuestionUtility.getAnswerGroups("Pregnancy", App.CurrentClient.userObj).isEmpty());
        assertNull(withText(chart(main).getView(), "1st Pregnancy"));
        main.pause().stop().destroy();
    }

    @Test
    public void summaryShowsTheAnswersReadOnlyUnderItsHeader() throws Exception
    {
        ActivityController<MainActivity> main = openChart(ANNA, ANNA_PASSWORD);
        showTab(main, "Summary");
        View summary = chart(main).getView();
        assertNotNull(withText(summary, main.get().getString(R.string.SummaryHeaderLabel_Summary)));
        TextView partner = withText(summary, "Tom Baker");
        assertNotNull(partner);
        // Holds when the view is disabled or is not an EditText, either way not editable by the
        // user.
        assertFalse(partner.isEnabled() && partner instanceof android.widget.EditText);
        main.pause().stop().destroy();
    }
}
