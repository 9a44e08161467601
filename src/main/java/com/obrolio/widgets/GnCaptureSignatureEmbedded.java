/*
 * Captures a handwritten signature on a white pad and turns it into a SIGNATURES value. Touch
 * events build a single Path across all strokes and set a changed flag. getData saves the drawn
 * pad as a PNG only when that flag is set, then reuses the saved address until the next change.
 * setData shows a stored picture beneath any new strokes, and clear resets the path, picture, flag
 * and address together. Actions named in the tag run through the resolver given by
 * setGlobalEventHandlerReference.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.TreeNode;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Signature pad inside the screen. The strokes are drawn with the finger; the value is a
 * SIGNATURES media entry whose picture is written as a PNG when the value is read after a change.
 * Lifting the finger runs gn:act_setAfterSignatureTaken; a long press on an untouched pad clears
 * it and runs gn:act_setAfterSignatureNotTaken.
 */
public class GnCaptureSignatureEmbedded extends View implements GnWidgetDataChanges, GnWidgetLifeCycle {

    private static final String TAG = GnCaptureSignatureEmbedded.class.getName();

    public static String ACTION_SET_AFTER_SIGNATURE_NOT_TAKEN = "gn:act_setAfterSignatureNotTaken";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * All strokes share one path: each touch-down starts a new sub-path with moveTo, so earlier
     * strokes stay visible.
     */
    private Path path = new Path();
    /**
     * The picture of a stored value, drawn stretched to the view's size beneath the strokes.
     */
    private Bitmap loaded;
    /**
     * Set by finger movement and cleared after a save or reset. It decides both whether lifting
     * the finger runs the taken action and whether getData writes a new file.
     */
    private boolean changed = false;
    /**
     * The address of the last saved or loaded picture; getData returns it as long as nothing has
     * changed.
     */
    private MediaAddress savedAddress;
    private ActionResolver resolver;

    public GnCaptureSignatureEmbedded(Context context, int orientation) {
        // The orientation is not used; construction goes through the attribute constructor with no
        // attributes.
        this(context, (AttributeSet) null);
    }

    public GnCaptureSignatureEmbedded(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Three density-independent pixels; for example, 3 px at density 1.0 and 9 px at density
        // 3.0.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.WHITE);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Movement cancels the pending long press, so only a press held without drawing
                // clears the pad.
                clear();
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (loaded != null) {
            // A null source rectangle draws the whole bitmap, scaled into the view's bounds.
            canvas.drawBitmap(loaded, null, new android.graphics.Rect(0, 0, getWidth(), getHeight()), null);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture, so vertical strokes draw
                // instead of scrolling the screen.
                getParent().requestDisallowInterceptTouchEvent(true);
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(event.getX(), event.getY());
                // A tap without movement only adds a moveTo, which draws nothing and does not mark
                // a change.
                changed = true;
                cancelLongPress();
                break;
            case MotionEvent.ACTION_UP:
                // Hands the touch stream back to the parent once the stroke ends.
                getParent().requestDisallowInterceptTouchEvent(false);
                // changed stays set until the next save, so every lift after drawing runs the
                // taken action again, not only the first one.
                if (changed) {
                    runAction(GnCaptureSignature.ACTION_SET_AFTER_SIGNATURE_TAKEN);
                }
                break;
            default:
                break;
        }
        invalidate();
        // The super call lets View's own handling detect the long press; returning true keeps the
        // rest of the gesture coming to this view.
        super.onTouchEvent(event);
        return true;
    }

    private void runAction(String key) {
        // Runs only when a resolver has been given and the tag names the action; the tag's value
        // becomes the action node.
        if (resolver != null && ArrayUtils.hasTagKey(key, getTag())) {
            resolver.resolveAction(new TreeNode(key, ArrayUtils.getTagValue(key, getTag())), this);
        }
    }

    public void clear() {
        path = new Path();
        loaded = null;
        changed = false;
        savedAddress = null;
        invalidate();
        // The not-taken action runs even when the pad was already empty.
        runAction(ACTION_SET_AFTER_SIGNATURE_NOT_TAKEN);
    }

    /**
     * Writes the pad (with a loaded picture under the strokes) to a new PNG file.
     */
    private MediaAddress save() throws IOException {
        // The bitmap is at least 1 x 1 pixel, because createBitmap rejects zero sizes before the
        // view has been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        // draw paints the background, the picture and the strokes, so the file matches what is
        // shown on screen.
        draw(new Canvas(bitmap));
        File folder = new File(getContext().getFilesDir(), "signatures");
        folder.mkdirs();
        // Files are named by the current time in milliseconds, such as signature_<millis>.png, so
        // a later save writes beside earlier files.
        File file = new File(folder, "signature_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new MediaAddress(file.getAbsolutePath());
    }

    @Override
    public GnValue getData() {
        GnValue value = new GnValue();
        value.setDatatype(DataType.SIGNATURES);
        DtMedia media = new DtMedia();
        try {
            // Saving only after a change means repeated reads of an unchanged pad return the same
            // file.
            if (changed) {
                savedAddress = save();
                changed = false;
            }
        } catch (IOException e) {
            Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Unable to store signature: " + e.getMessage());
            // A failed write gives an empty media value rather than the earlier file.
            savedAddress = null;
        }
        if (savedAddress != null) {
            media.getMediaAddress().add(savedAddress);
        }
        value.setValue(media);
        return value;
    }

    /**
     * Shows the first picture of a media value; no value clears the pad.
     */
    @Override
    public boolean setData(GnValue value) {
        // Everything is reset first, so a value without a picture leaves a blank pad.
        path = new Path();
        changed = false;
        loaded = null;
        savedAddress = null;
        if (value != null && value.getValue() instanceof DtMedia && !((DtMedia) value.getValue()).getMediaAddress().isEmpty()) {
            savedAddress = ((DtMedia) value.getValue()).getMediaAddress().get(0);
            // Only the first media entry is shown. decodeFile returns null for an unreadable file,
            // which leaves just the address.
            loaded = BitmapFactory.decodeFile(savedAddress.getMediaAddress());
        } else if (value != null && value.getValue() instanceof MediaAddress) {
            savedAddress = (MediaAddress) value.getValue();
            loaded = BitmapFactory.decodeFile(savedAddress.getMediaAddress());
        }
        invalidate();
        // Returns true whenever the value named a picture, even if that picture could not be
        // decoded.
        return savedAddress != null;
    }

    @Override
    public boolean addData(GnValue value) {
        // The pad holds a single signature, so adding replaces it.
        return setData(value);
    }

    @Override
    public void setupWidget() {
        // Making the view long-clickable lets View's touch handling report the long press that
        // clears the pad.
        setLongClickable(true);
    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public void onSetTagComplete(Object widget) {
    }

    @Override
    public boolean invokeObrolioMethod(String appId, View view, String attrName, String attrValue, LayoutParser parser) {
        return false;
    }

    @Override
    public void onAllMethodsInvoked(View view) {
    }

    @Override
    public void removeWidget() {
    }

    @Override
    public void backLoad() {
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }
}
