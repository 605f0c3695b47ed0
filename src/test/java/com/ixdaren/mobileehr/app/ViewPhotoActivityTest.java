/*
 * Checks ViewPhotoActivity from its two kinds of caller: the chart, which passes an answer's file
 * and may offer Take New Photo, and chat, which opens a saved or draft attachment by intent
 * extras. Photos are either taken through the chart flow from the base class or written straight
 * to disk with `writePhoto`. Toolbar items and the back button are found by their text and pressed
 * as a user would. Results are read from the Robolectric shadow after the screen finishes.
 */
package com.ixdaren.mobileehr.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.utilities.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Viewing a photo full screen (P4): from the chart (writable, with Take New Photo, or read-only
 * when signed off) and from chat (read-only, or writable with a title and rotation).
 */
public class ViewPhotoActivityTest extends PhotoScreenTestBase
{
    /**
     * Returns the first toolbar item whose title equals the string, or null when there is none;
     * the tests use null to assert an item is not offered.
     */
    static MenuItem menuItem(Activity activity, int titleID)
    {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (activity.getString(titleID).equals(String.valueOf(menu.getItem(i).getTitle()))) return menu.getItem(i);
        return null;
    }

    /** Writes a width x height photo to a file. */
    static void writePhoto(File file, int width, int height) throws Exception
    {
        // Creates the folder for a first write; if it already exists the result is ignored.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // A blank bitmap saved as PNG. PNG is lossless, so the quality of 100 has no effect,
            // and the decoded size is exactly width x height.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Presses the toolbar's back (navigation) button. */
    static void pressToolbarBack(Activity activity)
    {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ArrayList<View> found = new ArrayList<>();
        toolbar.findViewsWithText(found, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Matched by content description; if the toolbar has no such view, `get(0)` throws rather
        // than pressing nothing.
        found.get(0).performClick();
    }

    @Test
    public void viewsAnAnswerPhotoFromTheChartAndTakesANewOne() throws Exception
    {
        openChart();
        takePhotoFromChart(INSURANCE_CARD);
        MainActivity chart = main.get();
        tapPhotoButton(chart, INSURANCE_CARD, chart.getString(R.string.View_Photo));
        ViewPhotoActivity view = openFromChart(ViewPhotoActivity.class);
        Answer card = answer("insurance card", "Financial Information");
        // The chart passes the same "1-" plus uniqueID plus ".png" name that the photo screen
        // saved under.
        assertEquals("1-" + card.uniqueID + ".png", view.getIntent().getStringExtra("com.ixdaren.mobileehr.IntentExtra.Filename"));
        // Rotation is not offered when viewing from the chart.
        assertFalse(view.findViewById(R.id.ViewPhoto_rotateLeftButton).getVisibility() == View.VISIBLE);

        MenuItem takeNew = menuItem(view, R.string.action_Take_New_Photo);
        assertNotNull("Take New Photo offered", takeNew);
        view.onOptionsItemSelected(takeNew);
        // Take New Photo closes the viewer and starts the photo screen for the same question.
        assertTrue(view.isFinishing());
        Intent next = nextStarted(view);
        assertEquals(TakePhotoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("insurance card", next.getStringExtra("com.ixdaren.mobileehr.IntentExtra.QuestionName"));
    }

    @Test
    public void signedOffAndChatPhotosAreReadOnly() throws Exception
    {
        // Beth's insurance details are signed off by the practice: her card can only be viewed.
        main = logIn("Riverside Midwifery", "beth.cole@example.com", "Autumn2025!");
        waitFor("the chart to load", () -> !App.isLoadingOrSyncing(), 60);
        MainActivity chart = main.get();
        // The photo button is found by its tag and clicked directly.
        chart.getWindow().getDecorView().findViewWithTag(INSURANCE_CARD).performClick();
        idleMain();
        // For a signed-off answer, the action list offers only View and Cancel.
        assertEquals(Arrays.asList(chart.getString(R.string.View_Photo), chart.getString(R.string.Cancel)).toString(),
                Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        choose(chart.getString(R.string.View_Photo));
        ViewPhotoActivity view = openFromChart(ViewPhotoActivity.class);
        assertTrue(view.getIntent().getBooleanExtra("com.ixdaren.mobileehr.IntentExtra.IsReadOnly", false));
        assertNull("no Take New Photo", menuItem(view, R.string.action_Take_New_Photo));
        screen.pause().stop().destroy();
        screen = null;

        // A chat attachment opens read-only: a plain title, no rotation, no result.
        writePhoto(FileUtil.getFileByFilename("chat-1.png"), 40, 20);
        // The chat attachment is built from the intent the chart was asked to start, with "Scan"
        // as its title.
        App.gotoViewPhotoActivity(chart, "chat-1.png", "Scan", true, true);
        ActivityController<ViewPhotoActivity> chatView = Robolectric.buildActivity(ViewPhotoActivity.class, nextStarted(chart)).setup();
        screen = chatView;
        ViewPhotoActivity attachment = chatView.get();
        assertEquals("Scan", ((TextView) attachment.findViewById(R.id.toolbar_title)).getText().toString());
        assertFalse(attachment.findViewById(R.id.ViewPhoto_rotateLeftButton).getVisibility() == View.VISIBLE);
        assertNull(menuItem(attachment, R.string.action_Take_New_Photo));
        pressToolbarBack(attachment);
        assertTrue(attachment.isFinishing());
        // Leaving a read-only view returns no result, so the code stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(attachment).getResultCode());
    }

    @Test
    public void aDraftChatPhotoGetsATitleAndRotation() throws Exception
    {
        openChart();
        // As chat opens a photo attached to a message not sent yet: the temporary copy, writable.
        File draft = FileUtil.getTempFileByFilename("draft-1.png");
        // 40x20, so a quarter turn shows up as a width of 20.
        writePhoto(draft, 40, 20);
        // The intent is built by hand with the extras chat sends, marked as not read-only.
        Intent intent = new Intent(main.get(), ViewPhotoActivity.class)
                .putExtra("com.ixdaren.mobileehr.IntentExtra.Filename", "draft-1.png")
                .putExtra("com.ixdaren.mobileehr.IntentExtra.Title", "Draft")
                .putExtra("com.ixdaren.mobileehr.IntentExtra.IsFromChatActivity", true)
                .putExtra("com.ixdaren.mobileehr.IntentExtra.IsReadOnly", false);
        ActivityController<ViewPhotoActivity> controller = Robolectric.buildActivity(ViewPhotoActivity.class, intent).setup();
        screen = controller;
        ViewPhotoActivity view = controller.get();
        assertNull("no Take New Photo from chat", menuItem(view, R.string.action_Take_New_Photo));
        EditText title = view.findViewById(R.id.toolbar_editableTitle);
        assertEquals(View.VISIBLE, title.getVisibility());
        // A title typed before leaving is returned in the result.
        title.setText("Ultrasound");

        view.findViewById(R.id.ViewPhoto_rotateRightButton).performClick();
        // The rotation runs asynchronously, so the test polls until the draft file decodes 20
        // wide, meaning it has turned from 40x20 to 20x40.
        waitFor("the rotation", () -> BitmapFactory.decodeFile(draft.getPath()).getWidth() == 20, 30);
        // Lets any main-thread work still queued after the rotation finish before back is pressed.
        idleMain();
        pressToolbarBack(view);
        assertTrue(view.isFinishing());
        // A writable chat view returns RESULT_OK with the file name, the edited title and a
        // WasRotated flag.
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        Intent result = shadowOf(view).getResultIntent();
        assertEquals("draft-1.png", result.getStringExtra("com.ixdaren.mobileehr.IntentExtra.Filename"));
        assertEquals("Ultrasound", result.getStringExtra("com.ixdaren.mobileehr.IntentExtra.Title"));
        assertTrue(result.getBooleanExtra("com.ixdaren.mobileehr.IntentExtra.WasRotated", false));
    }
}
