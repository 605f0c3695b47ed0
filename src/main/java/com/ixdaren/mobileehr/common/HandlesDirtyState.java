package com.ixdaren.mobileehr.common;

import android.view.View;

import com.ixdaren.mobileehr.components.DateTimeTextPicker;
import com.ixdaren.mobileehr.components.SegmentedControl;
import com.ixdaren.mobileehr.model.Question;

/**
 * Callbacks from the generated question controls to the form that hosts them: the form is told when
 * its data changed and when a control was used.
 */
public interface HandlesDirtyState
{
    void setDirtyState(boolean isDirty);

    void questionButtonWasPressed(View sender, Question question);

    /**
     * Returns false to reject the press.
     */
    boolean yesNoPressed(View sender);

    boolean yesNoPressedCompleted(SegmentedControl segment);

    /**
     * Returns false to reject the press.
     */
    boolean stepperPressed(View sender);

    void setSelection(String value, View control);

    void dateChanged(DateTimeTextPicker sender);
}
