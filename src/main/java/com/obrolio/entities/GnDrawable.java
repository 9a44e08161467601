package com.obrolio.entities;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

/**
 * A drawable loaded from an app's files, with its nine-patch form when the image is a nine-patch.
 */
public class GnDrawable
{
    private final Drawable drawable;
    private final NinePatchDrawable ninePatchDrawable;

    public GnDrawable(Drawable drawable, NinePatchDrawable ninePatchDrawable)
    {
        this.drawable = drawable;
        this.ninePatchDrawable = ninePatchDrawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * Null when the image is no nine-patch.
     */
    public NinePatchDrawable getNinePatchDrawable() {
        return ninePatchDrawable;
    }
}
