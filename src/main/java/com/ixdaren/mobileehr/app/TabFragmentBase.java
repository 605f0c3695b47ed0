package com.ixdaren.mobileehr.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.HandlesProgress;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.components.DateTimeTextPicker;
import com.ixdaren.mobileehr.components.SegmentedControl;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.QuestionHelper;
import com.ixdaren.mobileehr.utilities.UIHelper;

/**
 * Base of the chart's tab fragments (ChartTabFragment, DocumentsTabFragment), which MainActivity
 * adds one at a time. It holds what the tabs share: the host activity as error and progress
 * handler, the tab's name and view group, the question helper, the dirty state, and the Next Step
 * / Submit button below the tab.
 */
public abstract class TabFragmentBase extends Fragment implements HandlesDirtyState {
    private final String TAG = LogUtil.makeTag(getClass());

    protected final String _hashCode = LogUtil.makeHashCode(this);
    protected QuestionHelper _helper;
    protected HandlesError _errorHandler;
    protected HandlesProgress _progressHandler;
    protected FragmentActivity _fragmentActivity;
    protected String _tabName;
    protected ViewGroup _tabViewGroup;
    protected float _layoutWidthInDip;
    protected boolean _isDirty = false;
    /** True until the tab's content has been built. */
    protected boolean _ignoreRequiredFields = true;
    protected Button _nextStepButton;

    /**
     * Saves the tab's data and then, through the broadcasts of the save, runs App.ActionAfterSave.
     */
    public abstract void save();

    /**
     * Saves the tab's data on the device only.
     */
    public abstract void saveLocally();

    /**
     * Sets up the fields from the host activity and the arguments "sectionName" and "tabName",
     * and makes the tab's view group and question helper. False (after reporting the error) when
     * that fails.
     */
    protected boolean initTabFragment() {
        try {
            _fragmentActivity = requireActivity();
            _errorHandler = (HandlesError) _fragmentActivity;
            _progressHandler = (HandlesProgress) _fragmentActivity;
            Bundle args = getArguments();
            _tabName = args != null ? args.getString("tabName") : null;
            if (_tabName == null)
                _tabName = App.CurrentTabName;
            // The tab uses the screen width less the activity margin on each side.
            float marginInDip = UIHelper.getActivityHorizontalMarginInDip();
            _layoutWidthInDip = DeviceUtil.getAppScreenWidthInDip(_fragmentActivity) - marginInDip - marginInDip;
            _helper = new QuestionHelper(this, _errorHandler);
            _tabViewGroup = _helper.createTabViewGroup(_fragmentActivity, _layoutWidthInDip);
            _isDirty = false;
            return true;
        } catch (Exception ex) {
            LogUtil.logException(TAG, _hashCode + "initTabFragment(): Error - " + ex.getMessage(), ex);
            if (_errorHandler != null)
                _errorHandler.handleError("Error initializing tab " + _tabName, ex, TAG, "initTabFragment()");
            return false;
        }
    }

    /**
     * Shows the activity's Next Step button when another tab follows this one, Submit on the last
     * tab of a new client who has not submitted yet, and hides it otherwise. With measureButton
     * the button is measured at once, so its height can be used before the next layout pass.
     */
    protected void initNextStepButton(boolean measureButton) {
        _nextStepButton = _fragmentActivity.findViewById(R.id.main_next_step_button);
        if (_nextStepButton == null) {
            LogUtil.logError(TAG, _hashCode + "initNextStepButton(): Error - main_next_step_button not found");
            return;
        }
        boolean hasNextTab = false;
        TabLayout tabLayout = _fragmentActivity.findViewById(R.id.main_tabs);
        if (tabLayout != null) {
            for (int i = 0; i < tabLayout.getTabCount() - 1; i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null && tab.getText() != null && tab.getText().toString().equals(_tabName)) {
                    hasNextTab = true;
                    break;
                }
            }
        }
        if (hasNextTab) {
            _nextStepButton.setText(R.string.Next_Step);
            _nextStepButton.setVisibility(View.VISIBLE);
        } else if (App.isUnsubmittedNewClient()) {
            _nextStepButton.setText(R.string.Submit);
            _nextStepButton.setVisibility(View.VISIBLE);
        } else {
            _nextStepButton.setText("");
            _nextStepButton.setVisibility(View.GONE);
        }
        if (measureButton && _nextStepButton.getVisibility() == View.VISIBLE)
            _nextStepButton.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    public boolean getDirtyState() {
        return _isDirty;
    }

    //region HandlesDirtyState

    /**
     * Changes made while the question helper fills in the controls are not edits and are ignored.
     */
    @Override
    public void setDirtyState(boolean isDirty) {
        if (_helper != null && _helper.isLoading())
            return;
        if (_isDirty != isDirty) {
            LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "setDirtyState(): isDirty=" + isDirty);
            _isDirty = isDirty;
        }
    }

    @Override
    public void questionButtonWasPressed(View sender, Question question) {
        LogUtil.logInformation(TAG, _hashCode + "questionButtonWasPressed(): question=" + (question != null ? question.questionName : null));
    }

    @Override
    public boolean yesNoPressed(View sender) {
        return _helper == null || !_helper.isLoading();
    }

    @Override
    public boolean yesNoPressedCompleted(SegmentedControl segment) {
        return true;
    }

    @Override
    public boolean stepperPressed(View sender) {
        return true;
    }

    @Override
    public void setSelection(String value, View control) {
    }

    @Override
    public void dateChanged(DateTimeTextPicker sender) {
    }

    //endregion
}
