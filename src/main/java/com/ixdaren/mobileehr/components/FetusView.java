/*
 * Builds the panel for one baby of a past pregnancy: a bold label, an outcome spinner when there
 * is more than one outcome, and a panel of that outcome's questions. Callers set Pregnancy,
 * FetusNumber and, for a stored baby, Fetus before calling loadData, which dereferences Pregnancy
 * and reports any failure through the error handler. loadData gathers the outcome group names,
 * picks the current outcome and builds the questions through a QuestionHelper that reports edits
 * back to this view's setDirtyState. The _loading flag, and the helper's own loading state, keep
 * the controls being filled from counting as edits or as outcome changes. The Fetus answer group
 * is created lazily, by changeOutcome or by the first real edit, and save writes nothing until it
 * exists.
 */
package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.HandlesFetusActions;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.QuestionHelper;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One baby of a past pregnancy in PregnancyInstance: a "Baby N" label, a choice of outcome when
 * the pregnancy's question group offers more than one outcome group (its child question groups
 * other than "PregnancyDetails"), and the questions of the chosen outcome group. The answers go to
 * the fetus's own answer group (Fetus) under the pregnancy's; it is made at the first edit, or
 * when an outcome is chosen, and the pregnancy is told (HandlesFetusActions.outcomeChanged). Choosing another outcome replaces that group and tells the
 * pregnancy (HandlesFetusActions.outcomeChanged).
 */
public class FetusView extends LinearLayout implements HandlesDirtyState {
    /**
     * Tag used for this view's log lines and error reports.
     */
    private final String TAG = LogUtil.makeTag(getClass());
    /**
     * Child question group of the pregnancy that holds the pregnancy's own details rather than a
     * baby outcome, so it is left out of the outcome list.
     */
    private static final String PREGNANCY_DETAILS_GROUP_NAME = "PregnancyDetails";

    /**
     * Null for a new baby until the first edit or outcome choice; changeOutcome deletes it and
     * replaces it with a group of the new outcome.
     */
    public AnswerGroup Fetus;
    /**
     * Parent answer group: its question group supplies the outcome groups, and it is the parent
     * under which Fetus groups are created and the context passed to the helper.
     */
    public AnswerGroup Pregnancy;
    /**
     * Shown in the label and in log and error messages.
     */
    public int FetusNumber;
    public TextView FetusLabel;

    private final HandlesDirtyState _dirtyStateHandler;
    private final HandlesError _errorHandler;
    private final HandlesFetusActions _fetusActions;
    private final LinearLayout _questionsPanel;
    /**
     * Outcome group names in the order of the pregnancy's child groups; spinner position p maps to
     * index p - 1 because position 0 is a blank entry.
     */
    private final List<String> _outcomeGroupNames = new ArrayList<>();
    /**
     * Null until showQuestions runs with an outcome; save, isMissingRequiredDate and the control
     * callbacks check it first.
     */
    private QuestionHelper _helper;
    /**
     * The outcome group whose questions are shown; null while no outcome has been chosen, and then
     * no questions are shown.
     */
    private String _groupName;
    private boolean _loading = false;
    /**
     * Width in dip handed to the helper when it builds the question groups.
     */
    private float _width;

    public FetusView(HandlesDirtyState dirtyStateHandler, HandlesError errorHandler, HandlesFetusActions fetusActions, Context context) {
        super(context);
        setOrientation(VERTICAL);
        _dirtyStateHandler = dirtyStateHandler;
        _errorHandler = errorHandler;
        _fetusActions = fetusActions;
        // 8dp padding on the left, top and right, none at the bottom.
        int padding = UIHelper.dipToPixels(8);
        setPadding(padding, padding, padding, 0);
        FetusLabel = new TextView(context);
        FetusLabel.setTextSize(16);
        FetusLabel.setTypeface(Typeface.DEFAULT_BOLD);
        FetusLabel.setTextColor(ColorHelper.getHeading1Color());
        addView(FetusLabel);
        _questionsPanel = new LinearLayout(context);
        _questionsPanel.setOrientation(VERTICAL);
        // The panel is not added here; loadData adds it after the optional spinner so it sits
        // below it.
        _questionsPanel.setTag("fetusQuestionsPanel");
    }

