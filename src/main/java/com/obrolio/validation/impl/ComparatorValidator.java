/*
 * Compares a Gn widget's current value with a target widget's value, using a comparator named in
 * the validation definition's attributes, and reports failures on the widget. validate checks the
 * view type and the definition, then stores the attributes, error message, comparator and view in
 * fields. It then takes one of three paths: a text-length check between two edit texts, a typed
 * length check on GnValues, or a general comparison passed to ComparatorUtils. validationFailed
 * and validationFailedScreen read the fields that validate stored, so they only make sense after
 * validate has run on the same instance, which is the order ViewValidator uses.
 */
package com.obrolio.validation.impl;

import android.view.View;
import android.widget.EditText;

import com.obrolio.R;
import com.obrolio.actions.ActionHandler;
import com.obrolio.actions.ActionResolver;
import com.obrolio.resources.StringResources;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.logging.Logger;
import com.obrolio.storage.DataService;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.ComparatorUtils;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.NumberUtils;
import com.obrolio.utils.ViewUtils;
import com.obrolio.validation.Validator;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.Map;

public class ComparatorValidator implements Validator {

    private static final String TAG = ComparatorValidator.class.getName();

    /**
     * Attribute keys read from the definition: pattern lists widgets whose values build a regex,
     * comparator names the comparison, targetWidget names the widget to compare against, and
     * labelTextResourceId names a string put into the error message.
     */
    private final static String ATT_PATTERN = "pattern";
    public final static String ATT_COMPARATOR = "comparator";
    public final static String ATT_TARGET_WIDGET = "targetWidget";
    private final static String ATT_LABEL_WIDGET_STRING_ID = "labelTextResourceId";

    private ActionResolver globalEventHandler;
    private Map<String, String> attributes;
    private String validationErrMsg;
    private View validatedView;
    /**
     * Set from the comparator attribute on each validate call and reused by
     * loadValidationFailedMessage to fill the ${comparator} placeholder.
     */
    String comparator = null;
    private String labelTextResourceId = null;  //used to replace ${labelTextResourceID} in validation error msg

    /**
     * ViewValidator builds validators by reflection, calling the first public constructor with its
     * ActionResolver as the only argument, so this one-argument constructor is what creation
     * relies on.
     */
    public ComparatorValidator(ActionResolver globalEventHandler){
        this.globalEventHandler = globalEventHandler;
    }

