package com.ixdaren.mobileehr.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.HandlesPopupListeners;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.components.ChatDraftAttachmentRecyclerViewAdapter;
import com.ixdaren.mobileehr.components.ChatRecyclerViewAdapter;
import com.ixdaren.mobileehr.components.Popup;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dto.ChatAttachmentDTO;
import com.ixdaren.mobileehr.model.MWMessageFlags;
import com.ixdaren.mobileehr.model.realm.ChatAttachment;
import com.ixdaren.mobileehr.model.realm.ChatMessage;
import com.ixdaren.mobileehr.model.realm.ChatSettings;
import com.ixdaren.mobileehr.model.realm.ConnectionInfo;
import com.ixdaren.mobileehr.utilities.ActivityUtil;
import com.ixdaren.mobileehr.utilities.Bool;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.ImageUtil;
import com.ixdaren.mobileehr.utilities.JavaUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PopupManager;
import com.ixdaren.mobileehr.utilities.PregnancyUtil;
import com.ixdaren.mobileehr.utilities.SessionUtil;
import com.ixdaren.mobileehr.utilities.SoundUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;

import io.realm.ObjectChangeSet;
import io.realm.Realm;
import io.realm.RealmObjectChangeListener;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.annotation.Nullable;

/**
 * Implements HandlesPopupListeners so that a PopupManager popup that comes back without its
 * listeners can be rewired through addMissingPopupListeners, which matches the popup by its title.
 */
public class ChatActivity extends AppCompatActivity implements HandlesPopupListeners {

    /**
     * Set to true in onResume and to false in onPause, so isActive() reports whether a chat screen
     * is currently between those two calls.
     */
    private static boolean _active = false;

    public static boolean isActive() { return _active; }

    /**
     * TAG and _hashCode prefix every log line, so lines from two instances of this screen can be
     * told apart.
     */
    private final String TAG = LogUtil.makeTag(getClass());
    private final String _hashCode = LogUtil.makeHashCode(this);
    /**
     * Held so anonymous listeners, where this refers to the listener, can still pass the activity
     * to PopupManager, FileProvider and intents.
     */
    private final AppCompatActivity _thisActivity = this;

    /**
     * Opened on the UI thread in onCreate and closed in onDestroy; the background send thread
     * opens its own instance because a Realm instance may only be used on the thread that opened
     * it.
     */
    private Realm _realm;
    /**
     * Settings of every user whose userID differs from the current client's user, which
     * shouldAskUrgency scans; it stays null when there is no current client at onCreate.
     */
    private RealmResults<ChatSettings> _chatSettingsOfProviders;
    /**
     * Managed Realm object that registerConnectionChangeListener watches so the input can be
     * enabled or disabled as connectivity changes.
     */
    private ConnectionInfo _connectionInfo = null;
    private RecyclerView _chatHistoryRecyclerView;
    /**
     * Created anew on each onResume and detached in onPause, so at most one observer is attached
     * while the screen is resumed.
     */
    private RecyclerView.AdapterDataObserver _chatInsertionObserver;
    private EditText _inputField;
    /**
     * The layout's own hint, kept so enableOrDisableChat can put it back after replacing it with
     * an offline hint.
     */
    private CharSequence _inputFieldHint;
    private Button _sendButton;
    private TextView _attachmentCountView;
    private RecyclerView _draftAttachmentsRecyclerView;
    /**
     * Position clicked in the sound popup: -1 means no click since the popup opened, 0 is the
     * "None" entry, and any n of 1 or more stands for ringtone n - 1.
     */
    private int _userSelectedSoundPosition;
    /**
     * Moment of the last onResume; the insertion observer measures against it to keep the messages
     * loaded on resume from playing a sound.
     */
    private Date _onResumeLastRan;

    /**
     * Static so the draft keeps its ID across activity instances; any value of 0 or less means
     * "not generated yet", and getNextMessageUniqueID fills it lazily and returns the same value
     * until a send resets it to -1.
     */
    private static long _nextMessageUniqueID = -1;
    /**
     * Last attachment number handed out for the current draft; the next photo gets this plus 1,
     * and a send resets it to 0 before renumbering any drafts left over.
     */
    private static short _previousAttachmentNum = 0;
    /**
     * Static list shared directly with the draft attachment adapter, so every add or remove here
     * must be followed by a matching notify call on that adapter; it is created lazily in
     * initChatLayout.
     */
    private static List<ChatAttachmentDTO> _attachmentsOfDraftChatMessage;

    /**
     * Tag for the static deleteDraftAttachmentFiles, which has no instance TAG to use.
     */
    private static String StaticTAG = LogUtil.makeTag(ChatActivity.class);

    // region Activity lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass call comes first, as Android requires, before any of this screen's setup
        // runs.
        super.onCreate(savedInstanceState);
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreate()");

