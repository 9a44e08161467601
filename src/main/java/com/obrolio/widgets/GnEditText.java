/*
 * Acts as a data-bound text input that wraps one EditText and hands its content on as a number or
 * as text. Layout attributes arrive through invokeObrolioMethod and are applied to the inner
 * field. onSetTagComplete then reads tag values for the decimal count and the number keyboard, and
 * setupWidget turns the field multi-line when auto height was requested. setData formats numbers
 * to the configured decimals before showing them, and getData parses the text back. Losing focus
 * dispatches the gn:act_setOnFocusLost tag action through the resolver stored by
 * setGlobalEventHandlerReference.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.TreeNode;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.resources.ResourceKeys;
import com.obrolio.services.GpsTrackingService;
import com.obrolio.storage.DataService;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.Locale;
import java.util.Map;

/**
 * Text input widget: an EditText inside a frame inside this layout, so the EditText's parent's
 * parent is the widget. The android text attributes go to the inner EditText; gn:dataType decides
 * the type of the value it hands on.
 */
public class GnEditText extends LinearLayout implements GnLanguageChange, GnWidgetDataChanges, GnWidgetLifeCycle {

    private static final String TAG = GnEditText.class.getName();

    /**
     * Created by createEditText in both constructors before anything else touches it, so later
     * methods use it without a null check.
     */
    private EditText editText;
    public boolean isAutoCapitalize = false;
    /**
     * Set by gn:autoAdjustHeight, but it only changes the field when setupWidget runs after that
     * attribute was applied.
     */
    private boolean autoAdjustHeight = false;
    private boolean focusableWidget = true;
    /**
     * Set true by backLoad and false by removeWidget, besides the public setter.
     */
    private boolean displayedOnScreen = false;
    /**
     * -1 means no fixed decimal count, so setData falls back to valueToString;
     * gn:maxNumberOfDecimals replaces it in onSetTagComplete.
     */
    private int numberOfDecimalDigits = -1;
    private GpsTrackingService gpsServiceLauncher;
    /**
     * Stays null until setGlobalEventHandlerReference is called; until then the focus-lost action
     * is skipped.
     */
    private ActionResolver resolver;

    /**
     * The orientation argument is not used; createEditText always sets VERTICAL.
     */
    public GnEditText(Context context, int orientation) {
        super(context);
        createEditText();
    }

