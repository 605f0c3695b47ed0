/*
 * A vertical LinearLayout that shows the question group named by a question's child answer group,
 * fills it from an existing answer group, and creates and saves that answer group the first time a
 * committing control changes. The constructor builds the controls through QuestionHelper with
 * _loading set, so change callbacks raised during construction or loadData are ignored. Spinner,
 * date and committing text-box changes lead to commit(), which creates the answer group, saves the
 * control values and reports the new row to the SymptomHandler. The delete button reports the
 * removal and deletes the group, and dirty-state changes are forwarded to a weakly held delegate.
 */
package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.SymptomHandler;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;
import com.ixdaren.mobileehr.utilities.Bool;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.QuestionHelper;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.UIHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SymptomDetailsView extends LinearLayout implements HandlesDirtyState {

    /**
     * Null until loadData passes an answer group or commit creates one; while it is null, commit
     * may create a group and save does nothing.
     */
    private AnswerGroup _symptom;

    private final HandlesError _errorHandler;
    private final String _childAnswerGroup;
    private final AnswerGroup _parentAnswerGroup;
    private final WeakReference<HandlesDirtyState> _dirtyStateDelegate;
    private final SymptomHandler _symptomHandler;
    private final MWToggleButton _symptomButton;
    private final String _symptomName;

    private QuestionHelper _questionHelper;

    /**
     * True while controls are being built or filled, so setDirtyState, handleChangeEvent and
     * commit ignore events raised by the view's own setup.
     */
    private boolean _loading;
    /**
     * Set in the constructor together with _commitTextBox when the child question group holds a
     * question that both has a text box and causes commit; only the first such question is used.
     */
    private boolean _textBoxCausesCommit;
    private EditText _commitTextBox;
    public float yOffset;
    private final boolean _isReadOnly;

    private final String TAG = LogUtil.makeTag(getClass());

    private SymptomDetailsView(Context context) {
        super(context);
        _errorHandler = null;
        _childAnswerGroup = null;
        _parentAnswerGroup = null;
        _symptomHandler = null;
        _dirtyStateDelegate = null;
        _symptomName = null;
        _symptomButton = null;
        _isReadOnly = false;
    }

    public SymptomDetailsView(SymptomHandler symptomHandler, MWToggleButton button, String name,
            WeakReference<HandlesDirtyState> dirtyStateDelegate, Question q,
            AnswerGroup parentAnswerGroup,
            HandlesError errorHandler, float yOffset, boolean isReadOnly) {

        // The view takes its context from the toggle button, so button must be non-null.
        super(button.getContext());

        this.setOrientation(VERTICAL);

        _errorHandler = errorHandler;

        _loading = true;

        _parentAnswerGroup = parentAnswerGroup;
        _childAnswerGroup = q.childAnswerGroup;
        _symptomHandler = symptomHandler;
        _dirtyStateDelegate = dirtyStateDelegate;
        _symptomName = name;
        _symptomButton = button;

        _questionHelper = new QuestionHelper(this, errorHandler);
        _isReadOnly = isReadOnly;

        // createGroups takes a list of group names; here it holds only this symptom's child answer
        // group.
        List<String> l = new ArrayList<String>();
        l.add(_childAnswerGroup);
        _questionHelper.createGroups(l, this, false, isReadOnly, parentAnswerGroup, yOffset, null);

        // Must run after createGroups, because it looks up the "symptom name" control that
        // createGroups created.
        loadSymptomName();

        // see if there is a text box that causes commit when changed
        _textBoxCausesCommit = false;
        QuestionGroup qg = QuestionUtility.getQuestionGroup(_childAnswerGroup);
        if (qg != null) {
            for (Question question : qg.questions) {
                if (Bool.isTrue(question.causesCommit) && Bool.isTrue(question.hasTextBox)) {
                    _textBoxCausesCommit = true;
                    _commitTextBox = (EditText) _questionHelper.getControlForQuestionName(
                            question.questionName, _childAnswerGroup);
                    break;
                }
            }
        }

        // Cleared only at the end, so events fired by the controls created above are ignored.
        _loading = false;
    }

    /**
     * Labels the "symptom name" control with the name plus a colon, e.g. "Headache" becomes
     * "Headache:"; if the group has no such control, nothing is set.
     */
    private void loadSymptomName() {
        TextView nameText = (TextView) _questionHelper.getControlForQuestionName("symptom name",
                _childAnswerGroup);

        if (null != nameText) {
            nameText.setText(String.format("%s:", _symptomName));
        }
    }

    /**
     * _symptom is assigned after loading; a non-null group stops later commits from creating a
     * second one, while passing null leaves the view ready to create one on the next commit.
     */
    public void loadData(AnswerGroup a) {
        _loading = true;
        _questionHelper.loadQuestionGroupData(null, _parentAnswerGroup, a);
        _questionHelper.triggerRearrange(_isReadOnly);
        _loading = false;
        _symptom = a;
    }

    /**
     * Creates and persists the answer group only when not loading and none exists yet, returning
     * true in that case. _symptom is assigned before save() because save does nothing while it is
     * null.
     */
    private boolean commit() {
        if (!_loading && null == _symptom) {
            _symptom = QuestionUtility.createAnswerGroup(_childAnswerGroup, _parentAnswerGroup);
            save();
            _symptom.setName(_symptomName);

            // notify the symptom handler owner that a row was added
            _symptomHandler.rowWasAdded(_symptomButton, _symptom, _symptomName);

            return true;
        }
        return false;
    }

    /**
     * Writes the current control values into _symptom; does nothing before a load or commit has
     * supplied one.
     */
    public void save() {
        if (null != _symptom) {
            _questionHelper.saveQuestionGroupData(_childAnswerGroup, _parentAnswerGroup, _symptom);
        }
    }

    /*
     * HandlesDirtyState methods
     */

    @Override
    public void questionButtonWasPressed(View sender, Question question) {
        // Only the control named "delete" acts. The handler is notified before deletion so it
        // still gets the live group, and _symptom is then reset to null so the next committing
        // change creates a new group.
        try {
            if (question.questionName.equals("delete")) {
                if (null != _symptom) {

                    // notify the symptom handler owner that a row was deleted
                    _symptomHandler.rowWasDeleted(_symptomButton, _symptom, _symptomName);

                    ManagedObjectContext.deleteAnswerGroup(_symptom);
                    _symptom = null;
                }
            }
        } catch (Exception ex) {
            _errorHandler.handleError("an error occurred processing multi-select delete", ex, TAG,
                    "questionButtonWasPressed()");
        }
    }

    @Override
    public void setDirtyState(boolean isDirty) {
        // Ignoring calls while loading keeps the construction and loadData steps from committing
        // or marking the owner dirty.
        if (_loading)
            return;

        // if a text box in this form causes commit and already has text,
        // but no commit was done yet, commit now
        if (_textBoxCausesCommit && null == _symptom
                && !TextUtils.isEmpty(_commitTextBox.getText().toString())) {

            _questionHelper.triggerRearrange(_isReadOnly);
            UIHelper.delayedRequestFocus(_commitTextBox);
            commit();
        }

        // The delegate is held weakly; if none was given or it has been collected, the dirty state
        // is simply not forwarded.
        HandlesDirtyState dirtyStateDelegate = null != _dirtyStateDelegate ? _dirtyStateDelegate
                .get() :
                null;
        if (null != dirtyStateDelegate) {
            dirtyStateDelegate.setDirtyState(isDirty);
        }
    }

    /**
     * These callbacks take no action and return true.
     */
    @Override
    public boolean yesNoPressed(View sender) {
        return true;
    }

    @Override
    public boolean yesNoPressedCompleted(SegmentedControl segment) {
        return true;
    }

    @Override
    public boolean stepperPressed(View sender) {
        return true;
    }

    /**
     * Spinner selections and date changes share the same handling in handleChangeEvent.
     */
    @Override
    public void setSelection(String s, View control) {
        LogUtil.logInformation(TAG, "setSelection(): selection changed to '" + s + "'");
        handleChangeEvent(control);
    }

    @Override
    public void dateChanged(DateTimeTextPicker sender) {
        LogUtil.logInformation(TAG, "dateChanged(): date changed");
        handleChangeEvent(sender);
    }

    /**
     * Handles the various change events (spinner selection changed, date changed,
     * number changed) for the views in the view group. Rearranges the views to
     * support any child questions for the control that triggered this event, and,
     * if commit is necessary, saves the data for the section.
     */
    private void handleChangeEvent(View sender) {
        try {
            if (_loading) {
                return;
            }

            LogUtil.logInformation(MWLogSubType.Layout, TAG, "handleChangeEvent(): handling change event");

            // Only questions with child questions need a rearrange and the height adjustments
            // below.
            Question question = _questionHelper.getQuestionForControl(sender);
            if (question.childQuestions.size() > 0 || question.childQuestions2.size() > 0) {
                _questionHelper.triggerRearrange(_isReadOnly);

                // now determine how much we need to adjust the height
                // of the parent LinearLayouts that contain this linear layout
                // so that it's all visible.
                ViewGroup vg = (ViewGroup) sender.getParent();
                vg.requestLayout();
                LinearLayout answerGroupView = (LinearLayout) vg.getParent();
                SymptomDetailsView symptomDetailsView = (SymptomDetailsView) answerGroupView
                        .getParent();
                // Example: if the answer group view is 300 dip tall and the symptom view 220,
                // adjustYAmount is 80, the symptom view becomes 300, and the siblings that follow
                // move down by 80.
                float adjustYAmount = UIHelper.getLayoutHeightInDip(answerGroupView)
                        - UIHelper.getLayoutHeightInDip(symptomDetailsView);
                UIHelper.setLayoutHeightInDip(symptomDetailsView,
                        UIHelper.getLayoutHeightInDip(answerGroupView));

                // now adjust the views that follow the symptom adjusted view
                // by the same amount.
                UIHelper.adjustLayoutYofSiblingsThatFollow(symptomDetailsView, adjustYAmount);

                // now adjust the height of the Linear Layouts that
                // contain the symptom adjusted view
                ViewGroup parent = (ViewGroup) symptomDetailsView.getParent();
                // Each of the four enclosing ancestors grows by the same amount, so the taller
                // content stays visible; layout is requested only on the outermost one.
                UIHelper.setLayoutHeightInDip(parent,
                        UIHelper.getLayoutHeightInDip(parent) + adjustYAmount);
                parent = (ViewGroup) parent.getParent();
                UIHelper.setLayoutHeightInDip(parent,
                        UIHelper.getLayoutHeightInDip(parent) + adjustYAmount);
                parent = (ViewGroup) parent.getParent();
                UIHelper.setLayoutHeightInDip(parent,
                        UIHelper.getLayoutHeightInDip(parent) + adjustYAmount);
                parent = (ViewGroup) parent.getParent();
                UIHelper.setLayoutHeightInDip(parent,
                        UIHelper.getLayoutHeightInDip(parent) + adjustYAmount);
                parent.requestLayout();

                // now request focus for the control
                UIHelper.delayedRequestFocus(sender);
            }

            // now handle commit if necessary
            if (Bool.isTrue(question.causesCommit)) {
                commit();
            }
        } catch (Exception ex) {
            // Any exception, including a failed ancestor cast, goes to the error handler instead
            // of being thrown to the caller.
            _errorHandler.handleError(
                    "an error occurred processing multi-select change", ex, TAG,
                    "handleChangeEvent()");
        }
    }
}
