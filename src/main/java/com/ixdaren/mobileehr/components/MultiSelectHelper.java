/*
 * Builds a titled grid of toggle buttons from a question's comma-separated choices, and converts
 * between their checked states and a comma-separated selection string. createMultiSelection must
 * run first. It creates the container that isVisible, showControl and hideControl read, and it
 * fills _buttons, which maps each choice's text to its button and is the shared state behind
 * setSelections, getSelections and isSelected. When it is called again with reuse set, it takes
 * existing rows by row index and existing buttons by choice text, reattaches them and drops rows
 * it no longer needs. Check changes are reported to the dirty-state handler with the choice text
 * looked up in _buttons.
 */
package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.dto.Frame;
import com.ixdaren.mobileehr.dto.SizeF;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.MultiSelectUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/**
 * Depends on buttons being arranged into rows of horizontally arranged buttons, with each button taking up 1/Nth of the available space.
 * Handles onCheckedChanged and other handlers completely internally even though it nest - see _buttons member.
 */
public class MultiSelectHelper {

    private final String TAG = LogUtil.makeTag(getClass());

    private AbsoluteLayout _containerView;
    private LinearLayout _parentStackPanel;
    private TextView _titleLabel;
    private String _description; // group name and question name
    /**
     * Keyed by choice text exactly as split from comboOptions. If two choices share the same text,
     * the map keeps only the button created last for it. The listeners and setSelections resolve
     * buttons through this map.
     */
    private final HashMap<String, MWToggleButton> _buttons = new HashMap<>();
    /**
     * Row layouts in display order, where index n holds row n; a reuse call finds the row to
     * refill by this index.
     */
    private final java.util.List<AbsoluteLayout> _buttonRows = new ArrayList<>();
    private final HandlesError _errorHandler;
    /**
     * Held weakly so the helper does not keep the handler alive; once the handler is collected,
     * check changes are no longer reported.
     */
    private final WeakReference<HandlesDirtyState> _dirtyStateHandler;

    public MultiSelectHelper(HandlesDirtyState dirtyStateHandler, HandlesError errorHandler) {
        _errorHandler = errorHandler;
        _dirtyStateHandler = new WeakReference<>(dirtyStateHandler);
    }

    public boolean isVisible() {
        return _containerView.getVisibility() == View.VISIBLE;
    }

    public void showControl() {
        _containerView.setVisibility(View.VISIBLE);
    }