    public GnEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        createEditText();
        // getText(0), getText(1) and getInt(2) below depend on the order of this attribute array,
        // and the TypedArray must be recycled after reading.
        TypedArray values = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text, android.R.attr.hint, android.R.attr.inputType});
        if (values.getText(0) != null) editText.setText(values.getText(0));
        if (values.getText(1) != null) editText.setHint(values.getText(1));
        // -1 marks an absent inputType so the EditText keeps its own default.
        int inputType = values.getInt(2, -1);
        if (inputType != -1) editText.setInputType(inputType);
        values.recycle();
    }

    private void createEditText() {
        setOrientation(VERTICAL);
        FrameLayout frame = new FrameLayout(getContext());
        editText = new EditText(getContext());
        // Single-line is only the default; android:lines, android:maxLines, textMultiLine and auto
        // height turn it off later.
        editText.setSingleLine(true);
        frame.addView(editText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Fires only when focus leaves, the tag has the key and a resolver exists. The
                // tag's value for that key becomes the action node, with this widget as its
                // source.
                if (!hasFocus && isActionSetOnFocusLost() && resolver != null) {
                    resolver.resolveAction(new TreeNode("gn:act_setOnFocusLost",
                            ArrayUtils.getTagValue("gn:act_setOnFocusLost", getTag())), GnEditText.this);
                }
            }
        });
    }

    public EditText getEditText() {
        return editText;
    }

    public String getText() {
        return editText.getText().toString();
    }

    public boolean isAutoAdjustHeight() {
        return autoAdjustHeight;
    }

    /**
     * The value of gn:dataType, or null when the tag has none.
     */
    public DataType getDataType() {
        // The tag is read on every call, so this gives null before a tag has been set.
        String dataType = ArrayUtils.getTagValue("gn:dataType", getTag());
        return dataType == null ? null : DataType.getDataTypeByValue(dataType);
    }

    public void setDisplayedOnScreen(boolean displayedOnScreen) {
        this.displayedOnScreen = displayedOnScreen;
    }

    public boolean isDisplayedOnScreen() {
        return displayedOnScreen;
    }

    public int getNumberOfDecimalDigits() {
        return numberOfDecimalDigits;
    }

    public boolean isFocusableWidget() {
        return focusableWidget;
    }

    public boolean isActionSetOnFocusLost() {
        return ArrayUtils.hasTagKey("gn:act_setOnFocusLost", getTag());
    }

    public GpsTrackingService getGpsServiceLauncher() {
        return gpsServiceLauncher;
    }

    public void setGpsServiceLauncher(GpsTrackingService gpsServiceLauncher) {
        this.gpsServiceLauncher = gpsServiceLauncher;
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        // The superclass constructor can call this before createEditText has run, while editText
        // is still null.
        if (editText != null) {
            editText.setGravity(gravity);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
    }

    @Override
    public boolean setData(GnValue value) {
        // A null value or a null payload clears the field and still reports success.
        if (value == null || value.getValue() == null) {
            Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: NULL): NULL");
            editText.setText("");
            return true;
        }
        Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: " + value.getDatatype() + "): " + value.valueToString());
        String text;
        if (value.getValue() instanceof DtNumber) {
            double number = ((DtNumber) value.getValue()).getNumber();
            // With 2 decimals, 3.14159 is formatted with "%.2f" to "3.14". Locale.US keeps the dot
            // separator so localizeDecimal gets a fixed format to convert.
            text = numberOfDecimalDigits >= 0 ? String.format(Locale.US, "%." + numberOfDecimalDigits + "f", number) : value.valueToString();
            text = StorageHandler.getInstance().localizeDecimal(text);
        } else {
            text = value.valueToString();
        }
        editText.setText(text);
        return true;
    }

    /**
     * A NUMBER field gives a DtNumber (null when empty), every other field its text.
     */
    @Override
    public GnValue getData() {
        GnValue value = new GnValue();
        String text = getText();
        // A widget with no gn:dataType gives null here and falls into the TEXT branch.
        if (getDataType() == DataType.NUMBER) {
            value.setDatatype(DataType.NUMBER);
            // A comma is read as a decimal point, so "3,5" parses to 3.5. Blank text or text like
            // "abc" leaves the value null while the type stays NUMBER.
            String number = text.trim().replace(",", ".");
            if (!number.isEmpty()) {
                try {
                    value.setValue(new DtNumber(Double.parseDouble(number)));
                } catch (NumberFormatException e) {
                    Logger.log(Logger.LogGroup.GNVALUE, TAG, "getData() not a number: " + text);
                }
            }
        } else {
            value.setDatatype(DataType.TEXT);
            value.setValue(new DtText(text));
        }
        Logger.log(Logger.LogGroup.GNVALUE, TAG, "getData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: " + value.getDatatype() + "): " + value.getValue());
        return value;
    }

    @Override
    public boolean addData(GnValue value) {
        // Unlike setData, a null value is rejected here with false.
        if (value == null || value.getValue() == null) {
            return false;
        }
        // Appends to the current text without the decimal formatting that setData applies.
        editText.append(value.valueToString());
        return true;
    }

    @Override
    public void setupWidget() {
        // A false flag leaves the field as it is; nothing here resets it to single-line.
        if (autoAdjustHeight) {
            editText.setSingleLine(false);
            editText.setHorizontallyScrolling(false);
            editText.setMaxLines(Integer.MAX_VALUE);
        }
    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public void onSetTagComplete(Object widget) {
        String decimals = ArrayUtils.getTagValue("gn:maxNumberOfDecimals", getTag());
        if (decimals != null) {
            // " 2 " becomes 2 after trimming; a non-integer value makes Integer.parseInt throw
            // NumberFormatException.
            numberOfDecimalDigits = Integer.parseInt(decimals.trim());
        }
        if (getDataType() == DataType.NUMBER) {
            // Replaces whatever input type was set before this call with a signed decimal number
            // keyboard.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
    }

    /**
     * The android text attributes are applied to the inner EditText.
     */
    @Override
    public boolean invokeObrolioMethod(String appId, View view, String attrName, String attrValue, LayoutParser parser) {
        // True marks the attribute as handled here; false leaves it to the caller.
        switch (attrName) {
            case "android:text":
                editText.setText(resolveText(attrValue));
                return true;
            case "android:hint":
                editText.setHint(resolveText(attrValue));
                return true;
            case "android:inputType":
                editText.setInputType(LayoutParser.inputType(attrValue));
                // Matched as a substring, so any input type list naming textMultiLine also turns
                // off single-line mode.
                if (attrValue.contains("textMultiLine")) {
                    editText.setSingleLine(false);
                }
                return true;
            case "android:textSize":
                // Trailing lowercase letters are stripped and the number is always taken as sp, so
                // "16dp" becomes 16 sp.
                editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(attrValue.replaceAll("[a-z]+$", "")));
                return true;
            case "android:textColor":
                // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException on anything it cannot parse.
                editText.setTextColor(Color.parseColor(attrValue));
                return true;
            case "android:textColorHint":
                editText.setHintTextColor(Color.parseColor(attrValue));
                return true;
            case "android:singleLine":
                editText.setSingleLine(Boolean.parseBoolean(attrValue));
                return true;
            case "android:lines":
                // Single-line is turned off first because a single-line field shows only one line
                // whatever count is set.
                editText.setSingleLine(false);
                editText.setLines(Integer.parseInt(attrValue));
                return true;
            case "android:maxLines":
                editText.setSingleLine(false);
                editText.setMaxLines(Integer.parseInt(attrValue));
                return true;
            case "android:maxLength":
                // Replaces every existing input filter with this single length limit.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(attrValue))});
                return true;
            case "android:enabled":
                // Goes through the overridden setEnabled so both the layout and the inner field
                // change.
                setEnabled(Boolean.parseBoolean(attrValue));
                return true;
            case "android:background":
                // Only color literals are handled; any other background value returns false.
                if (attrValue.startsWith("#")) {
                    editText.setBackgroundColor(Color.parseColor(attrValue));
                    return true;
                }
                return false;
            case "gn:autoAdjustHeight":
                autoAdjustHeight = Boolean.parseBoolean(attrValue);
                return true;
            case "gn:autoCapitalize":
                isAutoCapitalize = Boolean.parseBoolean(attrValue);
                return true;
            case "gn:focusable":
                focusableWidget = Boolean.parseBoolean(attrValue);
                // Both flags are set so that keyboard and touch focus follow the same setting.
                editText.setFocusable(focusableWidget);
                editText.setFocusableInTouchMode(focusableWidget);
                return true;
            default:
                return false;
        }
    }

    private static CharSequence resolveText(String value) {
        // Only values with the string or variable prefix are looked up; a lookup that gives null
        // shows as empty text. Html.fromHtml then strips markup, so "<b>Hi</b>" becomes "Hi".
        String text = value.startsWith(ResourceKeys.STRING_PREFIX) || value.startsWith(ResourceKeys.VARIABLE_PREFIX)
                ? DataService.resolveText(value) : value;
        return text == null ? "" : Html.fromHtml(text).toString();
    }

    /**
     * The hint is read again in the new language; typed text stays.
     */
    @Override
    public void onLanguageChange() {
        // The tag keeps the raw attribute value, so the key is resolved again in the current
        // language.
        String hint = ArrayUtils.getTagValue("android:hint", getTag());
        if (hint != null) {
            editText.setHint(resolveText(hint));
        }
    }

    @Override
    public void onAllMethodsInvoked(View view) {
    }

    @Override
    public void removeWidget() {
        displayedOnScreen = false;
        // Clears any error indicator on the field.
        editText.setError(null);
    }

    @Override
    public void backLoad() {
        displayedOnScreen = true;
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