        // Any failure during setup is logged rather than thrown, so the screen still opens with
        // whatever parts were built before the failure.
        try {
            // The theme is applied before setContentView so the inflated layout picks up its
            // colors and styles.
            setTheme(App.ThemeResID);
            setContentView(R.layout.activity_chat);

            // initChatLayout, registerConnectionChangeListener and enableOrDisableChat all read
            // this instance, so it must be opened before any of them run.
            _realm = Realm.getDefaultInstance();
            _connectionInfo = WebServiceUtil.getConnectionInfo(_realm);

            // With a client present, the query drops the client's own user and keeps the other
            // users' chat settings; without a client the session token is cleared.
            if (App.CurrentClient != null)
                _chatSettingsOfProviders = _realm.where(ChatSettings.class).notEqualTo("userID", App.CurrentClient.user).findAll();
            else
                App.setSessionToken(null); // Ensure token isn't present if client hasn't been entered.

            // Order matters: initChatLayout queries _realm and fills the view fields that onResume
            // and the listeners use afterwards.
            initBackground();
            initToolbar();
            initChatLayout();

            // An invalid session records that login should return to chat and opens the login
            // screen; the remaining checks below still run afterwards.
            if (! SessionUtil.isValidSession()) {
                App.ActionAfterLogin = App.AfterLoginAction.GOTO_CHAT_ACTIVITY;
                App.gotoLoginActivity(this);
            }

            // A new client or a practice with chat turned off is sent to the main screen instead
            // of staying here.
            if (App.isNewClient()) App.gotoMainActivity(this);
            if (App.IsChatFeatureDisabledForPractice) App.gotoMainActivity(this);
        }
        catch(Exception ex) {
            // Logged with the instance prefix; the activity is left in whatever partial state it
            // reached.
            LogUtil.logException(TAG, _hashCode + "onCreate(): Error - " + ex.getMessage(), ex);
        }
    }

    /**
     * Sizes the background view to the screen first, so the scaled-down image that follows is
     * loaded for that size.
     */
    private void initBackground() {
        UIHelper.resizeViewToScreenSize(R.id.chat_background_imageView, this, false);
        UIHelper.loadScaledDownBackgroundImage(this, R.id.chat_background_imageView, getChatBackgroundResourceID());
    }

    private int getChatBackgroundResourceID() {
        // BlueTheme gets its own background drawable; every other theme name uses the default one.
        return (App.ThemeName.equals("BlueTheme")) ? R.drawable.BlueTheme_ChatBackground : R.drawable.chatBackground;
    }

    /**
     * Makes the layout's toolbar the action bar, sets its title and the primary color, and adds
     * the home button.
     */
    private void initToolbar() {
        UIHelper.useToolbarAsActionBar(this);
        UIHelper.setToolbarTitle(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ColorHelper.getPrimaryColor());
        ActivityUtil.addHomeNavButtonToToolbar(toolbar, this);
    }

    private void initChatLayout() {
        // The header shows the primary care provider's name in the chat_recipient format string,
        // or "Care Provider" when the name is empty.
        TextView chatHeaderView = findViewById(R.id.chat_header);
        String careProviderName = DataLayerHelper.getPrimaryCareProviderName();
        if (TextUtils.isEmpty(careProviderName)) careProviderName = "Care Provider";
        chatHeaderView.setText(String.format( getString(R.string.chat_recipient), careProviderName));

        _chatHistoryRecyclerView = findViewById(R.id.chat_history);
        // stackFromEnd keeps the newest message, which is last in the list, in view once the list
        // is taller than the screen.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true); // Show most recent message (which is bottom-most) when full.
        _chatHistoryRecyclerView.setLayoutManager(layoutManager);
        // The list's size does not depend on its contents, so RecyclerView can skip a relayout
        // when items change.
        _chatHistoryRecyclerView.setHasFixedSize(true);
        // findAllAsync runs the query off the UI thread and fills the results later; sorting by
        // dateSendWasPressed ascending puts the newest message at the bottom.
        RealmResults<ChatMessage> chatMessages = _realm.where(ChatMessage.class).sort("dateSendWasPressed").findAllAsync();
        // The adapter is given the results and this screen's Realm; the insertion observer added
        // in onResume listens to it for new rows.
        ChatRecyclerViewAdapter adapter = new ChatRecyclerViewAdapter(chatMessages, _realm);
        _chatHistoryRecyclerView.setAdapter(adapter);

        // The paperclip button opens a three-option popup; the choice is handled only when the
        // popup is dismissed, in attachPopup_OnDismissListener.
        ImageView attachButton = findViewById(R.id.chat_attach_button);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Attach button pressed.");
                ArrayList<String> options = new ArrayList<String>(3);
                options.add(getString(R.string.ChatAttachOption_TakePhoto));
                options.add(getString(R.string.ChatAttachOption_PickPhotos));
                options.add(getString(R.string.ChatAttachOption_Cancel));
                PopupManager.initialize(getString(R.string.ChatPopup_AttachOptions), options);
                PopupManager.addOnDismissListener(attachPopup_OnDismissListener());
                PopupManager.show(_thisActivity);
            }
        });

        // The count label uses the selected-button color for its text, and the highlight color
        // matches that text color.
        _attachmentCountView = findViewById(R.id.chat_attachment_count);
        _attachmentCountView.setTextColor(ColorHelper.getSelectedButtonBackgroundColor());
        _attachmentCountView.setHighlightColor(_attachmentCountView.getCurrentTextColor());

        _inputField = findViewById(R.id.chat_input);
        // Saved before enableOrDisableChat can replace the hint with an offline message.
        _inputFieldHint = _inputField.getHint();

        _sendButton = findViewById(R.id.chat_send_button);
        // The send button is styled as a selected button and simply forwards clicks to
        // sendButtonWasPressed.
        UIHelper.changeToSelectedAppearance(_sendButton);
        _sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendButtonWasPressed();
            }
        });

        _draftAttachmentsRecyclerView = findViewById(R.id.chat_draft_attachments);
        LinearLayoutManager attachmentsLayoutManager = new LinearLayoutManager(this);
        // Draft photo thumbnails scroll horizontally under the input field.
        attachmentsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        _draftAttachmentsRecyclerView.setLayoutManager(attachmentsLayoutManager);
        // False because the row appears, grows and hides as attachments are added and removed.
        _draftAttachmentsRecyclerView.setHasFixedSize(false);
        // Created only once per process; a later instance reuses the list and so shows any draft
        // photos left from an earlier instance.
        if (_attachmentsOfDraftChatMessage == null) _attachmentsOfDraftChatMessage = new ArrayList<>();
        ChatDraftAttachmentRecyclerViewAdapter draftAttachmentsAdapter = new ChatDraftAttachmentRecyclerViewAdapter(this, _attachmentsOfDraftChatMessage);
        _draftAttachmentsRecyclerView.setAdapter(draftAttachmentsAdapter);
        // A draft carried over from an earlier instance makes the thumbnail row and the count
        // visible at once; otherwise both stay as the layout sets them.
        if (_attachmentsOfDraftChatMessage.size() > 0) {
            _draftAttachmentsRecyclerView.setVisibility(View.VISIBLE);
            updateDraftAttachmentCountView();
        }
    }

    /**
     * Handles the attach popup: Take Photo opens the camera, Pick Photos opens the picker, and
     * Cancel matches neither branch, so nothing happens.
     */
    private DialogInterface.OnDismissListener attachPopup_OnDismissListener() {
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    String selectedOption = PopupManager.getDialogSelectedItem();
                    LogUtil.logInformation(TAG, _hashCode + "attachPopup.onDismiss(): User chose '" + selectedOption + "'");

                    // A null selection means the popup closed without a choice.
                    if (selectedOption == null) return; // User cancelled.

                    if (selectedOption.equals(getString(R.string.ChatAttachOption_TakePhoto))) {

                        // The camera always writes to the same temp file, so any file left from
                        // before is deleted first; otherwise a stale photo could be read back as
                        // the new one.
                        File photoFile = FileUtil.getTempPhotoFile();
                        if (photoFile.exists()) FileUtil.deleteFile(photoFile);
                        // The camera app needs a content Uri; the authority string from resources
                        // must match the FileProvider declared for the app.
                        Uri photoURI = FileProvider.getUriForFile(
                                _thisActivity,
                                getString(R.string.fileprovider_authorities),
                                photoFile);

                        // Display Camera app to take picture.
                        // Result is returned to _takePictureLauncher.
                        _takePictureLauncher.launch(photoURI);
                    }
                    else if (selectedOption.equals(getString(R.string.ChatAttachOption_PickPhotos))) {
                        // Result is returned to _pickPhotosLauncher.
                        _pickPhotosLauncher.launch(new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                .build());
                    }
                }
                catch(Exception ex) {
                    // Errors from FileProvider or from launching the camera or picker are logged
                    // and the attach action does nothing.
                    LogUtil.logException(TAG, _hashCode + "attachPopup.onDismiss(): Error handling response from Attach popup - " + ex.getMessage(), ex);
                }
            }
        };
    }

    /**
     * Declared as a field so registerForActivityResult runs while the activity is being
     * constructed, before it starts, which the Activity Result API requires.
     */
    private final ActivityResultLauncher<Uri> _takePictureLauncher = registerForActivityResult(
            new ActivityResultContracts.TakePicture(),
            new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean wasImageSavedToUri) {
                    try {
                        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "TakePicture_onActivityResult(): wasImageSavedToUri = " + wasImageSavedToUri);
                        // True only when the camera reported saving to the Uri; a cancelled camera
                        // leaves the draft unchanged.
                        if (wasImageSavedToUri) {
                            File photoFile = FileUtil.getTempPhotoFile();
                            // The empty-file check also skips a result that reported success but
                            // wrote no bytes.
                            if (photoFile.exists() && photoFile.length() > 0) {
                                // The full photo is decoded and then copied into a new draft file;
                                // the bitmap is recycled afterwards because the draft keeps only
                                // the saved file.
                                Bitmap bitmap = ImageUtil.decodeBitmapFromFile(photoFile);
                                createDraftChatAttachmentFromBitmap(bitmap);
                                bitmap.recycle();
                            }
                        }
                    }
                    catch(Exception ex) {
                        LogUtil.logException(TAG, _hashCode + "TakePicture_onActivityResult(): ERROR - " + ex.getMessage(), ex);
                    }
                }
            });

    /**
     * The picker returns at most 5 images per pick; each is decoded and added as its own draft
     * attachment, in the order returned.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> _pickPhotosLauncher = registerForActivityResult(
            new ActivityResultContracts.PickMultipleVisualMedia(5),
            new ActivityResultCallback<List<Uri>>() {
        @Override
        public void onActivityResult(List<Uri> uris) {
            try {
                LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "PickPhotos_onActivityResult(): uris.size() = " + uris.size());
                // An empty list means the user closed the picker without choosing.
                if (uris.size() == 0) return; // User cancelled.
                for (Uri uri : uris) {
                    LogUtil.logInformation(MWLogSubType.Chat, TAG, _hashCode + "PickPhotos_onActivityResult(): Creating draft chat attachment from Uri=" + uri.toString());
                    // Each bitmap is recycled right after its draft file is written, so only one
                    // decoded photo is in memory at a time.
                    Bitmap bitmap = ImageUtil.decodeBitmapFromContentUri(uri);
                    createDraftChatAttachmentFromBitmap(bitmap);
                    bitmap.recycle();
                }
            }
            catch(Exception ex) {
                LogUtil.logException(TAG, _hashCode + "PickPhotos_onActivityResult(): ERROR - " + ex.getMessage(), ex);
            }
        }
    });

    /**
     * Saves the bitmap as a JPEG temp file and adds a matching DTO to the draft list. With
     * practice ID 12, message ID 98765 and a previous number of 2, the photo becomes attachment 3
     * in "12-98765-3.jpg", with thumbnail name "12-98765-3-thumbnail.jpg" and the "untitled"
     * string followed by 3 as its title.
     */
    private void createDraftChatAttachmentFromBitmap(Bitmap bitmap)
    {
        try {
            // The counter is advanced before the file is written, so a failure further on still
            // uses up that number.
            short attachmentNum = (short) (_previousAttachmentNum + 1);
            _previousAttachmentNum = attachmentNum;
            // getNextMessageUniqueID returns the cached draft ID, so the filename and
            // MessageUniqueID below hold the same value.
            String internalFilenameBase = App.getPracticeID() + "-" + getNextMessageUniqueID() + "-" + attachmentNum;
            String internalFilename = internalFilenameBase + ".jpg";
            // Drafts live in the temp folder until a send moves them into the files folder.
            File photoFile = FileUtil.getTempFileByFilename(internalFilename);
            // A temp file with the same name is deleted before the new bitmap is saved over it.
            if (photoFile.exists()) {
                LogUtil.logWarning(TAG, _hashCode + "createDraftChatAttachmentFromBitmap(): Warning - Temp file " + internalFilename + " already exists - deleting the old file..");
                FileUtil.deleteOldFile(photoFile);
            }
            FileUtil.saveBitmapToFile(bitmap, photoFile);
            ChatAttachmentDTO chatAttachment = new ChatAttachmentDTO();
            // Same ID as in the filename, tying the attachment to the message that
            // buildChatMessage will create with that ID.
            chatAttachment.MessageUniqueID = getNextMessageUniqueID();
            chatAttachment.AttachmentNum = attachmentNum;
            // Photos from the camera and picker both keep no original name; only the internal and
            // thumbnail names are set.
            chatAttachment.OriginalFilename = null;
            chatAttachment.InternalFilename = internalFilename;
            chatAttachment.ThumbnailFilename = internalFilenameBase + "-thumbnail.jpg";
            chatAttachment.Title = getString(R.string.untitled) + attachmentNum;
            // DateCreated is later nudged after a rotation so the thumbnail reloads.
            chatAttachment.DateCreated = new Date();
            // On a successful add the row is shown and the adapter is told about the new last
            // position, which is size - 1.
            if (_attachmentsOfDraftChatMessage.add(chatAttachment)) {
                ChatDraftAttachmentRecyclerViewAdapter draftAttachmentsAdapter = (ChatDraftAttachmentRecyclerViewAdapter) _draftAttachmentsRecyclerView.getAdapter();
                // Without the adapter the view can't be updated, so this throws to the catch below
                // and the photo stays in the list without being shown.
                if (draftAttachmentsAdapter == null) throw new MEHRException("draftAttachmentsAdapter is null");
                _draftAttachmentsRecyclerView.setVisibility(View.VISIBLE);
                draftAttachmentsAdapter.notifyItemInserted(_attachmentsOfDraftChatMessage.size() -1);
                updateDraftAttachmentCountView();
            }
            else {
                LogUtil.logWarning(TAG, _hashCode + "createDraftChatAttachmentFromBitmap(): Warning - failed to add new photo to _attachmentsOfDraftChatMessage!");
            }
        }
        catch(Exception ex) {
            LogUtil.logException(TAG, _hashCode + "createDraftChatAttachmentFromBitmap(): ERROR - " + ex.getMessage(), ex);
        }
    }

    /**
     * Receives the result of ViewPhotoActivity opened for a draft photo; the extras carry the
     * filename, possibly a new title and whether the photo was rotated.
     */
    private final ActivityResultLauncher<Intent> _editPhotoLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    try {
                        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "EditPhoto_onActivityResult()");
                        // A null result is turned into an exception so it is logged by the catch
                        // below.
                        if (result == null) throw new IllegalArgumentException("result param is null");

                        // A cancel means neither the title nor the rotation changed.
                        if (result.getResultCode() == RESULT_CANCELED) {
                            LogUtil.logInformation(TAG, _hashCode + "EditPhoto_onActivityResult(): ResultCode == RESULT_CANCELED - photo title not changed.");
                            return;
                        }
                        // Otherwise the user might have changed the title or rotated the photo.

                        Intent data = result.getData();
                        if (data == null) throw new IllegalArgumentException("result.getData() is null");
                        String internalFilename = data.getStringExtra("com.ixdaren.mobileehr.IntentExtra.Filename");
                        String updatedTitle = data.getStringExtra("com.ixdaren.mobileehr.IntentExtra.Title");
                        boolean wasRotated = data.getBooleanExtra("com.ixdaren.mobileehr.IntentExtra.WasRotated", false);

                        // Looked up before the null check below; a null filename simply finds no
                        // match, because equals(null) is false for every stored name.
                        ChatAttachmentDTO draftAttachment = getDraftChatAttachmentForInternalFilename(internalFilename);

                        // Each missing piece is logged with its own warning, and only a found
                        // draft is updated.
                        if (internalFilename == null)
                            LogUtil.logWarning(TAG, _hashCode + "EditPhoto_onActivityResult(): Warning - No filename returned in ActivityResult from ViewPhotoActivity");
                        else if (draftAttachment == null)
                            LogUtil.logWarning(TAG, _hashCode + "EditPhoto_onActivityResult(): Warning - Filename " + internalFilename + " not found in _attachmentsOfDraftChatMessage");
                        else {
                            // Three cases: no title returned, the same title as before (no
                            // change), or a new title that replaces the stored one.
                            if (updatedTitle == null) {
                                LogUtil.logWarning(TAG, _hashCode + "EditPhoto_onActivityResult(): Warning - No title returned in ActivityResult from ViewPhotoActivity for Filename=" + internalFilename + " - title not updated.");
                            }
                            else if (draftAttachment.Title.equals(updatedTitle)) {
                                LogUtil.logInformation(MWLogSubType.Chat, TAG, _hashCode + "EditPhoto_onActivityResult(): Title was not changed by user for filename=" + internalFilename);
                            }
                            else {
                                LogUtil.logInformation(MWLogSubType.Chat, TAG, _hashCode + "EditPhoto_onActivityResult(): Updating title from '" + draftAttachment.Title + "' to '" + updatedTitle + "' for filename=" + internalFilename);
                                draftAttachment.Title = updatedTitle;
                            }
                            // Rotation is handled even when the title is unchanged; the whole
                            // draft list is redrawn on the UI thread.
                            if (wasRotated) {
                                // Update DateCreated to reload thumbnail with new rotation.
                                draftAttachment.DateCreated = DateTimeUtil.addMilliseconds(draftAttachment.DateCreated, 100);
                                runOnUiThread(() -> {
                                    ChatDraftAttachmentRecyclerViewAdapter draftAttachmentsAdapter = (ChatDraftAttachmentRecyclerViewAdapter) _draftAttachmentsRecyclerView.getAdapter();
                                    if (draftAttachmentsAdapter != null) draftAttachmentsAdapter.notifyDataSetChanged();
                                });
                            }
                        }
                    }
                    catch (Exception ex) {
                        LogUtil.logException(TAG, _hashCode + "EditPhoto_onActivityResult(): ERROR - " + ex.getMessage(), ex);
                    }
                }
            });

    /**
     * Builds the dismiss handler for the popup of one draft photo, identified by its internal
     * filename: View Photo opens it for editing, and Remove Attachment takes it out of the draft.
     */
    public DialogInterface.OnDismissListener draftAttachmentPopup_OnDismissListener(final String internalFilename)  {
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    String selectedOption = PopupManager.getDialogSelectedItem();
                    LogUtil.logInformation(TAG, "draftAttachmentPopup.onDismiss(): User chose '" + selectedOption + "'");

                    // A null selection means the popup closed without a choice.
                    if (selectedOption == null) return; // User cancelled.

                    ChatAttachmentDTO attachment = getDraftChatAttachmentForInternalFilename(internalFilename);
                    // A filename no longer in the draft list throws, so the choice is logged and
                    // ignored.
                    if (attachment == null) throw new MEHRException("Draft chat attachment not found for InternalFilename=" + internalFilename);

                    if (selectedOption.equals(_thisActivity.getString(R.string.View_Photo))) {
                        String title = attachment.Title;
                        if (TextUtils.isEmpty(title) || title.equals("null")) title = ""; // Treat a "null" title as empty.

                        // Opened as editable from chat; the result arrives in _editPhotoLauncher,
                        // which matches it back by the same filename.
                        Intent viewPhotoIntent = new Intent(_thisActivity, ViewPhotoActivity.class);
                        viewPhotoIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.Filename", attachment.InternalFilename);
                        viewPhotoIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.Title", title);
                        viewPhotoIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.IsFromChatActivity", true);
                        viewPhotoIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.IsReadOnly", false);

                        // Display photo in ViewPhotoActivity.
                        // Result is returned to _editPhotoLauncher.
                        _editPhotoLauncher.launch(viewPhotoIntent);
                    }
                    else if (selectedOption.equals(_thisActivity.getString(R.string.Remove_Attachment))) {

                        // Removal needs the adapter to notify, so a missing adapter throws before
                        // the list is changed.
                        ChatDraftAttachmentRecyclerViewAdapter draftAttachmentsAdapter = (ChatDraftAttachmentRecyclerViewAdapter) _draftAttachmentsRecyclerView.getAdapter();
                        if (draftAttachmentsAdapter == null) throw new MEHRException("draftAttachmentsAdapter is null - item not removed");
                        // The position is taken before removal and then used both to remove the
                        // item and to tell the adapter which row went away.
                        int position = _attachmentsOfDraftChatMessage.indexOf(attachment);
                        _attachmentsOfDraftChatMessage.remove(position);
                        draftAttachmentsAdapter.notifyItemRemoved(position);
                        // The thumbnail row is hidden once the last draft is removed, and the
                        // count label is updated after that.
                        if (_attachmentsOfDraftChatMessage.size() == 0) _draftAttachmentsRecyclerView.setVisibility(View.GONE);
                        updateDraftAttachmentCountView();
                    }
                }
                catch(Exception ex) {
                    LogUtil.logException(TAG, "draftAttachmentPopup.onDismiss(): Error handling response from draft attachment popup - " + ex.getMessage(), ex);
                }
            }
        };
    }

    /**
     * Linear search by InternalFilename that returns the first match, or null when nothing matches
     * or the name is null.
     */
    private ChatAttachmentDTO getDraftChatAttachmentForInternalFilename(String internalFilename) {
        for (ChatAttachmentDTO attachment : _attachmentsOfDraftChatMessage)
            if (attachment.InternalFilename.equals(internalFilename)) return attachment;
        return null;
    }

    /**
     * The label shows the draft count in the ChatAttachmentCountLabel format; for example, 2
     * drafts shows the label with 2, and 0 drafts hides it.
     */
    private void updateDraftAttachmentCountView() {
        _attachmentCountView.setText(String.format(getString(R.string.ChatAttachmentCountLabel), _attachmentsOfDraftChatMessage.size()));
        _attachmentCountView.setVisibility((_attachmentsOfDraftChatMessage.size() > 0) ? View.VISIBLE : View.GONE); // Show when at least 1 attachment.
    }

    /**
     * Trims the typed text in place, then sends only if there is text or at least one attachment;
     * the urgency question comes first when any provider's settings call for it.
     */
    private void sendButtonWasPressed() {
        try {
            // The trimmed text is written back into the field, since
            // sendChatMessageWithUrgencyAsync later reads the message text from the field.
            if (! TextUtils.isEmpty(_inputField.getText()))
                _inputField.setText(JavaUtil.trim(_inputField.getText().toString()));

            // Whitespace-only text with no photos counts as nothing to send.
            if (TextUtils.isEmpty(_inputField.getText()) && _attachmentsOfDraftChatMessage.size() == 0) {
                LogUtil.logInformation(TAG, _hashCode + "sendButtonWasPressed(): User pressed 'Send' button, but it was ignored because there is nothing to send.");
                return;
            }
            LogUtil.logInformation(TAG, _hashCode + "sendButtonWasPressed(): User pressed 'Send'.");

            // When asked, the send happens in askUrgencyPopup_OnDismissListener; otherwise the
            // message goes out at once as NORMAL.
            if (shouldAskUrgency()) {
                ArrayList<String> options = new ArrayList<String>(3);
                options.add(getString(R.string.ChatSendOption_Urgent));
                options.add(getString(R.string.ChatSendOption_Normal));
                options.add(getString(R.string.ChatSendOption_Cancel));
                PopupManager.initialize(getString(R.string.ChatPopup_IsYourMessageUrgent), options);
                PopupManager.addOnDismissListener(askUrgencyPopup_OnDismissListener());
                PopupManager.show(_thisActivity);
            }
            else
                sendChatMessageWithUrgencyAsync(ChatMessage.UrgencyEnum.NORMAL);
        }
        catch(Exception ex) {
            LogUtil.logException(TAG, _hashCode + "sendButtonWasPressed(): Error sending chat message - " + ex.getMessage(), ex);
        }
    }

    /**
     * Sends as URGENT or NORMAL according to the option picked; choosing Cancel matches neither
     * branch, so the draft stays as it is.
     */
    private DialogInterface.OnDismissListener askUrgencyPopup_OnDismissListener() {
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    String priority = PopupManager.getDialogSelectedItem();
                    LogUtil.logInformation(TAG, _hashCode + "askUrgencyPopup.onDismiss(): User chose '" + priority + "'");

                    // A null selection means the popup closed without a choice, and nothing is
                    // sent.
                    if (priority == null) return; // User cancelled.

                    if (priority.equals(getString(R.string.ChatSendOption_Urgent)))
                        sendChatMessageWithUrgencyAsync(ChatMessage.UrgencyEnum.URGENT);
                    else if (priority.equals(getString(R.string.ChatSendOption_Normal)))
                        sendChatMessageWithUrgencyAsync(ChatMessage.UrgencyEnum.NORMAL);
                }
                catch(Exception ex) {
                    LogUtil.logException(TAG, _hashCode + "askUrgencyPopup.onDismiss(): Error handling response from AskUrgency popup - " + ex.getMessage(), ex);
                }
            }
        };
    }

    /**
     * True as soon as one provider's settings want the question; no settings at all gives false.
     */
    private boolean shouldAskUrgency() {
        for (ChatSettings chatSettings : _chatSettingsOfProviders)
            if (shouldAskUrgencyForRecipientWithChatSettings(chatSettings))
                return true;
        return false;
    }

    /**
     * Decides for one provider, in order: the AskIfUrgent switch, then the EGAWeeks limit, then
     * whether the practice's current time of day falls within the nighttime hours.
     */
    private boolean shouldAskUrgencyForRecipientWithChatSettings(ChatSettings chatSettings)
    {
        // Null counts as off, so an unset switch never asks.
        if (Bool.isNullOrFalse(chatSettings.getAskIfUrgent()))
            return false;

        // When asking is limited to before EGAWeeks and both EGAWeeks and the due date are known,
        // weeks at or past the limit stop the question; if either value is missing the limit is
        // ignored.
        if (Bool.isTrue(chatSettings.getAskUrgencyOnlyBeforeEGAweeks())) {
            if (chatSettings.getEGAWeeks() == null)
                LogUtil.logInformation(TAG, _hashCode + "shouldAskUrgencyForRecipientWithChatSettings(): EGAWeeks not defined for userID " + chatSettings.getUserID() + ", so ignoring the AskUrgencyOnlyBeforeEGAweeks setting.");
            else {
                if (App.CurrentClient.getEstimatedDueDate() != null) {
                    // Example: with EGAWeeks 37, a current value of 38.2 returns false, while 30
                    // goes on to the nighttime check.
                    double currentGestationalWeeks = PregnancyUtil.calculateWeeksGestation(new Date());
                    if (currentGestationalWeeks >= chatSettings.getEGAWeeks()) {
                        LogUtil.logInformation(TAG, _hashCode + "shouldAskUrgencyForRecipientWithChatSettings(): EGA Weeks of " + currentGestationalWeeks + " >= chatSettings.egaWeeks of " + chatSettings.getEGAWeeks() + " for userID " + chatSettings.getUserID() + ", so will not ask if message is urgent");
                        return false;
                    }
                }
                else
                    LogUtil.logInformation(TAG, "shouldAskUrgencyForRecipientWithChatSettings(): estimatedDueDate is null, so ignoring the AskUrgencyOnlyBeforeEGAweeks setting.");
            }
        }

        // Both times are reduced to a time of day; when both are blank there is no night window,
        // so the question is not asked.
        Date absoluteNighttimeFrom = DateTimeUtil.convertToAbsoluteTime(chatSettings.getNighttimeHoursFrom());
        Date absoluteNighttimeTo = DateTimeUtil.convertToAbsoluteTime(chatSettings.getNighttimeHoursTo());
        if (absoluteNighttimeFrom == null && absoluteNighttimeTo == null) {
            LogUtil.logInformation(TAG, _hashCode + "shouldAskUrgencyForRecipientWithChatSettings(): Nighttime hours not defined for userID " + chatSettings.getUserID() + ", so will not ask if message is urgent");
            return false;
        }

        // A blank bound is marked with Long.MAX_VALUE (see dateWasNull()).
        if (absoluteNighttimeFrom == null) absoluteNighttimeFrom = new Date(Long.MAX_VALUE);
        // A missing bound gets the same sentinel that dateWasNull looks for.
        if (absoluteNighttimeTo == null) absoluteNighttimeTo = new Date(Long.MAX_VALUE);
        // Negative means From is earlier in the day than To; positive means the window wraps past
        // midnight.
        int fromComparedToTo = absoluteNighttimeFrom.compareTo(absoluteNighttimeTo);

        if (fromComparedToTo == 0) return true; // From equal to To means nighttime all day.

        // The current time is moved from the device's zone into the practice's zone, because the
        // nighttime hours are in practice time; for example, 14:00 on a device 3 hours ahead of
        // the practice becomes 11:00.
        TimeZone timeZoneOfDevice = TimeZone.getDefault();
        TimeZone timeZoneOfPractice = TimeZone.getTimeZone(chatSettings.getTimeZone());
        Date now = new Date();
        now = DateTimeUtil.convertDateFromTimeZoneToTimeZone(now, timeZoneOfDevice, timeZoneOfPractice);
        now = DateTimeUtil.convertToAbsoluteTime(now); // Keep only the time of day for comparison with the nighttime hours.

        if (App.LogToConsole) Log.d(TAG, _hashCode + "shouldAskUrgencyForRecipientWithChatSettings(): Nighttime Hours From = " + absoluteNighttimeFrom + ", To = " + absoluteNighttimeTo + ", Now = " + now);
        // Despite the names, these compare now to each bound: a positive fromComparedToNow means
        // now is after From, and a negative toComparedToNow means now is before To.
        int fromComparedToNow = now.compareTo(absoluteNighttimeFrom);
        int toComparedToNow = now.compareTo(absoluteNighttimeTo);

        boolean isFromBlank = dateWasNull(absoluteNighttimeFrom);
        // Example: with From blank and To at 07:00, 06:30 asks and 08:00 does not.
        if (isFromBlank && toComparedToNow <= 0) return true; // Ask Urgency from start of day until To time.

        boolean isToBlank = dateWasNull(absoluteNighttimeTo);
        // Example: with From at 22:00 and To blank, 23:00 asks and 21:00 does not.
        if (isToBlank && fromComparedToNow >= 0) return true; // Ask Urgency from From time until end of day.

        // Example for 09:00 to 17:00: 12:00 asks and 18:00 does not. For 17:00 to 07:00: 22:00 and
        // 06:00 ask and 12:00 does not. A blank bound that failed its check above also gives false
        // here, since the sentinel lies past any time of day.
        if (fromComparedToTo < 0) // From before To, such as 9am to 5pm.
            return fromComparedToNow >= 0 && toComparedToNow <= 0; // Return true if From <= Now <= To.
        else // From after To, such as 5pm (17:00) to 7am (07:00).
            return fromComparedToNow >= 0 || toComparedToNow <= 0; // Return true if Now >= From or Now <= To.
    }

    /**
     * Detects the Long.MAX_VALUE sentinel placed on a missing nighttime bound.
     */
    private boolean dateWasNull(Date date) { return date.getTime() == Long.MAX_VALUE; }

    /**
     * Collects everything from the UI thread first (text, built message, a copy of the draft list,
     * built attachments), so the background thread never touches views or the live list, and
     * cleanup removes exactly the drafts that were sent even if more were added in the meantime.
     */
    private void sendChatMessageWithUrgencyAsync(final ChatMessage.UrgencyEnum urgency) {
        LogUtil.logInformation(MWLogSubType.Chat, TAG, _hashCode + "sendChatMessageWithUrgencyAsync()");
        final String messageText = _inputField.getText().toString();
        final ChatMessage chatMessage = buildChatMessage(messageText, urgency);
        final List<ChatAttachmentDTO> draftAttachments = new ArrayList<>(_attachmentsOfDraftChatMessage);
        final List<ChatAttachment> builtChatAttachments = buildChatAttachments();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (App.LogToConsole) Log.d(TAG, _hashCode + "sendChatMessageWithUrgencyAsync(): Top of Runnable on background thread.");
                // Opened on this thread and closed in the finally below, because the activity's
                // _realm belongs to the UI thread.
                Realm realm = Realm.getDefaultInstance();

                try {
                    List<ChatAttachment> chatAttachments = builtChatAttachments;

                    // The first transaction stores the message and its attachments; the managed
                    // copies it returns are what the later steps use.
                    realm.beginTransaction();
                    ChatMessage managedChatMessage = realm.copyToRealm(chatMessage);
                    List<ChatAttachment> chatAttachmentsCurrentlyDetached = realm.copyToRealm(chatAttachments);
                    realm.commitTransaction();

                    // The second transaction points each stored attachment at the stored message.
                    realm.beginTransaction();
                    // Child objects passed to copyToRealm() are separate objects, so update the parent link...
                    for (ChatAttachment attachment : chatAttachmentsCurrentlyDetached) {
                        attachment.setChatMessage(managedChatMessage);
                    }
                    realm.commitTransaction();
                    // From here the managed attachments are used, whose filenames match the
                    // drafts' temp files.
                    chatAttachments = chatAttachmentsCurrentlyDetached;

                    // Rename temp files in cache directory to files in files directory.
                    for (ChatAttachment attachment : chatAttachments) {
                        // Each file is moved from the cache folder to the files folder; a missing
                        // source or an existing target is logged and skipped.
                        File internalTempFile = FileUtil.getTempFileByFilename(attachment.getInternalFilename());
                        if (! internalTempFile.exists()) {
                            LogUtil.logError(TAG, "sendChatMessageWithUrgencyAsync(): Error - ChatAttachment file '" + attachment.getInternalFilename() + "' not found in cache directory at " + internalTempFile.getPath() + " - move skipped.");
                            continue;
                        }
                        File internalFile = FileUtil.getFileByFilename(attachment.getInternalFilename());
                        if (internalFile.exists()) {
                            LogUtil.logError(TAG, "sendChatMessageWithUrgencyAsync(): Error - ChatAttachment file '" + attachment.getInternalFilename() + "' already exists at " + internalFile.getPath() + " - move skipped.");
                            continue;
                        }
                        // A failed rename throws to the catch, so the draft stays on screen and no
                        // sync is requested, while the two commits above remain in place.
                        if (! internalTempFile.renameTo(internalFile))
                            throw new MEHRException("Failed to rename temp file to file " + internalTempFile.getName());
                    }

                    // Clear the draft fields and chat message in UI.
                    // Draft and view updates are posted to the UI thread because this code runs on
                    // the background thread.
                    runOnUiThread( () -> {
                        // The ID and counter are reset first, so the drafts that remain get a
                        // fresh message ID and numbers starting at 1; for example, a third photo
                        // added during the send becomes attachment 1 of the new ID.
                        _nextMessageUniqueID = -1;
                        _previousAttachmentNum = 0;
                        _attachmentsOfDraftChatMessage.removeAll(draftAttachments);
                        for (ChatAttachmentDTO remaining : _attachmentsOfDraftChatMessage) {
                            remaining.MessageUniqueID = getNextMessageUniqueID();
                            remaining.AttachmentNum = ++_previousAttachmentNum;
                        }
                        // Clears the text field, updates the count label, redraws the thumbnails
                        // and hides the row once no drafts remain.
                        _inputField.setText("");
                        updateDraftAttachmentCountView();
                        ChatDraftAttachmentRecyclerViewAdapter draftAttachmentsAdapter = (ChatDraftAttachmentRecyclerViewAdapter) _draftAttachmentsRecyclerView.getAdapter();
                        if (draftAttachmentsAdapter != null) draftAttachmentsAdapter.notifyDataSetChanged(); // Refresh the whole list since the sent items were removed.
                        if (_attachmentsOfDraftChatMessage.size() == 0) _draftAttachmentsRecyclerView.setVisibility(View.GONE);
                    });

                    // Called after the UI cleanup is posted; the sync itself happens in ChatUtil.
                    ChatUtil.chatSyncNeeded();
                }
                catch (Exception ex) {
                    LogUtil.logException(TAG, _hashCode + "sendChatMessageWithUrgencyAsync(): Error - " + ex.getMessage(), ex);
                }
                finally {
                    // A transaction still open after an exception is rolled back before the
                    // instance is closed.
                    if (realm.isInTransaction()) realm.cancelTransaction();
                    realm.close();
                }
            }
        }).start();

    }

    /**
     * Builds an unmanaged message with the draft's ID, which the attachments share, marked as from
     * the client and stamped with the current time, which orders the chat list.
     */
    private ChatMessage buildChatMessage(String messageText, ChatMessage.UrgencyEnum urgency)
    {
        ChatMessage chatMessage = new ChatMessage();

        chatMessage.setUniqueID(getNextMessageUniqueID());
        chatMessage.setClientUniqueID(App.CurrentClient.uniqueID);
        chatMessage.setMessageText(messageText);
        chatMessage.setFromClient(true);
        chatMessage.setUrgency(urgency.getValue());
        chatMessage.setDateSendWasPressed(new Date());
        // The current session token is stored with the message.
        chatMessage.setSessionToken(App.getSessionToken());
        chatMessage.setFlags(MWMessageFlags.WasCreatedInChatTrackerVersion.getId());

        if (App.LogToConsole) Log.d(TAG, _hashCode + "buildChatMessage(): uniqueID=" + chatMessage.getUniqueID() + ChatUtil.substringOfMessageIfInMMTEST(chatMessage));
        return chatMessage;
    }

    /**
     * Copies each draft DTO into an unmanaged ChatAttachment, in the same order and with the same
     * fields; an empty draft list gives an empty list.
     */
    private List<ChatAttachment> buildChatAttachments()
    {
        List<ChatAttachment> chatAttachments = new ArrayList<>(_attachmentsOfDraftChatMessage.size());

        for (ChatAttachmentDTO attachmentDTO : _attachmentsOfDraftChatMessage) {
            ChatAttachment chatAttachment = new ChatAttachment();
            chatAttachment.setMessageUniqueID(attachmentDTO.MessageUniqueID);
            chatAttachment.setAttachmentNum(attachmentDTO.AttachmentNum);
            chatAttachment.setOriginalFilename(attachmentDTO.OriginalFilename);
            chatAttachment.setInternalFilename(attachmentDTO.InternalFilename);
            chatAttachment.setThumbnailFilename(attachmentDTO.ThumbnailFilename);
            chatAttachment.setTitle(attachmentDTO.Title);
            chatAttachment.setDateCreated(attachmentDTO.DateCreated);
            chatAttachments.add(chatAttachment);
        }

        if (App.LogToConsole) Log.d(TAG, _hashCode + "buildChatAttachments(): chatAttachments.size()=" + chatAttachments.size());
        return chatAttachments;
    }

    /**
     * Generates an ID only when none is cached, so repeated calls return the same value until a
     * send resets it to -1.
     */
    private long getNextMessageUniqueID() {
        if (_nextMessageUniqueID <= 0) _nextMessageUniqueID = DataLayerHelper.generateUniqueID();
        return _nextMessageUniqueID;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is built for a finishing activity; otherwise a calendar button and an
        // always-visible Settings icon are added.
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreateOptionsMenu(): isFinishing() = " + isFinishing());
        try {
            if (isFinishing()) return false;

            super.onCreateOptionsMenu(menu);

            ActivityUtil.addCalendarButtonToToolbarMenu(menu);
            MenuItem settingsMenuItem = menu.add(R.string.Settings);
            settingsMenuItem.setIcon(R.drawable.ic_settings_white_24dp);
            settingsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        catch(Exception ex) {
            LogUtil.logException(TAG, _hashCode + "onCreateOptionsMenu(): ERROR - " + ex.getMessage(), ex);
        }
        // Returns true even after an exception, so a partly built menu is still shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Log which option user clicked
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onOptionsItemSelected(): item title=" + item.getTitle() + ", Id=" + item.getItemId() + ", App.isLoadingOrSyncing()=" + App.isLoadingOrSyncing());

            if (item.getTitle().toString().equals(getString(R.string.Settings))) {
                LogUtil.logInformation(TAG, _hashCode + "onOptionsItemSelected(): User pressed Chat Settings button.");

                // Reset so that closing the popup without a click changes nothing.
                _userSelectedSoundPosition = -1;

                // An unchosen sound is shown as the default notification sound.
                int currentSoundID = App.ChatNotificationSoundID;
                if (currentSoundID == SoundUtil.SOUND_ID_NOT_CHOSEN) currentSoundID = SoundUtil.getDefaultNotificationSoundID();

                ArrayList<String> ringtoneTitles = buildChatSoundList();
                int currentlySelectedPosition;
                // "None" sits at position 0 and ringtone k at k + 1; for example, ringtone
                // position 4 preselects row 5.
                if (currentSoundID == SoundUtil.SOUND_ID_NONE)
                    currentlySelectedPosition = 0; // "None" option.
                else
                    currentlySelectedPosition = 1 + SoundUtil.getRingtonePosition(currentSoundID);

                // A choice popup with Cancel and OK; clicks go to the click listener, and the
                // decision is made on dismiss.
                PopupManager.initialize(
                        getString(R.string.ChatPopup_ChatNotificationSound),
                        ringtoneTitles,
                        currentlySelectedPosition,
                        getString(R.string.Cancel),
                        getString(R.string.OK),
                        chatSoundPopup_OnClickListener());

                PopupManager.addOnDismissListener(chatSoundPopup_onDismissListener());
                PopupManager.show(_thisActivity);
            }
            else if (item.getTitle().toString().equals(getString(R.string.action_calendar))) {
                App.gotoUpcomingEventsActivity(this);
            }

            // Return the default handling of this action at end of method.
            return super.onOptionsItemSelected(item);
        }
        catch(Exception ex) {
            LogUtil.logException(TAG, _hashCode + "onOptionsItemSelected(): ERROR - " + ex.getMessage(), ex);
        }
        // Reached only after an exception.
        return false;
    }

    /**
     * Records the clicked row and plays a preview of ringtone which - 1; row 0, "None", plays
     * nothing.
     */
    private DialogInterface.OnClickListener chatSoundPopup_OnClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (App.LogToConsole) Log.d(TAG, _hashCode + "chatSoundPopup_OnClickListener() -> onClick(): which = " + which);
                    _userSelectedSoundPosition = which;
                    if (_userSelectedSoundPosition > 0) // Don't play if first item/"None" option selected.
                        SoundUtil.playSound(_userSelectedSoundPosition - 1);
                }
                catch(Exception ex) {
                    LogUtil.logException(TAG, _hashCode + "chatSoundPopup_OnClickListener() -> onClick(): Error handling selection of chat notification sound - " + ex.getMessage(), ex);
                }
            }
        };
    }

    /**
     * Saves the sound only when OK was pressed and a row was clicked, then on Android O and later
     * replaces the notification channel if its sound no longer matches; preview sounds are stopped
     * on every dismissal.
     */
    private DialogInterface.OnDismissListener chatSoundPopup_onDismissListener() {
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    // Handle return of the Chat Notification Sound popup.

                    // Update preference if selection was changed by user.
                    if (PopupManager.isResponsePositive() && _userSelectedSoundPosition >= 0) {
                        // Row 0 saves SOUND_ID_NONE; any other row is turned into a sound ID
                        // first.
                        if (_userSelectedSoundPosition == 0) {
                            SoundUtil.setChatNotificationSound(SoundUtil.SOUND_ID_NONE);
                        }
                        else {
                            int selectedSoundID = SoundUtil.getRingtoneSoundID(_userSelectedSoundPosition - 1);
                            // A sound not found is not saved, and neither is an ID equal to the
                            // current one.
                            if (selectedSoundID != SoundUtil.SOUND_NOT_FOUND
                             && selectedSoundID != App.ChatNotificationSoundID) {
                                SoundUtil.setChatNotificationSound(selectedSoundID);
                            }
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // A channel's sound can't be changed after it is created, so a new channel replaces the current one.
                            NotificationManager notificationManager = (NotificationManager) _thisActivity.getSystemService(NOTIFICATION_SERVICE);
                            if (notificationManager == null)
                                LogUtil.logError(TAG, "chatSoundPopup_onDismissListener(): Error getting NotificationManager instance from system");
                            else {
                                // The current channel is looked up by the stored ID to compare its
                                // sound with the newly chosen one.
                                NotificationChannel channel = notificationManager.getNotificationChannel(App.ChatNoticeChannelID);
                                if (channel == null)
                                    LogUtil.logError(TAG, "chatSoundPopup_onDismissListener(): Error - Could not retrieve chatNoticeChannel");
                                else {
                                    // Only change notification channel if sound has changed.
                                    Uri selectedSoundUri = SoundUtil.getChatNotificationSoundUri();
                                    Uri channelSoundUri = channel.getSound();
                                    // A channel with no sound, or with a different sound, is
                                    // replaced.
                                    if (channelSoundUri == null || ! channelSoundUri.equals(selectedSoundUri)) {
                                        // Example: a suffix of 3 becomes 4 and the ID ends in
                                        // "_4"; the new channel is created and the suffix saved
                                        // before the old ID is deleted.
                                        String previousChannelID = App.ChatNoticeChannelID;
                                        App.ChatNoticeChannelID_Suffix++;
                                        App.ChatNoticeChannelID = "com.ixdaren.mobileehr.ChatNoticeChannel_" + App.ChatNoticeChannelID_Suffix; // Increment suffix to get a new channel ID.
                                        SoundUtil.createChatNotificationChannel(notificationManager); // Recreate channel with new Uri.
                                        DataLayerHelper.saveChatNoticeChannelIDSuffix(); // Save ChatNoticeChannelID suffix to preferences.
                                        notificationManager.deleteNotificationChannel(previousChannelID); // Delete the old channel after the new one is created.
                                    }
                                }
                            }
                        }
                    }

                    // Stop any preview sound.
                    SoundUtil.clearTemporarySounds();
                }
                catch(Exception ex) {
                    LogUtil.logException(TAG, _hashCode + "chatSoundPopup_onDismissListener() -> onDismiss(): Error handling dismissal of Chat Notification Sound popup - " + ex.getMessage(), ex);
                }
            }
        };
    }

    /**
     * Returns "None" followed by each notification ringtone title from the cursor, so 3 ringtones
     * give 4 entries; returns null when no RingtoneManager could be made.
     */
    private ArrayList<String> buildChatSoundList()
    {
        // Create ArrayList of chat notification sounds for display in the popup to choose from.
        if (App.LogToConsole) Log.d(TAG, _hashCode + "buildChatSoundList()");

        RingtoneManager ringtoneManager = SoundUtil.createRingtoneManagerForNotificationsForActivity(_thisActivity);
        if (ringtoneManager == null) return null;

        Cursor cursor = ringtoneManager.getCursor();
        // Capacity is the ringtone count plus one for "None".
        ArrayList<String> ringtoneTitles = new ArrayList<>(cursor.getCount() + 1); // One extra for "None" item.
        ringtoneTitles.add("None"); // Very beginning of list.
        // A row the cursor can't move to is logged and left out.
        for (int i = 0; i < cursor.getCount(); i++) {
            if (cursor.moveToPosition(i)) {
                String ringtoneTitle = cursor.getString(1); // Column 1 holds the title of the sound.
                ringtoneTitles.add(ringtoneTitle);
            }
            else
                LogUtil.logError(TAG, _hashCode + "buildChatSoundList(): Error moving to position " + i + " in notification ringtone cursor.");
        }

        return ringtoneTitles;
    }


    /**
     * Marks the screen active and stamps the resume time, attaches the insertion observer and the
     * connection listener, sets the input's enabled state, requests a sync and may show the
     * send-a-chat prompt.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onResume()");

        try {
            // Check if came from camera intent for logging.
            Intent intent = this.getIntent();
            // The camera-related extra is read only for the debug log.
            if (intent != null) {
                String action = intent.getAction();
                boolean wasPhotoTakenSuccessfully = intent.getBooleanExtra("com.ixdaren.mobileehr.IntentExtra.WasTakePhotoSuccessful", false);
                LogUtil.logDebug(MWLogSubType.Activity, TAG, "onResume(): Intent action=" + action + ", wasPhotoTakenSuccessfully=" + wasPhotoTakenSuccessfully);
            }

            _active = true;
            _onResumeLastRan = new Date();
            // Must follow the stamp above, since the observer compares insert times with
            // _onResumeLastRan.
            registerChatInsertionObserver();
            registerConnectionChangeListener();
            // Runs before the prompt, which checks whether the input and send button are enabled.
            enableOrDisableChat();
            ChatUtil.chatSyncNeeded();
            promptClientToSendChatIfApplicable();
        }
        catch(Exception ex) {
            LogUtil.logException(TAG, _hashCode + "onResume(): ERROR - " + ex.getMessage(), ex);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (App.LogToConsole) Log.d(TAG, _hashCode + "onPostResume()");
    }

    @Override
    protected void onPause() {
        // Undoes onResume: clears the active flag and detaches both listeners.
        super.onPause();
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onPause()");

        try {
            _active = false;
            unregisterChatInsertionObserver();
            unregisterConnectionListener();
        }
        catch(Exception ex) {
            LogUtil.logException(TAG, _hashCode + "onPause(): ERROR - " + ex.getMessage(), ex);
        }
    }

    /**
     * Scrolls to the newest message on every insert and plays the unread-chat sound when a newly
     * received unread message arrives after the screen has settled.
     */
    private void registerChatInsertionObserver() {
        if (App.LogToConsole) Log.d(TAG, _hashCode + "registerChatInsertionObserver()");
        _chatInsertionObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                try {
                    if (App.UseVerboseChatLogging && App.LogToConsole)
                        Log.d(TAG, _hashCode + "onItemRangeInserted(): positionStart=" + positionStart + ", itemCount=" + itemCount);

                    super.onItemRangeInserted(positionStart, itemCount);
                    // Example: resumed at 10:00:00.000, an insert at 10:00:01.500 is 1500 ms later
                    // and plays nothing, while one at 10:00:03.000 plays the sound if any inserted
                    // row is a received unread message.
                    if (DateTimeUtil.timeDifference(_onResumeLastRan, new Date()) > 2000) { // Only play sound for inserts more than 2 seconds after resume, so existing chats loaded on resume don't ring.
                        if (anyItemInRangeIsReceivedUnreadChat(positionStart, itemCount))
                            SoundUtil.playNewUnreadChatSound();
                    }

                    scrollToBottomOfRecyclerView(); // Keep the newest chat visible.
                }
                catch(Exception ex) {
                    LogUtil.logException(TAG, _hashCode + "onItemRangeInserted(): Error in chat insertion observer - " + ex.getMessage(), ex);
                }
            }
        };

        // An observer that can't be attached is logged, and new messages then neither ring nor
        // scroll.
        ChatRecyclerViewAdapter adapter = (ChatRecyclerViewAdapter) _chatHistoryRecyclerView.getAdapter();
        if (adapter != null)
            adapter.registerAdapterDataObserver(_chatInsertionObserver);
        else
            LogUtil.logError(TAG, _hashCode + "registerChatInsertionObserver(): Error - _chatHistoryRecyclerView.getAdapter() returned null");
    }

    /**
     * Detaches the observer attached in onResume; a missing observer or adapter is only logged.
     */
    private void unregisterChatInsertionObserver() {
        Log.d(TAG, _hashCode + "unregisterChatInsertionObserver()");
        if (_chatInsertionObserver != null) {
            ChatRecyclerViewAdapter adapter = (ChatRecyclerViewAdapter) _chatHistoryRecyclerView.getAdapter();
            if (adapter != null)
                adapter.unregisterAdapterDataObserver(_chatInsertionObserver);
            else
                LogUtil.logError(TAG, _hashCode + "unregisterChatInsertionObserver(): Error - _chatHistoryRecyclerView.getAdapter() returned null");
        }
        else
            LogUtil.logWarning(TAG, _hashCode + "unregisterChatInsertionObserver(): Warning - _chatInsertionObserver is null");
    }

    /**
     * Each change to the ConnectionInfo object reruns enableOrDisableChat; Realm delivers these
     * changes on the UI thread that registered the listener.
     */
    private void registerConnectionChangeListener() {
        _connectionInfo.addChangeListener(new RealmObjectChangeListener<ConnectionInfo>() {
            @Override
            public void onChange(ConnectionInfo connectionInfo, @Nullable ObjectChangeSet changeSet) {
                LogUtil.logInformation(MWLogSubType.Chat, TAG, _hashCode + "onChange(): ConnectionInfo changed");
                enableOrDisableChat();
            }
        });
    }

    /**
     * Reads a fresh ConnectionInfo; chat is enabled only when there is internet and the server is
     * reachable, and otherwise the hint names the reason and the history turns light gray.
     */
    private void enableOrDisableChat() {
        ConnectionInfo connectionInfo = WebServiceUtil.getConnectionInfo(_realm);
        if (connectionInfo.hasInternetConnection() && connectionInfo.isServerReachable()) {
            _inputField.setEnabled(true);
            _inputField.setHint(_inputFieldHint);
            _sendButton.setEnabled(true);
            _chatHistoryRecyclerView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            // Internet without a reachable server shows the server hint; no internet shows the
            // no-connection hint.
            int hintID = connectionInfo.hasInternetConnection() ? R.string.chatHint_Server_not_reachable : R.string.chatHint_No_internet_connection;
            _inputField.setHint(hintID);
            _inputField.setEnabled(false);
            _sendButton.setEnabled(false);
            _chatHistoryRecyclerView.setBackgroundColor(ColorHelper.getLightGrayColor());
        }
    }

    /**
     * Shows the prompt at most once per set flag: it needs the flag, an enabled chat and an
     * existing client, and it clears the flag before showing.
     */
    private void promptClientToSendChatIfApplicable()
    {
        if (!App.ShouldPromptClientToSendChat)return;
        if (!_inputField.isEnabled() || !_sendButton.isEnabled()) return; // Chat is disabled.
        if (!App.isExistingClient()) return;

        App.ShouldPromptClientToSendChat = false;

        PopupManager.initialize(getString(R.string.ChatPopup_PromptClientToSendChat_Title),
                getString(R.string.ChatPopup_PromptClientToSendChat_Message),
                null, getString(R.string.OK));
        PopupManager.show(_thisActivity);
    }

    /**
     * Removes every change listener on this ConnectionInfo object, including the one
     * registerConnectionChangeListener added.
     */
    private void unregisterConnectionListener() {
        _connectionInfo.removeAllChangeListeners();
    }

    /**
     * Checks each inserted position; for example, positionStart 10 with itemCount 2 checks
     * positions 10 and 11 and stops at the first received unread message.
     */
    private boolean anyItemInRangeIsReceivedUnreadChat(int positionStart, int itemCount) {
        ChatRecyclerViewAdapter adapter = (ChatRecyclerViewAdapter) _chatHistoryRecyclerView.getAdapter();
        if (adapter == null) {
            Log.e(TAG, "anyItemInRangeIsReceivedUnreadChat(): Error - _chatHistoryRecyclerView is null");
            return false;
        }

        for (int position = positionStart; position < positionStart + itemCount; position++) {
            ChatMessage chatMessage = adapter.getItem(position);
            // A null item is logged and skipped, so the remaining positions are still checked.
            if (chatMessage == null) {
                LogUtil.logError(TAG, _hashCode + "anyItemInRangeIsReceivedUnreadChat(): chatRecyclerViewAdapter.getItem() returned null -- should never happen");
                continue;
            }
            if (ChatUtil.isReceivedUnreadMessage(chatMessage)) return true;
        }
        return false;
    }

    /**
     * Scrolls to the last position, which with stackFromEnd is the newest message.
     */
    private void scrollToBottomOfRecyclerView() {
        if (_chatHistoryRecyclerView.getAdapter() == null) {
            Log.e(TAG, "scrollToBottomOfRecyclerView(): Error - _chatHistoryRecyclerView.getAdapter() returned null");
            return;
        }
        int position = _chatHistoryRecyclerView.getAdapter().getItemCount() - 1;
        _chatHistoryRecyclerView.scrollToPosition(position);
    }

    @Override
    protected void onDestroy() {
        // Tears down both lists before closing Realm, so the chat adapter's Realm-backed listeners
        // are cleared while the instance is still open.
        super.onDestroy();

        try {
            if (_chatHistoryRecyclerView != null) {
                // Each list drops its recycler listener, layout manager, adapter and child views,
                // and its field is set to null.
                _chatHistoryRecyclerView.setRecyclerListener(null);
                _chatHistoryRecyclerView.setLayoutManager(null);
                ChatRecyclerViewAdapter adapter = (ChatRecyclerViewAdapter) _chatHistoryRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.clearListenersAndAdapters();
                    _chatHistoryRecyclerView.setAdapter(null);
                }
                else
                    LogUtil.logError(TAG, _hashCode + "onDestroy(): Error - _chatHistoryRecyclerView.getAdapter() returned null.");

                _chatHistoryRecyclerView.removeAllViews();
                _chatHistoryRecyclerView = null;
            }

            if (_draftAttachmentsRecyclerView != null) {
                _draftAttachmentsRecyclerView.setRecyclerListener(null);
                _draftAttachmentsRecyclerView.setLayoutManager(null);
                ChatDraftAttachmentRecyclerViewAdapter draftAttachmentsAdapter = (ChatDraftAttachmentRecyclerViewAdapter) _draftAttachmentsRecyclerView.getAdapter();
                if (draftAttachmentsAdapter != null) {
                    draftAttachmentsAdapter.clearListeners();
                    _draftAttachmentsRecyclerView.setAdapter(null);
                }
                else
                    LogUtil.logError(TAG, _hashCode + "onDestroy(): Error - _draftAttachmentsRecyclerView.getAdapter() returned null.");

                _draftAttachmentsRecyclerView.removeAllViews();
                _draftAttachmentsRecyclerView = null;
            }

            // Closes the UI thread's Realm opened in onCreate, then drops the send button's click
            // listener.
            _realm.close();
            _sendButton.setOnClickListener(null);
        }
        catch (Exception ex) {
            LogUtil.logException(TAG, _hashCode + "onDestroy(): ERROR - " + ex.getMessage(), ex);
        }
    }

    /**
     * Deletes the temp file of each draft attachment and empties the static draft list; it does
     * nothing when there are no drafts.
     */
    public static void deleteDraftAttachmentFiles() {
        try {
            LogUtil.logInformation(MWLogSubType.Chat, StaticTAG, "deleteDraftAttachmentFiles()");
            if (_attachmentsOfDraftChatMessage != null && _attachmentsOfDraftChatMessage.size() > 0) {
                LogUtil.logInformation(MWLogSubType.Chat, StaticTAG, "deleteDraftAttachmentFiles(): Deleting " + _attachmentsOfDraftChatMessage.size() + " draft attachment files.");
                for (ChatAttachmentDTO attachmentDTO : _attachmentsOfDraftChatMessage) {
                    File file = FileUtil.getTempFileByFilename(attachmentDTO.InternalFilename);
                    if (file.exists()) FileUtil.deleteFile(file);
                }
                _attachmentsOfDraftChatMessage.clear();
            }
        }
        catch(Exception ex) {
            LogUtil.logException(StaticTAG, "deleteDraftAttachmentFiles(): ERROR - " + ex.getMessage(), ex);
        }
    }

    // endregion

    // region "ChatSound" and "AskUrgency" and "AttachOptions" popups
    /**
     * Re-attaches listeners to chat popups (chat notice sound, AskUrgency, and AttachOptions) that are missing them.
     * @param popup Popup object to attach listeners to.
     */
    @Override
    public void addMissingPopupListeners(Popup popup) {
        if (App.LogToConsole) Log.d(TAG, _hashCode + "addMissingPopupListeners(): popup=" + popup);

        try {
            // A popup that PopupManager already has set up is left alone; otherwise it becomes the
            // current popup, and its listeners are chosen by its title.
            if (PopupManager.isInitialized(popup)) return;
            PopupManager.use(popup);

            String title = popup.getTitle();
            // The sound popup needs both the click listener, for previews, and the dismiss
            // listener, to save the choice; the other two popups act only on dismiss.
            if (title != null && title.equals(getString(R.string.ChatPopup_ChatNotificationSound))) {
                popup.setOnClickListener(chatSoundPopup_OnClickListener());
                popup.addOnDismissListener(chatSoundPopup_onDismissListener());
            }
            else if (title != null && title.equals(getString(R.string.ChatPopup_IsYourMessageUrgent))) {
                popup.addOnDismissListener(askUrgencyPopup_OnDismissListener());
            }
            else if (title != null && title.equals(getString(R.string.ChatPopup_AttachOptions))) {
                popup.addOnDismissListener(attachPopup_OnDismissListener());
            }
            else {
                // A title that matches none of the three chat popups gets no listeners.
                LogUtil.logWarning(TAG, _hashCode + "addMissingPopupListeners(): Unexpected Popup with title=" + title);
            }
        }
        catch(Exception ex) {
            LogUtil.logException(TAG, _hashCode + "addMissingPopupListeners(): Error - " + ex.getMessage(), ex);
        }
    }

    // endregion
}
