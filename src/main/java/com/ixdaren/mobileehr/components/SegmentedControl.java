package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.utilities.UIHelper;

import java.util.ArrayList;

/**
 * A Yes/No control made of two buttons side by side. Its value is TRUE when the first button is
 * selected, FALSE for the second and null for neither. A press selects the pressed button, or
 * clears the selection when that button was already selected; the value is updated before the
 * added click listeners run, in the order they were added, with the pressed button as the view.
 */
public class SegmentedControl extends LinearLayout {
    private final Button _firstButton;
    private final Button _secondButton;
    private final ArrayList<View.OnClickListener> _onClickListeners = new ArrayList<>();
    private Boolean _value = null;

    public SegmentedControl(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        _firstButton = createSegment(context, context.getString(R.string.Yes), Boolean.TRUE);
        _secondButton = createSegment(context, context.getString(R.string.No), Boolean.FALSE);
        updateAppearance();
    }

    private Button createSegment(Context context, String text, final Boolean segmentValue) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setBackgroundResource(R.drawable.segment_button);
        button.setPadding(0, 0, 0, 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing the selected segment again clears the selection.
                setValue(segmentValue.equals(_value) ? null : segmentValue);
                for (View.OnClickListener listener : new ArrayList<>(_onClickListeners))
                    listener.onClick(v);
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        addView(button, params);
        return button;
    }

    public void addOnClickListener(View.OnClickListener listener) {
        if (listener != null)
            _onClickListeners.add(listener);
    }

    public Boolean getValue() {
        return _value;
    }

    public void setValue(Boolean value) {
        _value = value;
        updateAppearance();
    }

    public void setTextValues(String first, String second) {
        _firstButton.setText(first);
        _secondButton.setText(second);
    }

    public void setTextSize(float size) {
        _firstButton.setTextSize(size);
        _secondButton.setTextSize(size);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _firstButton.setEnabled(enabled);
        _secondButton.setEnabled(enabled);
    }

    /**
     * The height in dip the buttons need to show their text on one line.
     */
    public float getMinimumHeightNeeded() {
        float height = 0;
        for (Button button : new Button[] { _firstButton, _secondButton }) {
            button.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height = Math.max(height, UIHelper.pixelsToDip(button.getMeasuredHeight()));
        }
        return height;
    }

    private void updateAppearance() {
        if (Boolean.TRUE.equals(_value)) UIHelper.changeToSelectedAppearance(_firstButton);
        else UIHelper.changeToUnselectedAppearance(_firstButton);
        if (Boolean.FALSE.equals(_value)) UIHelper.changeToSelectedAppearance(_secondButton);
        else UIHelper.changeToUnselectedAppearance(_secondButton);
    }
}
