/*
 * Builds every popup dialog from its argument bundle: the factories fill the bundle, and
 * onCreateDialog picks the content by which keys are present, in the order multiple-choice,
 * single-choice, plain list, cursor list, message. The buttons only record _response; the user's
 * answer is read after the dialog closes, when onDismiss runs the dismiss listeners once.
 * _response and DialogSelectedItem go into the saved state and are read back in onCreate, while
 * listeners and the cursor are held only in fields. onDestroyView and onDismiss work together so a
 * dialog closed because its screen goes away does not run the listeners.
 */
package com.ixdaren.mobileehr.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixdaren.mobileehr.common.HandlesPopupListeners;
import com.ixdaren.mobileehr.utilities.LogUtil;

import java.util.ArrayList;

/**
 * The dialog behind every popup: a message with up to two buttons, a plain list, a single- or
 * multiple-choice list, or a cursor list. Everything it shows and the user's answer are kept in
 * its arguments and saved state, so a popup re-created with its screen looks and answers the same.
 * Listeners cannot be kept; a re-created popup without a dismiss listener asks its activity for
 * them through HandlesPopupListeners.addMissingPopupListeners.
 */
public class Popup extends DialogFragment {
    private static final String TAG = LogUtil.makeTag(Popup.class);

    /**
     * Keys of both the argument bundle and the saved state.
     */
    private static class Argument {
        static final String TITLE = "title";
        static final String MESSAGE = "message";
        static final String ITEMS = "items";
        static final String NEGATIVE = "negativeButton";
        static final String POSITIVE = "positiveButton";
        static final String SELECTED_INDEX = "selectedIndex";
        static final String CHECKED = "checked";
        static final String TITLE_COLUMN = "titleColumn";
        static final String EXTRAS = "extras";
        /**
         * RESPONSE and SELECTED_ITEM are used only in the saved state.
         */
        static final String RESPONSE = "response";
        static final String SELECTED_ITEM = "selectedItem";
    }

    /**
     * RESPONSE_NONE stays when the popup closes without a button press, including after a list
     * item is tapped.
     */
    private static final int RESPONSE_NONE = 0;
    private static final int RESPONSE_POSITIVE = 1;
    private static final int RESPONSE_NEGATIVE = 2;

    /**
     * The text of the item the user chose; null when the popup was closed without a choice.
     */
    public String DialogSelectedItem = null;

    /**
     * Set only by the two buttons and restored from the saved state.
     */
    private int _response = RESPONSE_NONE;
    /**
     * Run in the order they were added, once, when the user closes the popup.
     */
    private final ArrayList<DialogInterface.OnDismissListener> _onDismissListeners = new ArrayList<>();
    private DialogInterface.OnClickListener _onClickListener = null;
    private DialogInterface.OnMultiChoiceClickListener _onMultiChoiceClickListener = null;
    /**
     * Held only in this field, so the cursor list is shown only when setCursor was called before
     * the dialog is created.
     */
    private Cursor _cursor = null;
    /**
     * True from show until the popup is dismissed or its view destroyed.
     */
    private boolean _isShowing = false;
    /**
     * Keeps the listeners from running more than once for this instance.
     */
    private boolean _dismissHandled = false;
    /**
     * True only while onDestroyView runs, so onDismiss can tell a screen teardown from a user
     * close.
     */
    private boolean _destroyingView = false;
    /**
     * Set when onCreate gets saved state; onStart uses and clears it.
     */
    private boolean _isRecreated = false;

    public Popup() {
        // Required by the fragment manager, which re-creates the popup from its arguments.
    }

    //region Factories

    public static Popup newInstance(String title, String message, String negativeButton, String positiveButton) {
        return newInstance(title, message, negativeButton, positiveButton, null);
    }

    /**
     * extras is kept with the popup and handed back by getExtras, so the caller can tell what the
     * popup was for.
     */
    public static Popup newInstance(String title, String message, String negativeButton, String positiveButton, Bundle extras) {
        Bundle args = new Bundle();
        args.putString(Argument.TITLE, title);
        args.putString(Argument.MESSAGE, message);
        args.putString(Argument.NEGATIVE, negativeButton);
        args.putString(Argument.POSITIVE, positiveButton);
        args.putBundle(Argument.EXTRAS, extras);
        return create(args);
    }

    public static Popup newInstance(String title, ArrayList<String> items) {
        return newInstance(title, items, (Bundle) null);
    }

    public static Popup newInstance(String title, ArrayList<String> items, Bundle extras) {
        Bundle args = new Bundle();
        args.putString(Argument.TITLE, title);
        args.putStringArrayList(Argument.ITEMS, items);
        args.putBundle(Argument.EXTRAS, extras);
        return create(args);
    }

