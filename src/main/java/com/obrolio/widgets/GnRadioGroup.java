/*
 * Maps one text value onto the buttons of a radio group and back. setData scans the direct
 * children for a button whose value equals the incoming text, ignoring case, and checks it;
 * getData reads the checked button, which is looked up among all descendants by id. Both
 * directions use valueOf, so a button's gn:value tag takes priority over its label. setData always
 * clears isEventTrigger first, so a check it makes is never treated as a user tap.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.logging.Logger;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

/**
 * Radio group whose value is the checked button's gn:value, or its text when it has none.
 * isEventTrigger is set while a user tap changes the check; changes made by code leave it clear.
 */
public class GnRadioGroup extends RadioGroup implements GnWidgetDataChanges {

    private static final String TAG = GnRadioGroup.class.getName();

    /**
     * Public so GnRadioButton can set it from performClick before the check changes.
     */
    public boolean isEventTrigger = false;

    public GnRadioGroup(Context context, int orientation) {
        super(context);
    }

    public GnRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The checked button, or null when none is checked.
     */
    public View getCheckedRadioButton() {
        int id = getCheckedRadioButtonId();
        // findViewById searches descendants as well, so a checked button nested in an inner layout
        // is still found.
        return id == View.NO_ID ? null : findViewById(id);
    }

    private static String valueOf(View button) {
        String value = ArrayUtils.getTagValue("gn:value", button.getTag());
        // The cast assumes the view is a RadioButton; the callers here pass only a child checked
        // with instanceof or the group's checked button.
        return value != null ? value : ((RadioButton) button).getText().toString();
    }

    @Override
    public boolean setData(GnValue value) {
        // Cleared before clearCheck or check so listeners see these changes as coming from code.
        isEventTrigger = false;
        if (value == null || value.getValue() == null) {
            clearCheck();
            return true;
        }
        Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: " + value.getDatatype() + "): " + value.valueToString());
        String wanted = value.valueToString();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Only direct children are scanned; for example, a button with gn:value "yes" is
            // matched by the text "YES".
            if (child instanceof RadioButton && valueOf(child).equalsIgnoreCase(wanted)) {
                check(child.getId());
                return true;
            }
        }
        // No button matched, so the previous check is left unchanged.
        return false;
    }

    @Override
    public GnValue getData() {
        GnValue value = new GnValue();
        value.setDatatype(DataType.TEXT);
        View checked = getCheckedRadioButton();
        // With nothing checked the value is an empty text, not null.
        value.setValue(new DtText(checked == null ? "" : valueOf(checked)));
        return value;
    }

    @Override
    public boolean addData(GnValue value) {
        // A radio group holds one choice, so adding replaces it.
        return setData(value);
    }
}
