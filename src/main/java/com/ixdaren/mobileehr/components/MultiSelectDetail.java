package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.SymptomHandler;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.dto.Frame;
import com.ixdaren.mobileehr.dto.SizeF;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The symptom-details question (not a View): a toggle button per choice in comboOptions and,
 * below the buttons, a SymptomDetailsView for each selected choice, in choice order. Each detail
 * form stores its answers in its own answer group of the question's child group (named after the
 * choice) under the given answer group; the form creates that group when a committing answer is
 * given. Unselecting a choice removes its form and deletes its answer group.
 * The view returned by createMultiSelection is an AbsoluteLayout holding the title, the button
 * rows and an AbsoluteLayout of detail forms; SymptomDetailsView resizes the four layouts above
 * itself when it grows, so this nesting must stay.
 */
public class MultiSelectDetail implements SymptomHandler {
    private final String TAG = LogUtil.makeTag(getClass());
    private static final float BUTTON_ROW_HEIGHT = 32;
    private static final float BUTTON_HEIGHT = 28;
    private static final float SPACE_BETWEEN_BUTTONS = 7;

    private final WeakReference<HandlesDirtyState> _dirtyStateHandler;
    private final HandlesError _errorHandler;
    private final Question _question;
    private final AnswerGroup _answerGroup;
    private final boolean _isSignedOff;

    private AbsoluteLayout _containerView;
    private AbsoluteLayout _detailsView;
    private TextView _titleLabel;
    private final List<String> _choices = new ArrayList<>();
    private final HashMap<String, MWToggleButton> _buttons = new HashMap<>();
    private final HashMap<String, SymptomDetailsView> _detailViews = new HashMap<>();
    private float _width;
    private float _buttonsHeight;
    private boolean _loading = false;

    public MultiSelectDetail(HandlesDirtyState dirtyStateHandler, HandlesError errorHandler, Question question, AnswerGroup answerGroup, boolean isSignedOff) {
        _dirtyStateHandler = new WeakReference<>(dirtyStateHandler);
        _errorHandler = errorHandler;
        _question = question;
        _answerGroup = answerGroup;
        _isSignedOff = isSignedOff;
    }

    /**
     * Builds the view (or, with arrangeOnly, places the one already built) at x in parent, at
     * the top of its row, width wide. Its layout height is the height of everything in it.
     */
    public ViewGroup createMultiSelection(ViewGroup parent, float x, float width, String comboOptions, String text, boolean arrangeOnly, Context context) {
        _width = width;
        if (_containerView == null) {
            _containerView = new AbsoluteLayout(context);
            _containerView.setTag(getClass().getSimpleName() + " containerView");
            _detailsView = new AbsoluteLayout(context);
            _detailsView.setTag(getClass().getSimpleName() + " detailsView");
            _containerView.addView(_detailsView);
            arrangeOnly = false;
        }
        if (_containerView.getParent() != parent) {
            if (_containerView.getParent() != null)
                ((ViewGroup) _containerView.getParent()).removeView(_containerView);
            parent.addView(_containerView);
        }
        UIHelper.setFrameInDip(x, 0, width, 0, _containerView);

        float y = 0;
        if (!TextUtils.isEmpty(text)) {
            SizeF size = UIHelper.getTextSize(text, 14, width - 3);
            _titleLabel = UIHelper.createLabel(text, new Frame(3, 0, width - 3, size.height), _containerView, 14, null, _titleLabel);
            y = size.height + 8;
        }

        if (!arrangeOnly) {
            _choices.clear();
            if (comboOptions != null)
                _choices.addAll(Arrays.asList(comboOptions.split(",")));
        }
        int buttonsPerRow = Math.max(1, UIHelper.calculateButtonsPerRow(width));
        float buttonWidth = (width - (buttonsPerRow - 1) * SPACE_BETWEEN_BUTTONS) / buttonsPerRow;
        for (int i = 0; i < _choices.size(); i++) {
            String choice = _choices.get(i);
            MWToggleButton button = _buttons.get(choice);
            if (button == null) {
                button = createButton(choice, context);
                _buttons.put(choice, button);
                _containerView.addView(button);
            }
            float buttonX = (i % buttonsPerRow) * (buttonWidth + SPACE_BETWEEN_BUTTONS);
            float buttonY = y + (i / buttonsPerRow) * BUTTON_ROW_HEIGHT;
            UIHelper.setFrameInDip(buttonX, buttonY, buttonWidth, BUTTON_HEIGHT, button);
        }
        _buttonsHeight = y + (float) Math.ceil(_choices.size() / (double) buttonsPerRow) * BUTTON_ROW_HEIGHT;
        layoutDetails();
        return _containerView;
    }

