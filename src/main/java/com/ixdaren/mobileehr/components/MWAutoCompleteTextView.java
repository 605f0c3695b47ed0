package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.ixdaren.mobileehr.common.HandlesDirtyState;

/**
 * A text box with suggestions (e.g. the insurance payers) that tells its dirty-state handler when
 * the user types in it or picks a suggestion; a picked suggestion is also reported through
 * setSelection. Text the app fills in while the box has no focus does not count.
 */
public class MWAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    private final HandlesDirtyState _dirtyStateHandler;

    public MWAutoCompleteTextView(Context context, HandlesDirtyState dirtyStateHandler) {
        super(context);
        _dirtyStateHandler = dirtyStateHandler;
        addTextChangedListener(MWEditText.markDirtyOnEdit(this, dirtyStateHandler));
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (_dirtyStateHandler != null) {
                    _dirtyStateHandler.setDirtyState(true);
                    _dirtyStateHandler.setSelection(getText().toString(), MWAutoCompleteTextView.this);
                }
            }
        });
    }
}