    @Override
    public boolean validate(View view, ValidationDefinition definition) {

        // The value paths below cast the view to GnWidgetDataChanges, so any other view is
        // rejected up front with a configuration dialog.
        if(!(view instanceof GnWidgetDataChanges)){
            DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxComparatorValidatorWidgetMustBeGn"));
            return false;
        }

        if(!this.isValidValidationDefinition(view, definition)) {
            return false;//Dont do anything if definition was not correct
        }

        // A missing message becomes an empty string; the field stays null only when validate
        // returned before this point, a case validationFailedScreen checks for.
        if(definition.getValidationErrorMsg() != null){
            validationErrMsg = definition.getValidationErrorMsg();
        }
        else{
            validationErrMsg = "";
        }

        comparator = attributes.get(ATT_COMPARATOR);
        if(attributes != null && attributes.containsKey(ATT_LABEL_WIDGET_STRING_ID)){
            labelTextResourceId = attributes.get(ATT_LABEL_WIDGET_STRING_ID);
        }
        globalEventHandler.getWidgetActions();
        // The target is resolved from the targetWidget attribute relative to this view; it may be
        // null, which the equalLengthWidgets path treats as failure and the other paths pass on as
        // null data.
        Object target = ActionHandler.findTarget(view, attributes.get(ATT_TARGET_WIDGET));

        // equalLengthWidgets: the length of this widget's text must equal the number typed in the
        // target. Example: with target "3", the text "123.45" fails (length 6) unless decimals are
        // ignored; then the trailing ".45" or ",45" is stripped, leaving "123" with length 3,
        // which passes.
        if(comparator != null && comparator.equals("equalLengthWidgets")){
            // Boolean.valueOf gives false for a missing attribute or any value other than "true",
            // so stripping the decimal part is opt-in.
            boolean equalLengthWidgetsIgnoreDecimalPart = Boolean.valueOf(attributes.get("equalLengthWidgetsIgnoreDecimalPart"));
            if (target == null) {
                return false;
            }

            // Each side may be a plain EditText or a GnEditText wrapping one; any other type fails
            // the cast here.
            EditText thisEditText = view instanceof EditText ? (EditText) view : ((GnEditText) view).getEditText();
            EditText targetEditText = target instanceof EditText ? (EditText) target : ((GnEditText) target).getEditText();

            String thisViewString = thisEditText.getText().toString();
            String targetViewString = targetEditText.getText().toString();

            // A non-numeric target leaves nothing to compare the length with, so the check fails.
            if(!NumberUtils.isNumeric(targetViewString)){
                return false;
            }

            if(!equalLengthWidgetsIgnoreDecimalPart){
                if(thisViewString.length() == Integer.valueOf(targetViewString)){
                    // On success, any inline error left by an earlier failure is cleared before
                    // returning.
                    if(view instanceof EditText) {
                        EditText editText = (EditText)view;
                        editText.setError(null);
                        return true;
                    }
                    else {
                        ((GnEditText) validatedView).getEditText().setError(null);
                        return true;
                    }
                }
            }
            else if(equalLengthWidgetsIgnoreDecimalPart && thisViewString.replaceAll("\\.\\d+$|\\,\\d+$", "").length() == Integer.valueOf(targetViewString)){
                if(view instanceof EditText) {
                    EditText editText = (EditText)view;
                    editText.setError(null);
                    return true;
                }
                else {
                    ((GnEditText) validatedView).getEditText().setError(null);
                    return true;
                }
            }
            return false;
        }

        // Null when no target was found; ComparatorUtils then receives that null as the right-hand
        // value.
        GnValue targetViewNewData = target != null ?
                ((GnWidgetDataChanges) target).getData() : null;

        GnValue viewNewGnValue = ((GnWidgetDataChanges)view).getData();
        //Nothing to compare when the widget has no value
        if(viewNewGnValue == null || viewNewGnValue.getValue() == null){
            return true;
        }

        //Get regex pattern if expected
        String regexPattern = attributes.get(ATT_PATTERN) != null ? getRegexComparisonPattern() : null;

        //special case for equalLength comparison
        if(comparator != null && comparator.equals("equalLength")){
            // equalLength only applies to GnEditText, and only when the target holds a NUMBER or
            // a numeric TEXT. Every other case falls through to false.
            if(validatedView instanceof GnEditText){
                // The left side is the length of this view's text, or of its number's string form;
                // the right side is the target's number or numeric text. Example: view TEXT "abcd"
                // with target NUMBER 4 passes; with target TEXT "4.0", the text parses to 4.0 and
                // equals length 4, so it also passes.
                if (targetViewNewData != null && (targetViewNewData.getDatatype() == DataType.NUMBER || targetViewNewData.getDatatype() == DataType.TEXT)) {
                    switch (viewNewGnValue.getDatatype()) {
                        case TEXT:
                            switch (targetViewNewData.getDatatype()) {
                                case NUMBER:
                                    if (viewNewGnValue.getValue(DtText.class).getText().length()
                                            == targetViewNewData.getValue(DtNumber.class).getNumber()) {
                                        ((GnEditText) validatedView).getEditText().setError(null);
                                        return true;
                                    }
                                    break;

                                case TEXT:
                                    if (((NumberUtils.isNumeric(targetViewNewData.getValue(DtText.class).getText()))
                                            && viewNewGnValue.getValue(DtText.class).getText()
                                            .length() == Double.valueOf(targetViewNewData.getValue(DtText.class).getText()))) {
                                        ((GnEditText) validatedView).getEditText().setError(null);
                                        return true;
                                    }
                                    break;
                            }
                            // Each break leaves the switch and reaches the final return false, so
                            // any mismatch or unlisted datatype pair fails.
                            break;
                        case NUMBER:
                            switch (targetViewNewData.getDatatype()) {
                                case NUMBER:
                                    // The length is counted on DtNumber's toString form, so that
                                    // formatting decides how many characters are counted.
                                    if (viewNewGnValue.getValue(DtNumber.class).toString().length()
                                            == targetViewNewData.getValue(DtNumber.class).getNumber()) {
                                        ((GnEditText) validatedView).getEditText().setError(null);
                                        return true;
                                    }
                                    break;

                                case TEXT:
                                    if (((NumberUtils.isNumeric(targetViewNewData.getValue(DtText.class).getText()))
                                            && viewNewGnValue.getValue(DtNumber.class).toString()
                                            .length() == Double.valueOf(targetViewNewData.getValue(DtText.class).getText()))) {
                                        ((GnEditText) validatedView).getEditText().setError(null);
                                        return true;
                                    }
                                    break;
                            }
                        default:
                            break;
                    }
                }
            }
            return false;
        }

        // Every other comparator goes through ComparatorUtils, with the type looked up from its
        // name, the regex built from the pattern widgets (null when there is no pattern
        // attribute), this widget's value and the target's value.
        return ComparatorUtils
                .compare(ComparatorUtils.ComparatorType.fromName(comparator),
                        regexPattern, viewNewGnValue, targetViewNewData);
    }

