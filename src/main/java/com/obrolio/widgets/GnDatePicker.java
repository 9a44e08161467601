/*
 * Wraps the platform date picker as a layout-driven widget that reads and writes a GnValue and
 * runs a configured action when the date changes. invokeObrolioMethod stores the min and max
 * bounds as text. setupWidget then turns that text into millisecond bounds through createDate, and
 * onSetTagComplete attaches the change listener. Each change restarts a 100 ms Handler delay, so a
 * burst of changes leads to one resolveAction call carrying the gn:act_setOnDate value. setData
 * reads TEXT, LONG, DATE or DATETIME values into the picker, and getData writes DATE or DATETIME
 * back as milliseconds.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.TreeNode;
import com.obrolio.resources.StringResources;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtLong;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

public class GnDatePicker extends DatePicker implements GnWidgetDataChanges, GnWidgetLifeCycle {
    private static String TAG = GnDatePicker.class.getName();
    /**
     * Keywords read by createDate: the exact word for today, or a prefix followed by a whole
     * number of days.
     */
    public static final String DATE_CURRENT = "current";
    public static final String DATE_PLUS_CUR = "plus";
    public static final String DATE_MINUS_CUR = "minus";
    ActionResolver globalEvent;
    /**
     * False while setupWidget adjusts the bounds, so any date change that work causes does not
     * schedule the action.
     */
    boolean isSetupWidgetDone = false;
    /**
     * Raw text from the layout keys; null means that bound or action was not configured.
     */
    private String maxDate, minDate, onDateChangedAction = null;
    DateChangedActionExecution dateChangedActionExecution = new DateChangedActionExecution();
    private Context context;
    // Create listener
    DatePicker.OnDateChangedListener dateChangeListener = (view, year, month, dayOfMonth) -> {
        if (onDateChangedAction != null) {
            // Reset the timer
            if (isSetupWidgetDone)
                dateChangedActionExecution.sleep(100);
        }
    };

    public GnDatePicker(Context context) {
        super(context);
        this.context = context;
        // Colours the built-in child views as soon as the platform has built them; gn:textColor
        // can later apply another colour.
        changeTextColor(this, "#9f9f9f");
    }

    public GnDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        changeTextColor(this, "#9f9f9f");
    }

    public void sets_maxDate(SpannableStringBuilder value) {
        this.maxDate = value.toString();
    }

    public void sets_minDate(SpannableStringBuilder value) {
        this.minDate = value.toString();
    }

    /**
     * Resets both bounds wide before applying the configured ones, so a bound from an earlier
     * setup does not remain when its key is now unset or unrecognised. Any failure is printed and
     * swallowed.
     */
    private void setMinMaxDate() {
        try {
            setMaxDate(Long.MAX_VALUE); //Sets all days to the max
            setMinDate(0 - 2208902400000L); //Sets all days to the min
            if (minDate != null) {
                // createDate returns -1 for text it does not recognise; that bound is then left
                // open. A non-numeric offset throws, and the bounds already set stay in place.
                if (createDate(minDate) != -1) setMinDate(createDate(minDate));
            }
            if (maxDate != null) {
                if (createDate(maxDate) != -1) setMaxDate(createDate(maxDate));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a bound keyword into milliseconds at midnight GMT today, shifted by whole days. The
     * minus check runs before plus, so text containing both is treated as minus. Example: "minus7"
     * strips to "7" and returns today's GMT midnight minus 7 × 86 400 000 ms, and "plus1" gives
     * tomorrow's GMT midnight. Text that neither equals the current keyword nor contains a prefix
     * returns -1. If the text left after stripping is not a whole number, Long.valueOf throws
     * NumberFormatException.
     */
    public static long createDate(String date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date dateObj = calendar.getTime();
        if (date.equals(DATE_CURRENT)) {
            return dateObj.getTime();
        } else if (date.contains(DATE_MINUS_CUR)) {
            date = date.replace(DATE_MINUS_CUR, "");
            return new Date(dateObj.getTime() - (Long.valueOf(date) * 24 * 60 * 60 * 1000)).getTime();
        } else if (date.contains(DATE_PLUS_CUR)) {
            date = date.replace(DATE_PLUS_CUR, "");
            return new Date(dateObj.getTime() + (Long.valueOf(date) * 24 * 60 * 60 * 1000)).getTime();
        }
        return -1L;
    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void backLoad() {

    }

    @Override
    public void setupWidget() {
        // Get the action of the event
        onDateChangedAction = ArrayUtils.getTagValue("gn:act_setOnDate", this.getTag());

        // Set the flag to false until the view is fully displayed
        isSetupWidgetDone = false;


        setMinMaxDate();


        // Set the flag to TRUE, here is the end of the view controller
        isSetupWidgetDone = true;
    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver globalEvent) {
        this.globalEvent = globalEvent;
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


        // From API 26 the listener can be attached directly. Older releases only accept it through
        // init, which is passed the picker's current date so the shown date does not move.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.setOnDateChangedListener(dateChangeListener);
        } else {
            this.init(this.getYear(), this.getMonth(), this.getDayOfMonth(), dateChangeListener);
        }
    }

    @Override
    public boolean invokeObrolioMethod(String gnParameter, View view, String key, String value, LayoutParser lp) {
        // Min and max are only stored here and take effect on the next setupWidget; unknown keys
        // return false.
        switch (key) {
            case "gn:s_minDate":
                this.sets_minDate(new SpannableStringBuilder(value));
                return true;
            case "gn:s_maxDate":
                this.sets_maxDate(new SpannableStringBuilder(value));
                return true;
            case "gn:textColor":
                changeTextColor(this, value);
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

        Calendar calendar;
        calendar = Calendar.getInstance();


        if (gnActValue != null) {
            if (gnActValue.getValue() != null) {
                switch (gnActValue.getDatatype()) {
                    // TEXT must hold a millisecond count, because non-numeric text makes
                    // Long.valueOf throw. TEXT and LONG are read in the device time zone.
                    case TEXT:
                        calendar.setTime(new Date(Long.valueOf(gnActValue.getValue(DtText.class).getText())));
                        break;
                    case DATE:
                        // DATE is midnight GMT (see getData), so its day is read in GMT.
                        calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                        calendar.setTime(new Date(gnActValue.getValue(DtDate.class).getDate()));
                        break;
                    // DATETIME is also read in GMT, matching how getData builds it.
                    case DATETIME:
                        calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                        calendar.setTime(new Date(gnActValue.getValue(DtDateTime.class).getDateTime()));
                        break;
                    case LONG:
                        calendar.setTime(new Date(gnActValue.getValue(DtLong.class).getLongNumber()));
                        break;
                }

                // Any other datatype leaves the calendar at the current moment, so the picker
                // moves to today and the method still returns true.
                this.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                return true;
            }
        }

        return false;
    }

    @Override
    public GnValue getData() {
        GnValue gnDatePickerVal = new GnValue();

        DataType dataType = DataType.getDatatypeOfWidget(context, this, StringResources.getInstance().getString("@string/$msgBoxGnDatePickerNoDatatypeSet") + ": " + ArrayUtils.getTagValue("android:id", this.getTag()));
        if (dataType == null) {
            // Falls back to DATE when no datatype is configured for this widget.
            gnDatePickerVal.setDatatype(DataType.DATE);
        } else {
            gnDatePickerVal.setDatatype(dataType);
        }

        //Return alwais a Milliseconds
        switch (gnDatePickerVal.getDatatype()) {
            case DATETIME:
                // Only year, month and day are set on a fresh GMT calendar, so hour, minute,
                // second and millisecond keep the current GMT clock time.
                Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                calendar.set(this.getYear(), this.getMonth(), this.getDayOfMonth());

                gnDatePickerVal.setValue(new DtDateTime(calendar.getTimeInMillis()));
                Logger.log(Logger.LogGroup.GNVALUE, TAG, "getData() (id: " + ArrayUtils.getTagValue("android:id", this.getTag()) + ", type: " + gnDatePickerVal.getDatatype() + "): " + gnDatePickerVal.getValue());
                return gnDatePickerVal;
            case DATE:
                calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                calendar.set(this.getYear(), this.getMonth(), this.getDayOfMonth());

                // Clearing the clock fields makes DATE midnight GMT, the same form that createDate
                // produces and that setData reads back in GMT.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                gnDatePickerVal.setValue(new DtDate(calendar.getTimeInMillis()));
                Logger.log(Logger.LogGroup.GNVALUE, TAG, "getData() (id: " + ArrayUtils.getTagValue("android:id", this.getTag()) + ", type: " + gnDatePickerVal.getDatatype() + "): " + gnDatePickerVal.getValue());
                return gnDatePickerVal;
            // Any datatype other than DATE or DATETIME gives null.
            default:
                Logger.log(Logger.LogGroup.GNVALUE, TAG, "getData() (id: " + ArrayUtils.getTagValue("android:id", this.getTag()) + ", type: NULL): NULL");
                return null;
        }
    }

    @Override
    public boolean addData(GnValue gnActValue) {
        return false;
    }

    /**
     * Debounce runner bound to the looper of the thread that constructs the widget; message 0 is
     * the only message it uses.
     */
    class DateChangedActionExecution extends Handler {
        @Override
        public void handleMessage(Message m) {
            // Runs after the delay has passed with no newer change; globalEvent must have been set
            // by then, or the call throws NullPointerException.
            Logger.log(Logger.LogGroup.ACTION, TAG, "DateChangedActionExecution: gn:act_setOnDate executed!");
            TreeNode node = new TreeNode();
            node.setKey("gn:act_setOnDate");
            node.setValue(onDateChangedAction);

            globalEvent.resolveAction(node, GnDatePicker.this);
        }

        /**
         * Cancels any pending run before posting a new one, so only the last change within the
         * delay triggers the action.
         */
        public void sleep(long delayInMS) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayInMS);
        }
    }

    /**
     * Walks the view tree recursively. NumberPicker is tested before ViewGroup because it is
     * itself a ViewGroup, so its text and divider go through the helpers instead of the recursion.
     * Color.parseColor throws IllegalArgumentException for text it cannot parse, which stops the
     * walk.
     */
    public static void changeTextColor(ViewGroup vg, String color) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof NumberPicker) {
                NumberPicker np = (NumberPicker) child;
                setNumberPickerTextColor(np, Color.parseColor(color));
                setNumberPickerDividerColor(np, Color.parseColor(color));
            } else if (child instanceof TextView) {
                ((TextView) child).setTextColor(Color.parseColor(color));
            } else if (child instanceof ViewGroup) {
                changeTextColor((ViewGroup) child, color);
            }
        }
    }

    /**
     * From API 29 the public setter is used. Before that, the private wheel paint is recoloured by
     * reflection, with failures printed and ignored, and the EditText child that shows the
     * selected value is recoloured separately. invalidate then forces a redraw with the new
     * colour.
     */
    public static void setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            numberPicker.setTextColor(color);
        } else {
            try {
                Field selectorWheelPaintField = numberPicker.getClass()
                        .getDeclaredField("mSelectorWheelPaint");
                selectorWheelPaintField.setAccessible(true);
                Paint paint = (Paint) selectorWheelPaintField.get(numberPicker);
                paint.setColor(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int count = numberPicker.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = numberPicker.getChildAt(i);
                if (child instanceof EditText)
                    ((EditText) child).setTextColor(color);
            }
            numberPicker.invalidate();
        }
    }

    private static void setNumberPickerDividerColor(NumberPicker numberPicker, int color) {
        // Acts only below API 29, where the private divider drawable is swapped for a plain colour
        // by reflection; from API 29 the divider keeps its colour.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            final int count = numberPicker.getChildCount();
            for (int i = 0; i < count; i++) {
                try {
                    Field dividerField = numberPicker.getClass().getDeclaredField("mSelectionDivider");
                    dividerField.setAccessible(true);
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    dividerField.set(numberPicker, colorDrawable);
                    numberPicker.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