    /**
     * Shows this fetus: its label, its outcome and its questions with their stored answers.
     */
    public void loadData() {
        _loading = true;
        try {
            FetusLabel.setText(String.format(getContext().getString(R.string.Fetus_Label), FetusNumber));
            // Screen width less this view's 8dp padding and the activity margin on each side; e.g.
            // 400dp screen and a 16dp margin give 400 - 2 * (16 + 8) = 352dp.
            _width = DeviceUtil.getAppScreenWidthInDip(getContext()) - 2 * (UIHelper.getActivityHorizontalMarginInDip() + 8);
            QuestionGroup pregnancyGroup = Pregnancy.questionGroupObj;
            for (QuestionGroup group : pregnancyGroup.childQuestionGroups) {
                if (!group.groupName.equals(PREGNANCY_DETAILS_GROUP_NAME))
                    _outcomeGroupNames.add(group.groupName);
            }
            // A stored baby keeps the outcome of its group; a new baby with a single possible
            // outcome gets it without asking; with several outcomes and no group, _groupName stays
            // null until one is picked.
            if (Fetus != null)
                _groupName = Fetus.questionGroupObj.groupName;
            else if (_outcomeGroupNames.size() == 1)
                _groupName = _outcomeGroupNames.get(0);
            // The spinner appears only when there is a choice to make.
            if (_outcomeGroupNames.size() > 1)
                addOutcomeSpinner();
            addView(_questionsPanel);
            showQuestions();
        } catch (Exception ex) {
            // The finally block still clears _loading, so later spinner and dirty events are
            // handled normally after a failed load.
            _errorHandler.handleError("Error loading baby " + FetusNumber, ex, TAG, "loadData()");
        } finally {
            _loading = false;
        }
    }

