package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixdaren.mobileehr.common.HandlesDirtyState;

/**
 * A text box that tells its dirty-state handler when the user edits it. Only edits made while
 * the box has focus count, so text the app fills in does not make the form dirty.
 */
public class MWEditText extends AppCompatEditText {
    private final HandlesDirtyState _dirtyStateHandler;
    private View.OnFocusChangeListener _focusChangedListener = null;

    public MWEditText(Context context, HandlesDirtyState dirtyStateHandler) {
        super(context);
        _dirtyStateHandler = dirtyStateHandler;
        addTextChangedListener(markDirtyOnEdit(this, dirtyStateHandler));
        super.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (_focusChangedListener != null)
                    _focusChangedListener.onFocusChange(v, hasFocus);
            }
        });
    }

    /**
     * Sets the listener told of focus changes; the box keeps its own focus handling.
     */
    public void setFocusChangedListener(View.OnFocusChangeListener listener) {
        _focusChangedListener = listener;
    }

    /**
     * Reports an edit through the handler while the box has focus: text the app fills in while it
     * has no focus does not count. MWAutoCompleteTextView shares it.
     */
    static TextWatcher markDirtyOnEdit(final View box, final HandlesDirtyState dirtyStateHandler) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (box.isFocused() && dirtyStateHandler != null)
                    dirtyStateHandler.setDirtyState(true);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };
    }
}
