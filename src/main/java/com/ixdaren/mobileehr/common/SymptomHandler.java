package com.ixdaren.mobileehr.common;

import com.ixdaren.mobileehr.components.MWToggleButton;
import com.ixdaren.mobileehr.model.AnswerGroup;

/**
 * Told when a symptom detail row is added or deleted for a multi-select button.
 */
public interface SymptomHandler
{
    void rowWasAdded(MWToggleButton button, AnswerGroup symptom, String symptomName);

    void rowWasDeleted(MWToggleButton button, AnswerGroup symptom, String symptomName);
}