    private void addOutcomeSpinner() {
        List<String> titles = new ArrayList<>();
        // Blank first entry, so titles index = outcome index + 1 and a baby without an outcome
        // shows nothing chosen.
        titles.add("");
        for (String groupName : _outcomeGroupNames) {
            QuestionGroup group = QuestionUtility.getQuestionGroup(groupName);
            // The group's title when it has a non-empty one, else its name.
            titles.add(group != null && group.titleText != null && !group.titleText.isEmpty() ? group.titleText : groupName);
        }
        Spinner spinner = new Spinner(getContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.mwspinner_selected_item, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // E.g. outcomes [A, B] with _groupName B selects position 2; no outcome selects 0. false
        // skips the animation.
        spinner.setSelection(_groupName != null ? _outcomeGroupNames.indexOf(_groupName) + 1 : 0, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The blank entry maps to null, which is ignored, so picking it never clears an
                // outcome.
                String groupName = position > 0 ? _outcomeGroupNames.get(position - 1) : null;
                // Ignores the selection event raised while loading and a re-pick of the current
                // outcome.
                if (!_loading && groupName != null && !groupName.equals(_groupName))
                    changeOutcome(groupName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Full width, 40dp high.
        addView(spinner, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UIHelper.dipToPixels(40)));
    }

    private void changeOutcome(String groupName) {
        try {
            LogUtil.logInformation(TAG, "changeOutcome(): baby " + FetusNumber + " outcome '" + _groupName + "' -> '" + groupName + "'");
            // The old group is deleted first, so answers of the previous outcome do not stay
            // stored under the pregnancy.
            if (Fetus != null)
                ManagedObjectContext.deleteAnswerGroup(Fetus);
            _groupName = groupName;
            // The new group exists at once, so a chosen outcome is kept even before any question
            // is answered.
            Fetus = QuestionUtility.createAnswerGroup(groupName, Pregnancy);
            showQuestions();
            // The form is marked dirty before the pregnancy is told of the change.
            _dirtyStateHandler.setDirtyState(true);
            _fetusActions.outcomeChanged();
        } catch (Exception ex) {
            _errorHandler.handleError("Error changing the outcome of baby " + FetusNumber, ex, TAG, "changeOutcome()");
        }
    }

    private void showQuestions() {
        // Cleared first so a change of outcome replaces the old questions instead of adding to
        // them.
        _questionsPanel.removeAllViews();
        if (_groupName == null)
            return;
        // A new helper per build, with this view as its dirty-state handler, so edits pass through
        // setDirtyState below.
        _helper = new QuestionHelper(this, _errorHandler);
        List<String> groupNames = new ArrayList<>();
        groupNames.add(_groupName);
        _helper.createGroups(groupNames, _questionsPanel, false, false, Pregnancy, _width, Fetus);
        // Without its own group yet, there are no stored answers to show (a sibling's group of
        // the same outcome must not be shown instead).
        if (Fetus != null)
            _helper.loadQuestionGroupData(_groupName, Pregnancy, Fetus);
    }

    /**
     * True when the question is shown as a date field of this fetus and has no date.
     */
    public boolean isMissingRequiredDate(String questionName, String groupName) {
        // Without a helper no question is shown, so none is reported missing.
        if (_helper == null)
            return false;
        Object control = _helper.getControlForQuestionName(questionName, groupName);
        // Only a date picker with no date counts; any other control or a question not shown gives
        // false.
        return control instanceof DateTimeTextPicker && ((DateTimeTextPicker) control).getDateTime() == null;
    }

    public void saveLocally() {
        save();
    }

    /**
     * Stores the answers in the fetus's group; a fetus without edits has none and stores nothing.
     */
    public void save() {
        // Nothing is built or nothing was edited, so there is nothing to store.
        if (_helper == null || Fetus == null)
            return;
        _helper.saveQuestionGroupData(_groupName, Pregnancy, Fetus);
    }

    //region HandlesDirtyState (for this fetus's questions)

    @Override
    public void setDirtyState(boolean isDirty) {
        // Changes made while this view or its helper is filling controls are not user edits and
        // are dropped.
        if (_loading || (_helper != null && _helper.isLoading()))
            return;
        _dirtyStateHandler.setDirtyState(isDirty);
        // The first real edit of a new baby creates its group under the pregnancy and tells the
        // pregnancy; later edits find Fetus already set.
        if (isDirty && Fetus == null && _groupName != null) {
            Fetus = QuestionUtility.createAnswerGroup(_groupName, Pregnancy);
            _fetusActions.outcomeChanged();
        }
    }

    @Override
    public void questionButtonWasPressed(View sender, Question question) {
    }

    @Override
    public boolean yesNoPressed(View sender) {
        // A yes/no press is accepted only once the questions are built and not being filled.
        return _helper != null && !_helper.isLoading();
    }

    @Override
    public boolean yesNoPressedCompleted(SegmentedControl segment) {
        return true;
    }

    @Override
    public boolean stepperPressed(View sender) {
        rearrangeIfParent(sender);
        return true;
    }

    @Override
    public void setSelection(String value, View control) {
        rearrangeIfParent(control);
    }

    @Override
    public void dateChanged(DateTimeTextPicker sender) {
        rearrangeIfParent(sender);
    }

    /**
     * Runs the helper's rearrange only for questions that have child questions, since only those
     * change which questions are shown.
     */
    private void rearrangeIfParent(View control) {
        if (_helper == null || _helper.isLoading())
            return;
        Question question = _helper.getQuestionForControl(control);
        if (question != null && (question.childQuestions.size() > 0 || question.childQuestions2.size() > 0))
            _helper.triggerRearrange();
    }

    //endregion
}
