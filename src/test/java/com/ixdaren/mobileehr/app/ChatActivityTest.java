/*
 * Drives the chat screen end to end: each test logs a client in through the base class, opens chat
 * from the chart's toolbar, and checks what the screen shows, what it stores in Realm and what
 * reaches the server's store. The helpers type and press Send, find rows and their notes, and
 * answer the camera, gallery and photo-viewer results, so each test reads as a sequence of user
 * actions. Tests write chat settings straight into Realm after the first sync to decide whether
 * the urgency question appears. Before each test FileProvider's root cache is emptied, and after
 * each test the chat screen is closed before the chart.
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
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdaren.mobileehr.HostTestBase;
import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.model.realm.ChatAttachment;
import com.ixdaren.mobileehr.model.realm.ChatMessage;
import com.ixdaren.mobileehr.model.realm.ChatSettings;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.URLHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import javax.imageio.ImageIO;

import io.realm.Realm;

/**
 * The chat screen's jobs, from the chart's toolbar with a logged-in session, against the web-service stand-in;
 * photos decode in native graphics, the start's mode.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatActivityTest extends HostTestBase
{
    /**
     * Chart controller from logIn; it stays null in tests that never open a screen, such as the
     * adapter test, which is why closeScreens checks it.
     */
    private ActivityController<MainActivity> main;
    /**
     * Chat controller built from the intent the chart started; one test pauses and resumes it to
     * make the screen sync again.
     */
    private ActivityController<ChatActivity> chat;

    /**
     * FileProvider keeps each authority's roots in a static cache, made with the first test's data
     * folder; a device has one data folder, Robolectric one per test.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception
    {
        // The field is private and static, so it is reached by reflection; once it is emptied, the
        // next FileProvider lookup builds its roots from this test's data folder.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void closeScreens()
    {
        // Chat is torn down before the chart that started it.
        if (chat != null) chat.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
    }

    /** Logs Anna in and opens chat from the chart's toolbar, as she would. */
    private ChatActivity openChat() throws Exception
    {
        // logIn comes from the base class and returns the chart's controller.
        main = logIn("Riverside Midwifery", "anna.baker@example.com", "Spring2025!");
        MainActivity chart = main.get();
        waitFor("the chart to load", () -> !App.isLoadingOrSyncing(), 60);
        // The toolbar menu is rebuilt only once the main looper runs, hence idleMain before the
        // button is looked up.
        chart.invalidateOptionsMenu();
        idleMain();
        MenuItem chatButton = toolbarButton(chart, R.string.action_chat);
        assertNotNull("the chart's toolbar has a chat button", chatButton);
        chart.onOptionsItemSelected(chatButton);
        // A one-element array lets the polling lambda hand the intent back. getNextStartedActivity
        // removes the intent it returns, so it must be kept the first time it is non-null.
        Intent[] next = new Intent[1];
        waitFor("chat to be started", () -> (next[0] = shadowOf(chart).getNextStartedActivity()) != null, 30);
        assertEquals(ChatActivity.class.getName(), next[0].getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the chart's own intent,
        // so chat sees the extras the chart gave it.
        chat = Robolectric.buildActivity(ChatActivity.class, next[0]).setup();
        return chat.get();
    }

    /** The toolbar button with this title, as the user sees it. */
    private static MenuItem toolbarButton(android.app.Activity activity, int titleID)
    {
        // Items are matched by their shown title, not their id, so the result is null when no item
        // has that title; openChat asserts on that null.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(titleID).contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        return null;
    }

    /**
     * The providers' chat settings as the practice might set them (written after the sync that fetched
     * the stand-in's, as a practice would change them): Maria asks urgency in the window of hours from
     * now in her time zone, Jane never asks.
     */
    private static void providerSettings(boolean askIfUrgent, Integer onlyBeforeWeeks, int fromHours, int toHours) throws Exception
    {
        // The night window is built from the current New York time. A fromHours of -1 and a
        // toHours of 1 put now inside the window, while 1 and 2 start it an hour ahead, so now
        // falls outside.
        ZonedDateTime practiceNow = ZonedDateTime.now(ZoneId.of("America/New_York"));
        // The week limit is on only when a number is given; with null the flag is false and
        // EGAWeeks is 0. For example, providerSettings(true, 30, -1, 1) sends the flag as true and
        // EGAWeeks as 30.
        JSONObject maria = new JSONObject().put("userID", 9001).put("askIfUrgent", askIfUrgent)
                .put("askUrgencyOnlyBeforeEGAweeks", onlyBeforeWeeks != null).put("EGAWeeks", onlyBeforeWeeks == null ? 0 : onlyBeforeWeeks)
                .put("nighttimeHoursFrom", practiceTime(practiceNow.plusHours(fromHours)))
                .put("nighttimeHoursTo", practiceTime(practiceNow.plusHours(toHours)))
                .put("timeZone", "America/New_York");
        // The second provider has asking turned off, so whether the question appears depends only
        // on the first provider's settings.
        JSONObject jane = new JSONObject().put("userID", 9002).put("askIfUrgent", false).put("timeZone", "America/New_York");
        try (Realm realm = Realm.getDefaultInstance()) {
            // The ChatSettings constructor throws the checked JSONException, which the transaction
            // lambda cannot pass on, so it is rethrown as an unchecked exception.
            realm.executeTransaction(r -> {
                try {
                    r.insertOrUpdate(new ChatSettings(maria));
                    r.insertOrUpdate(new ChatSettings(jane));
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /** The practice's time of day as the service sends it: read on the device as a local time. */
    private static String practiceTime(ZonedDateTime time)
    {
        // Keeps only the clock time, pins it to today in the device's default zone and wraps the
        // epoch millis as "/Date(ms)/". So 14:30 in New York becomes today at 14:30 device time,
        // and the app reading it as a local time sees 14:30.
        return "/Date(" + LocalDate.now().atTime(time.toLocalTime()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() + ")/";
    }

    /**
     * Count of messages the client has stored; send() compares it before and after the click.
     */
    private static long messagesFromClient()
    {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(ChatMessage.class).equalTo("isFromClient", true).count();
        }
    }

    /**
     * Types and presses Send; returns the urgency question if the app asked it, else lets the
     * send's background thread store the message.
     */
    private static AlertDialog send(ChatActivity activity, String text) throws Exception
    {
        // The dialog shown before the click is remembered, because ShadowAlertDialog keeps
        // reporting the last dialog and an old one must not be taken for a new question.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        long sent = messagesFromClient();
        type(activity, R.id.chat_input, text);
        activity.findViewById(R.id.chat_send_button).performClick();
        idleMain();
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        // A question is only a dialog that is new since the click and is still showing; anything
        // else means the send went ahead without asking.
        if (asked == before || asked == null || !asked.isShowing()) {
            // Blank text stores nothing, so there is no wait for it. Otherwise this polls up to
            // 100 × 20 ms = 2 s for the count to grow, and does not fail if it never grows.
            if (!text.trim().isEmpty()) {
                for (int waited = 0; messagesFromClient() == sent && waited < 100; waited++) Thread.sleep(20);
            }
            idleMain();
            return null;
        }
        // Any new dialog other than the urgency question fails here.
        assertEquals(activity.getString(R.string.ChatPopup_IsYourMessageUrgent), shadowOf(asked).getTitle().toString());
        return asked;
    }

    /** The shown row whose bubble holds this text. */
    private static View row(ChatActivity activity, String text)
    {
        // Only rows that are laid out as children are searched, so a row outside the 1920-pixel
        // height is not found.
        RecyclerView list = history(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView bubble = list.getChildAt(i).findViewById(R.id.ChatHistoryRow_Message);
            if (text.contentEquals(bubble.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /** The note under the message's bubble ("" if none), or null while the message isn't shown yet. */
    private static String annotation(ChatActivity activity, String text)
    {
        View row = row(activity, text);
        if (row == null) return null;
        TextView view = row.findViewById(R.id.ChatHistoryRow_Annotation);
        // A hidden note becomes "", which keeps "shown without a note" apart from null, meaning
        // "not shown yet".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The next activity the screen started for a result that is the expected one. */
    private static ShadowActivity.IntentForResult startedForResult(ShadowActivity screen, java.util.function.Predicate<Intent> expected) throws Exception
    {
        // Each call takes an entry off the queue, so non-matching intents are dropped on the way;
        // the AssertionError comes when the queue runs out.
        for (ShadowActivity.IntentForResult started = screen.getNextStartedActivityForResult(); started != null;
                started = screen.getNextStartedActivityForResult()) {
            if (expected.test(started.intent)) return started;
        }
        throw new AssertionError("not started");
    }

    private static boolean isCamera(Intent intent)
    {
        return MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction());
    }

    /** A photo as a camera or the gallery would save it. */
    private static void writePhoto(File file) throws Exception
    {
        file.getParentFile().mkdirs();
        // ImageIO writes a black 64×48 JPEG on the JVM side, which is enough for the app to
        // decode.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    /** Attach, Take Photo: the camera app saves its photo to the file the app gave it. */
    private static void takePhoto(ChatActivity activity, ShadowActivity screen) throws Exception
    {
        activity.findViewById(R.id.chat_attach_button).performClick();
        idleMain();
        // After the menu item starts the camera, the test writes the file at FileUtil's temp photo
        // path before delivering RESULT_OK, doing the camera's part. The empty result intent
        // carries nothing, so the app has to read the file it named.
        choose(activity, R.string.ChatAttachOption_TakePhoto);
        ShadowActivity.IntentForResult camera = startedForResult(screen, ChatActivityTest::isCamera);
        writePhoto(FileUtil.getTempPhotoFile());
        screen.receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        idleMain();
    }

    /** Chooses an item of the popup the app shows. */
    private static void choose(Activity activity, int itemID)
    {
        // Assumes the latest dialog is a list popup and finds the item by its text. idleMain runs
        // the click listener before the caller goes on.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        String item = activity.getString(itemID);
        for (int i = 0; i < popup.getListView().getCount(); i++) {
            if (item.equals(popup.getListView().getItemAtPosition(i))) {
                shadowOf(popup).clickOnItem(i);
                idleMain();
                return;
            }
        }
        throw new AssertionError("no popup item " + item);
    }

    private static RecyclerView history(ChatActivity activity)
    {
        return laidOut(activity.findViewById(R.id.chat_history));
    }

    private static RecyclerView laidOut(RecyclerView list)
    {
        // Without an exact measure and layout the RecyclerView creates no child rows, and
        // getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void readsTheConversationAndSendsTheReadReceipt() throws Exception
    {
        ChatActivity activity = openChat();
        // The client's id on the server, used to read the server's copy of the conversation.
        long client = server.getStore().getClientID("anna.baker@example.com");
        // The welcome message is the only item; idleMain inside the poll lets the UI updates from
        // the background sync run.
        waitFor("the welcome message", () -> { idleMain(); return history(activity).getAdapter().getItemCount() == 1; }, 30);
        RecyclerView list = history(activity);
        TextView bubble = list.getChildAt(0).findViewById(R.id.ChatHistoryRow_Message);
        assertTrue(bubble.getText().toString().startsWith("Hi Anna, welcome"));
        TextView heading = list.getChildAt(0).findViewById(R.id.ChatHistoryRow_Heading);
        assertTrue(heading.getText().toString(), heading.getText().toString().startsWith("Maria Lopez CNM"));
        // The server's first message for the client gains a DateReadByRecipient field once the app
        // reports it as read.
        waitFor("the read receipt to reach the practice",
                () -> server.getStore().getChatMessages(client).get(0).contains("DateReadByRecipient"), 30);
    }

    @Test
    public void sendsTextAskingUrgencyAndHearsTheReply() throws Exception
    {
        ChatActivity activity = openChat();
        long client = server.getStore().getClientID("anna.baker@example.com");
        // Two settings rows and the one welcome message show that the first sync has been stored;
        // settings written later are not overwritten by it.
        waitFor("the first chat sync", () -> {
            try (Realm realm = Realm.getDefaultInstance()) { return realm.where(ChatSettings.class).count() == 2 && realm.where(ChatMessage.class).count() == 1; }
        }, 30);

        // Whitespace only: no question is asked, and running the started services would bring out
        // any send that had been queued anyway.
        assertNull("nothing to send: no question", send(activity, "  \n "));
        runStartedServices();
        assertEquals("nothing to send: nothing sent", 0, messagesFromClient());

        // The current time falls inside the night window and there is no week limit, so the
        // question is expected.
        providerSettings(true, null, -1, 1);
        AlertDialog question = send(activity, "Is some swelling normal?");
        assertNotNull("Maria asks urgency now", question);
        // Item 0 is the urgent choice, as shown by "Urgency":1 on the server.
        shadowOf(question).clickOnItem(0);
        idleMain();
        // The regex accepts the message text and "Urgency":1 in either order in the server's JSON.
        waitFor("the urgent message to reach the practice", () -> server.getStore().getChatMessages(client).toString()
                .matches(".*Is some swelling normal\\?.*\"Urgency\":1.*|.*\"Urgency\":1.*Is some swelling normal\\?.*"), 30);
        assertEquals("", activity.<TextView>findViewById(R.id.chat_input).getText().toString());
        waitFor("the message to show as sent", () -> { idleMain(); return row(activity, "Is some swelling normal?") != null
                && "".equals(annotation(activity, "Is some swelling normal?")); }, 30);

        // The provider answers while chat is open; it arrives with the next sync, the one the next send asks for.
        Thread.sleep(2100);
        // Tone count taken before the reply arrives; a larger count afterwards means the new
        // message played a sound.
        int tones = ShadowToneGenerator.getPlayedTones().size();
        server.getStore().postProviderMessage(client, null, "A little swelling is normal.");
        // Asking is turned off so that "Thanks!" goes out at once, and its send also brings the
        // reply in.
        providerSettings(false, null, -1, 1);
        assertNull("no provider asks: sent at once", send(activity, "Thanks!"));
        waitFor("the reply", () -> { idleMain(); return row(activity, "A little swelling is normal.") != null; }, 30);
        assertTrue("a new message sounds", ShadowToneGenerator.getPlayedTones().size() > tones);
        // After this sync the earlier message carries a "Read …" note.
        assertTrue(annotation(activity, "Is some swelling normal?"), annotation(activity, "Is some swelling normal?").startsWith("Read "));
        assertTrue(server.getStore().getChatMessages(client).toString().contains("Thanks!"));
    }

    @Test
    public void choosesTheSoundKnowsWhenChatIsUnavailableAndGoesToEvents() throws Exception
    {
        ChatActivity activity = openChat();

        // The chat channel sounds; choosing "None" replaces it with a silent one.
        NotificationManager notices = activity.getSystemService(NotificationManager.class);
        // The channel is created asynchronously, so the test polls for it.
        waitFor("the chat channel", () -> App.ChatNoticeChannelID != null && notices.getNotificationChannel(App.ChatNoticeChannelID) != null, 10);
        String firstChannel = App.ChatNoticeChannelID;
        assertEquals("Chat Notices", notices.getNotificationChannel(firstChannel).getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notices.getNotificationChannel(firstChannel).getImportance());
        activity.onOptionsItemSelected(toolbarButton(activity, R.string.Settings));
        idleMain();
        AlertDialog sounds = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ChatPopup_ChatNotificationSound), shadowOf(sounds).getTitle().toString());
        // Item 0 is "None", as the sound ID of -1 checked below shows.
        shadowOf(sounds).clickOnItem(0);
        sounds.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMain();
        assertEquals(-1, App.ChatNotificationSoundID);
        // A channel's sound can't be changed once it exists, so the app deletes the old channel
        // and makes a silent one under a new ID. The new suffix is saved in the store under
        // ChatNoticeChannelIDSuffixKey.
        assertNull(notices.getNotificationChannel(firstChannel));
        assertNull(notices.getNotificationChannel(App.ChatNoticeChannelID).getSound());
        assertEquals(App.ChatNoticeChannelID_Suffix, Store.getStore().getInt("ChatNoticeChannelIDSuffixKey", 0));

        TextView input = activity.findViewById(R.id.chat_input);
        View sendButton = activity.findViewById(R.id.chat_send_button);
        assertTrue(input.isEnabled() && sendButton.isEnabled());
        int closedPort;
        // ServerSocket(0) gets a free port, and the port is closed when the try block ends,
        // leaving a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The internet probe now fails, and the connectivity broadcast makes the app check again,
        // disable input and show the "no internet" hint.
        Store.getStore().edit().putInt(URLHelper.INTERNET_PROBE_PORT_KEY, closedPort).commit();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("chat to be disabled", () -> { idleMain(); return !input.isEnabled(); }, 20);
        assertFalse(sendButton.isEnabled());
        assertEquals(activity.getString(R.string.chatHint_No_internet_connection), input.getHint().toString());
        // pointAppAt comes from the base class and points the app back at the live server, after
        // which chat is enabled again.
        pointAppAt(server.getPort());
        waitFor("chat to come back", () -> { idleMain(); return input.isEnabled() && sendButton.isEnabled(); }, 20);

        // The calendar toolbar button leaves chat for UpcomingEventsActivity.
        activity.onOptionsItemSelected(toolbarButton(activity, R.string.action_calendar));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpcomingEventsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void attachesPhotosEditsDraftsOpensSentPhotosAndRefetchesALostOne() throws Exception
    {
        ChatActivity activity = openChat();
        ShadowActivity screen = shadowOf(activity);
        waitFor("the first chat sync", () -> {
            try (Realm realm = Realm.getDefaultInstance()) { return realm.where(ChatSettings.class).count() == 2; }
        }, 30);
        TextView count = activity.findViewById(R.id.chat_attachment_count);
        RecyclerView drafts = activity.findViewById(R.id.chat_draft_attachments);

        // A photo taken with the camera.
        takePhoto(activity, screen);
        assertEquals(1, drafts.getAdapter().getItemCount());
        assertEquals("1 attachment(s)", count.getText().toString());

        // Two photos picked in the gallery.
        activity.findViewById(R.id.chat_attach_button).performClick();
        idleMain();
        choose(activity, R.string.ChatAttachOption_PickPhotos);
        // The gallery picker is the first activity started for a result that isn't the camera.
        ShadowActivity.IntentForResult picker = startedForResult(screen, intent -> !isCamera(intent));
        File first = new File(activity.getCacheDir(), "gallery1.jpg");
        File second = new File(activity.getCacheDir(), "gallery2.jpg");
        writePhoto(first);
        writePhoto(second);
        // A multi-photo pick arrives as ClipData with one Uri per photo, so the count goes from 1
        // to 3.
        ClipData picked = ClipData.newRawUri(null, Uri.fromFile(first));
        picked.addItem(new ClipData.Item(Uri.fromFile(second)));
        Intent pickedPhotos = new Intent();
        pickedPhotos.setClipData(picked);
        screen.receiveResult(picker.intent, Activity.RESULT_OK, pickedPhotos);
        idleMain();
        assertEquals("3 attachment(s)", count.getText().toString());

        // Rename and rotate the first in the photo viewer, remove the third.
        laidOut(drafts).getChildAt(0).performClick();
        idleMain();
        choose(activity, R.string.View_Photo);
        ShadowActivity.IntentForResult viewer = startedForResult(screen, intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(ViewPhotoActivity.class.getName()));
        // The viewer is given the draft's internal filename, and its result sends that name back
        // together with a title and the rotated flag, so the app applies them to that draft.
        String firstFile = viewer.intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.Filename");
        screen.receiveResult(viewer.intent, Activity.RESULT_OK, new Intent()
                .putExtra("com.ixdaren.mobileehr.IntentExtra.Filename", firstFile)
                .putExtra("com.ixdaren.mobileehr.IntentExtra.Title", "Swollen ankle")
                .putExtra("com.ixdaren.mobileehr.IntentExtra.WasRotated", true));
        idleMain();
        // Child 2 is the third draft, one of the gallery photos; removing it leaves 2.
        laidOut(drafts).getChildAt(2).performClick();
        idleMain();
        choose(activity, R.string.Remove_Attachment);
        assertEquals("2 attachment(s)", count.getText().toString());

        // Sent with the message: both files reach the practice.
        providerSettings(false, null, -1, 1);
        assertNull(send(activity, "Here is my ankle."));
        long client = server.getStore().getClientID("anna.baker@example.com");
        // Both files count as uploaded once each attachment row has a dateFileUploadedToServer.
        waitFor("the message with its photos", () -> {
            idleMain();
            try (Realm realm = Realm.getDefaultInstance()) {
                return server.getStore().getChatMessages(client).toString().contains("Here is my ankle.")
                        && realm.where(ChatAttachment.class).isNotNull("dateFileUploadedToServer").count() == 2;
            }
        }, 30);
        // The count is hidden once the drafts have gone out with the message.
        assertEquals(View.GONE, count.getVisibility());
        try (Realm realm = Realm.getDefaultInstance()) {
            // The title given in the viewer's result is stored on that attachment.
            ChatAttachment renamed = realm.where(ChatAttachment.class).equalTo("internalFilename", firstFile).findFirst();
            assertEquals("Swollen ankle", renamed.getTitle());
        }

        // A tap on a photo of the sent message opens it read-only.
        waitFor("the sent photos to show", () -> { idleMain(); return "".equals(annotation(activity, "Here is my ankle.")); }, 30);
        RecyclerView photos = laidOut(row(activity, "Here is my ankle.").findViewById(R.id.ChatHistoryRow_ChatAttachments));
        photos.getChildAt(0).performClick();
        Intent opened = screen.getNextStartedActivity();
        assertEquals(ViewPhotoActivity.class.getName(), opened.getComponent().getClassName());
        // A photo of a message that has already been sent opens read-only.
        assertTrue(opened.getBooleanExtra("com.ixdaren.mobileehr.IntentExtra.IsReadOnly", false));
        assertTrue(opened.getStringExtra("com.ixdaren.mobileehr.IntentExtra.Filename").endsWith(".jpg"));

        // The ChatAttachmentDownloader worker the sync starts finds both files already on this phone.
        waitFor("the downloader to check the photos", () -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                return realm.where(ChatAttachment.class).isNotNull("dateFileDownloadedToThisDevice").count() == 2;
            }
        }, 30);
        // The phone loses a photo's file: the worker fetches it from the practice again.
        File lost;
        // The file is deleted and the downloaded date cleared, so the worker has to fetch the
        // photo again.
        try (Realm realm = Realm.getDefaultInstance()) {
            ChatAttachment attachment = realm.where(ChatAttachment.class).findFirst();
            lost = FileUtil.getFileByFilename(attachment.getInternalFilename());
            assertTrue(lost.delete());
            realm.executeTransaction(r -> attachment.setDateFileDownloadedToThisDevice(null));
        }
        // The worker is started directly rather than waiting for a sync.
        com.ixdaren.mobileehr.utilities.ChatUtil.startBackgroundChatAttachmentDownloader(new com.ixdaren.mobileehr.common.MWLogger(false));
        waitFor("the photo to download", () -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                return lost.length() > 0 && realm.where(ChatAttachment.class).isNotNull("dateFileDownloadedToThisDevice").count() == 2;
            }
        }, 30);

        // A photo the practice doesn't hold: each failed try counts, and the worker gives up at the fifth.
        try (Realm realm = Realm.getDefaultInstance()) {
            // A filename the server doesn't hold, with two attempts already counted, leaves three
            // more failures before the limit of 5.
            ChatAttachment attachment = realm.where(ChatAttachment.class).findFirst();
            realm.executeTransaction(r -> {
                attachment.setInternalFilename("not-at-the-practice.jpg");
                attachment.setDateFileDownloadedToThisDevice(null);
                attachment.setFileDownloadAttempts((short) 2);
            });
        }
        com.ixdaren.mobileehr.utilities.ChatUtil.startBackgroundChatAttachmentDownloader(new com.ixdaren.mobileehr.common.MWLogger(false));
        androidx.work.WorkManager work = androidx.work.WorkManager.getInstance(activity);
        waitFor("the downloader to give up", () -> {
            try {
                // The test waits until no work is left under the unique name
                // "ChatAttachmentDownloader" or the work has finished.
                java.util.List<androidx.work.WorkInfo> infos = work.getWorkInfosForUniqueWork("ChatAttachmentDownloader").get();
                return infos.isEmpty() || infos.get(0).getState().isFinished();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 60);
        try (Realm realm = Realm.getDefaultInstance()) {
            ChatAttachment missing = realm.where(ChatAttachment.class).equalTo("internalFilename", "not-at-the-practice.jpg").findFirst();
            assertEquals(5, missing.getFileDownloadAttempts());
            assertNull(missing.getDateFileDownloadedToThisDevice());
        }
    }

    /**
     * Builds an unmanaged message sent by the client. A received message gets its send-press time
     * as its received time, and read may be null. Minutes are multiplied as longs, so 40 minutes
     * gives 2,400,000 ms.
     */
    private static ChatMessage sent(long id, int minutesAgo, boolean received, java.util.Date read)
    {
        ChatMessage message = new ChatMessage();
        message.setUniqueID(id);
        message.setFromClient(true);
        message.setMessageText("message " + id);
        message.setDateSendWasPressed(new java.util.Date(System.currentTimeMillis() - minutesAgo * 60000L));
        message.setDateReceivedByServer(received ? message.getDateSendWasPressed() : null);
        message.setDateReadByRecipient(read);
        return message;
    }

    @Test
    public void annotatesSendingWithThePhotosUploadedFailedAfterTenMinutesAndReadOnTheNewestReadOnly() throws Exception
    {
        // Without this flag no "Read" note would be shown.
        App.ShouldDisplayReadReceiptsToClients = true;
        java.util.Date read = new java.util.Date();
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                // Messages 1 and 2 are both read, but only the newer one, 2, should show "Read".
                r.insertOrUpdate(sent(1, 40, true, read));
                r.insertOrUpdate(sent(2, 30, true, read));
                // Message 3 is 11 minutes old and not received, which is past ten minutes, so it
                // shows as failed to send.
                r.insertOrUpdate(sent(3, 11, false, null));
                // copyToRealm returns the managed copy that the photos link to; insertOrUpdate
                // returns nothing.
                ChatMessage sending = r.copyToRealm(sent(4, 1, false, null));
                for (short number = 1; number <= 2; number++) {
                    ChatAttachment photo = new ChatAttachment();
                    photo.setMessageUniqueID(4);
                    photo.setAttachmentNum(number);
                    photo.setInternalFilename("photo" + number + ".jpg");
                    // Photo 1 is uploaded and photo 2 is not, which gives "(1 of 2)" while message
                    // 4 is still sending.
                    photo.setDateFileUploadedToServer(number == 1 ? read : null);
                    photo.setChatMessage(sending);
                    r.insertOrUpdate(photo);
                }
            });
        }
        // The Realm stays open while the adapter binds rows and is closed only after the notes
        // have been read.
        Realm realm = Realm.getDefaultInstance();
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(RuntimeEnvironment.getApplication()));
        // Sorted oldest first, so rows 0 to 3 are messages 1 to 4.
        list.setAdapter(new com.ixdaren.mobileehr.components.ChatRecyclerViewAdapter(
                realm.where(ChatMessage.class).sort("dateSendWasPressed").findAll(), realm));
        laidOut(list);
        String[] shown = new String[4];
        for (int i = 0; i < 4; i++) {
            TextView note = list.getChildAt(i).findViewById(R.id.ChatHistoryRow_Annotation);
            shown[i] = note.getVisibility() == View.VISIBLE ? note.getText().toString() : "";
        }
        realm.close();
        assertEquals("", shown[0]);
        assertTrue(shown[1], shown[1].startsWith("Read "));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.chatAnnotation_FailedToSend), shown[2]);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.chatAnnotation_Sending) + " (1 of 2)", shown[3]);
    }

    @Test
    public void asksUrgencyByHoursAndWeeksAndRetriesAFailedSend() throws Exception
    {
        ChatActivity activity = openChat();
        ShadowActivity screen = shadowOf(activity);
        long client = server.getStore().getClientID("anna.baker@example.com");
        waitFor("the first chat sync", () -> {
            try (Realm realm = Realm.getDefaultInstance()) { return realm.where(ChatSettings.class).count() == 2; }
        }, 30);

        // Anna is about 23 weeks pregnant (due in 120 days).
        providerSettings(true, 30, -1, 1);
        // Anna's EGA is about 40 − 120/7 ≈ 22.9 weeks, below the limit of 30, and now falls inside
        // the night window, so the question is asked.
        AlertDialog question = send(activity, "Still nauseous.");
        assertNotNull("asked: night hours, before 30 weeks", question);
        choose(activity, R.string.ChatSendOption_Cancel);
        runStartedServices();
        assertEquals("cancelled: not sent", 0, messagesFromClient());
        // A limit of 20 weeks is already past, so the same text goes out without a question.
        providerSettings(true, 20, -1, 1);
        assertNull("not asked: 20 weeks are past", send(activity, "Still nauseous."));
        // The window starts an hour from now, so no question is asked.
        providerSettings(true, null, 1, 2);
        assertNull("not asked: outside the night hours", send(activity, "And tired."));
        waitFor("both to reach the practice", () -> server.getStore().getChatMessages(client).toString().contains("And tired."), 30);

        // The practice can't be reached: the message and its photo fail, and go at the next sync once it can.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The service URL now points at a closed local port, so both the send and the photo upload
        // fail.
        Store.getStore().edit().putString(URLHelper.SERVICE_URL_KEY, "https://127.0.0.1:" + closedPort + "/Service.svc/").commit();
        takePhoto(activity, screen);
        providerSettings(false, null, -1, 1);
        send(activity, "Are you there?");
        // The wait allows up to 60 s because the connection attempt to the dead port has to fail
        // first.
        waitFor("the send to fail", () -> { idleMain(); return activity.getString(R.string.chatAnnotation_FailedToSend).equals(annotation(activity, "Are you there?")); }, 60);
        TextView input = activity.findViewById(R.id.chat_input);
        assertFalse(input.isEnabled());
        assertEquals(activity.getString(R.string.chatHint_Server_not_reachable), input.getHint().toString());
        try (Realm realm = Realm.getDefaultInstance()) {
            // The failed upload counted one attempt on the attachment.
            assertEquals(1, realm.where(ChatAttachment.class).findFirst().getFileUploadAttempts());
        }

        pointAppAt(server.getPort());
        // Pausing and resuming makes the screen sync again, which sends the message and its photo.
        chat.pause().resume();
        waitFor("the message and its photo to go", () -> {
            idleMain();
            try (Realm realm = Realm.getDefaultInstance()) {
                return server.getStore().getChatMessages(client).toString().contains("Are you there?")
                        && realm.where(ChatAttachment.class).isNotNull("dateFileUploadedToServer").count() == 1
                        && "".equals(annotation(activity, "Are you there?"));
            }
        }, 60);
        assertTrue(input.isEnabled());
    }
}