    public void hideControl() {
        _containerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns false for a choice with no button and logs whether the key is absent or mapped to
     * null, so callers cannot tell an unknown choice from an unchecked one.
     */
    public boolean isSelected(String selection) {
        MWToggleButton toggleButton = _buttons.get(selection);
        if (toggleButton == null) {
            if (!_buttons.containsKey(selection))
                LogUtil.logError(TAG, "isSelected(): Error - _buttons does not contain selection='" + selection + "'");
            else
                LogUtil.logError(TAG, "isSelected(): Error - _buttons returned null for the value of selection='" + selection + "'");
            return false;
        }
        return toggleButton.isChecked();
    }

    /**
     * Creates buttons using logic to decide max number of buttons per row and ensures all content is visible
     * @param parent parent to add view to using absolute layout
     * @param left left position of the control
     * @param top top position of the control
     * @param parentWidth width of the parent (the row's width for parallel-display)
     * @param question  Question containing all the data
     * @param reuse whether existing rows and buttons are reused
     * @param alphabetize whether the choices are sorted
     * @param isReadOnly whether new buttons are disabled
     * @param context
     * @return the container view holding the title and the buttons
     */
    public ViewGroup createMultiSelection(ViewGroup parent, float left, float top, float parentWidth, Question question,
                                       boolean reuse, boolean alphabetize, boolean isReadOnly, Context context) {

        if (question == null)
            throw new IllegalArgumentException("question param cannot be null");

        String title = question.text;
        if (App.LogToConsole) Log.d(TAG, "createMultiSelection(): title=" + title);

        _description = question.questionGroupObj.groupName + "." + question.questionName;

        String comboOptions = question.comboOptions;
        int maxButtonsPerRow = UIHelper.calculateButtonsPerRow(parentWidth);
        final float leftMarginBetweenButtons = 7;
        // Each button gets an equal share of the width left after the 7-unit gaps; for example,
        // parentWidth 500 with 4 buttons per row gives (500 - 3 * 7) / 4 = 119.75.
        float buttonWidth = (parentWidth - (maxButtonsPerRow - 1) * leftMarginBetweenButtons) / maxButtonsPerRow;

        String[] arrayOfChoices = null;
        if (comboOptions != null) {
            // Choices are not trimmed, so spaces around commas stay part of each choice and its
            // map key; String.split also drops trailing empty pieces, so "a,b," yields two
            // choices.
            arrayOfChoices = comboOptions.split(",");
        }
        else {
            arrayOfChoices = new String[0];
        }

        java.util.List<String> listOfChoices = new ArrayList<>(Arrays.asList(arrayOfChoices));
        if (alphabetize) {
            Collections.sort(listOfChoices, MultiSelectUtil.getMultiSelectStringComparator());
        }

        final int totalItems = listOfChoices.size();
        // Rounded up so a partial last row still gets a row; 10 choices at 4 per row need 3 rows,
        // and no choices gives 0 rows, leaving only the title space.
        int buttonRowsNecessary = (int)Math.ceil((double)totalItems / (double)maxButtonsPerRow);
        final float heightOfEachRow = 32;
        // Each row is 32 tall for a 28-tall button, which leaves 4 for spacing.
        final float totalButtonRowHeight = buttonRowsNecessary * heightOfEachRow;

        final float spaceForTitle;
        float textSizeHeight = 0;
        if (TextUtils.isEmpty(title)) {
            // Without a title a fixed 10 is reserved above the rows; otherwise the space is the
            // measured height of the wrapped title at size 14, plus 8.
            spaceForTitle = 10;
        }
        else {
            SizeF textSize = UIHelper.getTextSize(title, 14, parentWidth - 3);
            textSizeHeight = textSize.height;
            spaceForTitle = textSize.height + 8;
        }
        float height = totalButtonRowHeight + spaceForTitle;

        // The container is created once and kept, so later calls with reuse rebuild into the same
        // view.
        if (_containerView == null) {
            _containerView = new AbsoluteLayout(context);
            _containerView.setTag(getClass().getSimpleName() + " containerView");
        }
        UIHelper.setFrameInDip(left, top, parentWidth, height, _containerView);

        // The stack panel holding the rows is created only once, and its frame is set only here,
        // using the title space and height of that first build.
        if (!reuse && _parentStackPanel == null) {
            _parentStackPanel = new LinearLayout(context);
            _parentStackPanel.setOrientation(LinearLayout.VERTICAL);
            _containerView.addView(_parentStackPanel);
            UIHelper.setFrameInDip(0, spaceForTitle, parentWidth, height - spaceForTitle, _parentStackPanel);
        }

        if (!TextUtils.isEmpty(title)) {

            _titleLabel = UIHelper.createLabel(title, new Frame(3, 0, parentWidth - 3, textSizeHeight), _containerView, 14, null, _titleLabel);
            // special case for a title that is a line of underscores
            if (title.startsWith("_____") && title.endsWith("_____")) {
                _titleLabel.setSingleLine();
            }
        }

        // Column widths are computed once for all rows, so column n has the same width in every
        // row; the second min term equals parentWidth apart from rounding, e.g. (119.75 + 7) * 4 -
        // 7 = 500.
        float[] widthOfEachButton = UIHelper.calculateColumnWidths(buttonRowsNecessary, listOfChoices, Math.min(parentWidth, (buttonWidth + leftMarginBetweenButtons) * maxButtonsPerRow - leftMarginBetweenButtons),
                maxButtonsPerRow, 0);

        for (int rowNumber = 0; rowNumber < buttonRowsNecessary; rowNumber++) {
            AbsoluteLayout buttonRow;
            // With reuse, the row at the same index is refilled if one exists; otherwise a new row
            // is made and appended to both _buttonRows and the stack panel.
            if (reuse && _buttonRows.size() >= rowNumber + 1) {
                buttonRow = _buttonRows.get(rowNumber);
            }
            else {
                buttonRow = null;
            }
            if (buttonRow == null) {
                buttonRow = new AbsoluteLayout(context);
                buttonRow.setTag("buttonsRow");
                UIHelper.setFrameInDip(0, 0, parentWidth, heightOfEachRow, buttonRow);
                _buttonRows.add(buttonRow);
                _parentStackPanel.addView(buttonRow);
            }

            int offset = rowNumber * maxButtonsPerRow;
            int remainingItems = totalItems - offset;
            // For example, with 10 choices and 4 per row, row 2 starts at offset 8 and holds
            // min(4, 2) = 2 buttons.
            int iterationsForThisRow = Math.min(maxButtonsPerRow, remainingItems);

            float x = 0;

            // TODO: make sure the last row width if not full is still the same width as the one above it
            for (int itemNumber = 0; itemNumber < iterationsForThisRow; itemNumber++) {
                String button_title = listOfChoices.get(offset + itemNumber);
                float width = widthOfEachButton[itemNumber];
                MWToggleButton toggleButtonButton;
                // Reused buttons are found by choice text, not by position, so a choice keeps its
                // button and checked state even if sorting or a width change moves it to another
                // row.
                if (reuse)
                    toggleButtonButton = _buttons.get(button_title);
                else
                    toggleButtonButton = null;
                boolean isNewButton = toggleButtonButton == null;
                if (toggleButtonButton == null) {
                    toggleButtonButton = new MWToggleButton(context);
                    toggleButtonButton.setTag(MultiSelectHelper.class.toString());
                    toggleButtonButton.setText(button_title);
                    toggleButtonButton.setTextSize(13); // NOTE: change would require recalculating button width
                    toggleButtonButton.setGravity(Gravity.CENTER);
                    toggleButtonButton.setHorizontallyScrolling(true);
                    if (isReadOnly) {
                        toggleButtonButton.setEnabled(false);
                    }
                    buttonRow.addView(toggleButtonButton);
                }
                else if (toggleButtonButton.getParent() != buttonRow) {
                    if (toggleButtonButton.getParent() != null)
                        ((ViewGroup) toggleButtonButton.getParent()).removeView(toggleButtonButton);
                    buttonRow.addView(toggleButtonButton);
                }
                UIHelper.setFrameInDip(x, 0, width, 28, toggleButtonButton);
                final float currentToggleButtonHeight = UIHelper.getMeasuredHeightInDip(toggleButtonButton);
                // Buttons are framed 28 tall, but a button whose measured height is larger, such
                // as one whose text wraps, keeps that larger height.
                if (currentToggleButtonHeight > 28) {
                    UIHelper.setLayoutHeightInDip(toggleButtonButton, currentToggleButtonHeight);
                }

                // Listeners and the map entry are only attached to newly created buttons. Buttons
                // taken from _buttons already carry them.
                if (isNewButton) {
                    toggleButtonButton.setOnClickListener(multiSelectButton_OnClickListener());
                    toggleButtonButton.addOnCheckedChangeListener(multiSelectButton_OnCheckedListener());
                    _buttons.put(button_title, toggleButtonButton);
                }
                x += width + leftMarginBetweenButtons;
            }
        }

        // On every non-reuse build the container is attached to parent. On a reuse build it is
        // attached only when it is detached or sits in a different parent. In both cases it is
        // first removed from any old parent.
        if (!reuse || _containerView.getParent() == null || _containerView.getParent() != parent) {
            if (_containerView.getParent() != null)
                ((ViewGroup) _containerView.getParent()).removeView(_containerView);
            parent.addView(_containerView);
        }

        if (reuse && _buttonRows.size() > buttonRowsNecessary) {
            // remove surplus rows from the end so none are skipped
            for (int i = _buttonRows.size() - 1; i >= buttonRowsNecessary; i--) {
                AbsoluteLayout buttonRow = _buttonRows.get(i);
                _parentStackPanel.removeView(buttonRow);
                _buttonRows.remove(buttonRow);
            }
        }

        UIHelper.setFrameInDip(left, top, parentWidth, height, _containerView);

        return _containerView;
    }

    /**
     * Logs each click with the choice text, found by scanning _buttons for this exact button
     * instance; the key stays null if the button is not in the map.
     */
    private View.OnClickListener multiSelectButton_OnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MWToggleButton button = (MWToggleButton)view;
                String key = null;
                for (String qKey : MultiSelectHelper.this._buttons.keySet()) {
                    MWToggleButton qButton = MultiSelectHelper.this._buttons.get(qKey);
                    if (qButton == button) {
                        key = qKey;
                        break;
                    }
                }
                LogUtil.logInformation(TAG, "onClick(): User " + (button.isChecked() ? "selected": "un-selected") + " '" + key + "' of '" + _description + "'");
            }
        };
    }

    /**
     * On every check change, marks the form dirty and passes the choice text and the button to the
     * handler. If the handler has been collected, nothing is reported. Any exception is routed to
     * _errorHandler instead of propagating.
     */
    private CompoundButton.OnCheckedChangeListener multiSelectButton_OnCheckedListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                try {
                    MWToggleButton button = (MWToggleButton)compoundButton;
                    HandlesDirtyState dirtyStateHandler = MultiSelectHelper.this._dirtyStateHandler.get();
                    if (dirtyStateHandler != null) {
                        dirtyStateHandler.setDirtyState(true);

                        String key = null;
                        for (String qKey : MultiSelectHelper.this._buttons.keySet()) {
                            MWToggleButton qButton = MultiSelectHelper.this._buttons.get(qKey);
                            if (qButton == button) {
                                key = qKey;
                                break;
                            }
                        }
                        dirtyStateHandler.setSelection(key, button);
                    }
                }
                catch (Exception e) {
                    MultiSelectHelper.this._errorHandler.handleError("an error while selecting multi-select helper button", e, TAG, "onCheckedChanged()");
                }
            }
        };
    }

    /**
     * Unchecks every button first, so afterwards exactly the listed choices are checked, and null
     * or empty input leaves all unchecked. Each name must match a choice text exactly, including
     * spaces. An unknown name is reported through _errorHandler with no exception, and the
     * remaining names are still applied.
     */
    public void setSelections(String choices) {
        for (MWToggleButton toggleButton : _buttons.values()) {
            toggleButton.setChecked(false);
        }
        if (TextUtils.isEmpty(choices)) return;
        String[] split = choices.split(",");
        for (String tag : split) {
            MWToggleButton toggleButton = _buttons.get(tag);
            if (toggleButton == null) {
                _errorHandler.handleError("Item '" + tag + "' does not exist.  Perhaps it was renamed?  Please review your selected items.", null, TAG, "setSelections()");
            }
            else {
                toggleButton.setChecked(true);
            }
        }
    }

    /**
     * Joins the checked choice texts with commas in HashMap iteration order, which need not match
     * display order; checked "a" and "c" give "a,c" or "c,a". Returns null, not an empty string,
     * when nothing is checked.
     */
    public String getSelections() {
        StringBuilder selections = new StringBuilder();
        for (String tag : _buttons.keySet()) {
            MWToggleButton button = _buttons.get(tag);
            if (button != null && button.isChecked()) {
                selections.append(tag).append(",");
            }
        }
        // remove trailing ','
        if (selections.length() > 0) {
            return selections.toString().substring(0, selections.length() - 1);
        }
        return null;
    }
}
