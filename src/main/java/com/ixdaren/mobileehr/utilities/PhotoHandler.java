/*
 * Shows an options popup when a question's thumbnail button is touched, and lets the user view,
 * take, delete or remove that question's photo or document. The options come from the answer's
 * state: its comment, the client photo, its thumbnail, sign-off and whether the tab is read-only.
 * The chosen item reaches handlePhotoAction through the popup's dismiss listener. From
 * MainActivity, navigation is deferred: the target goes into App.ActionAfterSave and
 * App.GotoParams, then MainActivity.save() runs. The two popup fields hold the dialogs last shown.
 * After the activity is recreated, addOnDismissListenerIfPopupIsShowing finds the restored dialogs
 * by tag and rebuilds their listeners from the IDs kept in each popup's extras.
 */
package com.ixdaren.mobileehr.utilities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.app.MainActivity;
import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.components.Popup;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class PhotoHandler
{
    private final String TAG = LogUtil.makeTag(getClass());

    /**
     * Used both to show the dialogs and to look them up again in the FragmentManager after
     * recreation, so a dialog shown under one tag can only be recovered under the same tag.
     */
    private final String PHOTO_OPTIONS_POPUP_TAG = "PhotoOptionsPopup DialogFragment";
    private final String DELETE_CONFIRM_POPUP_TAG = "DeleteConfirmPopup DialogFragment";
    /**
     * The options list ends with this string, and a dismissal with no selection is mapped to it,
     * so it must match R.string.Cancel exactly for the cancel branch to be taken.
     */
    private final String CANCEL_ACTION = App.AppContext.getString(R.string.Cancel);

    /**
     * Held weakly so this handler does not keep the dirty-state owner reachable; get() is
     * null-checked before the dirty flag is set after a delete.
     */
    private final WeakReference<HandlesDirtyState> _dirtyStateHandler;
    private final HandlesError _errorHandler;
    /**
     * Replaced each time a popup is shown or recovered by tag; dismiss listeners read the field at
     * dismiss time, not a captured copy.
     */
    private Popup _photoOptionsPopup;
    private Popup _deleteConfirmPopup;


    /**
     * The error handler is held strongly and is used by every public entry point to report
     * exceptions instead of rethrowing them.
     */
    public PhotoHandler(HandlesDirtyState dirtyStateHandler, HandlesError errorHandler) {
        _dirtyStateHandler = new WeakReference<HandlesDirtyState>(dirtyStateHandler);
        _errorHandler = errorHandler;
    }

    /**
     * Any exception here, including a thumbnail context that is not a FragmentActivity, is caught
     * and passed to the error handler, so callers never see it.
     */
    void photoTouched(ImageButton thumbnailButton, Question question, AnswerGroup photoAnswerGroup, boolean isReadOnlyTab)
    {
        try
        {
            if (App.LogToConsole) Log.d(TAG, "photoTouched()");
            _errorHandler.clearError();
            if (question == null)
                throw new IllegalArgumentException("question cannot be null");
            // With no group given, one is fetched or created under the question's own group name,
            // so the popup's extras always carry a group ID.
            if (photoAnswerGroup == null)
                photoAnswerGroup = QuestionUtility.getOrCreateAnswerGroup(question.questionGroupObj.groupName, null);
            FragmentActivity fragmentActivity = (FragmentActivity)thumbnailButton.getContext();
            Answer photoAnswer = QuestionUtility.getAnswerForQuestion(question, photoAnswerGroup);
            // Sign-off is read from the answer's own group; with no answer it is false.
            boolean isSignedOff = photoAnswer != null && QuestionUtility.isSignedOff(photoAnswer.answerGroupObj);
            ArrayList<String> options = new ArrayList<String>(3);
            // The branch order sets priority: a comment beats the client photo, which beats a
            // thumbnail. For example, an answer with both a comment and a thumbnail offers only
            // View Document and, when editable, Remove Document.
            if (photoAnswer != null && !TextUtils.isEmpty(photoAnswer.getComment())) {
                // There is a comment to view so display at top of options list
                options.add(App.AppContext.getString(R.string.View_Document));
                if (!isSignedOff && !isReadOnlyTab)
                    options.add(App.AppContext.getString(R.string.Remove_Document));
            }
            else if (photoAnswer != null && photoAnswer.questionObj.questionName.equals("clientPhoto")
                    && !TextUtils.isEmpty(App.CurrentClient.getClientPhoto())) {
                // A current client photo can be replaced with Take Photo but is never offered for
                // deletion here.
                if (isReadOnlyTab)
                    options.add(App.AppContext.getString(R.string.View_Photo));
                else
                    options.add(App.AppContext.getString(R.string.Take_Photo));
            }
            else if (photoAnswer != null && !TextUtils.isEmpty(photoAnswer.getThumbNailImage())) {
                options.add(App.AppContext.getString(R.string.View_Photo));
                // When the photo is signed off, the local flag is forced to true. Both the extras
                // and the listener then open View Photo as read-only even on an editable tab.
                if (!isSignedOff && !isReadOnlyTab)
                    options.add(App.AppContext.getString(R.string.Delete_Photo));
                else
                    isReadOnlyTab = true; // Signed-off photo can only be viewed
            }
            else if (!isSignedOff && !isReadOnlyTab) {
                // With no comment, client photo or thumbnail, only Take Photo is offered, and only
                // while the tab is editable and not signed off.
                options.add(App.AppContext.getString(R.string.Take_Photo));
            }
            // Example: a signed-off answer with no comment or image leaves the list empty, so no
            // popup is shown.
            if (options.size() == 0) {
                // Nothing to do
                return;
            }
            // Cancel is appended last, so a shown popup has two or three entries.
            options.add(CANCEL_ACTION);
            String title = App.AppContext.getString(R.string.Photo_Options);
            Bundle extras = new Bundle();
            // Only IDs and the read-only flag go into the extras, which is what
            // addOnDismissListenerToPhotoOptionsPopup reads back after recreation.
            extras.putLong(EXTRA.QuestionID, question.uniqueID);
            if (photoAnswerGroup != null)
                extras.putLong(EXTRA.PhotoAnswerGroupID, photoAnswerGroup.uniqueID);
            if (photoAnswer != null)
                extras.putLong(EXTRA.PhotoAnswerID, photoAnswer.uniqueID);
            extras.putBoolean(EXTRA.IsReadOnlyTab, isReadOnlyTab);
            _photoOptionsPopup = Popup.newInstance(title, options, extras);
            // This listener captures the live objects; the extras are only needed when this
            // listener is lost with a recreated activity.
            _photoOptionsPopup.addOnDismissListener(photoOptionsPopup_OnDismissListener(question, photoAnswerGroup, photoAnswer, isReadOnlyTab, fragmentActivity, thumbnailButton));
            FragmentManager fm = fragmentActivity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Any earlier options popup under the same tag is removed in the same transaction, so
            // at most one is attached.
            DialogFragment oldFragment = (DialogFragment)fm.findFragmentByTag(PHOTO_OPTIONS_POPUP_TAG);
            if (oldFragment != null) {
                ft.remove(oldFragment);
                if (App.LogToConsole) Log.w(TAG, "photoTouched(): Warning - removing old PhotoOptionsPopup DialogFragment");
            }
            // Putting the transaction on the back stack lets a back press pop the popup.
            ft.addToBackStack(null);
            LogUtil.logInformation(TAG, "photoTouched(): Displaying popup, title='" + title + "', names=" + options);
            _photoOptionsPopup.show(ft, PHOTO_OPTIONS_POPUP_TAG);
        }
        catch (Exception ex)
        {
            _errorHandler.handleError("an error occurred handling photo touched event", ex, TAG, "photoTouched()");
        }
    }

    private DialogInterface.OnDismissListener photoOptionsPopup_OnDismissListener(final Question question, final AnswerGroup photoAnswerGroup, final Answer photoAnswer, final boolean isReadOnlyTab, final FragmentActivity fragmentActivity, final ImageButton thumbnailButton) {
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String selectedItem;
                // A popup closed without a choice, for example by back press, is handled as
                // Cancel.
                if (_photoOptionsPopup.DialogSelectedItem != null)
                    selectedItem = _photoOptionsPopup.DialogSelectedItem;
                else
                    selectedItem = CANCEL_ACTION; // No item selected
                handlePhotoAction(selectedItem, question, photoAnswerGroup, photoAnswer, isReadOnlyTab, fragmentActivity, thumbnailButton);
            }
        };
    }

    /**
     * Dispatches by comparing the item text with the localized option strings. Text that matches
     * none of them, other than null, does nothing beyond saving the data context.
     */
    private void handlePhotoAction(String which, Question question, AnswerGroup photoAnswerGroup, Answer photoAnswer, boolean isReadOnlyTab, FragmentActivity fragmentActivity, ImageButton thumbnailButton)
    {
        try {
            if (which == null) {
                LogUtil.logError(TAG, "handlePhotoAction(): Error - action is null");
                return;
            }
            if (App.LogToConsole) Log.d(TAG, "handlePhotoAction(): action=" + which);
            // Pending data changes are saved before any action, including Cancel.
            DataLayerHelper.saveContext();
            if (which.equals(App.AppContext.getString(R.string.Take_Photo))) {
                LogUtil.logInformation(TAG, "take photo pressed");
                _errorHandler.clearError();
                if (fragmentActivity instanceof MainActivity) {
                    // MainActivity reads this action and the parameters below after its save
                    // finishes, so navigation waits until unsaved edits are written.
                    App.ActionAfterSave = App.AfterSaveAction.GOTO_TAKE_PHOTO;
                    App.GotoParams.put("Question", question);
                    App.GotoParams.put("AnswerGroup", photoAnswerGroup);
                    ((MainActivity)fragmentActivity).save();
                } else {
                    LogUtil.logWarning(TAG, "handlePhotoAction(): PhotoHandler was used to perform the Take Photo action from an unexpected Activity.  Consider revising it to save changes first.");
                    // From any other activity the screen opens at once, without the activity-level
                    // save.
                    App.gotoTakePhotoActivity(fragmentActivity, question, photoAnswerGroup);
                }
            }
            else if (which.equals(App.AppContext.getString(R.string.View_Photo))) {
                LogUtil.logInformation(TAG, "view photo pressed");
                if (fragmentActivity instanceof MainActivity) {
                    App.ActionAfterSave = App.AfterSaveAction.GOTO_VIEW_PHOTO;
                    App.GotoParams.put("Question", question);
                    App.GotoParams.put("AnswerGroup", photoAnswerGroup);
                    // The read-only flag may have been forced true for a signed-off photo in
                    // photoTouched.
                    App.GotoParams.put("IsReadOnly", isReadOnlyTab);
                    ((MainActivity)fragmentActivity).save();
                } else {
                    LogUtil.logWarning(TAG, "handlePhotoAction(): PhotoHandler was used to perform the View Photo action from an unexpected Activity.  Consider revising it to save changes first.");
                    App.gotoViewPhotoActivity(question, photoAnswerGroup, isReadOnlyTab, fragmentActivity);
                }
            }
            else if (which.equals(App.AppContext.getString(R.string.Delete_Photo))) {
                LogUtil.logInformation(TAG, "delete photo pressed");
                showDeleteConfirmPopup("Delete \"" + question.text + "\" photo?", App.AppContext.getString(R.string.Delete_Photo), question, photoAnswer, thumbnailButton, fragmentActivity);
            }
            else if (which.equals(App.AppContext.getString(R.string.Remove_Document))) {
                LogUtil.logInformation(TAG, "remove document pressed");
                // The client photo question gets a fixed label; other questions show their own
                // text in the confirmation.
                final String questionText = question.questionName.equals("clientPhoto") ? "Client Photo" : question.text;
                showDeleteConfirmPopup("Delete "+"\"" + questionText + "\" document?", App.AppContext.getString(R.string.Delete_Document), question, photoAnswer, thumbnailButton, fragmentActivity);
            }
            else if (which.equals(App.AppContext.getString(R.string.View_Document))) {
                LogUtil.logInformation(TAG, "view document pressed");
                showDocument(photoAnswerGroup, photoAnswer, fragmentActivity);
            }
            else if (which.equals(CANCEL_ACTION)) {
                LogUtil.logInformation(TAG, "cancel pressed");
            }

        } catch (Exception ex) {
            _errorHandler.handleError("an error occurred processing alert dialog", ex, TAG, "handlePhotoAction()");
        }
    }

    /**
     * photoAnswer must be non-null because its ID is read at once. A null answer throws here, and
     * handlePhotoAction reports it.
     */
    private void showDeleteConfirmPopup(String message, String positiveButtonText, Question question, Answer photoAnswer, ImageButton thumbnailButton, FragmentActivity fragmentActivity)
    {
        Bundle extras = new Bundle();
        extras.putLong(EXTRA.QuestionID, question.uniqueID);
        extras.putLong(EXTRA.PhotoAnswerID, photoAnswer.uniqueID);
        _deleteConfirmPopup = Popup.newInstance(null, message, App.AppContext.getString(R.string.Cancel), positiveButtonText, extras);
        _deleteConfirmPopup.addOnDismissListener(deleteConfirmPopup_OnDismissListener(question, photoAnswer, thumbnailButton));
        LogUtil.logInformation(TAG, "showDeleteConfirmPopup(): Displaying delete confirm popup with message='" + message + "'");
        // Unlike the options popup, this one is shown directly on the fragment manager, with no
        // back-stack entry and no removal of an older dialog.
        _deleteConfirmPopup.show(fragmentActivity.getSupportFragmentManager(), DELETE_CONFIRM_POPUP_TAG);
    }

    private DialogInterface.OnDismissListener deleteConfirmPopup_OnDismissListener(final Question question, final Answer photoAnswer, final ImageButton thumbnailButton)
    {
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The file type is only used in log and error text; it is "document" only when the
                // question name is "document".
                String fileType = (question != null && question.questionName.equals("document")) ? "document" : "photo";
                try {
                    // A positive response means the user pressed the delete button; any other
                    // dismissal only logs a cancel.
                    if (_deleteConfirmPopup.isResponsePositive()) {
                        LogUtil.logInformation(TAG, "onDismiss(): delete " + fileType + " confirmed by user");
                        DataLayerHelper.saveContext();
                        if (photoAnswer == null) {
                            LogUtil.logError(TAG, "onDismiss(): Error - photoAnswer is null - nothing to delete");
                        } else {
                            // A client photo is also stored on the current client, so it is
                            // cleared there before the answer itself is deleted.
                            if (photoAnswer.questionObj.questionName.equals("clientPhoto") && !TextUtils.isEmpty(App.CurrentClient.getClientPhoto())) {
                                App.CurrentClient.setClientPhoto(null); // Delete client-level ClientPhoto
                            }
                            LogUtil.logInformation(TAG, String.format(Locale.US, "deleting %s %s %s", fileType, photoAnswer.questionObj.questionName, photoAnswer.uniqueID));
                            ManagedObjectUtil.deleteAnswer(photoAnswer); // Delete the photo answer
                            // The deletion is saved at once, so it does not wait for a later save.
                            DataLayerHelper.saveContext();
                        }
                        // The thumbnail resets to the choose-document image even when there was no
                        // answer to delete, so the UI shows an empty slot.
                        thumbnailButton.setImageResource(UIHelper.getChooseDocumentDrawable(question));
                        thumbnailButton.setScaleType(ImageView.ScaleType.FIT_XY);
                        final HandlesDirtyState scopedDirtyStateHandler = _dirtyStateHandler.get();
                        // If the dirty-state owner has already been collected, the dirty flag is
                        // silently skipped.
                        if (scopedDirtyStateHandler != null) { scopedDirtyStateHandler.setDirtyState(true); }
                    } else {
                        LogUtil.logInformation(TAG, "onDismiss(): delete " + fileType + " canceled by user");
                    }
                }
                catch (Exception ex)
                {
                    _errorHandler.handleError("an error occurred processing delete "+fileType+" dialog", ex, TAG, "onDismiss()");
                }
            }
        };
    }

    /**
     * clientDataForm is the tapped answer. If the group has no pdfData answer, its comment is
     * parsed as the ID of another answer group, which becomes the target. For example, a comment
     * of "42" opens group 42; if parsing gives null, the original group is kept.
     */
    private void showDocument(AnswerGroup photoAnswerGroup, Answer clientDataForm, FragmentActivity fragmentActivity) {
        if (photoAnswerGroup == null)
            throw new IllegalArgumentException("photoAnswerGroup is null");
        // clientDataForm is dereferenced here without a null check; handlePhotoAction catches any
        // failure.
        LogUtil.logInformation(TAG, "showDocument(): " + photoAnswerGroup.uniqueID + ", " + clientDataForm.questionObj.questionName + ", " + clientDataForm.uniqueID);
        // Get existing "pdfData" answer
        Answer pdfDataAnswer = QuestionUtility.getAnswerForQuestionName("pdfData", photoAnswerGroup, photoAnswerGroup.questionGroupObj.groupName);
        if (pdfDataAnswer == null && !TextUtils.isEmpty(clientDataForm.getComment())) {
            Long pdfAnswerGroupID = JavaUtil.tryParseLong(clientDataForm.getComment());
            if (pdfAnswerGroupID != null) {
                photoAnswerGroup = QuestionUtility.getAnswerGroupByID(pdfAnswerGroupID);
            }
        }
        _errorHandler.clearError();
        if (fragmentActivity instanceof MainActivity) {
            App.ActionAfterSave = App.AfterSaveAction.GOTO_EDIT_PDF;
            App.GotoParams.put("AnswerGroup", photoAnswerGroup);
            ((MainActivity)fragmentActivity).save();
        } else {
            LogUtil.logWarning(TAG, "showDocument(): PhotoHandler was used to perform the View Document action from an unexpected Activity.  Consider revising it to save changes first.");
            App.gotoEditPDFActivity(fragmentActivity, photoAnswerGroup);
        }
    }

    /**
     * Call after the activity is recreated, so dialogs restored by the FragmentManager get
     * listeners again. It does nothing if either field is already set, such as on a handler that
     * has shown a popup. If both dialogs are found, only the options popup gets a listener.
     */
    void addOnDismissListenerIfPopupIsShowing(FragmentActivity fragmentActivity) {
        try
        {
            if (_photoOptionsPopup != null || _deleteConfirmPopup != null) {
                LogUtil.logWarning(TAG, "addOnDismissListenerIfPopupIsShowing(): Warning - Call not expected when _photoOptionsPopup and/or _deleteConfirmPopup is not null");
                return;
            }
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            _photoOptionsPopup = (Popup) fragmentManager.findFragmentByTag(PHOTO_OPTIONS_POPUP_TAG);
            _deleteConfirmPopup = (Popup) fragmentManager.findFragmentByTag(DELETE_CONFIRM_POPUP_TAG);
            // The fields keep whatever was found, so a later call on this handler returns early.
            if (_photoOptionsPopup == null && _deleteConfirmPopup == null)
                return;
            else if (_photoOptionsPopup != null)
                addOnDismissListenerToPhotoOptionsPopup(fragmentActivity);
            else
                addOnDismissListenerToDeleteConfirmPopup(fragmentActivity);
        }
        catch (Exception ex)
        {
            _errorHandler.handleError("Error preparing PhotoHandler popup - " + ex.getMessage(), ex, TAG, "addOnDismissListenerIfPopupIsShowing()");
        }
    }

    /**
     * Old listeners are cleared first, so the rebuilt one is the only listener. Items missing from
     * the extras stay null, and the read-only flag stays false.
     */
    private void addOnDismissListenerToPhotoOptionsPopup(FragmentActivity fragmentActivity) {
        _photoOptionsPopup.clearOnDismissListeners();
        Bundle extras = _photoOptionsPopup.getExtras();
        Question question = null;
        AnswerGroup photoAnswerGroup = null;
        Answer photoAnswer = null;
        boolean isReadOnlyTab = false;
        ImageButton thumbnailButton = null;
        if (extras != null) {
            if (extras.containsKey(EXTRA.QuestionID)) {
                long questionID = extras.getLong(EXTRA.QuestionID);
                question = QuestionUtility.getQuestionByID(questionID);
                // peekDecorView does not create the view; a null decor view throws MEHRException,
                // which the caller reports.
                View decorView = fragmentActivity.getWindow().peekDecorView();
                if (decorView == null)
                    throw new MEHRException("Could not find thumbnailButton - DecorView is null");
                // The thumbnail button is found by a view tag holding the question's ID; the cast
                // fails if that view is not an ImageButton.
                thumbnailButton = (ImageButton) decorView.findViewWithTag(questionID);
            }
            if (extras.containsKey(EXTRA.PhotoAnswerGroupID)) {
                long photoAnswerGroupID = extras.getLong(EXTRA.PhotoAnswerGroupID);
                // Each ID is looked up again in the data layer, so the listener gets fresh objects
                // rather than the originals from before recreation.
                photoAnswerGroup = QuestionUtility.getAnswerGroupByID(photoAnswerGroupID);
            }
            if (extras.containsKey(EXTRA.PhotoAnswerID)) {
                long photoAnswerID = extras.getLong(EXTRA.PhotoAnswerID);
                photoAnswer = QuestionUtility.getAnswerByID(photoAnswerID);
            }
            if (extras.containsKey(EXTRA.IsReadOnlyTab)) {
                isReadOnlyTab = extras.getBoolean(EXTRA.IsReadOnlyTab);
            }
        }
        if (App.LogToConsole) Log.d(TAG, "addOnDismissListenerToPhotoOptionsPopup(): Adding OnDismissListener to " + _photoOptionsPopup);
        _photoOptionsPopup.addOnDismissListener(photoOptionsPopup_OnDismissListener(question, photoAnswerGroup, photoAnswer, isReadOnlyTab, fragmentActivity, thumbnailButton));
    }

    private void addOnDismissListenerToDeleteConfirmPopup(FragmentActivity fragmentActivity) {
        // Mirrors the options-popup restoration, with only the question and answer IDs that
        // showDeleteConfirmPopup stored.
        _deleteConfirmPopup.clearOnDismissListeners();
        Bundle extras = _deleteConfirmPopup.getExtras();
        Question question = null;
        Answer photoAnswer = null;
        ImageButton thumbnailButton = null;
        if (extras != null) {
            if (extras.containsKey(EXTRA.QuestionID)) {
                long questionID = extras.getLong(EXTRA.QuestionID);
                question = QuestionUtility.getQuestionByID(questionID);
                View decorView = fragmentActivity.getWindow().peekDecorView();
                if (decorView == null)
                    throw new MEHRException("Could not find thumbnailButton - DecorView is null");
                // A missing view leaves thumbnailButton null, so a confirmed delete would fail at
                // the image reset and be reported by the listener.
                thumbnailButton = (ImageButton)decorView.findViewWithTag(questionID);
            }
            if (extras.containsKey(EXTRA.PhotoAnswerID)) {
                long photoAnswerID = extras.getLong(EXTRA.PhotoAnswerID);
                photoAnswer = QuestionUtility.getAnswerByID(photoAnswerID);
            }
        }
        if (App.LogToConsole) Log.d(TAG, "addOnDismissListenerToDeleteConfirmPopup(): Adding OnDismissListener to " + _deleteConfirmPopup);
        _deleteConfirmPopup.addOnDismissListener(deleteConfirmPopup_OnDismissListener(question, photoAnswer, thumbnailButton));
    }

    /**
     * Bundle keys shared by the code that writes the extras and the code that reads them back;
     * both sides must use the same constants.
     */
    private static class EXTRA {
        static final String QuestionID = "QuestionID";
        static final String PhotoAnswerGroupID = "PhotoAnswerGroupID";
        static final String PhotoAnswerID = "PhotoAnswerID";
        static final String IsReadOnlyTab = "IsReadOnlyTab";
    }
}
