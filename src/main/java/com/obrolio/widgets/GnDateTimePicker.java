/*
 * Combines a platform date picker and a custom time picker, inflated from a layout, into one
 * widget whose value is a single local-time millisecond count. setValue and getValue split that
 * count across both pickers and rebuild it from them, and setData and getData wrap this for
 * GnValue. When onSetTagComplete finds a configured action, a change in either picker restarts a
 * shared 100 ms Handler delay that ends in one resolveAction call. isSetupWidgetDone is cleared
 * during setupWidget and backLoad, so the picker updates they make do not schedule the action.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.obrolio.R;
import com.obrolio.actions.ActionHandler;
import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.TreeNode;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtLong;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.internal.TimePicker;

import java.util.Calendar;
import java.util.Map;

public class GnDateTimePicker extends LinearLayout implements GnWidgetDataChanges, GnWidgetLifeCycle {
    private static String TAG = GnDateTimePicker.class.getName();
    DatePicker dpDate;
    ActionResolver globalEvent;
    /**
     * False during setupWidget and backLoad, so the picker changes they make do not schedule the
     * action.
     */
    boolean isSetupWidgetDone = false;
    private String onDateTimeChangedAction = null;
    DateTimeChangedActionExecution dateTimeChangedActionExecution = new DateTimeChangedActionExecution();
    TimePicker dpTime;
    Context context;

    public GnDateTimePicker(Context context) {
        super(context);
        this.context = context;
        // The pickers exist only after this call, so every other method depends on the constructor
        // having run it.
        setupView();
    }

    private void setupView() {
        setContentView(R.layout.widget_en_datetime_picker);
    }

    public void setContentView(int widgetEnDatetimePicker) {
        // Inflates with no parent and adds the result so it fills this layout. The layout must
        // contain a DatePicker with id dpDate and the internal TimePicker with id dpTime;
        // otherwise the casts or the calls below fail.
        View v = LayoutInflater.from(context).inflate(widgetEnDatetimePicker, null);
        addView(v, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        dpDate = (DatePicker) findViewById(R.id.dpDate);
        dpTime = (TimePicker) findViewById(R.id.dpTime);

        // Follows the device 12/24-hour setting until gn:is24HourFormat or setIs24HourView
        // overrides it.
        dpTime.setIs24HourView(DateFormat.is24HourFormat(context));
        GnDatePicker.changeTextColor(this, "#000000");
    }

    /**
     * Builds the value in the device time zone from both pickers, with milliseconds zeroed, so the
     * same shown moment always gives the same count.
     */
    public long getValue() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(dpDate.getYear(),
                dpDate.getMonth(),
                dpDate.getDayOfMonth(),
                dpTime.getCurrentHour(),
                dpTime.getCurrentMinute(),
                dpTime.getCurrentSeconds());

        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Splits the count in the device time zone, the same zone getValue uses, so a value that is
     * set and read back keeps its second.
     */
    public void setValue(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        dpDate.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        dpTime.setCurrentHour(0);   //Set to 0 first, then to the actual hour
        dpTime.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        dpTime.setCurrentMinute(calendar.get(Calendar.MINUTE));
        dpTime.setCurrentSecond(calendar.get(Calendar.SECOND));
    }

    @Override
    public void setupWidget() {
        // Set the flag to false until the view is fully displayed
        isSetupWidgetDone = false;
        // Starts at the current moment; the flag is cleared first so that the listeners, if
        // already attached, ignore this update.
        setValue(System.currentTimeMillis());
        // Set the flag to TRUE, here is the end of the view controller
        isSetupWidgetDone = true;
    }

    @Override
    public void backLoad() {
        //Reset the time picker to its current hour
        int hour = dpTime.getCurrentHour();
        // Restores the caller's flag state instead of forcing true, so a backLoad that runs before
        // setup finishes does not enable the action; while the hour is set to 0 and back, the flag
        // stays false.
        boolean wasSetupWidgetDone = isSetupWidgetDone;
        isSetupWidgetDone = false;
        dpTime.setCurrentHour(0);
        dpTime.setCurrentHour(hour);
        isSetupWidgetDone = wasSetupWidgetDone;
    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver actionResolver) {
        this.globalEvent = actionResolver;
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public void onAllMethodsInvoked(View view) {
    }

    @Override
    public void onSetTagComplete(Object data) {
        // Get the action of the event
        onDateTimeChangedAction = ArrayUtils.getTagValue("gn:act_setOnDateTime", this.getTag());

        // Create listeners
        if (onDateTimeChangedAction != null) {
            dpDate.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    if (isSetupWidgetDone) {
                        // Reset the timer
                        dateTimeChangedActionExecution.sleep(100);
                    }
                }
            });
            dpTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute, int seconds) {
                    if (isSetupWidgetDone) {
                        // Reset the timer
                        dateTimeChangedActionExecution.sleep(100);
                    }
                }
            });
        }
    }

    @Override
    public boolean invokeObrolioMethod(String gnParameter, View view, String key, String value, LayoutParser lp) {
        switch (key) {
            case "gn:showSeconds":
                // Each value is resolved first and then parsed, so only "true" in any letter case
                // counts as true.
                boolean isShowSeconds = Boolean.parseBoolean(ActionHandler.resolveValue(view, value));
                if (isShowSeconds)
                    dpTime.setSecondPickerVisibility(VISIBLE);
                else dpTime.setSecondPickerVisibility(GONE);
                return true;
            case "gn:is24HourFormat":
                boolean is24HourFormat = Boolean.parseBoolean(ActionHandler.resolveValue(view, value));
                dpTime.setIs24HourView(is24HourFormat);
                return true;
            case "gn:disableDate":
                boolean isChecked = Boolean.parseBoolean(ActionHandler.resolveValue(view, value));
                if (isChecked) this.dpDate.setEnabled(false);
                else this.dpDate.setEnabled(true);
                return true;
            case "gn:showDate":
                isChecked = Boolean.parseBoolean(ActionHandler.resolveValue(view, value));
                if (!isChecked)
                    dpDate.setVisibility(GONE);
                else dpDate.setVisibility(VISIBLE);
                return true;
            case "gn:textColor":
                // Unlike the other keys, the colour text is used as given, without resolveValue.
                GnDatePicker.changeTextColor(this, value);
                return true;
        }
        return false;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    @Override
    public boolean setData(GnValue gnActValue) {
        if (gnActValue == null) {
            Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: " + ArrayUtils.getTagValue("android:id", this.getTag()) + ", type: NULL): NULL");
        } else {
            Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: " + ArrayUtils.getTagValue("android:id", this.getTag()) + ", type: " + gnActValue.getDatatype() + "): " + gnActValue.valueToString());
        }

        if (gnActValue != null) {
            if (gnActValue.getValue() != null) {
                switch (gnActValue.getDatatype()) {
                    case DATETIME:
                        try {
                            setValue(gnActValue.getValue(DtDateTime.class).getDateTime());
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case LONG:
                        try {
                            setValue(gnActValue.getValue(DtLong.class).getLongNumber());
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
        return false;
    }

    @Override
    public GnValue getData() {
        GnValue gnDatePickerVal = new GnValue();
        // Always reports DATETIME, filled from the local-time count that getValue builds.
        gnDatePickerVal.setDatatype(DataType.DATETIME);
        gnDatePickerVal.setValue(new DtDateTime(getValue()));
        Logger.log(Logger.LogGroup.GNVALUE, TAG, "getData() (id: " + ArrayUtils.getTagValue("android:id", this.getTag()) + ", type: " + gnDatePickerVal.getDatatype() + "): " + gnDatePickerVal.getValue());
        return gnDatePickerVal;
    }

    @Override
    public boolean addData(GnValue gnActValue) {
        return false;
    }

    /**
     * Same debounce as in GnDatePicker: cancel message 0, post it again after the delay, and
     * resolve gn:act_setOnDateTime once the wait ends.
     */
    class DateTimeChangedActionExecution extends Handler {
        @Override
        public void handleMessage(Message m) {
            Logger.log(Logger.LogGroup.ACTION, TAG, "DateTimeChangedActionExecution: gn:act_setOnDateTime executed!");
            TreeNode node = new TreeNode();
            node.setKey("gn:act_setOnDateTime");
            node.setValue(onDateTimeChangedAction);

            globalEvent.resolveAction(node, GnDateTimePicker.this);
        }

        public void sleep(long delayInMS) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayInMS);
        }
    }

    /**
     * Direct form of the gn:is24HourFormat key, for code that already holds the widget.
     */
    public void setIs24HourView(boolean is24HourView) {
        dpTime.setIs24HourView(is24HourView);
    }
}
