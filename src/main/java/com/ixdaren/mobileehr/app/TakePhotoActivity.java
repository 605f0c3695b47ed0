/*
 * Lets the user take a photo with the device camera app as the answer to one question in an answer
 * group, then shows it, rotates it in 90-degree steps and returns. onCreate checks the session,
 * reads the group name, question name and optional answer-group ID from the intent, then builds
 * the views. initImageView must run before initRotateButtons because it sets _photoExists. The
 * take-picture button deletes the old temp file and hands the camera app a FileProvider URI.
 * onActivityResult decodes that temp file on a worker thread, saves it as a PNG, stores its URL at
 * the question's saveToLocation or on the answer, and saves the data layer; the Realm opened in
 * onCreate is closed in onDestroy.
 */
package com.ixdaren.mobileehr.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.utilities.ActivityUtil;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.ImageUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PopupManager;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.SessionUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.ixdaren.mobileehr.utilities.URLHelper;

import io.realm.Realm;

import java.io.File;

public class TakePhotoActivity extends AppCompatActivity
{
    /**
     * Log tag built from the runtime class, passed to every LogUtil and Log call here.
     */
    private final String TAG = LogUtil.makeTag(getClass());
    /**
     * Kept so anonymous listener classes can pass the activity itself, since inside them this
     * refers to the listener.
     */
    private final AppCompatActivity _thisActivity = this;
    /**
     * Request code sent with the camera intent; onActivityResult only handles results that carry
     * this same code.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * Opened in onCreate and closed in onDestroy, so it lives as long as the activity.
     */
    private Realm _realm;
    private AnswerGroup _answerGroup;
    private Question _question;
    private ImageButton _rotateLeftButton;
    private ImageButton _rotateRightButton;
    /**
     * True only when the question is named "clientPhoto"; it shows the bottom text and is passed
     * to transformImageIfNeeded after a capture.
     */
    private boolean _isClientPhoto;
    /**
     * Set when initImageView finds a stored image, or after a successful capture; at start-up it
     * decides whether the rotate buttons are shown.
     */
    private boolean _photoExists;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogUtil.logInformation(MWLogSubType.Activity, TAG, "onCreate()");

