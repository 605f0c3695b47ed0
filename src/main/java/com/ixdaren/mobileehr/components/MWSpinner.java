/*
 * Wraps the app-compat spinner so that the client's item-selected listener hears only real changes
 * of selection. The spinner registers itself with the base class as the listener and keeps the
 * client listener in a field. It remembers the last forwarded position in previousPosition.
 * setAdapter and setRawSelection seed that field, so selections made by code before the callback
 * arrives are not forwarded as if the user made them. Before the dropdown opens on a click, any
 * focused MWEditText loses focus.
 */
package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;

public class MWSpinner extends AppCompatSpinner implements AdapterView.OnItemSelectedListener {

    private final String TAG = LogUtil.makeTag(getClass());
    /**
     * Last position reported to the client; Integer.MIN_VALUE means nothing is selected or nothing
     * has been recorded yet.
     */
    private int previousPosition = Integer.MIN_VALUE;
    /**
     * Client listener; the base class only ever receives this spinner or null.
     */
    private OnItemSelectedListener onItemSelectedListener = null;

    public MWSpinner (Context context) {

        super(context);
        init();
    }

    public MWSpinner (Context context, int mode) {

        super(context, mode);
        init();
    }

    public MWSpinner (Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    public MWSpinner (Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init();
    }

    public MWSpinner (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public MWSpinner (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, defStyleRes, popupTheme);
        init();
    }

    /**
     * Every constructor ends here, so the combo background and unselected style apply however the
     * view is created.
     */
    private void init() {

        this.setBackgroundResource(R.drawable.combo_button);
        UIHelper.applyUnselectedButtonBackgroundStyle(this);
    }

    @Override
    public boolean performClick() {

        if (App.LogToConsole) Log.d(TAG, "performClick()");

        // Must run before super.performClick() so that focus is cleared before the popup opens.
        preventScrollingToPreviousTextFieldUnlessItIsNearestTextField();

        return super.performClick();
    }

    /**
     * Records the position first, so the onItemSelected call that setSelection may trigger matches
     * previousPosition and is not forwarded.
     */
    public void setRawSelection (int position) {

        this.previousPosition = position;
        this.setSelection(position, false);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {

        // The adapter must be non-null because getCount is called on it. A non-empty adapter
        // starts at position 0, so seeding 0 keeps that initial selection from reaching the
        // client; with an empty adapter the old value is kept.
        if (adapter.getCount() > 0) {

            this.previousPosition = 0;
        }

        super.setAdapter(adapter);
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {

        this.onItemSelectedListener = listener;
        // Registering this object rather than the client listener routes every callback through
        // the duplicate filter below; passing null unhooks the filter as well.
        super.setOnItemSelectedListener(listener == null ? null : this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        if (App.LogToConsole) Log.d(TAG, "onItemSelected(): position=" + position + ", previousPosition=" + previousPosition + " for parent tag=" + parent.getTag() + ", count=" + parent.getCount()
            + (view == null ? ", view=null" : ", view tag=" + view.getTag())
            + ", this.getTag()=" + this.getTag() + ", this=" + this);

        // For example, with previousPosition 2, a repeated callback for 2 is dropped and a
        // callback for 3 is forwarded and stores 3.
        if (position != previousPosition) {

            this.previousPosition = position;

            if (this.onItemSelectedListener != null) {

                this.onItemSelectedListener.onItemSelected(parent, view, position, id);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

        if (App.LogToConsole) Log.d(TAG, "onNothingSelected(): parent tag=" + parent.getTag() + ", parent=" + parent);
        // Forwards only on the first switch to the sentinel, so repeated nothing-selected
        // callbacks reach the client once.
        if (previousPosition != Integer.MIN_VALUE) {

            this.previousPosition = Integer.MIN_VALUE;
            if (this.onItemSelectedListener != null) {

                this.onItemSelectedListener.onNothingSelected(parent);
            }
        }
    }

    private void preventScrollingToPreviousTextFieldUnlessItIsNearestTextField() {

        // Searches the whole window's view tree, not just this spinner's parent.
        View focusedView = this.getRootView().findFocus();
        if (focusedView instanceof MWEditText) {

            MWEditText focusedMWEditText = (MWEditText)focusedView;
            focusedMWEditText.clearFocus();

            if (App.LogToConsole) {

                ViewParent parentView = focusedMWEditText.getParent();
                // Logging only; the cast assumes the edit text's parent is a ViewGroup.
                Log.d(TAG, "preventScrollingToPreviousTextFieldUnlessItIsNearestTextField(): parent=" + parentView + ", tag=" + ((ViewGroup)parentView).getTag());
            }
        }
    }
}
