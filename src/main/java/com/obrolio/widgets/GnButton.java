/*
 * Button that switches between a checked and an unchecked background according to a boolean state.
 * The two backgrounds come from gn:backgroundChecked and gn:backgroundUnchecked through
 * invokeObrolioMethod. setState or setButtonState then picks one via applyState. The padding
 * recorded at construction is put back after each background change, so a drawable's own padding
 * does not replace it. onLanguageChange re-reads the text from the string resources.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.obrolio.actions.ActionResolver;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.layout.LayoutParser;
import com.obrolio.resources.StringResources;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.HashMap;
import java.util.Map;

public class GnButton extends Button implements GnWidgetLifeCycle {
    public static String ATTRIB_STATE = "gn:buttonState";

    //Members to preserve the default padding
    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;

    /**
     * Either may stay null; applyState then leaves the current background in place.
     */
    private Drawable backgroundChecked;
    private Drawable backgroundUnchecked;

    private StringResources resHandler;
    private int orientation = 0;

    /**
     * Starts false, so onSetTagComplete shows the unchecked background unless a state was set
     * earlier.
     */
    boolean state;


    public GnButton(Context context, int orientation) {
        super(context);
        this.orientation = orientation;
        // Both constructors record the paddings that onSetTagComplete puts back.
        savePaddings();
        this.setGravity(Gravity.CENTER);
    }

    public GnButton(Context context, AttributeSet attr) {
        super(context, attr);
        savePaddings();
        this.setGravity(Gravity.CENTER);
    }

    /**
     * Clears the text transformation, such as an all-caps one a button theme may set, so text
     * shows as written.
     */
    @Override
    public void setupWidget() {
        this.setTransformationMethod(null);
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    public void setState(boolean val){
        this.state=val;
        applyState();
    }

    /**
     * Shows the checked or unchecked background for the current state, when one is set.
     */
    private void applyState() {
        Drawable background = state ? backgroundChecked : backgroundUnchecked;
        if (background != null) {
            setBackground(background);
            restorePaddings();
        }
    }

    public boolean getState() {
        return state;
    }

    /**
     * Null is ignored, which keeps any background set earlier.
     */
    public void setbackgroundChecked(Drawable val){
        if(val!=null)
        {
            this.backgroundChecked=val;
        }
    }

    public void setbackgroundUnchecked(Drawable val){
        if(val!=null) {
            this.backgroundUnchecked=val;
        }
    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver glEvHandler) {

    }
    /**
     * Same effect as setState.
     */
    public void setButtonState(boolean val){
        this.state = val;
        applyState();
    }

    @Override
    public void backLoad() {

    }

    @Override
    public void onSetTagComplete(Object version) {
        // Puts back the paddings captured at construction, undoing padding that a background
        // drawable such as a nine-patch may have applied. The state's background is shown first.
        applyState();
        restorePaddings();
    }

    private void savePaddings() {
        paddingLeft = this.getPaddingLeft();
        paddingTop = this.getPaddingTop();
        paddingRight = this.getPaddingRight();
        paddingBottom = this.getPaddingBottom();
    }

    private void restorePaddings() {
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Prefers the nine-patch form when the resource has one. newDrawable on the constant state
     * gives this button its own drawable instance instead of the cached one. The new background
     * shows only on the next applyState, from setState, setButtonState or onSetTagComplete.
     */
    @Override
    public boolean invokeObrolioMethod(String baseFolder, View obj, String attrName, String params, LayoutParser lp) {
        switch (attrName) {
            case "gn:backgroundChecked": {
                GnDrawable gnDrawable = StringResources.getInstance().getDrawable(new ObrolioApp(baseFolder), params);
                Drawable background;
                if (gnDrawable.getNinePatchDrawable() == null) {
                    background = gnDrawable.getDrawable().getConstantState().newDrawable();
                }
                else {
                    background = gnDrawable.getNinePatchDrawable().getConstantState().newDrawable();
                }
                setbackgroundChecked(background);

                return true;
            }
            case "gn:backgroundUnchecked":
                GnDrawable gnDrawable = StringResources.getInstance().getDrawable(new ObrolioApp(baseFolder), params);
                Drawable background;
                if (gnDrawable.getNinePatchDrawable() == null) {
                    background = gnDrawable.getDrawable().getConstantState().newDrawable();
                }
                else {
                    background = gnDrawable.getNinePatchDrawable().getConstantState().newDrawable();
                }
                setbackgroundUnchecked(background);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onAllMethodsInvoked(View view) {

    }

    /**
     * The tag must be a HashMap. Its android:text entry is used as a resource key, resolved
     * through StringResources and rendered as HTML. Without that entry, the text stays as it is.
     */
    public void onLanguageChange() {
        HashMap<String,String> tag = (HashMap) getTag();
        String varName = tag.get("android:text");
        if(varName != null)
            setText(Html.fromHtml(StringResources.getInstance().getString(varName)));
    }
}