    private MWToggleButton createButton(final String choice, Context context) {
        MWToggleButton button = new MWToggleButton(context);
        button.setTag(MultiSelectDetail.class.toString());
        button.setText(choice);
        button.setTextSize(13);
        button.setGravity(Gravity.CENTER);
        button.setHorizontallyScrolling(true);
        if (_isSignedOff)
            button.setEnabled(false);
        button.addOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                try {
                    if (isChecked)
                        showDetails(choice, (MWToggleButton) compoundButton);
                    else
                        removeDetails(choice, true);
                    if (!_loading) {
                        LogUtil.logInformation(TAG, "onCheckedChanged(): User " + (isChecked ? "selected" : "un-selected") + " '" + choice + "' of '" + _question.questionName + "'");
                        setDirtyState();
                    }
                } catch (Exception ex) {
                    _errorHandler.handleError("an error occurred showing symptom details", ex, TAG, "onCheckedChanged()");
                }
            }
        });
        return button;
    }

    private SymptomDetailsView showDetails(String choice, MWToggleButton button) {
        SymptomDetailsView detailView = _detailViews.get(choice);
        if (detailView == null) {
            detailView = new SymptomDetailsView(this, button, choice, _dirtyStateHandler, _question, _answerGroup, _errorHandler, _width, _isSignedOff);
            _detailViews.put(choice, detailView);
            _detailsView.addView(detailView);
            // The form is as tall as the question group view it holds.
            float height = 0;
            for (int i = 0; i < detailView.getChildCount(); i++)
                height += Math.max(0, UIHelper.getLayoutHeightInDip(detailView.getChildAt(i)));
            UIHelper.setFrameInDip(0, 0, _width, height, detailView);
            relayout();
        }
        return detailView;
    }

    /**
     * Removes the choice's form; with deleteAnswerGroup its stored answers are deleted too.
     */
    private void removeDetails(String choice, boolean deleteAnswerGroup) {
        SymptomDetailsView detailView = _detailViews.remove(choice);
        if (detailView == null)
            return;
        if (deleteAnswerGroup) {
            AnswerGroup symptom = findSymptom(choice);
            if (symptom != null)
                ManagedObjectContext.deleteAnswerGroup(symptom);
        }
        _detailsView.removeView(detailView);
        relayout();
    }

    /**
     * Stacks the forms in choice order below the buttons and sets the heights of the views.
     */
    private void layoutDetails() {
        float y = 0;
        for (String choice : _choices) {
            SymptomDetailsView detailView = _detailViews.get(choice);
            if (detailView == null) continue;
            float height = Math.max(0, UIHelper.getLayoutHeightInDip(detailView));
            UIHelper.setFrameInDip(0, y, _width, height, detailView);
            y += height;
        }
        UIHelper.setFrameInDip(0, _buttonsHeight, _width, y, _detailsView);
        UIHelper.setLayoutHeightInDip(_containerView, _buttonsHeight + y);
    }

    /**
     * Lays out again after a form was added or removed, and grows or shrinks the row and the
     * question group view holding this view by the same amount.
     */
    private void relayout() {
        float oldHeight = Math.max(0, UIHelper.getLayoutHeightInDip(_containerView));
        layoutDetails();
        float change = UIHelper.getLayoutHeightInDip(_containerView) - oldHeight;
        ViewGroup ancestor = (ViewGroup) _containerView.getParent();
        for (int level = 0; level < 2 && ancestor != null && change != 0; level++) {
            if (ancestor.getLayoutParams() != null && ancestor.getLayoutParams().height >= 0)
                UIHelper.setLayoutHeightInDip(ancestor, UIHelper.getLayoutHeightInDip(ancestor) + change);
            ancestor.requestLayout();
            ancestor = ancestor.getParent() instanceof ViewGroup ? (ViewGroup) ancestor.getParent() : null;
        }
        _containerView.requestLayout();
    }

    private AnswerGroup findSymptom(String choice) {
        if (_answerGroup == null || _answerGroup.answerGroups == null)
            return null;
        for (AnswerGroup group : _answerGroup.answerGroups) {
            if (!group.deleted && isDetailGroup(group) && choice.equals(group.getName()))
                return group;
        }
        return null;
    }

    private boolean isDetailGroup(AnswerGroup group) {
        return group.questionGroupObj != null && group.questionGroupObj.groupName.equals(_question.childAnswerGroup);
    }

    private void setDirtyState() {
        HandlesDirtyState handler = _dirtyStateHandler.get();
        if (handler != null)
            handler.setDirtyState(true);
    }

    /**
     * Selects the choices that have a stored details group under answerGroup and shows their
     * stored answers.
     */
    public void loadData(AnswerGroup answerGroup) {
        if (answerGroup == null || answerGroup.answerGroups == null)
            return;
        _loading = true;
        try {
            for (AnswerGroup symptom : new ArrayList<>(answerGroup.answerGroups)) {
                if (symptom.deleted || !isDetailGroup(symptom))
                    continue;
                MWToggleButton button = _buttons.get(symptom.getName());
                if (button == null) {
                    LogUtil.logWarning(TAG, "loadData(): no choice '" + symptom.getName() + "' for question '" + _question.questionName + "'");
                    continue;
                }
                button.setChecked(true);
                SymptomDetailsView detailView = showDetails(symptom.getName(), button);
                detailView.loadData(symptom);
            }
        } finally {
            _loading = false;
        }
    }

    /**
     * Saves each shown form's answers into its details group.
     */
    public void saveData() {
        for (SymptomDetailsView detailView : _detailViews.values())
            detailView.save();
    }

    //region SymptomHandler

    @Override
    public void rowWasAdded(MWToggleButton button, AnswerGroup symptom, String symptomName) {
        LogUtil.logInformation(TAG, "rowWasAdded(): symptom '" + symptomName + "'");
        setDirtyState();
    }

    /**
     * The form's delete button was pressed; the form deletes its answer group itself.
     */
    @Override
    public void rowWasDeleted(MWToggleButton button, AnswerGroup symptom, String symptomName) {
        LogUtil.logInformation(TAG, "rowWasDeleted(): symptom '" + symptomName + "'");
        removeDetails(symptomName, false);
        _loading = true;
        try {
            button.setChecked(false);
        } finally {
            _loading = false;
        }
        setDirtyState();
    }

    //endregion
}
