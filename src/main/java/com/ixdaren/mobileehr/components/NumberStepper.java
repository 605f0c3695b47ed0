/*
 * A numeric stepper: a digits-only text field followed, unless read-only, by minus and plus
 * buttons, chained in a ConstraintLayout at widths 2:1:1. Every change to the field's text,
 * whether typed, produced by a button or set through setCurrentValue, passes through the text
 * watcher. The watcher can revert values above the maximum, trims leading zeros and holds back
 * values below the minimum; otherwise it commits the number to _currentValue and notifies the
 * OnValueChangedListener. The buttons read _currentValue and write new text, so they go through
 * the watcher too. The read-only flag must be set before init, which chooses the views from it.
 */
package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.dto.SizeF;
import com.ixdaren.mobileehr.utilities.AllowedCharsInputFilter;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.ixdaren.mobileehr.utilities.ViewIDGenerator;

import java.util.Locale;

/// A numeric spinner that has a numeric textbox followed by minus/plus buttons. The max width of the implementing layout must not
/// exceed the width of the screen or else the buttons will no longer be visible within the bounds of the screen.
public class NumberStepper extends ConstraintLayout {
    private static final String TAG = LogUtil.makeTag(NumberStepper.class);
    /**
     * Lets the anonymous watcher pass this stepper to the listener.
     */
    private final NumberStepper _self = this;
    private TextView _textField;
    private ImageButton _minusButton;
    private ImageButton _plusButton;
    private OnValueChangedListener _onValueChangedListener;
    private boolean _isReadOnly;
    private int _min = 0; // inclusive
    /**
     * Both bounds start at 0, so until setMaximum is called the only accepted value is 0 and the
     * buttons refuse every step.
     */
    private int _max = 0; // inclusive
    private int _stepAmount = 1;
    /**
     * The last number the watcher accepted, or a value set directly by the setters. The buttons
     * and getCurrentValue read this, not the current text.
     */
    private int _currentValue;

    public NumberStepper(Context context) {
        super(context);
        init(context);
    }
    public NumberStepper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public NumberStepper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    public NumberStepper(Context context, boolean isReadOnly) {
        super(context);
        // Assigned before init, since init reads it to choose the views and constraints.
        _isReadOnly = isReadOnly;
        init(context);
    }

    private void init(Context context) {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);

        if (_isReadOnly) {
            _textField = new TextView(context);
            // Read-only mode uses a disabled plain TextView and creates no buttons, so
            // _minusButton and _plusButton stay null and addConstraints skips them.
            _textField.setEnabled(false);
        }
        else {
            _textField = new EditText(context);
        }
        _textField.setId(ViewIDGenerator.generateViewId());
        _textField.setSingleLine();
        _textField.setTypeface(null, Typeface.BOLD);

        boolean isScreenShort = UIHelper.isScreenShort(context);

        int imeOptionsWithoutFullscreen = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        // On short screens the keyboard may go fullscreen; elsewhere IME_FLAG_NO_FULLSCREEN keeps
        // the stepper visible while typing.
        _textField.setImeOptions(isScreenShort ? EditorInfo.IME_ACTION_DONE : imeOptionsWithoutFullscreen);

        // set input type to decimal because it does not show dash symbol
        int inputTypeNumber = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        _textField.setInputType(inputTypeNumber);
        _textField.setBackgroundResource(R.drawable.segment_button_white);
        UIHelper.applyTextBoxBackgroundStyle(_textField);
        UIHelper.adjustTextViewPadding(_textField);

        String allowableChars = "0123456789";
        // Only the ten digits pass this filter, so neither a minus sign nor a decimal point can be
        // typed despite the decimal input type, and typed values are never negative.
        _textField.setFilters(new InputFilter[]{
                new AllowedCharsInputFilter(allowableChars)
        });
        // _min is still 0 here, so the field starts as "0"; the watcher is attached only at the
        // end of init, so this text triggers no callback.
        _textField.setText(String.valueOf(_min));
        _textField.setGravity(Gravity.CENTER_HORIZONTAL);

