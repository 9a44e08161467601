/*
 * Checks a Gn widget's NUMBER value against optional bounds from its validation definition and
 * reports failures on the widget. validate stores the view, attributes and message in fields,
 * parses minValue and maxValue as doubles, then reads the widget's data. A missing value, or a
 * datatype other than NUMBER, passes without any check. The failure methods use the fields that
 * validate stored, so they only make sense after validate on the same instance, the order
 * ViewValidator follows.
 */
package com.obrolio.validation.impl;

import android.view.View;
import android.widget.EditText;

import com.obrolio.R;
import com.obrolio.actions.ActionResolver;
import com.obrolio.resources.StringResources;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.logging.Logger;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.DialogHelper;
import com.obrolio.validation.Validator;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.Map;

/**
 * Checks that a widget's numeric value lies within the configured minValue and maxValue.
 */
public class NumberValidator implements Validator {

    private static final String TAG = NumberValidator.class.getName();

    /**
     * Each bound is optional and parsed with Double.parseDouble, so values such as "0", "-5" or
     * "2.5" are accepted.
     */
    private static final String ATTRIBUTE_MIN_VALUE = "minValue";
    private static final String ATTRIBUTE_MAX_VALUE = "maxValue";

    private ActionResolver globalEventHandler;
    private Map<String, String> attributes;
    private String validationErrMsg;
    private View validatedView;
    /**
     * Boxed so that null can mean no bound on that side; each is set only when its attribute is
     * present.
     */
    private Double minValue;
    private Double maxValue;

    /**
     * Invoked by reflection from ViewValidator with its ActionResolver as the only argument.
     */
    public NumberValidator(ActionResolver globalEventHandler){
        this.globalEventHandler = globalEventHandler;
    }

    @Override
    public boolean validate(View view, ValidationDefinition definition) {

        if(!(view instanceof GnWidgetDataChanges)){
            return false;//numeric validator only works with GnWidgets
        }

        if(!this.isValidValidationDefinition(view,definition)){
            return false;//Dont do anything if definition was not correct
        }

        if(definition.getValidationErrorMsg() != null){
            validationErrMsg = definition.getValidationErrorMsg();
        }
        else{
            validationErrMsg = "";
        }

        // Each bound is parsed when present. Any parse failure shows a configuration dialog and
        // fails the widget.
        if(attributes != null && attributes.containsKey(ATTRIBUTE_MIN_VALUE)) {
            // parseDouble throws on text such as "ten" or on a null value; the catch turns that
            // into a configuration dialog and a failed check.
            try{
                minValue = Double.parseDouble(attributes.get(ATTRIBUTE_MIN_VALUE));
            }
            catch(Exception e){
                DialogHelper
                        .showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxNumberValidatorInvalidMinValue"));
                return false;
            }
        }
        if(attributes != null && attributes.containsKey(ATTRIBUTE_MAX_VALUE)) {
            try{
                maxValue = Double.parseDouble(attributes.get(ATTRIBUTE_MAX_VALUE));
            }
            catch(Exception e){
                DialogHelper
                        .showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxNumberValidatorInvalidMaxValue"));
                return false;
            }
        }

        GnValue widgetCurrentGnValue = ((GnWidgetDataChanges)view).getData();
        if(widgetCurrentGnValue == null){
            return true; //accept when null
        }

        // Only NUMBER data is range-checked; other datatypes skip this block and reach the final
        // return true.
        if(widgetCurrentGnValue.getDatatype() == DataType.NUMBER){
            try {
                if (widgetCurrentGnValue.getValue(DtNumber.class) == null){
                    return false;
                }

                double numericValue = widgetCurrentGnValue.getValue(DtNumber.class).getNumber();
                // Both bounds are inclusive. Example: with minValue "0" and maxValue "10", a value
                // of 10 passes, 10.5 fails at the max check and -1 fails here.
                if(minValue != null && numericValue < minValue){
                    return false;
                }
                if(maxValue != null && numericValue > maxValue){
                    return false;
                }
            } catch (Exception e) {
                // Any exception while reading the number is printed and counted as a failure.
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Stores the view before checking attributes; the check fails when neither this definition nor
     * an earlier call on this instance supplied attributes.
     */
    private boolean isValidValidationDefinition(View view, ValidationDefinition definition){
        if(!definition.isValidDefinition()){
            Logger.log(Logger.LogGroup.PARSING, TAG, "Invalid validator definition, returning false.");
            return false;
        }
        this.validatedView = view;
        if(definition.getAttributes() != null){
            attributes = definition.getAttributes();
        }
        if(attributes == null){
            Logger.log(Logger.LogGroup.PARSING, TAG, "Invalid validator definition, returning false.");
            return false;
        }
        return true;
    }

    /**
     * Shows on the validated view that its validation failed.
     */
    @Override
    public void validationFailed(){
        // Editable widgets get an inline error only while focused; drop-downs, media actions and
        // signature captures get an error dialog instead.
        if(validatedView instanceof EditText) {
            EditText editText = (EditText)validatedView;
            if (editText.hasFocus()) {
                ((EditText)validatedView).setError(loadValidationFailedMessage(validationErrMsg));
            }
        }
        else if(validatedView instanceof GnEditText){
            if (((GnEditText) validatedView).hasFocus()) {
                ((GnEditText)validatedView).getEditText().setError(loadValidationFailedMessage(validationErrMsg));
            }
        }
        else if(validatedView instanceof GnAutoCompleteTextView){
            if (((GnAutoCompleteTextView) validatedView).getAutoCompleteTextView().hasFocus()) {
                ((GnAutoCompleteTextView)validatedView).getAutoCompleteTextView().setError(loadValidationFailedMessage(validationErrMsg));
            }
        }
        else if(validatedView instanceof GnDropDown || validatedView instanceof GnMediaAction || validatedView instanceof GnCaptureSignature) {
            DialogHelper
                    .showSimpleErrorDialog(loadValidationFailedMessage(validationErrMsg),
                            R.drawable.indicator_input_error, StringResources.getInstance().getString("@string/$msgBoxValidationTitle" ));
        }
    }

    /**
     * Called when we opened a screen and the validations runs, returns error that
     * will be shown in the form on load.
     *
     * @return string of the error
     */
    @Override
    public String validationFailedScreen() {
        if(validationErrMsg == null){
            return "";
        }
        String msg = loadValidationFailedMessage(validationErrMsg);
        // A focusable GnEditText shows the error inline and returns an empty string; other widgets
        // return the message for the caller to show.
        if(validatedView instanceof GnEditText) {
            ((GnEditText)validatedView).getEditText().setError(msg);
            if(((GnEditText) validatedView).isFocusableWidget() && ((GnEditText)validatedView).getEditText().isFocusable()){
                return "";
            }
        }
        return msg;
    }


    /**
     * Resolves the message id as a string resource with no placeholder substitution.
     */
    public String loadValidationFailedMessage(String validationErrorMsg){
        return StringResources.getInstance().getString(validationErrorMsg);
    }

}
