package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Radio button of a GnRadioGroup. A tap marks the change as made by the user, so the group's
 * gn:act_setRadioCheck actions run for it.
 */
public class GnRadioButton extends RadioButton {

    public GnRadioButton(Context context, int orientation) {
        super(context);
    }

    public GnRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The nearest RadioGroup above the button, or null.
     */
    public ViewParent getRadioGroup(RadioButton button) {
        ViewParent parent = button.getParent();
        while (parent != null && !(parent instanceof RadioGroup)) {
            parent = parent.getParent();
        }
        return parent;
    }

    @Override
    public boolean performClick() {
        ViewParent group = getRadioGroup(this);
        if (group instanceof GnRadioGroup && !isChecked()) {
            ((GnRadioGroup) group).isEventTrigger = true;
        }
        return super.performClick();
    }
}
