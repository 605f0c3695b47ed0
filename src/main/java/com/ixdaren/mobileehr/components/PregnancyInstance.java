/*
 * Shows a dialog for editing one stored pregnancy. The pregnancy's answer group comes from the ID
 * in the arguments. Each time the dialog resumes, onResume rebuilds the content: a fetus-count
 * selector, one FetusView per non-complications child group, and a "PregnancyDetails"
 * complications panel that is present while any fetus group name contains "Birth". Changing the
 * selector adds or removes fetus views from the end, and edits flip a dirty flag through
 * setDirtyState, which ignores calls during loading. Done first checks delivery dates, then saves
 * if dirty, deleting a pregnancy left with no fetus data, and dismisses. Delete asks for
 * confirmation and removes the pregnancy. The host activity must implement HandlesError and
 * HandlesProgress.
 */
package com.ixdaren.mobileehr.components;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.HandlesFetusActions;
import com.ixdaren.mobileehr.common.HandlesProgress;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.communications.Broadcaster;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.dto.Frame;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PopupManager;
import com.ixdaren.mobileehr.utilities.PregnancyUtil;
import com.ixdaren.mobileehr.utilities.QuestionHelper;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.ixdaren.mobileehr.utilities.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog view for modifying a particular pregnancy.
 */
@SuppressWarnings("FieldCanBeLocal")
public class PregnancyInstance
   extends DialogFragment
   implements HandlesDirtyState, HandlesError, HandlesFetusActions {
   //region Constants

   private static final String TAG = LogUtil.makeTag(PregnancyInstance.class);
   /**
    * Bundle keys written by newInstance and read back by loadArguments; both sides must use these
    * same constants.
    */
   private static class Argument {
      static final String PREGNANCY_ANSWER_GROUP_ID = "pregnancyAnswerGroupID";
      static final String PREGNANCY_NUMBER = "pregnancyNumber";
      static final String IS_NEW = "isNew";
   }

   //endregion

   //region Fields

   private final String _hashCode = LogUtil.makeHashCode(this);
   /**
    * Host activity captured in onAttach; it supplies the fragment manager for popups and the
    * context for the complications frame.
    */
   private FragmentActivity _fragmentActivity;
   private HandlesError _parentErrorHandler;
   private HandlesProgress _progressHandler;
   /**
    * Replaced with a new instance in onResume and whenever outcomeChanged tears down the
    * complications view, so whatever it held for an earlier build of that view is dropped.
    */
   private QuestionHelper _helper = new QuestionHelper(this, this);
   private final UIHelper _uiHelper = new UIHelper(this);
   /**
    * Set by loadArguments for new pregnancies and otherwise changed through setDirtyState;
    * closeView and saveLocally write data only when it is true, and save clears it afterwards.
    */
   private boolean _isDirty = false;
   /**
    * True only while loadData runs; setDirtyState and setSelection ignore calls in that window, so
    * filling controls with stored answers is not treated as a user edit.
    */
   private boolean _loading = false;
   private AnswerGroup _pregnancyAnswerGroup;
   private int _pregnancyNumber;
   private TextView _fetusLabel;
   private MWSpinner _fetusCountCombo;
   /**
    * Position plus one is the fetus count: setSelection maps "Twins" to 2, and loadData maps a
    * count of 3 back to "Triplets". It must match the choices string in
    * initNumberOfFetusesSelectionPanel in spelling and order.
    */
   private final String[] _fetusCountValues = { "Single", "Twins", "Triplets", "Quadruplets" };
   /**
    * Number of fetus views on screen; loadFetus increments it and setSelection decrements it while
    * culling, keeping it equal to the size of _fetusViews.
    */
   private int _lastFetusCount;
   private final List<FetusView> _fetusViews = new ArrayList<>();
   /**
    * Non-null while the complications frame is on screen; saveLocally, save and outcomeChanged use
    * it as the sign that complications exist.
    */
   private ViewGroup _pregnancyCommentsView = null;
   private LinearLayout _mainPanel;
   private NestedScrollView _scrollView;
   /**
    * Created lazily by addOnDismissListener; null until the first listener is added.
    */
   private List<DialogInterface.OnDismissListener> _onDismissListeners;
   /**
    * Kept in a field so the listener built by makeDeletePopup_OnDismissListener can read the
    * answer from the popup that was actually shown.
    */
   private Popup _deletePopup = null;

   //endregion

   //region Initialization

   /**
    * Initializes a new instance of the {@link PregnancyInstance} class.
    *
    * @param pregnancyAnswerGroupID The pregnancy's answer group ID.
    * @param pregnancyNumber The pregnancy number (1st, 2nd, 3rd, etc.).
    * @param isNew Indicates whether the pregnancy is new.
    */
   public static PregnancyInstance newInstance(long pregnancyAnswerGroupID, int pregnancyNumber,
                                               boolean isNew) {
      LogUtil.logInformation(MWLogSubType.Activity, TAG, "newInstance()");
      PregnancyInstance fragment = new PregnancyInstance();
      // Values go into the arguments Bundle rather than constructor fields, so the framework can
      // restore them when it recreates the fragment; loadArguments reads them back in
      // onCreateView.
      Bundle args = new Bundle();
      args.putLong(Argument.PREGNANCY_ANSWER_GROUP_ID, pregnancyAnswerGroupID);
      args.putInt(Argument.PREGNANCY_NUMBER, pregnancyNumber);
      args.putBoolean(Argument.IS_NEW, isNew);
      fragment.setArguments(args);
      return fragment;
   }

   //endregion

   //region Events

   @Override
   public void onAttach(Context context) {
      if (App.LogToConsole)
         Log.d(TAG, _hashCode + "onAttach()");
      super.onAttach(context);
      _fragmentActivity = getActivity();
      if (_fragmentActivity == null)
         throw new ActivityNotFoundException("Parent Activity of this DialogFragment was not found");
      // Fails fast if the host cannot receive errors and progress, since handleError, showWarning,
      // clearError, the delete listener and save all call through these references.
      try {
         _parentErrorHandler = (HandlesError)_fragmentActivity;
      }
      catch (ClassCastException e) {
         throw new ClassCastException(_fragmentActivity.toString() + " must implement HandlesError interface");
      }
      try {
         _progressHandler = (HandlesProgress)_fragmentActivity;
      }
      catch (ClassCastException e) {
         throw new ClassCastException(_fragmentActivity.toString() + " must implement HandlesProgress interface");
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreate()");
      super.onCreate(savedInstanceState);
      // Removes the dialog title bar and applies the app theme; setStyle has to run before the
      // dialog is built, which onCreate ensures.
      setStyle(STYLE_NO_TITLE, App.ThemeResID);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreateView()");
      try {
         // Load arguments.
         loadArguments();

         // Display layout.
         View view = inflater.inflate(R.layout.fragment_pregnancy_instance, container, false);

         // Keep header on screen when virtual keyboard appears.
         keepHeaderViewOnScreenWhenVirtualKeyboardAppears();

         // These views are found here because onResume, loadData, loadComplications and
         // scrollToBottom use them, and onCreateView always runs before onResume.
         _scrollView = view.findViewById(R.id.pregnancy_instance_scrollview);
         _mainPanel = view.findViewById(R.id.pregnancy_instance_main_panel);

         // Initialize views.
         initTitle(view);
         initTopButtons(view);

         // Flag GTPAL values for update.
         PregnancyUtil.UpdateGTPAL = true;

         return view;
      }
      catch (Exception e) {
         // On any failure the error is reported and dismissal is posted to the main thread rather
         // than called directly, so it runs after onCreateView has returned; returning null leaves
         // the dialog with no content until then.
         handleError("Error creating pregnancy instance view.", e, TAG, "onCreateView()");
         new Handler().post(new Runnable() {
            @Override
            public void run() {
               LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "calling dismiss() due to exception during onCreateView()");
               dismiss();
            }
         });
         return null;
      }
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onActivityCreated()");
      super.onActivityCreated(savedInstanceState);
   }

   @Override
   public void onViewStateRestored(Bundle savedInstanceState) {
      LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onViewStateRestored()");
      super.onViewStateRestored(savedInstanceState);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onActivityResult()");
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onStart() {
      LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onStart()");
      super.onStart();
   }

   @Override
   public void onResume() {
      // Rebuilds everything from stored data on each resume: all views are removed and the fetus
      // list, count, helper and complications reference are reset, so loadData starts from an
      // empty panel. The selection panel must be added before loadData, which writes into its
      // label and combo.
      try {
         LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onResume(): started");
         super.onResume();

         // Clear fetus views.
         _mainPanel.removeAllViews();
         _fetusViews.clear();
         _lastFetusCount = 0;
         _helper = new QuestionHelper(this, this);
         _pregnancyCommentsView = null;

         // Load fetus data.
         initNumberOfFetusesSelectionPanel();
         loadData();
      }
      catch (Exception e) {
         handleError("Error displaying past pregnancy instance", e, TAG, _hashCode + "onResume()");
         // If the rebuild fails, closeView still saves pending edits when dirty before dismissing.
         closeView();
      }
      finally {
         LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onResume(): finished");
      }
   }

   @Override
   public void onPause() {
      LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onPause()");
      super.onPause();
   }

   @Override
   public void onStop() {
      LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onStop()");
      super.onStop();
   }

   @Override
   public void onDestroyView() {
      LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onDestroyView()");
      super.onDestroyView();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onSaveInstanceState()");
      super.onSaveInstanceState(outState);
      // Writes pending edits without running save's empty-pregnancy deletion, so changes survive
      // if the activity is stopped or killed; it does nothing when the flag is clear.
      saveLocally();
   }

   @Override
   public void onDestroy() {
      LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onDestroy()");
      super.onDestroy();
   }

   @Override
   public void onDetach() {
      if (App.LogToConsole)
         Log.d(TAG, _hashCode + "onDetach()");
      super.onDetach();
   }

   //endregion

   //region Private Methods

   /**
    * Loads the arguments passed to this fragment.
    */
   private void loadArguments() {
      // Throws when the fragment was not created through newInstance, since there would be no ID
      // or number to load.
      if (getArguments() == null)
         throw new RuntimeException("getArguments() returned null");
      long pregnancyAnswerGroupID = getArguments().getLong(Argument.PREGNANCY_ANSWER_GROUP_ID);
      // Later methods dereference this group with no null check, so the ID must refer to an
      // existing answer group.
      _pregnancyAnswerGroup = QuestionUtility.getAnswerGroupByID(pregnancyAnswerGroupID);
      _pregnancyNumber = getArguments().getInt(Argument.PREGNANCY_NUMBER);
      boolean isNew = getArguments().getBoolean(Argument.IS_NEW);
      if (isNew)
         _isDirty = true;  // Pregnancy never existed - force the original creation to be saved.
      LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "loadArguments(): pregnancyAnswerGroupID=" +
         pregnancyAnswerGroupID + ", _pregnancyNumber=" + _pregnancyNumber + ", isNew=" + isNew);
   }

   /**
    * Keeps the header on screen when the virtual keyboard appears.
    */
   private void keepHeaderViewOnScreenWhenVirtualKeyboardAppears() {
      // Resizing the window instead of panning it keeps the top of the layout visible while the
      // keyboard is open. getDialog() must already exist here, which holds for a DialogFragment by
      // onCreateView.
      Window window = getDialog().getWindow();
      if (window == null) {
         LogUtil.logWarning(TAG, _hashCode + "keepHeaderViewOnScreenWhenVirtualKeyboardAppears(): WARNING - Could not set soft input mode because dialog's window is null");
      }
      else {
         window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      }
   }

   /**
    * Initializes the title view.
    *
    * @param view The root view.
    */
   private void initTitle(View view) {
      // For example, if getNumberString turns 3 into "3rd", the title reads "3rd Pregnancy".
      String pregnancyNumberString = Util.getNumberString(_pregnancyNumber);
      TextView titleLabel = view.findViewById(R.id.pregnancy_instance_title);
      titleLabel.setText(String.format("%s Pregnancy", pregnancyNumberString));
   }

   /**
    * Initializes the Done and Delete buttons.
    *
    * @param view The root view.
    */
   private void initTopButtons(View view) {
      // Initialize Done button.
      Button doneButton = view.findViewById(R.id.pregnancy_instance_doneButton);
      UIHelper.changeToUnselectedAppearance(doneButton);
      doneButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Done closes only after every fetus passes the delivery-date check; when the check
            // fails, canCloseView has already shown a popup and the dialog stays open.
            if (canCloseView())
               closeView();
            else
               LogUtil.logInformation(TAG, _hashCode + "onClick() of Done button: canCloseView() returned false");
         }
      });

      // Initialize Delete button.
      Button deleteButton = view.findViewById(R.id.pregnancy_instance_deleteButton);
      UIHelper.changeToUnselectedAppearance(deleteButton);
      deleteButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Display popup asking user to confirm/cancel deletion.
            _deletePopup = Popup.newInstance(getString(R.string.Warning),
               getString(R.string.DeletePopup_confirm_delete_pregnancy),
               getString(R.string.Cancel), getString(R.string.Yes));
            // Nothing is deleted here; the dismiss listener does the deletion once the popup
            // closes and the response is positive.
            _deletePopup.addOnDismissListener(makeDeletePopup_OnDismissListener());
            LogUtil.logInformation(TAG, ": Delete button clicked.  Displaying popup, title='" +
               _deletePopup.getTitle() + "', message='" + _deletePopup.getMessage() + "'");
            _deletePopup.show(_fragmentActivity.getSupportFragmentManager(), "DeletePopup DialogFragment");
         }
      });
   }

   /**
    * Closes this dialog view, saving it first if dirty.
    */
   private void closeView() {
      LogUtil.logInformation(TAG, _hashCode + "closeView()");
      // The app-wide after-save action is set before save runs so it is in place when saving
      // completes. dismiss runs even if save fails, because save catches and reports its own
      // exceptions.
      if (_isDirty) {
         App.ActionAfterSave = App.AfterSaveAction.RELOAD_PAGE;
         save();
      }
      dismiss();
   }

   /**
    * Initializes the panel for selection of the number of fetuses.
    */
   private void initNumberOfFetusesSelectionPanel() {
      final String FETUS_COUNT_QUESTION_NAME = "number of fetuses";
      final String FETUS_COUNT_QUESTION_GROUP_NAME = "Pregnancy";
      try {
         // Add panel.
         FlowLayout panel = new FlowLayout(getContext());
         panel.setTag("selectionPanel");
         // Add label.
         String text = String.format("%s 1st Pregnancy", getNumberOfFetusesPhrase());
         // The label starts in a 241 by 21 dip frame and is made taller only when its measured
         // height exceeds 21, for example when the phrase wraps. Its "1st Pregnancy" text is a
         // placeholder that loadData overwrites with the real number.
         Frame frame = new Frame(0, 0, 241, 21);
         _fetusLabel = UIHelper.createLabel(text, frame, panel, 16, ColorHelper.getHeading1Color());
         _fetusLabel.setTypeface(Typeface.DEFAULT_BOLD);
         float measuredHeight = UIHelper.getMeasuredHeightInDip(_fetusLabel);
         if (measuredHeight > 21)
            UIHelper.setLayoutHeightInDip(_fetusLabel, measuredHeight);
         // Add combo.
         String choices = "Single,Twins,Triplets,Quadruplets";
         // The combo is bound to the "number of fetuses" question in the "Pregnancy" group, and
         // its selections reach setSelection, which converts the text back to a count.
         Question question = QuestionUtility.getQuestionByName(FETUS_COUNT_QUESTION_NAME, FETUS_COUNT_QUESTION_GROUP_NAME);
         _fetusCountCombo = _uiHelper.createCombo(panel, 0, 0, 110, 30, choices, question, false, null);
         float measuredHeight2 = UIHelper.getMeasuredHeightInDip(_fetusCountCombo);
         // Like the label, the combo keeps its 30 dip height unless it measures taller.
         if (measuredHeight2 > 30)
            UIHelper.setLayoutHeightInDip(_fetusCountCombo, measuredHeight2);
         // Add panel to main panel.
         _mainPanel.addView(panel);
         UIHelper.setLayoutMarginsInDip(panel, 8, 8, 8, 8);
      }
      catch (Exception e) {
         // Failures are logged and not rethrown, so onResume continues to loadData.
         LogUtil.logException(TAG, "initNumberOfFetusesSelectionPanel(): Error - " + e.getMessage(), e);
      }
   }

   /**
    * Returns true if the view may be closed; otherwise false and displays a warning.
    * @return True if the view may be closed; otherwise false and displays a warning.
    */
   private boolean canCloseView() {
      // An empty list always allows closing. Otherwise each fetus with an answer group is checked,
      // and the first one missing a delivery date stops the loop, shows a popup naming that
      // fetus's label and returns false. A fetus whose group lacks the "date of delivery" question
      // is skipped with a warning rather than blocking the close.
      LogUtil.logInformation(TAG, _hashCode + "canCloseView(): Closing pregnancy view");
      final String DATE_OF_DELIVERY_QUESTION_NAME = "date of delivery";
      // For each fetus...
      if (_fetusViews.isEmpty())
         return true;
      for (FetusView fetusView : _fetusViews) {
         if (fetusView.Fetus == null)
            // A fetus view may not have an answer group yet.
            continue;
         // Validate that date of delivery exists.
         String questionGroupName = fetusView.Fetus.questionGroupObj.groupName;
         Question question = QuestionUtility.getQuestionByName(DATE_OF_DELIVERY_QUESTION_NAME, questionGroupName);
         if (question == null) {
            LogUtil.logWarning(TAG, _hashCode + "canCloseView(): WARNING - Question does not exist for questionName='" +
               DATE_OF_DELIVERY_QUESTION_NAME + "' in group '" + questionGroupName + "'");
            continue;
         }
         if (fetusView.isMissingRequiredDate(DATE_OF_DELIVERY_QUESTION_NAME, questionGroupName)) {
            PopupManager.initialize("Date Required", "A valid " + question.text +
               " is required in " + fetusView.FetusLabel.getText() + ".", null, "OK");
            PopupManager.show(_fragmentActivity);
            return false;
         }
      }
      return true;
   }

   /**
    * Creates a on-dismiss listener for the delete popup.
    *
    * @return The delete popup's on-dismiss listener.
    */
   private DialogInterface.OnDismissListener makeDeletePopup_OnDismissListener() {
      return new DialogInterface.OnDismissListener() {
         @Override
         public void onDismiss(DialogInterface dialogInterface) {
            try {
               // Runs on every dismissal of the popup, Cancel included; only a positive response
               // deletes. The group is removed, the context saved, a page reload broadcast and
               // this dialog dismissed directly, so closeView's save never runs for a deleted
               // pregnancy.
               if (_deletePopup.isResponsePositive()) {
                  LogUtil.logInformation(MWLogSubType.Tab, TAG, "Deleting pregnancy instance " + _pregnancyAnswerGroup.uniqueID);
                  ManagedObjectContext.deleteAnswerGroup(_pregnancyAnswerGroup);
                  DataLayerHelper.saveContext();
                  Broadcaster.sendReloadPageBroadcast();
                  dismiss();
               }
            }
            catch (Exception e) {
               // Errors go straight to the activity's handler, so unlike this class's handleError
               // no toast is shown.
               _parentErrorHandler.handleError("Error handling delete request", e, TAG, _hashCode + "makeDeletePopup_OnDismissListener()");
            }
         }
      };
   }

   /**
    * Saves this pregnancy instance locally.
    */
   private void saveLocally() {
      try {
         LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "saveLocally()");
         // Unlike save, this neither deletes an empty pregnancy nor clears the dirty flag, so a
         // later closeView still performs the full save.
         if (!_isDirty)
            return;
         LogUtil.logInformation(TAG, _hashCode + "saveLocally(): saving pregnancy " + _pregnancyAnswerGroup.uniqueID);
         // Save fetuses.
         for (FetusView view : _fetusViews)
            view.saveLocally();
         // Save complications, if any.
         if (_pregnancyCommentsView != null)
            _helper.saveQuestionGroupData("PregnancyDetails", _pregnancyAnswerGroup, null);
         // Save context.
         DataLayerHelper.saveContext();
      }
      catch (Exception e) {
         handleError("Error saving pregnancy instance", e, TAG, _hashCode + "saveLocally()");
      }
   }

   /**
    * Saves this pregnancy instance, deleting it if it holds no fetus data.
    */
   private void save() {
      try {
         LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "save()");
         if (_isDirty) {
            LogUtil.logInformation(TAG, _hashCode + "save(): saving pregnancy " + _pregnancyAnswerGroup.uniqueID);
            DataLayerHelper.saveNextLoginActivity("MainActivity");
            // Save fetuses.
            for (FetusView view : _fetusViews)
               view.save();
            // Treats the pregnancy as empty when it has no child groups, or when its only child is
            // the complications group: getComplicationsGroup scans every child, so with a size of
            // 1 a non-null result means that child is "PregnancyDetails". Example: complications
            // alone gives size 1 and the pregnancy is deleted; one fetus plus complications gives
            // size 2, so it is kept and complications are saved.
            if ((_pregnancyAnswerGroup.answerGroups.size() == 0) || ((_pregnancyAnswerGroup.answerGroups.size() == 1) && (getComplicationsGroup() != null))) {
               // Pregnancy has no fetus data - delete it.
               ManagedObjectContext.deleteAnswerGroup(_pregnancyAnswerGroup);
               LogUtil.logInformation(TAG, _hashCode + "save(): deleting pregnancy " + _pregnancyAnswerGroup.uniqueID);
            }
            else {
               // Save complications, if any.
               if (_pregnancyCommentsView != null)
                  _helper.saveQuestionGroupData("PregnancyDetails", _pregnancyAnswerGroup, null);
            }
            // Save context.
            DataLayerHelper.saveContext();
         }
         // Runs whether or not the pregnancy was dirty, receiving the flag and the progress
         // handler; the dirty flag is then cleared even when nothing was written.
         DataLayerHelper.saveImpl(_isDirty, _progressHandler, this);
         setDirtyState(false);
      }
      catch (Exception e) {
         handleError("Error saving pregnancy instance", e, TAG, _hashCode + "save()");
      }
   }

   /**
    * Loads fetus data.
    */
   private void loadData() {
      LogUtil.logInformation(TAG, _hashCode + "loadData(): _pregnancyNumber=" + _pregnancyNumber);
      // Blocks setDirtyState and setSelection while stored answers are pushed into controls; it
      // must be reset at the end or later edits would be ignored.
      _loading = true;
      boolean foundBirthGroup = false;
      // For each fetus...
      for (AnswerGroup fetus : _pregnancyAnswerGroup.answerGroups) {
         if (fetus.questionGroupObj.groupName.equals("PregnancyDetails"))
            continue;  // Disregard question group that is separate for the pregnancy (e.g. Complications) and is NOT for a fetus
         // Load fetus.
         loadFetus(fetus);
         // Check if this fetus is the birth instance.
         if (fetus.questionGroupObj.groupName.contains("Birth"))
            foundBirthGroup = true;
      }
      // Load a fetus if this pregnancy does not have one.
      if (_lastFetusCount == 0)
         loadFetus(null);
      // Show pregnancy (generic, not fetus-specific) complications question group.
      if (foundBirthGroup)
         loadComplications(_pregnancyAnswerGroup, false);
      // Show pregnancy number in label.
      String pregnancyNumberString = Util.getNumberString(_pregnancyNumber);
      String numberOfBirthsString = getNumberOfFetusesPhrase();
      // For example, with getNumberString giving "2nd", the label reads "# of Fetuses in 2nd
      // Pregnancy".
      _fetusLabel.setText(String.format("%s %s Pregnancy", numberOfBirthsString, pregnancyNumberString));
      // Set dialog title.
      getDialog().setTitle("PregnancyInstance");
      // Display the fetus count.
      String numOfBabies = (_lastFetusCount > _fetusCountValues.length ? "Many" : _fetusCountValues[_lastFetusCount - 1]);
      // The count is at least 1 here, because an empty fetus view is added when none loaded, so
      // the index count minus one is valid. Counts above four show "Many": 2 gives "Twins", 5
      // gives "Many".
      UIHelper.setComboValue(_fetusCountCombo, numOfBabies);
      if (_pregnancyAnswerGroup.answerGroups == null || _pregnancyAnswerGroup.answerGroups.size() == 0) {
         setDirtyState(true);
      }
      else {
         setDirtyState(false);
      }
      _loading = false;
   }

   /**
    * Gets and formats number of fetuses phrase.
    * @return number of fetuses phrase formatted according to country
    */
   private String getNumberOfFetusesPhrase() {
      // When App.isPracticeAustralia2() or App.IsNewZealand is true the phrase says "babies"; in
      // every other case it says "Fetuses".
      if (App.isPracticeAustralia2() || App.IsNewZealand) {
         return "# of babies in";
      }
      return "# of Fetuses in";
   }

   /**
    * Loads a fetus.
    *
    * @param fetus The fetus.
    */
   private void loadFetus(AnswerGroup fetus) {
      final String TAG_METHOD = "loadFetus()";
      LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + TAG_METHOD + ": fetus number=" + (_lastFetusCount + 1) + ", fetus=" + fetus);
      // Add fetus.
      FetusView fetusView = new FetusView(this, this, this, getContext());
      // A null fetus gives a view with no answer group yet; canCloseView and outcomeChanged skip
      // such views.
      fetusView.Fetus = fetus;
      fetusView.Pregnancy = _pregnancyAnswerGroup;
      // FetusNumber is 1-based and is taken before the count is incremented, so the first fetus is
      // 1 and the third is 3.
      fetusView.FetusNumber = _lastFetusCount + 1;
      _fetusViews.add(fetusView);
      // The view is placed in the list and the panel before its own loadData runs, and is appended
      // after anything already in the main panel, including the complications frame.
      _mainPanel.addView(fetusView);
      // Update last fetus count.
      _lastFetusCount++;
      // Load fetus data.
      fetusView.loadData();
   }

   //endregion

   //region Public Methods

   /**
    * Adds a listener to the dismiss event of this dialog view.
    *
    * @param listener The listener to add.
    */
   public void addOnDismissListener(DialogInterface.OnDismissListener listener) {
      if (_onDismissListeners == null)
         _onDismissListeners = new ArrayList<>();
      // Listeners are kept in the order added and may include duplicates.
      _onDismissListeners.add(listener);
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      // The base dismissal runs first, then every registered listener is called with the same
      // dialog interface in the order it was added.
      super.onDismiss(dialog);
      if (_onDismissListeners != null) {
         for (DialogInterface.OnDismissListener listener : _onDismissListeners)
            listener.onDismiss(dialog);
      }
   }

   //endregion

   //region HandlesDirtyState Implementation

   @Override
   public void setDirtyState(boolean dirtyState) {
      // Ignored while loadData runs; otherwise it logs and stores the value only when it actually
      // changes.
      if (!_loading) {
         if (_isDirty != dirtyState) {
            LogUtil.logInformation(TAG, _hashCode + "setDirtyState(): dirtyState=" + dirtyState);
            _isDirty = dirtyState;
         }
      }
   }

   //endregion

   //region HandlesQuestionViewActions Implementation

   @Override
   public void questionButtonWasPressed(View question, Question questionObj) {
      // Do nothing.
   }

   @Override
   public boolean stepperPressed(View elementView) {
      // Refused while the helper is loading answers. When the control's question has children in
      // either child list, the helper is asked to rearrange the question layout.
      if (_helper.isLoading())
         return false;
      Question question = _helper.getQuestionForControl(elementView);
      if ((question != null) && (question.childQuestions.size() > 0 || question.childQuestions2.size()> 0))
         _helper.triggerRearrange();
      return true;
   }

   @Override
   public void setSelection(String text, View elementView) {
      // Ignore multi-select combos, identified by their tag.
      if (MultiSelectHelper.class.toString().equals(elementView.getTag()))
         return;
      // Ignore events during loading of an entity.
      if (_helper.isLoading() || _loading)
         return;
      // Find the text in fetus count values.
      int newFetusCount = 0;
      // The fetus count is the 1-based position of the selected text in _fetusCountValues; text
      // not found leaves it at 0.
      for (int i = 0; i < _fetusCountValues.length; i++) {
         if (_fetusCountValues[i].equals(text)) {
            newFetusCount = i + 1;
            break;
         }
      }
      // Example: going from 3 fetuses to "Single" gives 1, so two views are taken from the end,
      // their answer groups deleted, the views detached and the count lowered to 1.
      if (newFetusCount < _lastFetusCount) {
         // Remove fetuses from the end.
         int fetusesToCull = _lastFetusCount - newFetusCount;
         for (int i = 0; i < fetusesToCull; i++) {
            FetusView fetusToDelete = _fetusViews.get(_fetusViews.size() - 1);
            ManagedObjectContext.deleteAnswerGroup(fetusToDelete.Fetus);
            UIHelper.removeFromParent(fetusToDelete);
            _fetusViews.remove(fetusToDelete);
            _lastFetusCount--;
         }
      }
      else if (newFetusCount > _lastFetusCount) {
         // Add more fetuses to the end.
         int fetusesToAdd = newFetusCount - _lastFetusCount;
         // Example: going from "Single" to "Triplets" adds two empty fetus views numbered 2 and 3,
         // then scrolls so the new ones come into view.
         for (int i = 0; i < fetusesToAdd; i++)
            loadFetus(null);
         scrollToBottom();
      }
   }

   private void scrollToBottom() {
      if (App.LogToConsole)
         Log.d(TAG, _hashCode + "scrollToBottom()");
      // Posted so the scroll runs after the new views are laid out and the panel's height includes
      // them.
      new Handler().post(new Runnable() {
         @Override
         public void run() {
            _scrollView.scrollTo(0, _mainPanel.getHeight());
         }
      });
   }

   @Override
   public boolean yesNoPressed(View elementView) {
      // Refuses the press while the helper is loading answers.
      return (!_helper.isLoading());
   }

   @Override
   public boolean yesNoPressedCompleted(SegmentedControl segmentedControl) { return true; }

   @Override
   public void dateChanged(DateTimeTextPicker dateElement) {
      // Same rearrange rule as stepperPressed, but applied even while the helper is loading.
      Question question = _helper.getQuestionForControl(dateElement);
      if ((question != null) && (question.childQuestions.size() > 0 || question.childQuestions2.size()> 0))
         _helper.triggerRearrange();
   }

   //endregion

   //region HandlesError Implementation

   @Override
   public void handleError(String message, Exception e, String className, String methodName) {
      // Forwards to the host activity and also shows the message as a long toast in this
      // fragment's context.
      _parentErrorHandler.handleError(message, e, className, methodName);
      Context ctx = getContext();
      Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
   }

   @Override
   public void showWarning(String message) {
      // Like handleError, this warns through the activity and also shows a toast.
      _parentErrorHandler.showWarning(message);
      Context ctx = getContext();
      Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
   }

   @Override
   public void clearError() {
      // Only forwards; no toast is shown when clearing.
      _parentErrorHandler.clearError();
   }

   //endregion

   //region HandlesFetusActions Implementation

   @Override
   public void outcomeChanged() {
      LogUtil.logInformation(TAG, _hashCode + "outcomeChanged()");
      boolean hasLiveOrStillBirth = false;
      // Any fetus view whose group name contains "Birth" makes the complications panel necessary;
      // views with no group yet are skipped.
      if (!_fetusViews.isEmpty()) {
         for (FetusView fetus : _fetusViews) {
            if (fetus.Fetus == null)
               // A fetus view may not have an answer group yet.
               continue;
            if (fetus.Fetus.questionGroupObj.groupName.contains("Birth")) {
               hasLiveOrStillBirth = true;
               break;
            }
         }
      }
      LogUtil.logInformation(TAG, _hashCode + "outcomeChanged(): hasLiveOrStillBirth=" + hasLiveOrStillBirth);
      // Calling loadComplications with false does nothing when the panel already exists, so
      // repeated outcome changes do not duplicate it.
      if (hasLiveOrStillBirth)
         // Must display complications view.
         loadComplications(_pregnancyAnswerGroup, false);
      else if (_pregnancyCommentsView != null) {
         // Must destroy complications view because pregnancy does not have one or more live or still birth.
         AnswerGroup complications = getComplicationsGroup();
         // When no birth remains, the stored complications answers are deleted along with the
         // frame, and the helper is replaced. A later birth outcome therefore builds a new, empty
         // panel.
         if (complications != null)
            ManagedObjectContext.deleteAnswerGroup(complications);
         UIHelper.removeFromParent(_pregnancyCommentsView);
         _helper = new QuestionHelper(this, this);
         _pregnancyCommentsView = null;
      }
      // Re-measures the main panel after views may have been added or removed.
      _mainPanel.requestLayout();
   }

   //endregion

   //region Complications

   /**
    * Gets the complication question group's answer group.
    *
    * @return The complication group's answer group.
    */
   private AnswerGroup getComplicationsGroup() {
      // Returns the first child named "PregnancyDetails", or null when the pregnancy has none.
      for (AnswerGroup group : _pregnancyAnswerGroup.answerGroups) {
         if (group.questionGroupObj.groupName.equals("PregnancyDetails"))
            return group;
      }
      return null;
   }

   /**
    * Loads the complications for this pregnancy - questions about the pregnancy that are independent from any particular
    * fetus.
    *
    * @param pregnancyAnswerGroup The pregnancy's answer group.
    * @param rearrange True to rearrange the existing complications view; otherwise false.
    */
   private void loadComplications(AnswerGroup pregnancyAnswerGroup, boolean rearrange) {
      // With rearrange false an existing panel is left untouched; only a rearrange rebuilds it.
      if (_pregnancyCommentsView != null) {
         if (!rearrange)
            return;
      }
      float density = getResources().getDisplayMetrics().density;
      float horizontalPadding = getResources().getDimension(R.dimen.activity_horizontal_margin);
      float margin = 4;
      int marginPx = UIHelper.dipToPixels(margin);
      // Width in dip is the screen width minus the activity margin on both sides, converted from
      // pixels by density, and a 4 dip margin on both sides. Example: a 400 dip screen with a 32
      // px margin at density 2 gives 16 dip, so 400 − (32 + 8) = 360 dip.
      float panelWidth = (DeviceUtil.getAppScreenWidthInDip(getContext()) - (((horizontalPadding / density) * 2) + (margin * 2)));
      ViewGroup questionsGroup;
      if (rearrange) {
         _pregnancyCommentsView.removeAllViews();
         // Rearranging clears the frame and asks the helper to rebuild the existing group view at
         // the new width.
         questionsGroup = _helper.rearrangeQuestionGroupView("PregnancyDetails", panelWidth, pregnancyAnswerGroup, getContext());
      }
      else {
         // The question group view is built before the frame exists; its saved answers are loaded
         // after the frame is attached.
         questionsGroup = _helper.createQuestionGroupView("PregnancyDetails", panelWidth, pregnancyAnswerGroup, false, false, null, getContext());
      }
      if (!rearrange) {
         // Add comments frame.
         _pregnancyCommentsView = new FrameLayout(_fragmentActivity);
         _pregnancyCommentsView.setBackgroundResource(R.drawable.segment_white);
         _pregnancyCommentsView.getBackground().setColorFilter(ColorHelper.getComplicationsBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
         _mainPanel.addView(_pregnancyCommentsView);
         // Layout params are read only after addView because the parent supplies them; the sides
         // get the activity margin in pixels and the bottom gets 16 dip.
         ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)_pregnancyCommentsView.getLayoutParams();
         layoutParams.leftMargin = (int)horizontalPadding;
         layoutParams.rightMargin = (int)horizontalPadding;
         layoutParams.bottomMargin = UIHelper.dipToPixels(16);
         _pregnancyCommentsView.setLayoutParams(layoutParams);
         _pregnancyCommentsView.setPadding(0, 0, 0, 0);
         // Load comments data.
         _helper.loadQuestionGroupData("PregnancyDetails", pregnancyAnswerGroup, null);
      }
      // Add comments question group.
      _pregnancyCommentsView.addView(questionsGroup);
      // Likewise read after addView; the question group gets a 4 dip margin on each side inside
      // the frame, matching the 4 dip subtracted in the width.
      ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)questionsGroup.getLayoutParams();
      layoutParams.leftMargin = marginPx;
      layoutParams.rightMargin = marginPx;
      questionsGroup.setLayoutParams(layoutParams);
   }

   //endregion
}
