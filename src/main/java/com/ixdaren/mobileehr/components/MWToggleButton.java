/*
 * Defines a two-state segment button that restyles itself when toggled and fans each change out to
 * any number of listeners. In init it installs its own listener on the base class. That listener
 * swaps between the selected and unselected appearance and then calls every listener in
 * _listeners, in the order they were added. Replacing the listener with setOnCheckedChangeListener
 * throws, so callers must use addOnCheckedChangeListener.
 */
package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class MWToggleButton extends CompoundButton {

    private final String TAG = LogUtil.makeTag(getClass());

    public MWToggleButton (Context context) {

        super(context);
        init();
    }

    public MWToggleButton (Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    public MWToggleButton (Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init();
    }

    public MWToggleButton (Context context, boolean on) {

        super(context);
        // The state is set before init, so init picks the matching appearance, and the change is
        // not fanned out because no listener is registered yet.
        setChecked(on);
        init();
    }

    private void init() {

        setBackgroundResource(R.drawable.segment_button_white);

        if (isChecked()) {

            UIHelper.changeToSelectedAppearance(this);
        } else {

            UIHelper.changeToUnselectedAppearance(this);
        }

        // Calls the base setter directly, because this class's override throws.
        super.setOnCheckedChangeListener(makeOnCheckedChangeListener());
    }

    private CompoundButton.OnCheckedChangeListener makeOnCheckedChangeListener() {

        return new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // Appearance is updated before the listeners run, so listeners see the new look.
                if (isChecked) {

                    UIHelper.changeToSelectedAppearance(compoundButton);
                } else {

                    UIHelper.changeToUnselectedAppearance(compoundButton);
                }

                // The list stays null until the first add, so toggling with no listeners only
                // restyles.
                if (_listeners != null) {

                    for (CompoundButton.OnCheckedChangeListener listener : _listeners) {

                        listener.onCheckedChanged(compoundButton, isChecked);
                    }
                }
            }
        };
    }

    private List<CompoundButton.OnCheckedChangeListener> _listeners;

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {

        // Blocked so the internal listener that keeps appearance in sync cannot be replaced.
        throw new MEHRException("Use addOnCheckedChangeListener() instead");
    }

    public void addOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {

        if (_listeners == null) {

            _listeners = new ArrayList<CompoundButton.OnCheckedChangeListener>();
        }

        // Duplicates are not checked; a listener added twice is called twice per change.
        _listeners.add(onCheckedChangeListener);
    }
}
