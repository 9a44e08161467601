/*
 * A check box bound to a stored STATUS, or to TEXT when gn:dataType asks for it. setData accepts
 * either a status or any value read as text, and getData writes the check state back in the type
 * the tag names.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.logging.Logger;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

/**
 * Check box whose value is a STATUS: checked or not.
 */
public class GnCheckBox extends CheckBox implements GnWidgetDataChanges {

    private static final String TAG = GnCheckBox.class.getName();

    public GnCheckBox(Context context, int orientation) {
        super(context);
    }

    public GnCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A STATUS sets the check; text "true", "1" or "yes" (any case) counts as checked.
     */
    @Override
    public boolean setData(GnValue value) {
        // No value unchecks the box and still reports success.
        if (value == null || value.getValue() == null) {
            setChecked(false);
            return true;
        }
        Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: " + value.getDatatype() + "): " + value.valueToString());
        if (value.getValue() instanceof DtStatus) {
            // A null status counts as unchecked.
            setChecked(Boolean.TRUE.equals(((DtStatus) value.getValue()).getStatus()));
        } else {
            String text = value.valueToString().trim();
            // Any other text, such as "false", "0", "no" or "on", unchecks the box.
            setChecked(text.equalsIgnoreCase("true") || text.equals("1") || text.equalsIgnoreCase("yes"));
        }
        return true;
    }

    @Override
    public GnValue getData() {
        GnValue value = new GnValue();
        // With gn:dataType TEXT, the stored value is the string "true" or "false", which setData
        // reads back as checked or unchecked.
        if (DataType.TEXT.getValue().equals(ArrayUtils.getTagValue("gn:dataType", getTag()))) {
            value.setDatatype(DataType.TEXT);
            value.setValue(new DtText(String.valueOf(isChecked())));
        } else {
            value.setDatatype(DataType.STATUS);
            value.setValue(new DtStatus(isChecked()));
        }
        return value;
    }

    @Override
    public boolean addData(GnValue value) {
        return setData(value);
    }
}
