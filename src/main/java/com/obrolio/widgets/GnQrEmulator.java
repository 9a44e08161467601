package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obrolio.actions.ActionResolver;
import com.obrolio.services.QrActions;

import java.util.HashMap;

/**
 * Test widget that stands in for the camera: a code typed into its field is handed to the QR
 * listeners when its button is pressed. A widget with click actions of its own (for example one
 * starting the QR service with this widget) runs those instead.
 */
public class GnQrEmulator extends LinearLayout {

    private final EditText editText;
    private final Button btnQrDispatch;

    public GnQrEmulator(Context context, int orientation) {
        this(context, (AttributeSet) null);
    }

    public GnQrEmulator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setHint("QR");
        btnQrDispatch = new Button(context);
        btnQrDispatch.setText("QR");
        addView(editText, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(btnQrDispatch, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btnQrDispatch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasOnClickListeners()) {
                    GnQrEmulator.this.performClick();
                } else {
                    QrActions.perform(GnQrEmulator.this, ActionResolver.getInstance().getWidgetActions(),
                            new HashMap<String, String>(), QrActions.QrAction.START, GnQrEmulator.this);
                }
            }
        });
    }

    public EditText getEditText() {
        return editText;
    }

    public View getBtnQrDispatch() {
        return btnQrDispatch;
    }
}