        addView(_textField, 1, 0);

        if (!_isReadOnly) {
            _minusButton = new ImageButton(context);
            _plusButton = new ImageButton(context);
            _minusButton.setId(ViewIDGenerator.generateViewId());
            _plusButton.setId(ViewIDGenerator.generateViewId());
            _minusButton.setImageResource(R.drawable.ic_minus_black_24dp);
            _plusButton.setImageResource(R.drawable.ic_plus_black_24dp);
            _minusButton.setBackgroundResource(R.drawable.segment_radio_left);
            _plusButton.setBackgroundResource(R.drawable.segment_radio_right);
            _minusButton.setColorFilter(ColorHelper.getNormalButtonTextColor(), PorterDuff.Mode.SRC_IN);
            _plusButton.setColorFilter(ColorHelper.getNormalButtonTextColor(), PorterDuff.Mode.SRC_IN);
            UIHelper.applyUnselectedButtonBackgroundStyle(_minusButton);
            UIHelper.applyUnselectedButtonBackgroundStyle(_plusButton);
            addView(_minusButton, 0, 0);
            addView(_plusButton, 0, 0);
            _minusButton.setOnClickListener(makeOnClickListenerThatDecrements(_textField));
            _plusButton.setOnClickListener(makeOnClickListenerThatIncrements(_textField));
        }
        addConstraints();

