package com.ixdaren.mobileehr.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import com.ixdaren.mobileehr.HostTestBase;
import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

/**
 * Reaching the photo and document screens from the chart with a logged-in session, against the
 * web-service stand-in, as the user does. The camera app's part is played by giving the activity
 * result, as Robolectric lets it be given. Photos decode in native graphics, the start's mode.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PhotoScreenTestBase extends HostTestBase
{
    static final long CLIENT_PHOTO = 1101L;
    static final long INSURANCE_CARD = 1403L;

    ActivityController<MainActivity> main;
    ActivityController<? extends Activity> screen;

    @After
    public void closeScreens()
    {
        if (screen != null) screen.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
    }

    /** Logs in as Anna and waits for the chart to load. */
    MainActivity openChart() throws Exception
    {
        main = logIn("Riverside Midwifery", "anna.baker@example.com", "Spring2025!");
        waitFor("the chart to load", () -> !App.isLoadingOrSyncing(), 60);
        return main.get();
    }

    /** Taps the photo button of a question on the chart and picks an option of its popup. */
    static void tapPhotoButton(Activity chart, long questionID, String option)
    {
        chart.getWindow().getDecorView().findViewWithTag(questionID).performClick();
        idleMain();
        choose(option);
    }

    /** Picks an item of the popup shown last. */
    static void choose(String option)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a popup offering " + option, dialog);
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(option)) {
                shadowOf(dialog).clickOnItem(i);
                idleMain();
                return;
            }
        }
        throw new AssertionError(option + " not offered: " + Arrays.toString(items));
    }

    /** Presses a button of the popup shown last. */
    static void pressButton(int which)
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idleMain();
    }

    /** The screen the activity started next, once started. */
    static Intent nextStarted(Activity activity) throws Exception
    {
        Intent[] next = new Intent[1];
        waitFor("the next screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 30);
        return next[0];
    }

    /** Opens the screen the chart started, leaving the chart behind it as the device does. */
    <T extends Activity> T openFromChart(Class<T> screenClass) throws Exception
    {
        Intent next = nextStarted(main.get());
        assertEquals(screenClass.getName(), next.getComponent().getClassName());
        main.pause().stop();
        ActivityController<T> controller = Robolectric.buildActivity(screenClass, next).setup();
        screen = controller;
        return controller.get();
    }

    /** Closes the screen and lets the chart come back, which syncs. */
    void backToChart() throws Exception
    {
        // The chart is singleTask: a screen that starts it (as one that is its task's root does)
        // brings it back with onNewIntent, and closes.
        Intent back = null;
        for (Intent next; (next = shadowOf(screen.get()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) back = next;
        }
        screen.pause().stop().destroy();
        screen = null;
        main.restart().start();
        if (back != null) main.newIntent(back);
        main.resume();
        waitFor("the chart's sync", () -> !App.isLoadingOrSyncing(), 60);
    }

    /** Takes a photo for a question from the chart and comes back to the chart. */
    void takePhotoFromChart(long questionID) throws Exception
    {
        installCamera();
        MainActivity chart = main.get();
        tapPhotoButton(chart, questionID, chart.getString(R.string.Take_Photo));
        TakePhotoActivity take = openFromChart(TakePhotoActivity.class);
        capture(take, Activity.RESULT_OK, 640, 480);
        waitFor("the photo to be saved", () -> isShown(take, R.id.TakePhoto_ReturnButton), 30);
        take.findViewById(R.id.TakePhoto_ReturnButton).performClick();
        backToChart();
    }

    /** Gives the device a camera and a camera app. */
    static void installCamera() throws Exception
    {
        // FileProvider keeps the folders it shares in a static cache, which would still name the
        // folders of an earlier test of this class.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        pm.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(camera, filter);
    }

    /**
     * Presses Take Picture and plays the camera app: on RESULT_OK it writes a width x height photo
     * to the EXTRA_OUTPUT file first.
     */
    static void capture(TakePhotoActivity activity, int resultCode, int width, int height) throws Exception
    {
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // Screens started before this one are not the camera app.
        }
        activity.findViewById(R.id.TakePhoto_TakePictureButton).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the camera app started", camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        if (resultCode == Activity.RESULT_OK) {
            // The FileProvider's content URI of the file the camera app is to write.
            Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("content", output.getScheme());
            assertEquals(FileUtil.getTempPhotoFile().getName(), output.getLastPathSegment());
            Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.RED);
            try (OutputStream out = new FileOutputStream(FileUtil.getTempPhotoFile())) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        shadowOf(activity).receiveResult(camera.intent, resultCode, new Intent());
    }

    static boolean isShown(Activity activity, int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static Answer answer(String questionName, String groupName)
    {
        Question question = QuestionUtility.getQuestionByName(questionName, groupName);
        AnswerGroup group = QuestionUtility.getAnswerGroup(groupName, null);
        return QuestionUtility.getAnswerForQuestion(question, group);
    }

    /** Waits for the app to have uploaded a file to the stand-in. */
    void waitForUpload(String filename) throws Exception
    {
        waitFor(filename + " on the stand-in", () -> uploaded(filename) != null, 60);
    }

    /** A file on the stand-in, or null. */
    byte[] uploaded(String filename)
    {
        try {
            URL url = new URL("https://127.0.0.1:" + server.getPort() + "/GetImage.ashx?file=" + filename);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (connection.getResponseCode() != 200) return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return bytes.toByteArray();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