        try
        {
            // Acquired before the session check, so onDestroy has an instance to close even when
            // the activity leaves early for login.
            _realm = Realm.getDefaultInstance();
            LogUtil.logAppState(TAG, "onCreate()", this);

            // The theme is set before setContentView so the inflated layout uses App.ThemeResID.
            setTheme(App.ThemeResID);
            setContentView(R.layout.activity_take_photo);

            // With no valid session the user is sent to login and nothing else is initialised, so
            // _question and _answerGroup stay null.
            if(!SessionUtil.isValidSession())
            {
                App.gotoLoginActivity(this);
                return;
            }

            // Must run first: every init method below reads _question and _answerGroup from the
            // intent data.
            getDataPassedFromParentActivity();
            initBackground();
            initToolbar();
            // initImageView sets _photoExists, which initRotateButtons reads next, so these two
            // calls must keep this order.
            initImageView();
            initRotateButtons();
            initTakePictureButton();
            initReturnButton();

            // Reads questionName directly, so a null _question (for example, an unknown question
            // name) throws here and is only logged by the catch below.
            _isClientPhoto = _question.questionName.equals("clientPhoto");
            if (_isClientPhoto) {
                showBottomText();
            }
        }
        catch (Exception ex)
        {
            // Failures are logged only; the activity stays open with whatever views were set up
            // before the error.
            LogUtil.logException(TAG, "onCreate(): Error - " + ex.getMessage(), ex);
        }
    }

    /**
     * Resolves the question from the group and question names, then finds the answer group by ID
     * when one was passed, or else by group name.
     */
    private void getDataPassedFromParentActivity()
    {
        Intent intent = getIntent();
        String groupName = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.GroupName");
        String questionName = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.QuestionName");
        _question = QuestionUtility.getQuestionByName(questionName, groupName);
        // -1 is the default when the extra is missing, so -1 means no specific answer group was
        // chosen.
        long answerGroupID = intent.getLongExtra("com.ixdaren.mobileehr.IntentExtra.AnswerGroupID", -1L);
        if (answerGroupID != -1L)
        {
            _answerGroup = QuestionUtility.getAnswerGroupByID(answerGroupID);
        }
        else
        {
            _answerGroup = QuestionUtility.getAnswerGroup(groupName, null);
        }
    }

    private void initBackground()
    {
        // The background view is sized to the screen first, so the scaled-down image is loaded
        // into a view of its final size.
        UIHelper.resizeViewToScreenSize(R.id.TakePhoto_background_imageView, this, false);

        UIHelper.loadScaledDownBackgroundImage(this, R.id.TakePhoto_background_imageView, getTakePhotoBackgroundResourceID());
    }

    /**
     * Picks the blue-theme background only when App.ThemeName is exactly "BlueTheme"; any other
     * theme name gets the default drawable.
     */
    private int getTakePhotoBackgroundResourceID()
    {
        int resourceID;
        if(App.ThemeName.equals(("BlueTheme")))
        {
            resourceID = R.drawable.BlueTheme_TakePhotoBackground;
        }
        else
        {
            resourceID = R.drawable.takePhotoBackground;
        }
        return resourceID;
    }

    /**
     * The toolbar must become the action bar before its title is set and before the home
     * navigation button is added.
     */
    private void initToolbar()
    {
        UIHelper.useToolbarAsActionBar(this);
        UIHelper.setToolbarTitle(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ColorHelper.getPrimaryColor());
        ActivityUtil.addHomeNavButtonToToolbar(toolbar, this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, "onCreateOptionsMenu(): isFinishing() = " + isFinishing());
            // Returning false while the activity is finishing keeps the menu from being shown.
            if(isFinishing())
            {
                return false;
            }
            else
            {
                super.onCreateOptionsMenu(menu);
                return true;
            }
        }
        catch (Exception ex)
        {
            LogUtil.logException(TAG, "onCreateOptionsMenu(): ERROR - " + ex.getMessage(), ex);
        }
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            LogUtil.logInformation(TAG, "onOptionsItemSelected(): item title=" + item.getTitle() + ", Id=" + item.getItemId());
            // The chat item is matched by its title text against R.string.action_chat, not by its
            // item ID.
            if (item.getTitle().toString().equals(getString(R.string.action_chat))) {
                App.gotoChatActivity(this);
                // The activity finishes after starting chat, but the item is still passed to the
                // base class below.
                finish();
            }
            return super.onOptionsItemSelected(item);
        }
        catch (Exception ex)
        {
            LogUtil.logException(TAG, "onOptionsItemSelected(): ERROR - " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Sizes the image view from the screen while keeping the layout's width-to-height ratio, then
     * loads any image already stored for the answer.
     */
    private void initImageView()
    {
        ImageView imageView = (ImageView) findViewById(R.id.TakePhoto_imageView);

        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        if(null != layoutParams)
        {
            // The ratio comes from the layout's declared pixel size; for example, 300 by 200 gives
            // 1.5.
            float aspectRatio = (float)layoutParams.width / (float)layoutParams.height;

            int screenWidthInPixels = DeviceUtil.getAppScreenWidthInPixels(this);
            int screenHeightInPixels = DeviceUtil.getAppScreenHeightInPixels(this);
            // Portrait screens fix the width and landscape screens fix the height. For example,
            // with ratio 1.5 a 1080x1920 screen gives a width of 756 and a height of 504, and a
            // 1920x1080 screen gives a height of 432 and a width of 648.
            if (screenWidthInPixels < screenHeightInPixels)
            {
                layoutParams.width = (int) (screenWidthInPixels * 0.7);
                layoutParams.height = (int) (layoutParams.width / aspectRatio);
            }
            else
            {
                layoutParams.height = (int) (screenHeightInPixels * 0.4);
                layoutParams.width = (int) (layoutParams.height * aspectRatio);
            }
        }
        else
        {
            LogUtil.logWarning(TAG, "initImageView: Warning - layoutParams are null for ImageView in TakePhotoActivity");
        }

        // With no answer or no image URL there is nothing to show, and _photoExists stays false,
        // which keeps the rotate buttons hidden.
        Answer answer = QuestionUtility.getAnswerForQuestion(_question, _answerGroup);
        if (null == answer)
        {
            return;
        }
        String urlString = QuestionUtility.getImageURLForAnswer(answer);
        if (TextUtils.isEmpty(urlString))
        {
            return;
        }

        // Only the file name is taken from the URL; the image is loaded from the local file with
        // that name.
        String filename = URLHelper.getFilenameFromURL(urlString);
        File file = FileUtil.getFileByFilename(filename);
        ImageUtil.loadImageViewFromFileViaGlide(file, imageView);

        // Set even though the local file's existence is not checked here; the rotate handler
        // checks it again before rotating.
        _photoExists = true;
    }

    private void initRotateButtons()
    {
        _rotateLeftButton = (ImageButton) findViewById(R.id.TakePhoto_RotateLeftButton);
        _rotateRightButton = (ImageButton)findViewById(R.id.TakePhoto_RotateRightButton);
        // Both buttons are tinted with the selected-button color and share one listener factory;
        // the factory tells them apart by identity.
        _rotateLeftButton.setColorFilter(ColorHelper.getSelectedButtonBackgroundColor());
        _rotateRightButton.setColorFilter(ColorHelper.getSelectedButtonBackgroundColor());
        _rotateLeftButton.setOnClickListener(makeOnClickListenerForRotateButton(_rotateLeftButton));
        _rotateRightButton.setOnClickListener(makeOnClickListenerForRotateButton(_rotateRightButton));

        if(_photoExists)
        {
            showRotateButtons();
        }
    }

    private void showRotateButtons()
    {
        _rotateLeftButton.setVisibility(View.VISIBLE);
        _rotateRightButton.setVisibility(View.VISIBLE);
    }

    /**
     * The direction is fixed when the listener is made by comparing the given button with
     * _rotateLeftButton, so that field must already be set.
     */
    private View.OnClickListener makeOnClickListenerForRotateButton(ImageButton button)
    {
        final boolean shouldRotateLeft = (button == _rotateLeftButton);
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    LogUtil.logInformation(TAG, "Pressed Rotate" + (shouldRotateLeft ? "Left" : "Right") + " button.");
                    Answer answer = QuestionUtility.getAnswerForQuestion(_question, _answerGroup);
                    // Each missing piece (answer, URL or local file) is logged and ends the click
                    // without any change.
                    if(null == answer)
                    {
                        LogUtil.logWarning(TAG, "Warning - Answer does not exist for QuestionName '" + _question.questionName + "' of group '" + _question.questionGroupObj.groupName + "' - no image to rotate.");
                        return;
                    }
                    String imageURLString = QuestionUtility.getImageURLForAnswer(answer);
                    if(TextUtils.isEmpty(imageURLString))
                    {
                        LogUtil.logWarning(TAG, "Warning - urlString is empty in Answer '" + _question.questionName + "' of group '" + _question.questionGroupObj.groupName +"' - no image to rotate.");
                        return;
                    }
                    String filename = URLHelper.getFilenameFromURL(imageURLString);
                    File file = FileUtil.getFileByFilename(filename);
                    if(!file.exists())
                    {
                        LogUtil.logWarning(TAG, "Warning - File does not exist for filename=" + filename + " - no image to rotate.");
                        return;
                    }
                    // The file is decoded, rotated by -90 degrees for left or 90 for right, and
                    // written back over the same file; a 640x480 image becomes 480x640.
                    Bitmap bitmap = ImageUtil.getBitmapFromFile(file, 0, 0, false);
                    float degrees = (shouldRotateLeft ? -90 : 90);
                    Matrix matrix = new Matrix();
                    matrix.preRotate(degrees);
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    // The source bitmap is freed once the rotated copy exists, because only the
                    // rotated copy is saved.
                    bitmap.recycle();
                    FileUtil.saveBitmapToFile(rotatedBitmap, file);
                    ImageView imageView = (ImageView)findViewById(R.id.TakePhoto_imageView);
                    ImageUtil.loadImageViewFromFileViaGlide(file, imageView);

                    // The file was overwritten in place, so the stored URL is the same as before;
                    // it is set again at saveToLocation, or else the answer is flagged as changed.
                    if(!TextUtils.isEmpty(_question.saveToLocation))
                    {
                        // Clear the value first, then set it again to the rotated image's URL.
                        QuestionUtility.setObjectAtLocation(_question.saveToLocation, "");
                        QuestionUtility.setObjectAtLocation(_question.saveToLocation, imageURLString);
                    }
                    else
                    {
                        answer.changed = true;
                    }
                    // Saves the data layer after either branch above.
                    DataLayerHelper.saveContext();

                    // Refresh the local data file so the rotated image is up to date.
                    if(App.isUnsubmittedNewClient()) {
                        LogUtil.logInformation(TAG, "saving unsubmitted_client data to local file");
                        FileUtil.savePendingDataToFile();
                    }

                    // After a rotation the user can return, so the return button is shown.
                    showReturnButton();
                }
                catch (Exception ex)
                {
                    LogUtil.logException(TAG, "onClick() for _rotate" + (shouldRotateLeft ? "Left" : "Right") + "Button: ERROR - " + ex.getMessage(), ex);
                }
            }
        };
    }

    private void showReturnButton()
    {
        // The null check lets this run even if the layout has no return button.
        Button button = (Button)findViewById(R.id.TakePhoto_ReturnButton);
        if(null != button)
        {
            button.setVisibility(View.VISIBLE);
        }
    }

    private void initTakePictureButton()
    {
        Button takePictureButton = (Button)findViewById(R.id.TakePhoto_TakePictureButton);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)takePictureButton.getLayoutParams();
        if(null != layoutParams)
        {
            float dipWidth = DeviceUtil.getAppScreenWidthInDip(this);
            float dipHeight = DeviceUtil.getAppScreenHeightInDip(this);
            float minDipDimension = Math.min(dipWidth, dipHeight);
            // Screens whose shorter side is under 400 dp get the smaller button; for example,
            // 360x640 dp gives 360, so a 200 px wide button becomes 100 px and its text is halved.
            if(minDipDimension < 400)
            {
                // Halve the button's size, margins and text on small screens.
                layoutParams.width /= 2;
                layoutParams.height /= 2;
                // Margins are halved only when positive, so zero margins are left as they are.
                if(layoutParams.topMargin > 0)
                {
                    layoutParams.topMargin /= 2;
                }
                if (layoutParams.bottomMargin > 0)
                {
                    layoutParams.bottomMargin /= 2;
                }
                float textSize = takePictureButton.getTextSize();
                // getTextSize returns pixels, so the halved size is set back in pixel units.
                takePictureButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize/2.0f);
            }
        }
        else
        {
            LogUtil.logWarning(TAG, "initTakePictureButton: Warning - layoutParams are null for Take Picture button in TakePhotoActivity");
        }
        takePictureButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                takePicturePressed();
            }
        });
    }

    /**
     * Same small-screen rule as the take-picture button: halve the size, any positive margins and
     * the text when the shorter screen side is under 400 dp.
     */
    private void initReturnButton()
    {
        Button button = (Button)findViewById(R.id.TakePhoto_ReturnButton);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)button.getLayoutParams();
        if(null != layoutParams)
        {
            float dipWidth = DeviceUtil.getAppScreenWidthInDip(this);
            float dipHeight = DeviceUtil.getAppScreenHeightInDip(this);
            float minDipDimension = Math.min(dipWidth, dipHeight);
            if(minDipDimension < 400)
            {
                // Halve the button's size, margins and text on small screens.
                layoutParams.width /= 2;
                layoutParams.height /= 2;
                if(layoutParams.topMargin > 0)
                {
                    layoutParams.topMargin /= 2;
                }
                if (layoutParams.bottomMargin > 0)
                {
                    layoutParams.bottomMargin /= 2;
                }
                float textSize = button.getTextSize();
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize/2.0f);
            }
        }
        else
        {
            LogUtil.logWarning(TAG, "initReturnButton: Warning - layoutParams are null for Return button in TakePhotoActivity");
        }
        button.setOnClickListener(makeOnClickListenerForReturnButton());
    }

    private View.OnClickListener makeOnClickListenerForReturnButton()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    LogUtil.logInformation(TAG, "Pressed Return button.");
                    // Closing goes through ActivityUtil.close with the activity reference, since
                    // this inside the listener is the listener itself.
                    ActivityUtil.close(_thisActivity);
                }
                catch (Exception ex)
                {
                    LogUtil.logException(TAG, "onClick() for Return button: ERROR - " + ex.getMessage(), ex);
                }
            }
        };
    }


    /**
     * Only called for the "clientPhoto" question, so the bottom text is hidden for any other
     * question.
     */
    private void showBottomText()
    {
        TextView textView = (TextView)findViewById(R.id.TakePhoto_bottom_textView);
        textView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart()
    {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, "onStart()");
        super.onStart();
    }

    @Override
    protected void onRestart()
    {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, "onRestart()");
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, "onResume()");
        try
        {
            super.onResume();
            // Nothing more is done for an activity that is already finishing.
            if(isFinishing())
            {
                return;
            }
            ChatUtil.chatSyncNeeded();
            // On a device with no camera, a popup is shown, and dismissing it closes this
            // activity, so the user cannot stay on the screen.
            if(!DeviceUtil.hasCamera())
            {
                PopupManager.initialize("", getString(R.string.takePhoto_device_has_no_camera), null, getString(R.string.OK));
                PopupManager.addOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        ActivityUtil.close(_thisActivity);
                    }
                });
                PopupManager.show(_thisActivity);
            }
        }
        catch (Exception ex)
        {
            LogUtil.logException(TAG, "onResume(): ERROR - " + ex.getMessage(), ex);
        }
    }

    @Override
    protected void onPause()
    {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, "onDestroy()");
        try
        {
            super.onDestroy();
            // The instance is null only if Realm.getDefaultInstance threw in onCreate.
            if (null != _realm)
            {
                _realm.close();
            }
        }
        catch (Exception ex)
        {
            LogUtil.logException(TAG, "onDestroy(): ERROR - " + ex.getMessage(), ex);
        }
    }


    /**
     * Clears the shown image, checks that a camera app exists, clears the temp photo file, and
     * starts the camera with a FileProvider URI to that file.
     */
    private void takePicturePressed()
    {
        LogUtil.logInformation(TAG, "takePicturePressed()");
        try
        {
            // Clear the currently displayed image before starting the camera.
            ImageView imageView = (ImageView)findViewById(R.id.TakePhoto_imageView);
            if(null != imageView)
            {
                // The old image is cleared even if the capture later fails or is cancelled, so a
                // cancelled capture leaves the view empty.
                imageView.setImageBitmap(null);
            }

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) == null)
            {
                LogUtil.logInformation(TAG, "takePicturePressed(): No camera app found - picture not taken.");
                displayError("No camera app found - picture not taken.");
                return;
            }

            // Temporarily allow disk access on this thread to remove any previous temp photo file.
            StrictMode.ThreadPolicy savedThreadPolicy = StrictMode.allowThreadDiskReads();
            StrictMode.allowThreadDiskWrites();

            File photoFile = FileUtil.getTempPhotoFile();
            // Deleting an earlier photo means the existence and size checks in onActivityResult
            // only pass for a file the camera app wrote this time.
            if(photoFile.exists())
            {
                FileUtil.deleteFile(photoFile);
            }
            StrictMode.setThreadPolicy(savedThreadPolicy);

            if(App.LogToConsole)
            {
                Log.d(TAG, "takePicturePressed(): tempPhotoFile.getAbsolutePath() =" + photoFile.getAbsolutePath());
                Log.d(TAG, "takePicturePressed(): tempPhotoFile.getCanonicalPath()=" + photoFile.getCanonicalPath());
            }

            Uri photoUri;
            {
                String authorities = getString(R.string.fileprovider_authorities);
                // A content URI from the app's FileProvider authority lets the camera app write
                // into this app's file; the authority string must match the provider's
                // declaration.
                photoUri = FileProvider.getUriForFile(this, authorities, photoFile);
            }

            if(App.LogToConsole)
            {
                Log.d(TAG, "takePicturePressed(): photoUri = " + photoUri.toString() + ", path=" + photoUri.getPath());
            }

            // EXTRA_OUTPUT tells the camera app to write the full image to the temp file instead
            // of returning a small thumbnail in the result intent.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
        catch (Exception ex)
        {
            LogUtil.logException(TAG, "Error occurred attempting to take a picture.", ex);
            displayError("Error occurred attempting to take a picture.  " + ex.getMessage());
        }
    }

    /**
     * Shows the message in the error view if the layout has one; otherwise the message is dropped
     * silently.
     */
    private void displayError(String message)
    {
        TextView errorTextView = (TextView)findViewById(R.id.TakePhoto_error_view);
        if(null != errorTextView)
        {
            errorTextView.setText(message);
            errorTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data)
    {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, "onActivityResult()");
        try
        {
            super.onActivityResult(requestCode, resultCode, data);
            // Results with other request codes are only passed to the base class.
            if (requestCode == REQUEST_IMAGE_CAPTURE)
            {
                // Decoding, saving and data updates run on a new thread; each view change is
                // posted back with runOnUiThread.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if (resultCode == RESULT_OK)
                            {
                                File file = FileUtil.getTempPhotoFile();
                                // A success code alone is not trusted: a missing or zero-length
                                // temp file ends the work with an error message.
                                if(!file.exists())
                                {
                                    LogUtil.logError(TAG, "onActivityResult(): Error - Camera app reported successful image capture, but photo file does not exist at " + file.getAbsolutePath());
                                    runOnUiThread(() -> displayError("Error - Camera app reported successful image capture, but photo file does not exist"));
                                    return;
                                }
                                else if (file.length() == 0)
                                {
                                    LogUtil.logError(TAG, "onActivityResult(): Error - Photo file from camera app is empty - " + file.getAbsolutePath());
                                    runOnUiThread(() -> displayError("Error - Photo file from camera app is empty"));
                                    return;
                                }

                                // The photo is decoded down toward the thumbnail size from
                                // resources, turned into PNG form, and then passed to
                                // transformImageIfNeeded with the source file and the client-photo
                                // flag.
                                int width = (int) UIHelper.getDimension(R.dimen.thumbnail_width);
                                int height = (int) UIHelper.getDimension(R.dimen.thumbnail_height);
                                Bitmap bitmap = ImageUtil.decodeBitmapFromFile(file, width, height);
                                bitmap = ImageUtil.convertBitmapToPNG(bitmap);
                                bitmap = ImageUtil.transformImageIfNeeded(bitmap, file, _isClientPhoto);

                                // Copied to an effectively final variable because the lambda
                                // cannot capture bitmap, which is reassigned above.
                                Bitmap finalBitmap = bitmap;
                                runOnUiThread(() -> {
                                    ((ImageView)findViewById(R.id.TakePhoto_imageView)).setImageBitmap(finalBitmap);
                                });

                                // Creates the answer if none exists yet; a null result is turned
                                // into an exception that the catch below reports.
                                Answer answer = QuestionUtility.getOrCreateAnswerForQuestion(_question, _answerGroup);
                                if(null == answer)
                                {
                                    throw new MEHRException("Answer is null for question '" + _question.questionName + "', AnswerGroup " + _answerGroup.uniqueID);
                                }

                                boolean usesSaveToLocation = !TextUtils.isEmpty(_question.saveToLocation);
                                long uniqueID;
                                // A saveToLocation starting with "Clients." names the file after
                                // the current client's uniqueID; any other saveToLocation, or
                                // none, uses the answer's uniqueID and logs a warning for the
                                // unexpected case.
                                if(usesSaveToLocation)
                                {
                                    if(_question.saveToLocation.startsWith("Clients."))
                                    {
                                        uniqueID = App.CurrentClient.uniqueID;
                                    }
                                    else
                                    {
                                        LogUtil.logWarning(TAG, "onActivityResult(): WARNING - Unexpected saveToLocation '" + _question.saveToLocation + "' for photo.  Using uniqueID from Answer in filename.");
                                        uniqueID = answer.uniqueID;
                                    }
                                }
                                else
                                {
                                    uniqueID = answer.uniqueID;
                                }

                                // For example, practice ID 12 and uniqueID 345 give "12-345.png",
                                // so a retake for the same answer or client overwrites the same
                                // file.
                                String photoFilename = App.getPracticeID() + "-" + uniqueID + ".png";
                                file = FileUtil.getFileByFilename(photoFilename);
                                FileUtil.saveBitmapToFile(bitmap, file);

                                // The URL is built from the new file name, not from the temp file,
                                // which is left in place.
                                String urlString = URLHelper.getImageURL(photoFilename);

                                // The URL goes to saveToLocation when one is set; otherwise it
                                // becomes the answer's thumbnail image and the answer is flagged
                                // as changed.
                                if(usesSaveToLocation)
                                {
                                    // Clear the value first, then set it to the new image's URL.
                                    QuestionUtility.setObjectAtLocation(_question.saveToLocation, "");
                                    QuestionUtility.setObjectAtLocation(_question.saveToLocation, urlString);
                                }
                                else
                                {
                                    answer.setThumbNailImage(urlString);
                                    answer.changed = true;
                                }
                                // Saved before the pending-data file is refreshed, so that file
                                // reflects the new URL.
                                DataLayerHelper.saveContext();

                                // Refresh the local data file so the picture is up to date.
                                if(App.isUnsubmittedNewClient()) {
                                    LogUtil.logInformation(TAG, "saving unsubmitted_client data to local file");
                                    FileUtil.savePendingDataToFile();
                                }
                                // Written on the worker thread; the rotate and return buttons are
                                // then shown on the UI thread.
                                _photoExists = true;

                                runOnUiThread(()-> {
                                    showRotateButtons();
                                    showReturnButton();
                                });
                            }
                            else
                            {
                                // A cancelled or failed capture only logs; no error is shown, and
                                // the image view stays cleared.
                                LogUtil.logError(TAG, "onActivityResult(): Error capturing image via Camera app - Result Code = " + resultCode);
                                File photoFile = FileUtil.getTempPhotoFile();
                                if (App.LogToConsole)
                                {
                                    Log.d(TAG, "onActivityResult(): tempPhotoFile.exists()=" + photoFile.exists() + ", .length()=" + photoFile.length());
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            // Exceptions thrown on the worker thread are caught here, and their
                            // message is posted to the UI thread's error view.
                            LogUtil.logException(TAG, "Error occurred in Runnable of onActivityResult() for requestCode=" + requestCode + ", resultCode=" + resultCode, ex);
                            runOnUiThread(() -> displayError("Error processing the picture - " + ex.getMessage()));
                        }
                    }

                }).start();
            }
        }
        catch (Exception ex)
        {
            // Catches failures from the base call or from starting the thread, which run on the UI
            // thread, so the error view is updated directly.
            LogUtil.logException(TAG, "Error occurred in onActivityResult() for requestCode=" + requestCode + ", resultCode=" + resultCode, ex);
            displayError("Error processing the picture - " + ex.getMessage());
        }
    }


}
