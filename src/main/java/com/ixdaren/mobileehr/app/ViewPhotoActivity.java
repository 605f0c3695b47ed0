/*
 * Shows one photo file full screen. Opened from chat in editable mode, it shows a temporary image
 * that the user can rotate in 90-degree steps and retitle. Intent extras read in
 * getDataPassedFromParentActivity set _isReadOnly and _isFromChatActivity, and those flags decide
 * the toolbar, the menu items, which file is shown and whether the rotate buttons appear. Rotation
 * runs on a worker thread that overwrites the file, then reloads it into the ImageView on the UI
 * thread; _isRotatingImage keeps a second rotation from starting. Leaving editable chat mode
 * returns the filename, the edited title and a rotated flag as the activity result. A Realm opened
 * in onCreate backs the chat icon and is closed in onDestroy.
 */
package com.ixdaren.mobileehr.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.components.ChatIconDrawable;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.utilities.ActivityUtil;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.ImageUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.ProgressAnimator;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.SessionUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;

import io.realm.Realm;

import java.io.File;

public class ViewPhotoActivity extends AppCompatActivity {

    private final String TAG = LogUtil.makeTag(getClass());

    private final AppCompatActivity _thisActivity = this;

    /**
     * Read-only and from-chat together choose the mode: editable chat mode is !_isReadOnly &&
     * _isFromChatActivity, while editable non-chat mode offers a take-new-photo item instead of
     * rotation.
     */
    private boolean _isReadOnly;
    /**
     * Set on the UI thread when a rotate click starts and cleared only in the UI-thread callback
     * after the worker finishes or fails.
     */
    private boolean _isRotatingImage;
    private String _filename;
    private String _title;
    private boolean _isFromChatActivity;
    private ImageButton _rotateLeftButton;
    private ImageButton _rotateRightButton;

    private ConstraintLayout _viewPhotoForm = null;
    private ProgressAnimator _progressAnimator = null;
    /**
     * Set by the rotation worker after the file is saved and never reset, so it stays true even if
     * the image is rotated back to its start.
     */
    private boolean _wasRotated;
    private Realm _realm;
    private ChatIconDrawable _chatIcon;

    /**
     * Resolved only when a question name extra is passed; otherwise this and _question stay null
     * and are passed on as null to the take-photo activity.
     */
    private AnswerGroup _photoAnswerGroup;
    private Question _question;

