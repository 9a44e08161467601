/*
 * A dialog that, when closed with the back key, copies text from widgets in its own content to
 * paired widgets in a caller view. setCallbackWidgetPairIds supplies the pairs and the caller. The
 * view overload of setContentView records the content that the back handler searches.
 */
package com.obrolio.widgets.internal;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.utils.ViewUtils;
import com.obrolio.widgets.GnEditText;

import java.util.ArrayList;

public class GnDialog extends Dialog {
    /**
     * The list starts empty, so back only closes the dialog until pairs are supplied.
     */
    ArrayList<String> widgetIds = new ArrayList<String>();

    LayoutActivity context;
    View contentView;
    private View callerView;

    public GnDialog(Context context) {
        super(context);
        this.context = (LayoutActivity) context;
    }

    public GnDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = (LayoutActivity) context;
    }

    protected GnDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = (LayoutActivity) context;
    }

    public void setCallbackWidgetPairIds(ArrayList<String> widgetIds, View callerView) {
        // Drops the first entry from a copy, so the caller's own list stays whole. The list must
        // hold at least one entry, and every remaining entry is a "leftId,rightId" pair.
        widgetIds = new ArrayList<>(widgetIds);
        widgetIds.remove(0);
        this.callerView = callerView;
        this.widgetIds = widgetIds;
    }

    @Override
    public void setContentView(View view) {
        // Only this overload stores contentView. If content is set by layout id, the field stays
        // null, and the back handler casts it when pairs exist.
        contentView = view;
        super.setContentView(contentView);
    }

    // Copies each dialog widget's value back to its paired widget in the caller view.
    @Override
    public void onBackPressed() {
        if (widgetIds.size() > 0) {
            for (String pair : widgetIds) {
                String[] pairs = pair.split(",");
                String leftId = pairs[0];
                String rightId = pairs[1];

                // The left id may carry an "@+id/" prefix, which is stripped before searching the
                // dialog content. The right id is searched in the caller view as given.
                View leftWidget = ViewUtils.findView((ViewGroup) contentView, leftId.replace("@+id/", ""));
                View rightWidget = ViewUtils.findView(callerView, rightId);

                // The value stays null when the left widget is neither type. The right widget is
                // then given null.
                String value = null;
                if (leftWidget instanceof TextView) {
                    value = ((TextView) leftWidget).getText().toString();
                } else if (leftWidget instanceof GnEditText) {
                    value = ((GnEditText) leftWidget).getEditText().getText().toString();
                }

                if (rightWidget instanceof TextView) {
                    ((TextView) rightWidget).setText(value);
                } else if (rightWidget instanceof GnEditText) {
                    ((GnEditText) rightWidget).getEditText().setText(value);
                }
            }
        }
        // The base handler closes the dialog, and it runs only after every pair has been copied.
        super.onBackPressed();
    }
}
