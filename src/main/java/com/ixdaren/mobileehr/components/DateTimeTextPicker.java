/*
 * Puts a single-line TextView in a FrameLayout and keeps the chosen Date beside the shown text, so
 * callers read the value rather than the text. A tap runs showPicker, which seeds one Calendar
 * from the current value or now. For DATE_TIME it chains the date dialog into the time dialog,
 * both writing into that same Calendar. userPicked then stores the result with setDateTime and
 * tells the handler. The handler is held through a WeakReference, and may be gone by the time a
 * value is picked.
 */
package com.ixdaren.mobileehr.components;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

/**
 * A text box showing a date, a date and time, or a time, in the device's short formats
 * (DateTimeUtil), which the app parses back. A tap opens the platform's date picker, time picker,
 * or both in turn; a picked value is shown, then the handler is told the form is dirty and the
 * date changed.
 */
public class DateTimeTextPicker extends FrameLayout {
    private static final String TAG = LogUtil.makeTag(DateTimeTextPicker.class);

    /**
     * The type picks both the dialogs shown and the format used for the text.
     */
    public enum Type { DATE_ONLY, DATE_TIME, TIME_ONLY }

    private final Type _type;
    private final WeakReference<HandlesDirtyState> _dirtyStateHandler;
    private final TextView _textView;
    private Date _dateTime = null;

    public DateTimeTextPicker(Context context, Type type, WeakReference<HandlesDirtyState> dirtyStateHandler) {
        super(context);
        _type = type;
        _dirtyStateHandler = dirtyStateHandler;
        _textView = new TextView(context);
        _textView.setSingleLine(true);
        _textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        _textView.setBackgroundResource(R.drawable.segment_button_white);
        UIHelper.applyTextBoxBackgroundStyle(_textView);
        UIHelper.adjustTextViewPadding(_textView);
        addView(_textView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker();
            }
        });
    }

    /**
     * The value shown, or null when none is set. A date-only value is the start of its day.
     */
    public Date getDateTime() {
        return _dateTime;
    }

    public void setDateTime(Date dateTime) {
        // Only DATE_ONLY drops the time of day, so any two values set on the same day are equal.
        // Null clears both the value and the text.
        if (dateTime != null && _type == Type.DATE_ONLY)
            dateTime = DateTimeUtil.startOfDay(dateTime);
        _dateTime = dateTime;
        _textView.setText(format(dateTime));
    }

    public CharSequence getText() {
        return _textView.getText();
    }

    public void setHint(String hint) {
        _textView.setHint(hint);
    }

    public void setTextColor(int color) {
        _textView.setTextColor(color);
    }

    public void setTextSize(float size) {
        _textView.setTextSize(size);
    }

    public void setTextGravity(int gravity) {
        // CENTER_VERTICAL is always added, so the caller only chooses the horizontal placement.
        _textView.setGravity(gravity | Gravity.CENTER_VERTICAL);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _textView.setEnabled(enabled);
        // Clickable follows enabled. showPicker also checks isEnabled, so a disabled picker opens
        // no dialog either way.
        _textView.setClickable(enabled);
    }

    private String format(Date dateTime) {
        if (dateTime == null)
            return "";
        if (_type == Type.DATE_ONLY)
            return DateTimeUtil.toShortDateString(dateTime);
        if (_type == Type.TIME_ONLY)
            return DateTimeUtil.toShortTimeString(dateTime);
        return DateTimeUtil.toShortDateTimeString(dateTime);
    }

    private void showPicker() {
        if (!isEnabled())
            return;
        // Seeding from the current value, or now when empty, makes the dialogs open on that date
        // and time.
        final Calendar calendar = Calendar.getInstance();
        if (_dateTime != null)
            calendar.setTime(_dateTime);
        if (_type == Type.TIME_ONLY) {
            showTimePicker(calendar);
            return;
        }
        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Only year, month and day change; the seed's time of day stays. Both the dialog
                // and Calendar count months from zero, so the month passes straight through. For
                // DATE_ONLY, setDateTime later moves the value to the start of the day.
                calendar.set(year, month, dayOfMonth);
                // The time dialog opens only after a date is set, on the same Calendar, so both
                // choices end up in one value. Cancelling the date dialog opens no time dialog and
                // leaves the value unchanged.
                if (_type == Type.DATE_TIME)
                    showTimePicker(calendar);
                else
                    userPicked(calendar.getTime());
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private void showTimePicker(final Calendar calendar) {
        // The time dialog shows 12- or 24-hour entry following the device setting.
        TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // Seconds and milliseconds are zeroed, so picking 14:05 gives exactly 14:05:00.000
                // whatever the seed held.
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                userPicked(calendar.getTime());
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                android.text.format.DateFormat.is24HourFormat(getContext()));
        dialog.show();
    }

    private void userPicked(Date dateTime) {
        try {
            LogUtil.logInformation(TAG, "userPicked(): tag=" + getTag() + ", value=" + DateTimeUtil.toFormattedDateString(dateTime));
            setDateTime(dateTime);
            // If the handler has already been collected, the value still changes but no one is
            // told.
            HandlesDirtyState handler = _dirtyStateHandler != null ? _dirtyStateHandler.get() : null;
            if (handler != null) {
                handler.setDirtyState(true);
                // The new value is already stored when the handler is called, so dateChanged can
                // read it with getDateTime.
                handler.dateChanged(this);
            }
        } catch (Exception ex) {
            // Errors are logged, not thrown back into the dialog callback; a value stored before
            // the failure stays shown.
            LogUtil.logException(TAG, "userPicked(): Error handling the picked date - " + ex.getMessage(), ex);
        }
    }
}
