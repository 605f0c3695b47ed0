/*
 * Drives TakePhotoActivity end to end under Robolectric: each test opens the chart, taps a photo
 * button to reach the photo screen, feeds it a camera result, then checks the saved file, the
 * record that points to it and the upload queue. The tests share state through the base class: the
 * current client, the managed object context's upload list and the `screen` controller field. A
 * test that tears a screen down itself sets `screen` to null, and a test that builds a screen by
 * hand assigns it to `screen`. Within a test, order matters: Return and Rotate appear only after a
 * capture is saved, and rotation acts on whatever file is on disk when the button is clicked.
 */
package com.ixdaren.mobileehr.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.dto.FileToUpload;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.utilities.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Taking a photo for an answer (P1), rotating it (P2) and returning to the chart (P3), from the
 * chart's photo buttons with a logged-in session, against the web-service stand-in.
 */
public class TakePhotoActivityTest extends PhotoScreenTestBase
{
    @Test
    public void takesTheClientPhotoShowsItAndUploadsItAtTheNextSync() throws Exception
    {
        // The camera is installed before anything is tapped. The third test shows that without it,
        // the take-picture button only reports an error.
        installCamera();
        MainActivity chart = openChart();
        tapPhotoButton(chart, CLIENT_PHOTO, chart.getString(R.string.Take_Photo));
        TakePhotoActivity take = openFromChart(TakePhotoActivity.class);
        assertTrue("client photo text", isShown(take, R.id.TakePhoto_bottom_textView));
        // Return stays hidden until a photo is saved, so its appearing is what the later wait
        // polls for.
        assertFalse(isShown(take, R.id.TakePhoto_ReturnButton));

        capture(take, Activity.RESULT_OK, 640, 480);
        // Saving has not finished when `capture` returns, so the test polls for the Return button,
        // with a limit of 30 passed to `waitFor`, before looking at the file.
        waitFor("the photo to be saved", () -> isShown(take, R.id.TakePhoto_ReturnButton), 30);
        // Named after the client for a "Clients." save location, kept on the client record.
        assertTrue(FileUtil.getFileByFilename("1-300001.png").exists());
        // `contains` rather than `equals`, so only the file-name part of the stored path is
        // checked.
        assertTrue(App.CurrentClient.getClientPhoto().contains("1-300001.png"));
        assertNotNull(((ImageView) take.findViewById(R.id.TakePhoto_imageView)).getDrawable());
        assertTrue(isShown(take, R.id.TakePhoto_RotateLeftButton));

        // Return goes back to the chart, whose sync uploads the photo.
        take.findViewById(R.id.TakePhoto_ReturnButton).performClick();
        assertTrue(take.isFinishing());
        backToChart();
        // The upload is checked only after returning to the chart, because the chart's sync is
        // what sends it.
        waitForUpload("1-300001.png");
    }

    @Test
    public void answerPhotoIsAThumbnailNamedAfterItsAnswerAndRotates() throws Exception
    {
        installCamera();
        MainActivity chart = openChart();
        tapPhotoButton(chart, INSURANCE_CARD, chart.getString(R.string.Take_Photo));
        TakePhotoActivity take = openFromChart(TakePhotoActivity.class);
        // For an answer photo, as opposed to the client photo, the client text is hidden, and
        // Rotate stays hidden until there is a file.
        assertFalse("no client photo text", isShown(take, R.id.TakePhoto_bottom_textView));
        assertFalse("nothing to rotate yet", isShown(take, R.id.TakePhoto_RotateLeftButton));
        // A 1600x1200 capture is large enough that scaling down to a thumbnail shows in the saved
        // width.
        capture(take, Activity.RESULT_OK, 1600, 1200);
        waitFor("the photo to be saved", () -> isShown(take, R.id.TakePhoto_ReturnButton), 30);

        Answer card = answer("insurance card", "Financial Information");
        // The file name is "1-" followed by the answer's uniqueID and ".png"; for uniqueID 42 that
        // gives "1-42.png".
        String filename = "1-" + card.uniqueID + ".png";
        assertTrue(card.getThumbNailImage().contains(filename));
        assertTrue("to be uploaded", isQueuedForUpload(filename));
        File saved = FileUtil.getFileByFilename(filename);
        Bitmap thumbnail = BitmapFactory.decodeFile(saved.getPath());
        int width = thumbnail.getWidth();
        int height = thumbnail.getHeight();
        // The exact thumbnail size is not fixed; the test only requires that it shrank and stayed
        // landscape.
        assertTrue("scaled down from 1600x1200: " + width + "x" + height, width < 1600 && width > height);

        // Rotating turns the stored file a quarter turn each way.
        take.findViewById(R.id.TakePhoto_RotateLeftButton).performClick();
        // A quarter turn swaps the dimensions, so a 400x300 thumbnail would decode as 300x400
        // afterwards.
        Bitmap rotated = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(height, rotated.getWidth());
        assertEquals(width, rotated.getHeight());
        take.findViewById(R.id.TakePhoto_RotateRightButton).performClick();
        // The right turn undoes the left one, so the width is back to its first value.
        assertEquals(width, BitmapFactory.decodeFile(saved.getPath()).getWidth());

        // A missing file is not rotated (nor made again).
        assertTrue(saved.delete());
        take.findViewById(R.id.TakePhoto_RotateLeftButton).performClick();
        // Rotating after the file is gone must neither fail the test nor write a new file.
        assertFalse(saved.exists());
    }