    /**
     * A list filled from the cursor given to setCursor; titleColumnName is the index of the
     * column whose text each row shows.
     */
    public static Popup newInstance(String title, int titleColumnName, String negativeButton, String positiveButton) {
        // No ITEMS key is stored, so onCreateDialog reaches the cursor branch.
        Bundle args = new Bundle();
        args.putString(Argument.TITLE, title);
        args.putInt(Argument.TITLE_COLUMN, titleColumnName);
        args.putString(Argument.NEGATIVE, negativeButton);
        args.putString(Argument.POSITIVE, positiveButton);
        return create(args);
    }

    /**
     * The SELECTED_INDEX key makes the list single-choice.
     */
    public static Popup newInstance(String title, ArrayList<String> items, int initiallySelectedIndex, String negativeButton, String positiveButton) {
        Bundle args = new Bundle();
        args.putString(Argument.TITLE, title);
        args.putStringArrayList(Argument.ITEMS, items);
        args.putInt(Argument.SELECTED_INDEX, initiallySelectedIndex);
        args.putString(Argument.NEGATIVE, negativeButton);
        args.putString(Argument.POSITIVE, positiveButton);
        return create(args);
    }

    public static Popup newInstance(String title, ArrayList<String> items, boolean[] initiallyChecked, String negativeButton, String positiveButton) {
        Bundle args = new Bundle();
        args.putString(Argument.TITLE, title);
        args.putStringArrayList(Argument.ITEMS, items);
        // A copy is stored so ticks in the dialog do not change the caller's array; without one,
        // all items start unticked. The CHECKED key makes the list multiple-choice.
        args.putBooleanArray(Argument.CHECKED, initiallyChecked != null ? initiallyChecked.clone() : new boolean[items != null ? items.size() : 0]);
        args.putString(Argument.NEGATIVE, negativeButton);
        args.putString(Argument.POSITIVE, positiveButton);
        return create(args);
    }

    private static Popup create(Bundle args) {
        Popup popup = new Popup();
        popup.setArguments(args);
        return popup;
    }

    //endregion

    //region Listeners and state

    public void addOnDismissListener(DialogInterface.OnDismissListener listener) {
        // A null listener is ignored.
        if (listener != null)
            _onDismissListeners.add(listener);
    }

    public void clearOnDismissListeners() {
        _onDismissListeners.clear();
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        _onClickListener = listener;
    }

    public void setOnMultiChoiceClickListener(DialogInterface.OnMultiChoiceClickListener listener) {
        _onMultiChoiceClickListener = listener;
    }

    public void setCursor(Cursor cursor) {
        _cursor = cursor;
    }

    /**
     * Stored in the arguments so a re-created popup shows the new text, and applied to the dialog
     * already on screen.
     */
    public void setMessage(String message) {
        args().putString(Argument.MESSAGE, message);
        Dialog dialog = getDialog();
        if (dialog instanceof AlertDialog)
            ((AlertDialog) dialog).setMessage(message);
    }

    public String getTitle() {
        return args().getString(Argument.TITLE);
    }

    public String getMessage() {
        return args().getString(Argument.MESSAGE);
    }

    /**
     * The list items as text (e.g. "[Take Photo, Cancel]"), or null for a popup without items.
     */
    public String getItems() {
        ArrayList<String> items = args().getStringArrayList(Argument.ITEMS);
        return items != null ? items.toString() : null;
    }

    public String getNegativeButtonText() {
        return args().getString(Argument.NEGATIVE);
    }

    public String getPositiveButtonText() {
        return args().getString(Argument.POSITIVE);
    }

    public Bundle getExtras() {
        return args().getBundle(Argument.EXTRAS);
    }

    public boolean isResponsePositive() {
        return _response == RESPONSE_POSITIVE;
    }

    public boolean isResponseNegative() {
        return _response == RESPONSE_NEGATIVE;
    }

    /**
     * What the user chose, for logs: a button's text, the chosen item, or "(none)".
     */
    public String getResponseString() {
        if (_response == RESPONSE_POSITIVE)
            return getPositiveButtonText();
        if (_response == RESPONSE_NEGATIVE)
            return getNegativeButtonText();
        return DialogSelectedItem != null ? DialogSelectedItem : "(none)";
    }

    public boolean isShowing() {
        return _isShowing;
    }

