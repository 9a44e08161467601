package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image widget; its picture comes from android:src ("@drawable/name" of the app).
 */
public class GnImageView extends ImageView {

    public GnImageView(Context context, int orientation) {
        super(context);
        setAdjustViewBounds(true);
    }

    public GnImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