    /**
     * Scans a copy of the upload list for an exact file-name match; it returns false on an empty
     * list, and duplicate entries make no difference.
     */
    static boolean isQueuedForUpload(String filename)
    {
        for (FileToUpload file : ManagedObjectContext.getFilesToBeUploadedCopy())
            if (file.filename.equals(filename)) return true;
        return false;
    }

    @Test
    public void cancelledOrFailedCapturesSaveNothingAndNoCameraClosesTheScreen() throws Exception
    {
        // No camera is installed here, so the first tap on Take Picture finds no camera app.
        MainActivity chart = openChart();
        // Without a camera app the picture is not taken.
        tapPhotoButton(chart, INSURANCE_CARD, chart.getString(R.string.Take_Photo));
        TakePhotoActivity take = openFromChart(TakePhotoActivity.class);
        take.findViewById(R.id.TakePhoto_TakePictureButton).performClick();
        TextView error = take.findViewById(R.id.TakePhoto_error_view);
        assertEquals("No camera app found - picture not taken.", error.getText().toString());

        // A device without a camera says so and closes the screen once the popup is closed.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(popup);
        assertEquals(take.getString(R.string.takePhoto_device_has_no_camera), shadowOf(popup).getMessage().toString());
        pressButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button of the no-camera popup finishes the screen. The test then tears the
        // controller down itself and clears `screen`.
        assertTrue(take.isFinishing());
        screen.pause().stop().destroy();
        screen = null;

        installCamera();
        ActivityController<TakePhotoActivity> again =
                Robolectric.buildActivity(TakePhotoActivity.class, take.getIntent()).setup();
        screen = again;
        TakePhotoActivity second = again.get();
        // Cancelled: nothing saved.
        capture(second, Activity.RESULT_CANCELED, 640, 480);
        // A cancelled capture changes nothing visible that could be polled for, so the test sleeps
        // and drains the main looper before checking.
        Thread.sleep(500);
        idleMain();
        assertFalse(isShown(second, R.id.TakePhoto_ReturnButton));
        Answer card = answer("insurance card", "Financial Information");
        // Any of these counts as nothing saved: no answer, a null thumbnail path or an empty one.
        assertTrue(card == null || card.getThumbNailImage() == null || card.getThumbNailImage().isEmpty());

        // RESULT_OK with an empty photo file: an error, nothing saved.
        second.findViewById(R.id.TakePhoto_TakePictureButton).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(second).getNextStartedActivityForResult();
        // `createNewFile` returns true only if the temp file did not already exist, so this also
        // checks that no earlier temp photo was left. The file is zero bytes long.
        assertTrue(FileUtil.getTempPhotoFile().createNewFile());
        shadowOf(second).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        TextView secondError = second.findViewById(R.id.TakePhoto_error_view);
        // The error arrives asynchronously; its text only needs to mention "empty".
        waitFor("the error", () -> secondError.getText().toString().contains("empty"), 30);
        assertFalse(isShown(second, R.id.TakePhoto_ReturnButton));
    }

    @Test
    public void deletingAPhotoAsksFirstThenClearsTheAnswer() throws Exception
    {
        openChart();
        // A photo is taken first so that the button offers Delete Photo.
        takePhotoFromChart(INSURANCE_CARD);
        MainActivity chart = main.get();

        tapPhotoButton(chart, INSURANCE_CARD, chart.getString(R.string.Delete_Photo));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete \"Insurance card\" photo?", shadowOf(confirm).getMessage().toString());
        pressButton(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull("kept when cancelled", answer("insurance card", "Financial Information"));

        tapPhotoButton(chart, INSURANCE_CARD, chart.getString(R.string.Delete_Photo));
        pressButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming removes the whole answer, not just its photo path, so the lookup returns
        // null.
        assertNull(answer("insurance card", "Financial Information"));
    }
}
