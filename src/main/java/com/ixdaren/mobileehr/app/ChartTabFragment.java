/*
 * Builds one chart tab of a client record and reacts to its controls: depending on the tab name it
 * shows past pregnancies, a summary of answers, or the tab's question groups. Control callbacks
 * find the Question behind the sending view through _helper and rearrange the layout when that
 * question has child questions. Pregnancy status, gender and multiples changes set
 * App.ActionAfterSave to reload the page, then call save(). save() normalizes and validates the
 * groups, writes answers plus derived weight gain and BMI, then passes the base-class dirty flag
 * to DataLayerHelper.saveImpl. EDD fields are recomputed whenever a relevant date or the EDD basis
 * changes.
 */
package com.ixdaren.mobileehr.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.communications.Broadcaster;
import com.ixdaren.mobileehr.components.DateTimeTextPicker;
import com.ixdaren.mobileehr.components.MWSpinner;
import com.ixdaren.mobileehr.components.Popup;
import com.ixdaren.mobileehr.components.SegmentedControl;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dto.Frame;
import com.ixdaren.mobileehr.dto.SizeF;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.Clients;
import com.ixdaren.mobileehr.model.MWClientType;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.tasks.Task;
import com.ixdaren.mobileehr.utilities.Bool;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.DocumentUtil;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.GroupUtil;
import com.ixdaren.mobileehr.utilities.JavaUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PregnancyUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.ixdaren.mobileehr.utilities.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ChartTabFragment extends TabFragmentBase {
    /**
     * Per-instance log tag, built from the runtime class so a subclass would log under its own
     * name.
     */
    private final String TAG = LogUtil.makeTag(getClass());
    /**
     * Separate tag for the static factory, which has no instance whose getClass() it could use.
     */
    private static final String StaticTAG = LogUtil.makeTag(ChartTabFragment.class);

    /**
     * Group names for this tab, filled in onCreateView; save() checks it for null so that a save
     * before the view exists does not fail.
     */
    private List<String> _groupNames;
    /**
     * Kept as a field rather than a local because the dismiss listener reads the popup's response
     * when the dialog closes.
     */
    private Popup _confirmNotPregnantPopup = null; // popup asking the user to confirm the client is not pregnant


    /**
     * Creates the fragment and puts the group and tab names in its arguments Bundle, which Android
     * keeps when it recreates the fragment.
     */
    public static ChartTabFragment newInstance(String tabGroupName, String tabName) {
        LogUtil.logInformation(MWLogSubType.Activity, StaticTAG, "newInstance()");

        ChartTabFragment fragment = new ChartTabFragment();

        Bundle args = new Bundle();
        args.putString("sectionName", tabGroupName);
        args.putString("tabName", tabName);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns null if base initialization fails or any step throws (after reporting it);
        // otherwise returns the tab's container filled with the chosen content.
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreateView()");
        try {
            SizeF size;

            if (!initTabFragment()) {
                return null; // there was an error
            }

            _groupNames = GroupUtil.getGroupsForTab(_tabName);

            // Tab names choose the layout: the two named tabs get special content, and every other
            // name is rendered as editable question groups.
            if (_tabName.equals("Past Pregnancies")) {
                PregnancyUtil.loadPastPregnancies(_tabViewGroup, getActivity(), this, _errorHandler);

            } else if (_tabName.equals("Summary")) {
                String summaryHeaderLabelText;
                // Unsubmitted new clients get a submit prompt, submitted new clients a thank-you,
                // and everyone else a plain summary heading.
                if (App.isUnsubmittedNewClient()) {
                    summaryHeaderLabelText = getString(R.string.SummaryHeaderLabel_Submit);
                } else if (App.isNewClient()) {
                    summaryHeaderLabelText = getString(R.string.SummaryHeaderLabel_ThankYou);
                } else {
                    summaryHeaderLabelText = getString(R.string.SummaryHeaderLabel_Summary);
                }
                // The header is sized to its wrapped text at 16dip, plus 8 of padding. For
                // example, a 20dip-high text gives a 28dip label.
                size = UIHelper.getTextSize(summaryHeaderLabelText, 16, _layoutWidthInDip);
                UIHelper.createLabel(summaryHeaderLabelText, new Frame(0, 0, _layoutWidthInDip, size.height + 8), _tabViewGroup, 16f, ColorHelper.getHeading1Color());

                float height;
                // y is the running layout height: the header height, plus the height that
                // createAnswerViews reports for the read-only answer views below it.
                float y = size.height + 8;
                height = _helper.createAnswerViews(_groupNames, _tabViewGroup, App.CurrentClient.userObj, 50);

                y += height;
                // The container height is set explicitly to the total, because the views are
                // placed at fixed frames.
                UIHelper.setLayoutHeightInDip(_tabViewGroup, y);

            } else { // normal tab
                // Groups are created first, then filled with the client's saved answers, then
                // rearranged so child questions show or hide to match those answers.
                _helper.createGroups(_groupNames, _tabViewGroup, false, false, App.CurrentClient.userObj, _layoutWidthInDip, null);
                _helper.loadQuestionGroupsData(App.CurrentClient.userObj);
                _helper.triggerRearrange();
            }
            initNextStepButton(false);
            // Required-field checks are enforced again after each rebuild of the view.
            _ignoreRequiredFields = false;
        } catch (Exception ex) {
            _errorHandler.handleError("Error creating tab content for tab " + this._tabName, ex, TAG, "onCreateView()");
            return null;
        }

        return _tabViewGroup;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onViewStateRestored(): started");
        super.onViewStateRestored(savedInstanceState);

        // re-attach the dismiss listener if a popup is still showing
        _helper.addOnDismissListenerIfPopupShowing(_fragmentActivity);

        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onViewStateRestored(): finished");
    }

    @Override
    public boolean stepperPressed(View sender) {
        // Events raised while _helper is still loading data are ignored and return false; in other
        // cases the method returns true.
        if (_helper.isLoading()) { return false; }

        Question question = _helper.getQuestionForControl(sender);
        if (question != null) {
            // Only childQuestions is checked here, not childQuestions2, before rearranging.
            if (question.childQuestions.size() > 0) {
                _helper.triggerRearrange();
            }
        }
        return true;
    }

    @Override
    public void setSelection(String selectedValue, View sender) {
        if (_helper.isLoading()) { return; }

        // The EDD-basis spinner is found by identity, so the EDD is recomputed only when that
        // specific control sends the event.
        if (sender == _helper.getControlForQuestionName("eddBasedOn", GroupUtil.getPregnancyGroupName())) {
            LogUtil.logInformation(TAG, "setSelection(): calculating EDD");
            calculateEDD();
        }

        Question question = _helper.getQuestionForControl(sender);

        if (question != null && (question.childQuestions.size() > 0 || question.childQuestions2.size() > 0)) {
            _helper.triggerRearrange();
        }
        // Changing the multiples count saves and reloads, presumably to rebuild the questions that
        // depend on it.
        if (question != null && question.questionName.equals("how many multiples")) {
            App.ActionAfterSave = App.AfterSaveAction.RELOAD_PAGE;
            save();
        }
    }

    @Override
    public boolean yesNoPressed(View sender) {
        if (_helper.isLoading()) { return false; }

        // A press on a segment button arrives from the inner Button or ImageButton, so sender is
        // replaced with its enclosing SegmentedControl, the control that _helper maps to a
        // Question.
        if (sender instanceof Button || sender instanceof ImageButton) {
            sender = UIHelper.getParentOfType(SegmentedControl.class, sender);
        }

        if (sender == null) {
            throw new MEHRException("sender is null");
        }

        Question question = _helper.getQuestionForControl(sender);

        if (question != null) {
            if (question.questionName.equals("are you pregnant?")) {
                final SegmentedControl areYouPregnantCtrl = (SegmentedControl)sender;

                // An unset control on a client who is not yet pregnant is treated as a yes press,
                // so the status change goes ahead without confirmation.
                if (areYouPregnantCtrl.getValue() == null && !App.CurrentClient.getIsPregnant()) {
                    areYouPregnantCtrl.setValue(true);
                }
                // Setting pregnant applies immediately; clearing it first asks the user to confirm
                // in a popup.
                if (Bool.isTrue(areYouPregnantCtrl.getValue())) {
                    changePregnantStatus();
                } else {
                    // ask user to confirm they are setting the client as not being pregnant
                    _confirmNotPregnantPopup = Popup.newInstance(getString(R.string.Confirm),
                            getString(R.string.SetClientNotPregnantQuestion),
                            getString(R.string.Cancel),
                            getString(R.string.YouAreNotPregnant));
                    _confirmNotPregnantPopup.addOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            try {
                                LogUtil.logInformation(TAG, _hashCode + "onDismiss(): User chose '" + _confirmNotPregnantPopup.getResponseString() + "'");
                                // Only a positive response commits "not pregnant"; any other
                                // dismissal puts the control back to the client's stored pregnancy
                                // flag.
                                if (_confirmNotPregnantPopup.isResponsePositive()) {
                                    areYouPregnantCtrl.setValue(false);
                                    changePregnantStatus();
                                } else {
                                    // restore the previous status
                                    areYouPregnantCtrl.setValue(App.CurrentClient.getIsPregnant());
                                }

                            } catch (Exception ex) {
                                LogUtil.logException(TAG, "onDismiss(): Error handling response from confirmation popup for pregnancy status - " + ex.getMessage(), ex);
                            }
                        }
                    });

                    LogUtil.logInformation(TAG, "yesNoPressed(): Displaying popup, title='" + _confirmNotPregnantPopup.getTitle() + "', message='" + _confirmNotPregnantPopup.getMessage() + "'");
                    _confirmNotPregnantPopup.show(_fragmentActivity.getSupportFragmentManager(), "ConfirmNotPregnantPopup DialogFragment");
                }

                // The pregnancy question returns false whether the change is applied now or left
                // to the popup; the gender and multiples branches also return false.
                return false;

            } else if (question.questionName.equals("gender")) {
                SegmentedControl genderCtrl = (SegmentedControl)sender;

                // If the gender control has no value, App.IsMHealthCare decides whether pregnancy
                // data is cleared. Note that unboxing a null getValue() result at the if would
                // throw.
                Boolean clearPregnancy = (genderCtrl.getValue() == null) ? App.IsMHealthCare : genderCtrl.getValue();

                // Clearing sets any yes answer to the pregnancy question to no, drops the
                // pregnancy flag and EDD, and resets the client type to health care or general,
                // depending on App.IsMHealthCare.
                if (clearPregnancy) {
                    Answer pregAns = QuestionUtility.getAnswerForQuestionName("are you pregnant?", null, GroupUtil.getPregnancyGroupName());

                    if (pregAns != null) {
                        if (Bool.isTrue(pregAns.getYesNo())) {
                            pregAns.setYesNo(false);
                        }
                    }
                    App.CurrentClient.setIsPregnant(false);
                    App.CurrentClient.setEstimatedDueDate(null);
                    App.CurrentClient.setClientType(App.IsMHealthCare ? MWClientType.MWClientTypeHealthCare : MWClientType.MWClientTypeGeneral);
                }
                // While client documents have not been created, the completed task status is
                // cleared so they are built again with the new data.
                if (DocumentUtil.haveNotCreatedClientDocuments()) {
                    Task.clearStatusIfCompletedThisSession(Task.Name.CREATE_CLIENT_DOCUMENTS); // allow re-create of docs
                }

                // save and reload the page
                App.ActionAfterSave = App.AfterSaveAction.RELOAD_PAGE;
                save();
                return false;

            } else if (question.questionName.equals("multiples?")) {
                // save and reload the page
                App.ActionAfterSave = App.AfterSaveAction.RELOAD_PAGE;
                save();
                return false;
            }
        }
        return true;
    }

    @Override
    public void dateChanged(DateTimeTextPicker sender) {
        // EDD is recomputed on the Pregnancy tab, and on the Health tab for lactation clients,
        // because those are the tabs that show the EDD date pickers.
        if (_helper.isLoading()) { return; }

        if ((App.CurrentTabName.equals("Pregnancy")) ||
            (App.CurrentClient.getClientType() == MWClientType.MWClientTypeLactation &&
             App.CurrentTabName.equals("Health"))) {
            calculateEDD();
        }

        Question question = _helper.getQuestionForControl(sender);

        if (question != null && (question.childQuestions.size() > 0 || question.childQuestions2.size() > 0)) {
            _helper.triggerRearrange();
        }
    }

    /**
     * Saves with a page reload queued, then updates the client from its pregnancy flag as read
     * after save() has run. A non-pregnant client loses the EDD, and the type becomes pregnancy,
     * health care or general.
     */
    private void changePregnantStatus() {
        App.ActionAfterSave = App.AfterSaveAction.RELOAD_PAGE;
        save();
        Clients client = App.CurrentClient;
        if (!client.getIsPregnant()) { client.setEstimatedDueDate(null); }
        // update the client type from the pregnancy status
        MWClientType clientType = App.getClientType();

        // Lactation clients keep their type whatever the pregnancy status is.
        if (!clientType.equals(MWClientType.MWClientTypeLactation)) {
            if (!client.getIsPregnant()) {
                client.setClientType(App.IsMHealthCare ? MWClientType.MWClientTypeHealthCare : MWClientType.MWClientTypeGeneral);
            } else {
                client.setClientType(MWClientType.MWClientTypePregnancy);
            }
        }
        if (DocumentUtil.haveNotCreatedClientDocuments()) {
            Task.clearStatusIfCompletedThisSession(Task.Name.CREATE_CLIENT_DOCUMENTS); // allow re-create of docs
        }
    }

    @Override
    public void saveLocally() {
        // Writes to local storage only, without the DataLayerHelper.saveImpl step that save()
        // performs.
        LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "saveLocally()");

        try {
            // Answers and derived values are written only when the tab is dirty; the context save
            // below runs every time.
            if (_isDirty) {
                _helper.saveQuestionGroupsData(App.CurrentClient.userObj);

                saveAdditionalInfo();

                setDirtyState(false);
            }
            DataLayerHelper.saveContext(); // save local changes at minimum

            // StrictMode is relaxed so the file existence check and write may read disk on the
            // calling thread; the original policy is put back afterwards.
            StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskReads();
            // For a new client the pending-data file is refreshed only if one already exists; for
            // an existing client it is always written.
            if (App.isNewClient() && FileUtil.getNewClientPendingDataFile().exists()) {
                FileUtil.savePendingDataToFile();
            } else if (App.isExistingClient()) {
                FileUtil.savePendingDataToFile(); // still save an updated file
            }
            StrictMode.setThreadPolicy(originalPolicy);

        } catch (Exception ex) {
            _errorHandler.handleError("Error occurred while saving data to local file.", ex, TAG, "saveLocally()");
        }
    }

    @Override
    public void save() {
        try {
            LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "save()");

            // When the tab is not dirty, the answer writing is skipped, but saveImpl and the dirty
            // reset below still run.
            if (_isDirty) {
                LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "save(): Saving...");

                DataLayerHelper.saveNextLoginActivity("MainActivity");

                // With no group names there is nothing to write, so the after-save action is
                // broadcast and the dirty flag is cleared so callers do not wait on this save.
                if (_groupNames == null) {
                    LogUtil.logError(TAG, _hashCode + "save(): ERROR - save cancelled because _groupNames is null");
                    Broadcaster.sendPerformActionAfterSaveBroadcast();
                    setDirtyState(false);
                    return;
                }

                this._helper.normalizeQuestionGroupsData();
                // On invalid data the method returns before saveImpl and leaves the tab dirty. A
                // pending tab switch becomes CANCEL_TAB_SWITCH, so the user stays on the tab with
                // the invalid input.
                if (!this._helper.isQuestionGroupsDataValid()) {
                    if (App.ActionAfterSave == App.AfterSaveAction.LOAD_TAB) {
                        LogUtil.logInformation(TAG, _hashCode + "save(): User was switching to tab '" + App.TabToLoad + "', but they entered some invalid data.  Cancelling tab switch.");
                        App.ActionAfterSave = App.AfterSaveAction.CANCEL_TAB_SWITCH;
                    }
                    return;
                } else {
                    this._helper.saveQuestionGroupsData(App.CurrentClient.userObj);

                    saveAdditionalInfo();

                    DataLayerHelper.saveContext();
                }
            }
            // _isDirty is still true here when the answers were just written, which tells saveImpl
            // that there are changes to send.
            DataLayerHelper.saveImpl(_isDirty, _progressHandler, _errorHandler);

            setDirtyState(false);

        } catch (Exception ex) {
            _errorHandler.handleError("An error occurred saving data.", ex, TAG, _hashCode + "save()");
            // On failure a pending tab switch is cancelled so the user is not moved away from
            // unsaved data.
            if (App.ActionAfterSave == App.AfterSaveAction.LOAD_TAB) {
                LogUtil.logInformation(TAG, _hashCode + "save(): User was switching to tab '" + App.TabToLoad + "' when error occurred.  Cancelling tab switch.");
                App.ActionAfterSave = App.AfterSaveAction.CANCEL_TAB_SWITCH;
            }
        }
    }

    /**
     * Derived values are computed only on the two Health tabs, where weight and height are
     * entered. Weight gain is updated before BMI, and the BMI text is shown in the bmiHealth
     * control if it is on screen.
     */
    private void saveAdditionalInfo() {
        if (App.CurrentTabName.equals("Health") || App.CurrentTabName.equals("Health2")) {
            updateWeightGainAnswer();

            String bmi = updateBMI();

            // display the updated bmi
            TextView textblock = (TextView)_helper.getControlForQuestionName("bmiHealth", GroupUtil.getHealthGroupName());

            if (textblock != null) {
                textblock.setText(bmi);
            }
        }
    }

    /**
     * Sets the Health weight-gain answer to current weight minus pre-pregnancy weight; for
     * example, 150 and 130 give 20. It does nothing unless both weights have numbers.
     */
    private void updateWeightGainAnswer() {
        Answer prepregWeightAns = QuestionUtility.getAnswerForQuestionName("prepregnancyWeight", null, GroupUtil.getPregnancyGroupName());

        if (prepregWeightAns != null && prepregWeightAns.getNumber() != null) { // require pre-pregnancy weight
            Answer weightAns = QuestionUtility.getAnswerForQuestionName("currentWeightHealth", null, GroupUtil.getHealthGroupName());

            if (prepregWeightAns.getNumber() != null && weightAns != null && weightAns.getNumber() != null) { // require current weight
                String groupName = GroupUtil.getHealthGroupName();

                Question weightGainQuestion = QuestionUtility.getQuestionByName("weightGainHealth", groupName);
                Answer weightGainAns = QuestionUtility.getOrCreateAnswerForQuestion(weightGainQuestion, null);

                if (weightGainAns == null) {
                    LogUtil.logError(TAG, "updateWeightGainAnswer(): ERROR - Could not find or create weightGainHealth Answer for group " + groupName + ", client " + App.CurrentClient.uniqueID);
                    return;
                }

                int activePregWeightGain = Util.getValueOrDefault(weightAns.getNumber()) - Util.getValueOrDefault(prepregWeightAns.getNumber());

                // If the stored gain already matches, the method returns early, which also skips
                // the delete below.
                if (weightGainAns.getNumber() != null) {
                    if (Util.getValueOrDefault(weightGainAns.getNumber()) == activePregWeightGain) {
                        return; // value is correct
                    }
                }
                weightGainAns.setNumber(activePregWeightGain);

                // After a new gain is written, any weight gain answers in the pregnancy group are
                // removed, so the value is kept only under the Health group.
                DataLayerHelper.deleteAnswersForQuestionName("weight gain", GroupUtil.getPregnancyGroupName());
            }
        }
    }

    private String updateBMI() { // BMI - Body Mass Index
        String groupName = GroupUtil.getHealthGroupName();

        Answer heightFeetAns = QuestionUtility.getAnswerForQuestionName("heightInFeetHealth", null, groupName);
        // A missing answer or number gives null text, which later skips the BMI calculation.
        String heightFeetText = (heightFeetAns != null && heightFeetAns.getNumber() != null) ? Integer.toString(Util.getValueOrDefault(heightFeetAns.getNumber())) : null;
        Answer heightInchesAns = QuestionUtility.getAnswerForQuestionName("heightInInchesHealth", null, groupName);
        // Inches text is null only when the answer is missing; an answer that exists always
        // produces text.
        String heightInchesText = (heightInchesAns != null) ? Integer.toString(Util.getValueOrDefault(heightInchesAns.getNumber())) : null;

        return updateBMI(heightFeetText, heightInchesText);
    }

    /**
     * Computes BMI as 703 × pounds ÷ inches², rounded, stores it in the bmiHealth answer's
     * comment, and returns that comment. It returns null if the question or answer is unavailable
     * and an empty string if weight or feet are missing; any failure, such as unparseable text, is
     * rethrown as MEHRException.
     */
    private String updateBMI(String heightFeetText, String heightInchesText) {
        try {
            String groupName = GroupUtil.getHealthGroupName();
            Answer answer = null;

            answer = QuestionUtility.getAnswerForQuestionName("prepregnancyWeight", null, GroupUtil.getPregnancyGroupName());

            // Pre-pregnancy weight is used only for a pregnant client who has one; otherwise
            // current weight is used, so the same BMI field follows whichever weight applies.
            if (answer == null || answer.getNumber() == null || !App.CurrentClient.getIsPregnant()) {
                answer = QuestionUtility.getAnswerForQuestionName("currentWeightHealth", null, groupName);
            }

            Question bmiQuestion = QuestionUtility.getQuestionByName("bmiHealth", groupName);
            if (bmiQuestion == null) { return null; }

            Answer bmiAnswer = QuestionUtility.getOrCreateAnswerForQuestion(bmiQuestion, null);

            if (bmiAnswer == null) {
                LogUtil.logError(TAG, "updateBMI(): ERROR - bmiHealth Answer could not be found or created for group " + groupName + ", client " + App.CurrentClient.uniqueID);
                return null;
            }
            // Resetting the comment first means that missing inputs leave an empty BMI rather than
            // a stale one.
            bmiAnswer.setComment("");  // default

            // Any bmi answers in the pregnancy group are deleted on every call, so BMI is kept
            // only under the Health group.
            DataLayerHelper.deleteAnswersForQuestionName("bmi", GroupUtil.getPregnancyGroupName());

            if (answer != null && answer.getNumber() != null) {
                int weight = Util.getValueOrDefault(answer.getNumber());

                if (!TextUtils.isEmpty(heightFeetText)) {
                    double heightInInches = 0;

                    // For example, feet "5" and inches "6" give 66 inches; weight is an int and
                    // height a double, so the division is done in floating point.
                    heightInInches = Double.parseDouble(heightFeetText) * 12;
                    if (!TextUtils.isEmpty(heightInchesText)) {
                        heightInInches += Double.parseDouble(heightInchesText);
                    }
                    int bmi = 0;

                    // weights under 100 outside the US, or in metric practices, are taken as kg
                    if ((weight < 100 && !App.IsUS) || App.isPracticeMetric()) {
                        // The result is truncated after conversion: 68 kg becomes 149 lbs, and
                        // with 66 inches, 149 ÷ 4356 × 703 ≈ 24.05 rounds to a BMI of 24.
                        weight = (int)(weight * 2.205); // convert weight to lbs
                    }
                    bmi = JavaUtil.toIntExact(Math.round((weight / (heightInInches * heightInInches)) * 703));

                    bmiAnswer.setComment(Integer.toString(bmi));
                }
            }
            return bmiAnswer.getComment();
        } catch (Exception ex) {
            throw new MEHRException("an error occurred calculating bmi", ex);
        }
    }

    /**
     * Shows a candidate EDD beside each date entry that has a display field, and puts the
     * candidate named by the EDD-basis spinner into the main edd field. For some practices it
     * returns at once and leaves the fields as they are.
     */
    private void calculateEDD() {
        // EDD is not calculated for Mamatoto
        if (App.isPractice(PracticeIDs.MAMATOTO)) {
            return;
        }

        String groupName = GroupUtil.getPregnancyGroupName();

        DateTimeTextPicker lmpDatePicker = (DateTimeTextPicker)_helper.getControlForQuestionName("lmpDate", groupName);
        DateTimeTextPicker conceptionDatePicker = (DateTimeTextPicker)_helper.getControlForQuestionName("conceptionDate", groupName);
        DateTimeTextPicker ultrasound1DatePicker = (DateTimeTextPicker)_helper.getControlForQuestionName("ultrasound1Date", groupName);
        TextView lmpEddText = (TextView)_helper.getControlForQuestionName("last normal period edd", groupName);
        TextView conceptionEddText = (TextView)_helper.getControlForQuestionName("conception date edd", groupName);
        DateTimeTextPicker ultrasound2DatePicker = null;
        DateTimeTextPicker ovulationDatePicker = null;
        TextView ovulationEddText = null;

        // The second ultrasound and ovulation controls are looked up only under App.IsMaia or
        // App.IsMHealthCare. Under other flags they stay null, and calculateEDDFrom turns a null
        // picker into a null EDD.
        if (App.IsMaia || App.IsMHealthCare) {
            ultrasound2DatePicker = (DateTimeTextPicker)_helper.getControlForQuestionName("ultrasound2Date", groupName);
            ovulationDatePicker = (DateTimeTextPicker)_helper.getControlForQuestionName("ovulation date", groupName);
            ovulationEddText = (TextView)_helper.getControlForQuestionName("ovulation date edd", groupName);
        }
        DateTimeTextPicker customEddDatePicker = null;
        TextView customEddText = null;

        if (App.IsMaia || App.IsMLC || App.IsMHealthCare) {
            customEddDatePicker = (DateTimeTextPicker)_helper.getControlForQuestionName("customEDDentry", groupName);
            customEddText = (TextView)_helper.getControlForQuestionName("customEDD", groupName);
        }
        MWSpinner eddBasedOnSpinner = (MWSpinner)_helper.getControlForQuestionName("eddBasedOn", groupName);
        TextView eddText = (TextView)_helper.getControlForQuestionName("edd", groupName);

        // Keys must match the spinner's option text exactly, because the selected option is used
        // to pick the EDD; values may be null when a date is not entered.
        HashMap<String, Date> eddByName = new HashMap<>();

        // LMP adds 40 weeks, that is 280 days; conception and ovulation add 38 weeks, that is 266
        // days.
        Date lmpDate = calculateEDDFrom(lmpDatePicker, 40);
        eddByName.put("Last Normal Period", lmpDate);
        if (lmpEddText != null) {
            lmpEddText.setText(lmpDate == null ? "" : DateTimeUtil.toShortDateString(lmpDate));
        }
        Date conceptionDate = calculateEDDFrom(conceptionDatePicker, 38);
        eddByName.put("Conception Date", conceptionDate);
        if (conceptionEddText != null) {
            conceptionEddText.setText(conceptionDate == null ? "" : DateTimeUtil.toShortDateString(conceptionDate));
        }
        // Lactation and doula clients have a single ultrasound option, so its key has no number.
        String eddByUltrasound1Key = (App.CurrentClient.getClientType() == MWClientType.MWClientTypeLactation || App.CurrentClient.getClientType() == MWClientType.MWClientTypeDoula) ? "Ultrasound" : "Ultrasound 1";
        // An ultrasound date adds 0 weeks, so the entered date is used as the EDD itself; the
        // custom entry works the same way.
        eddByName.put(eddByUltrasound1Key, calculateEDDFrom(ultrasound1DatePicker, 0));

        if (App.IsMaia || App.IsMHealthCare) {
            eddByName.put("Ultrasound 2", calculateEDDFrom(ultrasound2DatePicker, 0));

            Date ovulationDate = calculateEDDFrom(ovulationDatePicker, 38);
            eddByName.put("Ovulation Date", ovulationDate);
            if (ovulationEddText != null) {
                ovulationEddText.setText(ovulationDate == null ? "" : DateTimeUtil.toShortDateString(ovulationDate));
            }
        }
        if (customEddDatePicker != null) {
            Date customDate = calculateEDDFrom(customEddDatePicker, 0);
            eddByName.put("Custom", customDate);
            if (customEddText != null) {
                customEddText.setText(customDate == null ? "" : DateTimeUtil.toShortDateString(customDate));
            }
        }
        String basedOn = UIHelper.getComboValue(eddBasedOnSpinner);
        // An empty basis, or a basis whose date is not entered, clears the EDD field.
        Date edd = TextUtils.isEmpty(basedOn) ? null : eddByName.get(basedOn);

        if (edd != null) {
            eddText.setText(DateTimeUtil.toShortDateString(edd));
        } else {
            eddText.setText("");
        }
    }

    /**
     * Returns the picker's date moved forward gestAge weeks, or null if the picker or its date is
     * missing; a gestAge of 0 returns the date unchanged.
     */
    private Date calculateEDDFrom(DateTimeTextPicker datePicker, int gestAge) {
        Date edd = null;

        if (datePicker != null && datePicker.getDateTime() != null) {
            edd = datePicker.getDateTime();
        }
        if (edd != null && gestAge != 0) {
            edd = DateTimeUtil.addWeeks(edd, gestAge);
        }
        return edd;
    }
}
