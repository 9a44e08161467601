/*
 * Combines NumberPicker columns into a time picker whose hour is kept in the field hour, always
 * 0-23, apart from what the hour column shows. In 24-hour mode the hour column shows 0-23; in
 * 12-hour mode it shows 1-12 and the AM/PM column supplies the half of the day. User changes in
 * the hour or AM/PM column recompute hour, and showHour maps hour back onto the columns. Minutes
 * and seconds are read straight from their columns.
 */
package com.obrolio.widgets.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Time picker with hour, minute and second columns (and an AM/PM column when not in 24-hour
 * mode). The hour is always read and written as 0-23.
 */
public class TimePicker extends LinearLayout {

    public interface OnTimeChangedListener {
        void onTimeChanged(TimePicker view, int hour, int minute, int seconds);
    }

    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final NumberPicker secondPicker;
    private final NumberPicker amPmPicker;
    private boolean is24HourView = true;
    private int hour = 0;
    private OnTimeChangedListener listener;

    public TimePicker(Context context) {
        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // The hour column starts at 0-23 to match the default 24-hour mode; showHour resets its
        // range when the mode changes.
        hourPicker = column(0, 23);
        minutePicker = column(0, 59);
        secondPicker = column(0, 59);
        amPmPicker = column(0, 1);
        amPmPicker.setDisplayedValues(new String[]{"AM", "PM"});
        amPmPicker.setVisibility(GONE);
        // Minutes and seconds show two digits, 5 as "05"; the hour column is left unformatted.
        NumberPicker.Formatter twoDigits = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        };
        minutePicker.setFormatter(twoDigits);
        secondPicker.setFormatter(twoDigits);
        NumberPicker.OnValueChangeListener changed = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (picker == hourPicker || picker == amPmPicker) {
                    // 12-hour examples: 12 with PM gives 12 % 12 + 12 = 12, 12 with AM gives 0,
                    // and 3 with PM gives 15. Minute and second changes need no update here
                    // because those values are read from their columns.
                    hour = is24HourView ? hourPicker.getValue() : (hourPicker.getValue() % 12) + 12 * amPmPicker.getValue();
                }
                notifyChanged();
            }
        };
        hourPicker.setOnValueChangedListener(changed);
        minutePicker.setOnValueChangedListener(changed);
        secondPicker.setOnValueChangedListener(changed);
        amPmPicker.setOnValueChangedListener(changed);
    }

    private NumberPicker column(int min, int max) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return picker;
    }

    private void notifyChanged() {
        if (listener != null) {
            // This reports the stored hour, not the hour column's value, so the 12-hour display
            // never reaches the listener.
            listener.onTimeChanged(this, hour, minutePicker.getValue(), secondPicker.getValue());
        }
    }

    private void showHour() {
        if (is24HourView) {
            hourPicker.setMinValue(0);
            hourPicker.setMaxValue(23);
            hourPicker.setValue(hour);
        } else {
            // The range is set before the value so that the value fits the new range. Hour 0 shows
            // as 12 AM, 12 as 12 PM and 13 as 1 PM.
            hourPicker.setMinValue(1);
            hourPicker.setMaxValue(12);
            hourPicker.setValue(hour % 12 == 0 ? 12 : hour % 12);
            amPmPicker.setValue(hour < 12 ? 0 : 1);
        }
    }

    public void setIs24HourView(boolean is24HourView) {
        this.is24HourView = is24HourView;
        amPmPicker.setVisibility(is24HourView ? GONE : VISIBLE);
        // Redisplays the same stored hour in the new mode; the listener is not called.
        showHour();
    }

    public Integer getCurrentHour() {
        return hour;
    }

    public Integer getCurrentMinute() {
        return minutePicker.getValue();
    }

    public Integer getCurrentSeconds() {
        return secondPicker.getValue();
    }

    public void setCurrentHour(Integer currentHour) {
        // Takes 0-23 whatever the mode, and showHour derives the column display from it. A null
        // argument throws on unboxing.
        hour = currentHour;
        showHour();
        notifyChanged();
    }

    public void setCurrentMinute(Integer currentMinute) {
        minutePicker.setValue(currentMinute);
        // Each setter notifies on its own, so setting hour, minute and second in turn calls the
        // listener three times.
        notifyChanged();
    }

    public void setCurrentSecond(Integer currentSecond) {
        secondPicker.setValue(currentSecond);
        notifyChanged();
    }

    public void setSecondPickerVisibility(int visibility) {
        secondPicker.setVisibility(visibility);
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        this.listener = listener;
    }
}
