/*
 * Checks that a form field holds a non-blank value and, when it does not, shows the definition's
 * error message. validate must run before either failure method, because it stores the view being
 * checked and the message key that both of them read. Wrapper widgets are unwrapped to their inner
 * text field. Other data widgets are checked through the value the data service reads from them.
 */
package com.obrolio.validation.impl;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obrolio.actions.ActionResolver;
import com.obrolio.resources.StringResources;
import com.obrolio.storage.DataService;
import com.obrolio.storage.GnValue;
import com.obrolio.validation.Validator;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

/**
 * Fails when the field is empty (only blanks count as empty).
 */
public class RequiredValidator implements Validator {

    private View validatedView;
    private String validationErrMsg;

    /**
     * The resolver is accepted only to match the constructor shape the validator loader calls; it
     * is not kept.
     */
    public RequiredValidator(final ActionResolver resolver) {
    }

    @Override
    public boolean validate(final View validatedComponent, final ValidationDefinition validationDefinition) {
        validatedView = validatedComponent;
        // A missing message becomes the empty string, so the later getString calls never receive
        // null.
        validationErrMsg = validationDefinition.getValidationErrorMsg() != null ? validationDefinition.getValidationErrorMsg() : "";
        if (validatedComponent instanceof GnEditText) {
            // The inner field replaces the wrapper as the view to mark, so the error is shown on
            // the field itself.
            validatedView = ((GnEditText) validatedComponent).getEditText();
        } else if (validatedComponent instanceof GnAutoCompleteTextView) {
            validatedView = ((GnAutoCompleteTextView) validatedComponent).getAutoCompleteTextView();
        }
        if (validatedView instanceof TextView) {
            // Trimming makes "   " count as empty, while " a " passes.
            return ((TextView) validatedView).getText().toString().trim().length() > 0;
        }
        if (validatedComponent instanceof GnWidgetDataChanges) {
            GnValue value = DataService.getValueFromTarget(validatedComponent);
            return value != null && value.getValue() != null && value.valueToString().trim().length() > 0;
        }
        // Views that are neither text fields nor data widgets always pass.
        return true;
    }

    @Override
    public void validationFailed() {
        if (validatedView instanceof EditText) {
            ((EditText) validatedView).setError(StringResources.getInstance().getString(validationErrMsg));
        }
    }

    @Override
    public String validationFailedScreen() {
        String message = StringResources.getInstance().getString(validationErrMsg);
        if (validatedView instanceof TextView) {
            ((TextView) validatedView).setError(message);
        }
        return message;
    }
}