    /**
     * Never null: an empty bundle is created on demand, so the getters return null values instead
     * of failing.
     */
    private Bundle args() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        return args;
    }

    //endregion

    //region DialogFragment

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // Marked before the fragment is shown so an early dismiss call is not skipped.
        _isShowing = true;
        super.show(manager, tag);
    }

    @Override
    public int show(@NonNull FragmentTransaction transaction, String tag) {
        _isShowing = true;
        return super.show(transaction, tag);
    }

    /**
     * Closes the popup; a popup that was never shown, or is already closed, is left as it is.
     */
    @Override
    public void dismiss() {
        // Skips only when the popup is neither marked as showing nor added to a fragment manager.
        if (!_isShowing && !isAdded())
            return;
        super.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state means the fragment manager re-created this popup, so the earlier answer is
        // restored.
        if (savedInstanceState != null) {
            _isRecreated = true;
            _response = savedInstanceState.getInt(Argument.RESPONSE, RESPONSE_NONE);
            DialogSelectedItem = savedInstanceState.getString(Argument.SELECTED_ITEM);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(Argument.RESPONSE, _response);
        outState.putString(Argument.SELECTED_ITEM, DialogSelectedItem);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = args();
        final ArrayList<String> items = args.getStringArrayList(Argument.ITEMS);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        if (!TextUtils.isEmpty(args.getString(Argument.TITLE)))
            builder.setTitle(args.getString(Argument.TITLE));

        // Multiple-choice is tested first, so a list with both CHECKED and SELECTED_INDEX shows
        // check boxes.
        if (items != null && args.containsKey(Argument.CHECKED)) {
            final boolean[] checked = args.getBooleanArray(Argument.CHECKED);
            builder.setMultiChoiceItems(items.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // The tick is recorded before the caller's listener runs.
                    checked[which] = isChecked;
                    if (_onMultiChoiceClickListener != null)
                        _onMultiChoiceClickListener.onClick(dialog, which, isChecked);
                }
            });
        }
        else if (items != null && args.containsKey(Argument.SELECTED_INDEX)) {
            builder.setSingleChoiceItems(items.toArray(new String[0]), args.getInt(Argument.SELECTED_INDEX), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The choice is kept so a re-created popup shows it checked.
                    args.putInt(Argument.SELECTED_INDEX, which);
                    // Set before the caller's listener runs so it can read the chosen item.
                    DialogSelectedItem = items.get(which);
                    if (_onClickListener != null)
                        _onClickListener.onClick(dialog, which);
                }
            });
        }
        else if (items != null) {
            builder.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A tap on an item closes the popup with that item chosen.
                    DialogSelectedItem = items.get(which);
                    if (_onClickListener != null)
                        _onClickListener.onClick(dialog, which);
                }
            });
        }
        else if (args.containsKey(Argument.TITLE_COLUMN) && _cursor != null) {
            // The stored column index is turned into a name, as the builder's cursor list takes
            // the label column by name.
            final String labelColumn = _cursor.getColumnName(args.getInt(Argument.TITLE_COLUMN));
            builder.setCursor(_cursor, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // When the row cannot be reached, the chosen item is left as it was.
                    if (_cursor.moveToPosition(which))
                        DialogSelectedItem = _cursor.getString(_cursor.getColumnIndex(labelColumn));
                    if (_onClickListener != null)
                        _onClickListener.onClick(dialog, which);
                }
            }, labelColumn);
        }
        else if (args.getString(Argument.MESSAGE) != null) {
            // A message is shown only when there is no list.
            builder.setMessage(args.getString(Argument.MESSAGE));
        }

        // A null or empty text means no negative button.
        if (!TextUtils.isEmpty(args.getString(Argument.NEGATIVE))) {
            builder.setNegativeButton(args.getString(Argument.NEGATIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the answer is recorded; the dialog closes itself after a button press
                    // and onDismiss tells the listeners.
                    _response = RESPONSE_NEGATIVE;
                }
            });
        }
        if (!TextUtils.isEmpty(args.getString(Argument.POSITIVE))) {
            builder.setPositiveButton(args.getString(Argument.POSITIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _response = RESPONSE_POSITIVE;
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        // A popup re-created with its screen has lost its listeners; the activity supplies them.
        if (_isRecreated && _onDismissListeners.isEmpty() && getActivity() instanceof HandlesPopupListeners) {
            ((HandlesPopupListeners) getActivity()).addMissingPopupListeners(this);
        }
        // Cleared so later starts of the same instance do not ask the activity again.
        _isRecreated = false;
        _isShowing = true;
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // The fragment closes its dialog here when the screen goes away; that is not the user
        // closing the popup, so the listeners are not run for it.
        _destroyingView = true;
        super.onDestroyView();
        _destroyingView = false;
        // The dialog is gone, so a later dismiss call does nothing unless the popup is still
        // added.
        _isShowing = false;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Skipped during screen teardown and after the first handled close.
        if (_destroyingView || _dismissHandled)
            return;
        _dismissHandled = true;
        _isShowing = false;
        // Logs the title and getResponseString, e.g. the positive button's text or the chosen
        // item.
        LogUtil.logInformation(TAG, "onDismiss(): title='" + getTitle() + "', response='" + getResponseString() + "'");
        // A copy, so a listener may add or clear listeners while they run.
        for (DialogInterface.OnDismissListener listener : new ArrayList<>(_onDismissListeners))
            listener.onDismiss(dialog);
    }

    //endregion
}
