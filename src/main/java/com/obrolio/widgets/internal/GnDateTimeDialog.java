/*
 * Shows a date picker and a time picker in a dialog and writes the chosen moment, as epoch
 * milliseconds, into a target widget found inside a caller view. Each constructor calls the
 * overridden setContentView, which looks up both pickers, sets the 24-hour mode from the system
 * setting and wires the set and cancel buttons. setCallbackWidgetId supplies the target, the
 * caller and the action resolver, then seeds the pickers from the target's text. Pressing set
 * writes the value back, runs any callback action code tagged on the caller view, and closes the
 * dialog.
 */
package com.obrolio.widgets.internal;

import android.app.Dialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obrolio.R;
import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.TreeNode;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.resources.StringResources;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.ViewUtils;
import com.obrolio.widgets.GnEditText;

import java.util.Calendar;
import java.util.List;

public class GnDateTimeDialog extends Dialog {
    LayoutActivity context;
    private ActionResolver glEvHandler;
    private View targetWidget;

    DatePicker dpDate;
    TimePicker dpTime;

    View contentView;

    String callbackWidgetId;
    private View callerView;

    /**
     * The context must be a LayoutActivity, because the cast in each constructor throws
     * ClassCastException for any other type.
     */
    public GnDateTimeDialog(Context context) {
        super(context);
        this.context = (LayoutActivity) context;
        setContentView(R.layout.widget_en_datetime);
    }

    protected GnDateTimeDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = (LayoutActivity) context;
        setContentView(R.layout.widget_en_datetime);
    }

    public GnDateTimeDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = (LayoutActivity) context;
        setContentView(R.layout.widget_en_datetime);
    }

    public void setCallbackWidgetId(String lbWidgetId, View nCallerView, ActionResolver glEvHandler) {
        callbackWidgetId = lbWidgetId;
        this.callerView = nCallerView;
        this.glEvHandler = glEvHandler;

        // The target is searched for by id inside the caller view. If it is not found, setupView
        // leaves the pickers at their defaults and the set button writes nothing.
        targetWidget = ViewUtils.findView(nCallerView, lbWidgetId);
        // This must run after targetWidget is assigned, because setupView reads it.
        setupView();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        dpDate = findViewById(R.id.dpDate);
        dpTime = findViewById(R.id.dpTime);
        // The picker follows the device's 12/24-hour setting. getValue reads the hour as 0 to 23
        // either way.
        dpTime.setIs24HourView(DateFormat.is24HourFormat(context));

        // Buttons are looked up here, after the layout is inflated, so that findViewById can
        // resolve them.
        defineButtons();
    }

    // Initializes the pickers from the millisecond value shown in the target widget.
    private void setupView() {
        // The value -1 means that the pickers are left untouched. This happens when the target is
        // neither widget type, which includes null, or when the text parses to exactly -1.
        long time = -1;

        if (targetWidget instanceof TextView) {
            // The current time is the fallback. For example, empty or non-numeric text throws
            // while parsing, so the time picked is now.
            time = System.currentTimeMillis();
            try {
                time = Long.parseLong(((TextView) targetWidget).getText().toString());
            } catch (Exception e) {
            }
        } else if (targetWidget instanceof GnEditText) {
            time = System.currentTimeMillis();
            try {
                time = Long.parseLong(((GnEditText) targetWidget).getEditText().getText().toString());
            } catch (Exception e) {
            }
        }

        if (time != -1) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(time);

            // Calendar.MONTH is zero-based, which matches what DatePicker.init expects.
            // Calendar.DATE is the day of the month. No change listener is attached.
            dpDate.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), null);
            dpTime.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
            dpTime.setCurrentMinute(c.get(Calendar.MINUTE));

        }
    }

    private void defineButtons() {
        Button btnSet = findViewById(R.id.btnSet);
        btnSet.setText(StringResources.getInstance().getString("@string/$dialogSet"));
        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is written as a plain decimal string, the same form setupView parses,
                // so opening the dialog again restores the saved moment.
                if (targetWidget instanceof TextView) {
                    ((TextView) targetWidget).setText("" + getValue());
                } else if (targetWidget instanceof GnEditText) {
                    ((GnEditText) targetWidget).getEditText().setText("" + getValue());
                }

                if (callerView != null) {
                    // The callback code comes from the caller view's tag. The handler used below
                    // is the one passed to setCallbackWidgetId.
                    String actionCode = ArrayUtils.getTagValue("gn:act_showDateTimeDialogCallback", callerView.getTag());
                    if (actionCode != null) {
                        // The code is wrapped in a root node so the resolver can expand it into
                        // child actions, which then run against the caller view.
                        TreeNode rootNode = new TreeNode("-", actionCode);
                        List<TreeNode> treeNode = glEvHandler.resolveChildActions(rootNode);
                        glEvHandler.runActions(treeNode, callerView);
                    }
                }

                // Dismissal comes after the callback, so the actions run while the dialog is still
                // showing. Any exception from dismiss is ignored.
                try {
                    dismiss();
                } catch (Exception e) {
                }
            }
        });

        Button btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setText(StringResources.getInstance().getString("@string/$inSettingsLanguageDialogNegative"));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dismiss();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Seconds and milliseconds are zeroed, so a stored value with 42 seconds comes back at 0
     * seconds. Both this method and setupView use the default time zone's Calendar, so the round
     * trip is consistent.
     */
    private long getValue() {
        Calendar c = Calendar.getInstance();
        c.set(dpDate.getYear(), dpDate.getMonth(), dpDate.getDayOfMonth(), dpTime.getCurrentHour(), dpTime.getCurrentMinute(), 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis();
    }


}