    //*****************************************************************************************
    // Activity Lifecycle
    //*****************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logInformation(MWLogSubType.Activity, TAG, "onCreate()");
        try {
            // Open Default Realm instance for the thread
            _realm = Realm.getDefaultInstance();
            setTheme(App.ThemeResID);
            setContentView(R.layout.activity_view_photo);
            // Must run before initToolbar and initImageView, which read _title, _filename and the
            // mode flags set here.
            getDataPassedFromParentActivity();
            initToolbar();
            _isRotatingImage = false;
            _viewPhotoForm = findViewById(R.id.view_photo_form);
            initProgressView();
            initImageView();
            // Rotate buttons are only shown and wired in editable chat mode; in other modes they
            // keep the visibility the layout gives them.
            if (!_isReadOnly && _isFromChatActivity) {
                initRotateButtons();
            }

            if (!SessionUtil.isValidSession()) {
                App.gotoLoginActivity(ViewPhotoActivity.this);
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, "onCreate(): Error - " + ex.getMessage(), ex);
        }
    }

    private void getDataPassedFromParentActivity() {
        Intent intent = getIntent();
        _filename = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.Filename");
        _title = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.Title");
        _isReadOnly = intent.getBooleanExtra("com.ixdaren.mobileehr.IntentExtra.IsReadOnly", false);
        _isFromChatActivity = intent.getBooleanExtra("com.ixdaren.mobileehr.IntentExtra.IsFromChatActivity", false);
        String groupName = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.GroupName");
        String questionName = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.QuestionName");
        if(questionName != null){
            _question = QuestionUtility.getQuestionByName(questionName, groupName);
            // -1 is the default that marks the extra as absent, so an AnswerGroup whose ID really
            // is -1 would be looked up by group name instead.
            long answerGroupID = intent.getLongExtra("com.ixdaren.mobileehr.IntentExtra.AnswerGroupID", -1);
            if(answerGroupID != -1) {
                _photoAnswerGroup = QuestionUtility.getAnswerGroupByID(answerGroupID);
            } else {
                //No AnswerGroup ID was passed, so get the AnswerGroup by group name
                _photoAnswerGroup = QuestionUtility.getAnswerGroup(groupName, null);
            }
        }
    }

    private void initToolbar() {
        UIHelper.useToolbarAsActionBar(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ColorHelper.getPrimaryColor());
        // The label lets the final else skip blanking the action bar title when neither custom
        // title view exists, so some title stays visible.
        titleSetup:
        if (_title != null) {
            // Long titles get a smaller font: a 25-character title is shown at 16, a title of 30
            // or more characters at 14.
            float titleTextSize = _title.length() < 30 ? 16 : 14;
            TextView tvTitle = findViewById(R.id.toolbar_title);
            EditText etTitle = findViewById(R.id.toolbar_editableTitle);
            // In editable chat mode an underlined EditText replaces the plain title;
            // prepareActivityResult later reads the user's edit back from it.
            if (shouldTitleBeEditable() && etTitle != null) {
                etTitle.setTextSize(titleTextSize);
                etTitle.getPaint().setUnderlineText(true);
                etTitle.setText(_title);
                if (tvTitle != null) { tvTitle.setVisibility(View.GONE); }
                etTitle.setVisibility(View.VISIBLE);
            } else if (tvTitle != null) {
                tvTitle.setTextSize(titleTextSize);
                tvTitle.setTextColor(Color.WHITE);
                tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.NORMAL);
                tvTitle.setText(_title);
            } else {
                // No title view available; keep the action bar title as it is
                break titleSetup;
            }
            // Blanks the default action bar title so it is not shown next to the custom title
            // view.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
            }
        }
        if (_isFromChatActivity) {
            // Make toolbar navigation button be a "Back button"
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setNavigationContentDescription(R.string.action_Close);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The result is set before finish() so the calling activity receives the
                    // edited title and rotation flag.
                    if (!_isReadOnly) {
                        prepareActivityResult();
                    }
                    finish();
                }
            });
        } else {
            ActivityUtil.addHomeNavButtonToToolbar(toolbar, this);
        }

        // Built here, before onCreateOptionsMenu, which sets this icon on the chat item.
        if (App.isChatEnabled()) {
            // Initialize Chat icon
            _chatIcon = ChatUtil.initChatIcon(getResources(), _realm);
        }
    }

    private boolean shouldTitleBeEditable() {
        return !_isReadOnly && _isFromChatActivity;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, "onCreateOptionsMenu(): isFinishing() = " + isFinishing());
            if (isFinishing()) { return false; }
            super.onCreateOptionsMenu(menu);

            // A new picture can only be taken in the editable non-chat mode; chat mode offers
            // rotation instead.
            if (!_isReadOnly && !_isFromChatActivity) {
                // Going to let people take a new picture from here
                MenuItem takeNewPicture = menu.add(R.string.action_Take_New_Photo);
                takeNewPicture.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (App.isChatEnabled()) {
                MenuItem chat = menu.add(R.string.action_chat);
                chat.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                chat.setIcon(_chatIcon);
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, "onCreateOptionsMenu(): ERROR - " + ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            LogUtil.logInformation(TAG, "onOptionsItemSelected(): " + item.getTitle() + " was pressed, Id=" + item.getItemId());

            if (item.getTitle().toString().equals(getString(R.string.action_Take_New_Photo))) {
                // The photo-taking screen replaces this one, getting the question and answer group
                // resolved from the intent extras.
                App.gotoTakePhotoActivity(this, _question, _photoAnswerGroup);
                finish();
            } else if (item.getTitle().toString().equals(getString(R.string.action_chat))) {
                // When opened from chat, no new chat screen is started; finishing returns to
                // whatever started this activity.
                if (!_isFromChatActivity) {
                    App.gotoChatActivity(this);
                }
                if (!_isReadOnly) {
                    prepareActivityResult();
                }
                finish();
            }
            // The superclass result is returned even for items handled above; false is returned
            // only after an exception.
            return super.onOptionsItemSelected(item);
        } catch (Exception ex) {
            LogUtil.logException(TAG, "onOptionsItemSelected(): ERROR - " + ex.getMessage(), ex);
        }
        return false;
    }

    private void prepareActivityResult() {
        EditText etTitle = findViewById(R.id.toolbar_editableTitle);
        // Without the editable title view no result is set, so the caller receives Android's
        // default canceled result.
        if (etTitle == null) {
            LogUtil.logWarning(TAG, "prepareActivityResult(): Warning - toolbar_editableTitle view not found - no ActivityResult will be prepared");
            return;
        }
        Intent data = new Intent();
        data.putExtra("com.ixdaren.mobileehr.IntentExtra.Filename", _filename);
        data.putExtra("com.ixdaren.mobileehr.IntentExtra.Title", etTitle.getText().toString());
        // Lets the caller know the temporary file's contents changed on disk.
        data.putExtra("com.ixdaren.mobileehr.IntentExtra.WasRotated", _wasRotated);
        setResult(RESULT_OK, data);
    }

    private void initProgressView() {
        View progressLayout = findViewById(R.id.progress_layout);
        _progressAnimator = new ProgressAnimator(this, null, progressLayout);
        Drawable backgroundDrawable = progressLayout.getBackground();
        final int bgColor = ColorHelper.getProgressPanelBackgroundColor();
        // SRC_IN keeps the background drawable's shape and transparency but replaces its colour
        // with the progress panel colour.
        backgroundDrawable.setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
    }

    private void initImageView() {
        ImageView imageView = findViewById(R.id.ViewPhoto_imageView);
        // Editable chat mode shows the temporary file that rotation overwrites; every other mode
        // shows the saved file. The rotation worker repeats this same choice, so the two must stay
        // in step.
        File photoFile = (_isFromChatActivity && !_isReadOnly) ?
                FileUtil.getTempFileByFilename(_filename) : // Editable temporary image
                FileUtil.getFileByFilename(_filename);  // Saved image
        ImageUtil.loadImageViewFromFileViaGlide(photoFile, imageView);
    }

    private void initRotateButtons() {
        _rotateLeftButton = findViewById(R.id.ViewPhoto_rotateLeftButton);
        _rotateRightButton = findViewById(R.id.ViewPhoto_rotateRightButton);

        _rotateLeftButton.setColorFilter(ColorHelper.getSelectedButtonBackgroundColor());
        _rotateRightButton.setColorFilter(ColorHelper.getSelectedButtonBackgroundColor());

        _rotateLeftButton.setVisibility(View.VISIBLE);
        _rotateRightButton.setVisibility(View.VISIBLE);
        _rotateLeftButton.setOnClickListener(makeOnClickListenerForRotateButton(_rotateLeftButton));
        _rotateRightButton.setOnClickListener(makeOnClickListenerForRotateButton(_rotateRightButton));
    }

    private View.OnClickListener makeOnClickListenerForRotateButton(final ImageButton rotateButton) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One factory serves both buttons; the direction comes from comparing the clicked
                // button with the left-button field.
                final boolean shouldRotateLeft = rotateButton == _rotateLeftButton;
                try {
                    // The check and set both happen on the UI thread, so clicks arriving while a
                    // rotation is running are ignored rather than queued.
                    if (_isRotatingImage) { return; }
                    _isRotatingImage = true;

                    LogUtil.logInformation(TAG,  "Pressed Rotate" + (shouldRotateLeft ? "Left" : "Right") + " button.");
                    showProgressView("Rotating image.");

                    // Rotate and save the image off the UI thread
                    Thread rotateThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                File photoFile = (_isFromChatActivity && !_isReadOnly) ?
                                        FileUtil.getTempFileByFilename(_filename) : // Editable temporary image
                                        FileUtil.getFileByFilename(_filename);  // Saved image
                                Bitmap originalOrientationBitmap = ImageUtil.getBitmapFromFile(photoFile, 0, 0, false);
                                // In Android's Matrix positive degrees turn clockwise on screen,
                                // so left is -90 and right is +90.
                                float degrees = shouldRotateLeft ? -90 : 90;
                                Matrix matrix = new Matrix();
                                matrix.preRotate(degrees);
                                // Applying the rotation matrix swaps the dimensions, e.g. a
                                // 4000x3000 bitmap becomes 3000x4000; filter=true smooths the
                                // resampled pixels.
                                Bitmap rotatedBitmap = Bitmap.createBitmap(originalOrientationBitmap, 0, 0, originalOrientationBitmap.getWidth(), originalOrientationBitmap.getHeight(), matrix, true);
                                // The source bitmap is freed before saving so that two full-size
                                // bitmaps are not held any longer than needed.
                                originalOrientationBitmap.recycle();

                                File photoFileReadyForDisplay = photoFile;
                                // Overwrites the same file in place, so the ImageView reload below
                                // and any later result refer to the rotated image.
                                FileUtil.saveBitmapToFile(rotatedBitmap, photoFile);
                                _wasRotated = true;
                                runOnUiThread(() -> {
                                    // The image is only reloaded if the activity is still alive,
                                    // but the progress view and the rotation flag are reset in
                                    // every case.
                                    if (!_thisActivity.isDestroyed() && !_thisActivity.isFinishing()) {
                                        ImageView imageView = findViewById(R.id.ViewPhoto_imageView);
                                        ImageUtil.loadImageViewFromFileViaGlide(
                                                photoFileReadyForDisplay,
                                                imageView);
                                    }
                                    hideProgressView();
                                    _isRotatingImage = false;
                                });
                            } catch (Exception | OutOfMemoryError ex) {
                                LogUtil.logException(TAG, "Error occurred in Runnable of Rotate button onClick()", ex);
                                runOnUiThread(() -> {
                                    displayError("Error processing the picture - " + ex.getMessage());
                                    hideProgressView();
                                    _isRotatingImage = false;
                                });
                            }
                        }
                    });
                    rotateThread.start();
                } catch (Exception ex) {
                    LogUtil.logException(TAG, "onClick() for _rotate" + (shouldRotateLeft ? "Left" : "Right") + "Button: ERROR - " + ex.getMessage(), ex);
                }
            }
        };
    }

    public void showProgressView(String progressTitle) {
        LogUtil.logInformation(MWLogSubType.Tab, TAG, "showProgressView(): progressTitle=" + progressTitle);
        _progressAnimator.showProgress(true, progressTitle);
    }

    public void hideProgressView() {
        LogUtil.logInformation(MWLogSubType.Tab, TAG, "hideProgressView()");
        _progressAnimator.showProgress(false);
    }

    private void displayError(String errorMsg) {
        TextView errorView = findViewById(R.id.ViewPhoto_error_view);
        // If the layout has no error view, the message only reaches the log written by the caller.
        if (errorView != null) {
            errorView.setText(errorMsg);
            errorView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * These lifecycle overrides only log the transition before deferring to the superclass.
     */
    @Override
    protected void onStart() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, "onStart()");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, "onRestart()");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, "onResume()");
        try {
            super.onResume();
            // No chat sync is requested when the screen is already closing.
            if (isFinishing()) { return; }

            // Sync Chat
            ChatUtil.chatSyncNeeded();
        } catch (Exception ex) {
            LogUtil.logException(TAG, "onResume(): ERROR - " + ex.getMessage(), ex);
        }
    }

    @Override
    protected void onPause() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onStop() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, "onDestroy()");
        try {
            super.onDestroy();

            if (_chatIcon != null) {
                // Detaches the chat icon's badge listener and then closes the Realm obtained in
                // onCreate, the same cleanup order as the icon's creation in reverse.
                _chatIcon.clearBadgeChangeListener();
            }
            if (_realm != null) {
                _realm.close();
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, "onDestroy(): ERROR - " + ex.getMessage(), ex);
        }
    }
}