        // Attached last so the setup text above never reaches the watcher; its first change then
        // seeds previousNumber from the current text.
        _textField.addTextChangedListener(makeTextWatcher());
    }

    /**
     * Sizes the field to fit the text of _max plus its horizontal padding; a maximum of 100 makes
     * it wide enough for "100".
     */
    private void setMinWidthOfTextField() {
        float textSize = _textField.getTextSize();
        SizeF textSizeF = UIHelper.getTextSize(String.valueOf(_max), textSize);
        int minWidth = UIHelper.dipToPixels(textSizeF.width + _textField.getPaddingLeft() + _textField.getPaddingRight());
        _textField.setMinWidth(minWidth);
    }

    /**
     * The text field always spans the full height. In read-only mode it also spans the full width.
     * Otherwise it heads a horizontal chain of text field, minus and plus whose widths split
     * 2:1:1, so 300 pixels gives 150, 75 and 75.
     */
    private void addConstraints() {
        ConstraintSet constraintSet = new ConstraintSet();

        constraintSet.constrainDefaultWidth(_textField.getId(), ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.constrainDefaultHeight(_textField.getId(), ConstraintSet.MATCH_CONSTRAINT_WRAP);
        constraintSet.connect(_textField.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        constraintSet.connect(_textField.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

        constraintSet.connect(_textField.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);

        if (_isReadOnly) {
            constraintSet.connect(_textField.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        }
        else {
            constraintSet.constrainDefaultHeight(_minusButton.getId(), ConstraintSet.MATCH_CONSTRAINT);
            constraintSet.constrainDefaultHeight(_plusButton.getId(), ConstraintSet.MATCH_CONSTRAINT);

            constraintSet.connect(_minusButton.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            constraintSet.connect(_minusButton.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

            constraintSet.connect(_plusButton.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            constraintSet.connect(_plusButton.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

            constraintSet.constrainDefaultWidth(_minusButton.getId(), ConstraintSet.MATCH_CONSTRAINT);
            constraintSet.constrainDefaultWidth(_plusButton.getId(), ConstraintSet.MATCH_CONSTRAINT);

            // The weights take effect only because the chain members use MATCH_CONSTRAINT widths.
            constraintSet.setHorizontalWeight(_textField.getId(), 2f);
            constraintSet.setHorizontalWeight(_minusButton.getId(), 1f);
            constraintSet.setHorizontalWeight(_plusButton.getId(), 1f);

            // A chain needs links in both directions between neighbours, which is why each
            // adjacent pair is connected twice.
            constraintSet.connect(_textField.getId(), ConstraintSet.RIGHT, _minusButton.getId(), ConstraintSet.LEFT);
            constraintSet.connect(_minusButton.getId(), ConstraintSet.LEFT, _textField.getId(), ConstraintSet.RIGHT);
            constraintSet.connect(_plusButton.getId(), ConstraintSet.LEFT, _minusButton.getId(), ConstraintSet.RIGHT);
            constraintSet.connect(_minusButton.getId(), ConstraintSet.RIGHT, _plusButton.getId(), ConstraintSet.LEFT);
            constraintSet.connect(_plusButton.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        }

        setConstraintSet(constraintSet);
    }
    private TextWatcher makeTextWatcher() {
        return new TextWatcher() {
            // Null until the first change, when beforeTextChanged seeds it from the text being
            // replaced; afterwards it holds the last committed number.
            Integer previousNumber = null;
            // Keeps the last parsed value between calls; empty text does not reset it, so for an
            // empty field the commit branch below reuses this earlier value.
            int number;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (previousNumber == null) {
                    previousNumber = Integer.parseInt(charSequence.toString());
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // check if user set value to be outside valid bounds
                try {
                    // The assignment stores the parsed value in number. A value is reverted only
                    // when it is above the maximum and the previous value was in range. Empty text
                    // skips the check.
                    if (!TextUtils.isEmpty(s) && ((number = Integer.parseInt(s.toString())) == number && number > _max && isValid(previousNumber))) {
                        // For example, with max 10 and previous value 5, typing 7 gives "57", so
                        // the text returns to "5". Replacing the text re-enters this watcher,
                        // which then handles "5".
                        revertToPreviousNumber(s);
                        return;
                    }
                } catch (Exception e) {
                    // Text that parseInt rejects, such as digits past the int range, lands here
                    // and is reverted as well.
                    LogUtil.logError(TAG, "afterTextChanged(): Error parsing new text value to int - " + e.getMessage() + " - " + String.valueOf(e.getClass()));
                    revertToPreviousNumber(s);
                    return;
                }
                if (hasLeadingZeros(s)) {
                    // Trimming edits s, which re-enters the watcher with the shorter text; that
                    // nested call does the commit, so this call commits nothing.
                    trimLeadingZeros(s);
                }
                else if (!TextUtils.isEmpty(s) && number < _min) {
                    // A partial value below the minimum stays in the field but is not accepted yet.
                }
                else {
                    // The listener gets the old and new values only when they differ;
                    // previousNumber is unboxed for the comparison.
                    if (_onValueChangedListener != null && number != previousNumber) {
                        _onValueChangedListener.onValueChange(_self, previousNumber, number);
                    }
                    previousNumber = number;
                    _currentValue = number;
                }
            }

            private boolean minMaxRangeIsValid() {
                return _min <= _max;
            }

            private boolean isValid(Integer number) {
                return number >= _min && number <= _max;
            }

            private boolean hasLeadingZeros(Editable s) {
                // A lone "0" is a valid value, not a leading zero.
                return s.length() > 1 && s.charAt(0) == '0';
            }

            private void trimLeadingZeros(Editable s) {
                // For "007" the loop stops at the '7' with offset 2, leaving "7"; for "000" it
                // stops before the last character, leaving "0".
                int offset = 0;
                // ensure at least one character must remain
                for (int i = 0; s.charAt(i) == '0' && i < s.length() - 1; i++) {
                    offset = i + 1;
                }
                CharSequence sequence = s.subSequence(offset, s.length());
                s.replace(0, s.length(), sequence);
            }

            private void revertToPreviousNumber(Editable s) {
                // Replacing the text re-enters afterTextChanged with the previous value, which
                // then passes through the same checks.
                s.replace(0, s.length(), previousNumber.toString());
            }
        };
    }
    private OnClickListener makeOnClickListenerThatDecrements(final TextView textView) {
        return makeOnClickListenerThatAdjustsNumber(textView, false);
    }
    private OnClickListener makeOnClickListenerThatIncrements(final TextView textView) {
        return makeOnClickListenerThatAdjustsNumber(textView, true);
    }
    /// @param shouldIncrement true to increment number, false to decrement number
    private OnClickListener makeOnClickListenerThatAdjustsNumber(final TextView textView, final boolean shouldIncrement) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps from the last committed value, not from the text, so digits still held
                // back below the minimum are ignored.
                Integer value = getCurrentValue();
                if (value == null) {
                    textView.setText(String.valueOf(_min));
                    return;
                }
                int newValue = shouldIncrement ? value + _stepAmount : value - _stepAmount;
                // A step that would leave the range is refused rather than clamped; with max 10,
                // step 3 and value 9, a plus press does nothing.
                if (newValue < _min || newValue > _max) {
                    return;
                }
                // The new text goes through the watcher, which commits it and notifies the
                // listener.
                textView.setText(String.valueOf(newValue));
            }
        };
    }
    /**
     * Returns the last committed value, which can differ from the shown text while a below-minimum
     * entry is pending.
     */
    public Integer getCurrentValue() {
        try {
            return _currentValue;
        } catch (Exception e) {
            LogUtil.logException(TAG, "getCurrentValue(): Error converting value of EditText field to int - " + e.getMessage(), e);
            return null;
        }
    }
    public void setCurrentValue(int value) {
        _currentValue = value;
        // There is no range check here. The watcher may revert the text if value is above
        // max, while _currentValue keeps value.
        _textField.setText(String.format(Locale.getDefault(), "%d", value));
    }
    /**
     * _currentValue is set after setText because the watcher, run by setText, can commit its
     * stored number; this assignment makes _min the final value.
     */
    public void clearText() {
        _textField.setText("");
        _currentValue = _min;
    }
    public void setTextColor(int colorInt) {
        _textField.setTextColor(colorInt);
    }
    public void setTextSize(float sizeSp) {
        _textField.setTextSize(sizeSp);
        UIHelper.useBoldfaceIfApplicable(_textField, sizeSp);
    }

    /**
     * A minimum above the maximum lifts the maximum too, and a current value below the new minimum
     * is raised to it; with range 0..0, setMinimum(5) gives 5..5 with value 5.
     */
    public void setMinimum(int minimum) {
        if (minimum < 0) {
            throw new IllegalArgumentException("minimum cannot be less than 0");
        }
        _min = minimum;
        if (_max < minimum) {
            _max = minimum;
        }
        Integer currentValue = getCurrentValue();
        if (currentValue == null || currentValue < _min) {
            setCurrentValue(_min);
        }
    }

    /**
     * A maximum below the minimum pulls the minimum down too, and a current value above the new
     * maximum is lowered to it; value 8 with setMaximum(6) becomes 6.
     */
    public void setMaximum(int maximum) {
        if (maximum < 0) {
            throw new IllegalArgumentException("maximum cannot be less than 0");
        }
        _max = maximum;
        if (_min > maximum) {
            _min = maximum;
        }
        Integer currentValue = getCurrentValue();
        if (currentValue == null || currentValue > _max) {
            setCurrentValue(_max);
        }
    }

    /**
     * A step of at least 1 makes every accepted press change the value.
     */
    public void setStepAmount(int stepAmount) {
        if (stepAmount < 1) {
            throw new IllegalArgumentException("stepAmount cannot be less than 1");
        }
        _stepAmount = stepAmount;
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this._onValueChangedListener = listener;
    }

    @Override
    public void setBackgroundColor(int colorInt) {
        if (App.LogToConsole)
            Log.w(TAG, "setBackgroundColor(): Warning - Use of setBackgroundColor() overwrites the color state list set by init() so a disabled (read-only) textbox will no longer have a light gray background.");
        // not sure how best to support this.
        _textField.setBackgroundColor(colorInt);
    }

    /**
     * Called from the text watcher whenever a committed value differs from the previous one,
     * whether the value came from typing, a button or a setter.
     */
    public interface OnValueChangedListener {
        void onValueChange(NumberStepper view, int oldValue, int newValue);
    }
}