    /**
     * Stores the view for the failure methods before checking attributes; if the definition
     * supplies none, the field keeps its earlier value, which is null on a fresh instance and
     * makes the check fail.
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
     * Called when validation on View fail.
     */
    @Override
    public void validationFailed(){
        // Editable widgets get an inline error only while they hold focus, so unfocused fields
        // stay unmarked; drop-downs, media actions and signature captures have no text field and
        // get an error dialog instead.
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
        // Null only when validate returned before setting the message; the screen then receives no
        // text.
        if(validationErrMsg == null){
            return "";
        }
        String msg = loadValidationFailedMessage(validationErrMsg);
        // A focusable GnEditText shows the error inline and returns an empty string, so the caller
        // gets no separate text; other widgets return the message, which
        // ViewValidator.getValidationError passes back unchanged.
        if(validatedView instanceof GnEditText) {
            ((GnEditText)validatedView).getEditText().setError(msg);
            if(((GnEditText) validatedView).isFocusableWidget() && ((GnEditText)validatedView).getEditText().isFocusable()){
                return "";
            }
        }
        return msg;
    }

    public String loadValidationFailedMessage(String validationErrorMsg){
        // The stored message is used as a string resource id; when it resolves, ${comparator} is
        // replaced with the localized comparator name, normalised through fromName and toName, and
        // ${labelTextResourceID} with the label string.
        String message = StringResources.getInstance().getString(validationErrorMsg);
        if (message != null) {
            if(comparator != null) {
                message = message.replace("${comparator}",
                        StringResources.getInstance().getString(ComparatorUtils.ComparatorType.toName(ComparatorUtils.ComparatorType.fromName(comparator))));
            }
            if(labelTextResourceId != null) {
                message = message.replace("${labelTextResourceID}",
                        StringResources.getInstance().getString(labelTextResourceId));
            }
        }
        return message;
    }

    private String getRegexComparisonPattern() {

        // Example: the pattern "prefix,code" finds both widgets relative to the validated view and
        // joins their values in that order; a null value, or a datatype other than TEXT or NUMBER,
        // adds nothing.
        String[] patternWidgets = attributes.get(ATT_PATTERN).split(",");

        StringBuilder regexBuilder = new StringBuilder();

        for (String patternWidget : patternWidgets) {
            View view = ViewUtils.findView(validatedView, patternWidget);

            GnValue gnValue = DataService.getValueFromTarget(view);
            if (gnValue.getValue() != null) {

                switch (gnValue.getDatatype()) {
                    case TEXT:
                        regexBuilder.append(gnValue.getValue(DtText.class).getText()); //if text append it
                        break;
                    case NUMBER:
                        regexBuilder.append(gnValue.getValue(DtNumber.class).toString()); //if number append it
                        break;
                }
            }
        }
        return regexBuilder.toString();
    }

}
