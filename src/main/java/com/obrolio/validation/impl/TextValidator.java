/*
 * Checks a text-bearing Android widget against one parsed validation definition, then puts the
 * matching error on that widget. validate copies the definition's attribute map and message into
 * instance fields. It then runs the minimum-length, maximum-length, phone and input-type checks in
 * that order and stops at the first one that fails. A failing check may replace the message key
 * and swap the stored view for the inner EditText of a wrapper widget, so validationFailed or
 * validationFailedScreen must be called after validate on the same instance. Messages are resolved
 * through StringResources, with the length limits and an optional label put into placeholders.
 */
package com.obrolio.validation.impl;

import android.view.View;
import android.widget.EditText;

import com.enaikoon.ag.storage.api.client.sync.registry.SyncRegistry;
import com.obrolio.R;
import com.obrolio.actions.ActionResolver;
import com.obrolio.resources.ResourceKeys;
import com.obrolio.resources.StringResources;
import com.obrolio.entities.DataType;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.DialogHelper;
import com.obrolio.validation.Validator;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnBankDetails;
import com.obrolio.widgets.GnEditText;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.iban4j.BicFormatException;
import org.iban4j.BicUtil;
import org.iban4j.IbanFormatException;
import org.iban4j.IbanUtil;
import org.iban4j.InvalidCheckDigitException;
import org.iban4j.UnsupportedCountryException;

/**
 * Universal validator.
 *
 */
public class TextValidator implements Validator {

    /**
     * Attribute keys looked up in the definition's map; labelTextResourceId names a string
     * resource whose text replaces ${labelTextResourceID} in messages.
     */
    private static final String ATT_MAXLENGTH = "maxLength";
    private static final String ATT_MINLENGTH = "minLength";
    private static final String ATT_PATTERN = "pattern";
    private static final String ATT_INPUTTYPE = "inputType";
    private static final String ATT_LABEL_WIDGET_STRING_ID = "labelTextResourceId";

    /**
     * Accepted values of the inputType attribute; PHONE is handled by validatePhoneNumber and the
     * others by validateInput.
     */
    private static final String INPUTTYPE_TEXT = "TEXT";
    private static final String INPUTTYPE_TEXTNUMBER = "TEXTNUMBER";
    private static final String INPUTTYPE_NUMBER = "NUMBER";
    private static final String INPUTTYPE_PHONE = "PHONE";
    private static final String INPUTTYPE_EMAIL = "EMAIL";
    private static final String INPUTTYPE_REGEX = "REGEX";
    private static final String INPUTTYPE_IBAN = "IBAN";

    /**
     * Bank-detail error kinds; each is joined with the default prefix and ErrMsg to form a string
     * key, or with ErrMsg alone to form the attribute that overrides it, e.g. IBANFORMATErrMsg.
     */
    private static final String IBANFORMAT = "IBANFORMAT";
    private static final String BICFORMAT = "BICFORMAT";
    private static final String IBANREQUIRED = "IBANREQUIRED";
    private static final String BICREQUIRED = "BICREQUIRED";

    private static final String ATT_DEFAULT_BANK_MESSAGE_PREFIX = "$gnBankDetailsRequiredValidator";

    /**
     * Suffix that turns a check name into the attribute key of its custom message, e.g. NUMBER
     * becomes NUMBERErrMsg.
     */
    private static final String ATT_ERROR_SUFIX = "ErrMsg";
    /**
     * Only replaced when a definition brings a non-null map, so a definition without attributes is
     * checked against the map left by the previous call on this instance.
     */
    private Map<String, String> attributes;
    /**
     * Message key or text for the last failure; it starts as the definition's message or empty and
     * is overwritten by the ErrMsg attribute of the check that fails.
     */
    private String validationErrMsg;

    /**
     * Per-field messages for bank details, reset to null at the start of each bank check; null
     * means that field gets no error.
     */
    private String validationErrMsgIban;
    private String validationErrMsgBic;

    /**
     * Parsed limits kept after validation so loadValidationFailedMessage can put them into
     * ${maxLength} and ${minLength}; each only changes when its attribute is present.
     */
    private int maxLength = 0;
    private int minLength = 0;

    /**
     * The widget that will carry the error; set to the validated component, then replaced by the
     * inner EditText when a GnEditText goes through the length, phone or input checks.
     */
    private View validatedView;

    /**
     * Name of widget id representing label of validated line.
     */
    private String labelTextResourceId = null;

    /**
     * Create new Validator with given resolver.
     */
    public TextValidator(final ActionResolver resolver) {

    }

    /**
     * Returns false at the first failing check and leaves behind the message and view that
     * validationFailed reads; a definition marked invalid returns false before any field is set.
     */
    @Override
    public boolean validate(final View validatedComponent, final ValidationDefinition validationDefinition) {
        if (!validationDefinition.isValidDefinition()) {
            return false;
        }
        if (validationDefinition.getAttributes() != null) {
            attributes = validationDefinition.getAttributes();
        }
        validatedView = validatedComponent;

        // Set on every call, so the general message from a previous run does not carry over.
        if (validationDefinition.getValidationErrorMsg() != null) {
            validationErrMsg = validationDefinition.getValidationErrorMsg();
        } else {
            validationErrMsg = "";
        }
        // Like the attribute map, the label key carries over from an earlier call when this
        // definition has none.
        if ((attributes != null) && (attributes.containsKey(ATT_LABEL_WIDGET_STRING_ID))) {
            labelTextResourceId = attributes.get(ATT_LABEL_WIDGET_STRING_ID);
        }
        if (!validateMinLength(validationDefinition, validatedComponent)) {
            return false;
        }
        if (!validateMaxLength(validationDefinition, validatedComponent)) {
            return false;
        }

        if (!validatePhoneNumber(validationDefinition,
                validatedComponent)) {
            return false;
        }

        if (!validateInput(validationDefinition, validatedComponent)) {
            return false;

        }

        return true;
    }

    /**
     * Control minLength parameter.
     *
     * @param validatedComponent
     * @return boolean true - everything is OK, false - error for is ised
     */
    private boolean validateMinLength(ValidationDefinition validationDefinition, View validatedComponent) {
        // Without a minLength attribute the check passes; EditText and GnEditText text is trimmed
        // before counting, so with minLength 3 the entry "  ab  " counts 2 and fails.
        if (attributes.containsKey(ATT_MINLENGTH)) {
            minLength = 0;
            try {
                // A non-numeric limit is a definition error, shown in a dialog and treated as
                // failed validation, with minLength left at 0.
                minLength = Integer.valueOf(attributes.get(ATT_MINLENGTH));
            } catch (NumberFormatException e) {
                DialogHelper.showSimpleErrorDialog(validationDefinition.getName() + ": " + ATT_MINLENGTH
                        + StringResources.getInstance().getString("@string/$msgBoxTextValidatorErrorNotNumber"), R.drawable.indicator_input_error, StringResources.getInstance()
                        .getString("@string/$msgBoxValidationTitle"));
                return false;

            }

            if (validatedComponent instanceof EditText) {
                // validatedView is the same object as validatedComponent here, set in validate.
                if (((EditText) validatedView).getText().toString().trim().length() >= minLength) {
                    ((EditText) validatedView).setError(null);
                    return true;
                }
            } else {
                if (validatedComponent instanceof GnEditText) {
                    EditText editText = ((GnEditText) validatedComponent).getEditText();
                    // Swapping in the inner EditText lets validationFailed set the error on the
                    // actual input field.
                    validatedView = editText;
                    if (editText.getText().toString().trim().length() >= minLength) {
                        editText.setError(null);
                        return true;
                    }

                } else {
                    // Auto-complete text is counted without trimming; a widget matching none of
                    // these branches falls through to the failure below.
                    if ((validatedComponent instanceof GnAutoCompleteTextView)
                            && (((GnAutoCompleteTextView) validatedView).getAutoCompleteTextView().length() >= minLength)) {
                        ((GnAutoCompleteTextView) validatedView).getAutoCompleteTextView().setError(null);
                        return true;
                    }
                }
            }

            // The minLength-specific message replaces the general one only on failure.
            if (attributes.containsKey(ATT_MINLENGTH + ATT_ERROR_SUFIX)) {
                validationErrMsg = attributes.get(ATT_MINLENGTH + ATT_ERROR_SUFIX);
            }
            return false;
        }
        return true;
    }

    /**
     * Validate input as number, email, phone number...
     *
     * @param validatedComponent
     * @return boolean true - everything is OK, false - error for is ised
     */

    private boolean validateInput(ValidationDefinition validationDefinition, View validatedComponent) {
        // Without an inputType attribute no format check is made; PHONE is excluded because
        // validatePhoneNumber has already handled it.
        String pattern = null;
        if (attributes.containsKey(ATT_INPUTTYPE) && !attributes.get(ATT_INPUTTYPE).equals(INPUTTYPE_PHONE)) {
            if (attributes.get(ATT_INPUTTYPE).equals(INPUTTYPE_NUMBER)) {
                // Digits only; the star also accepts an empty field.
                pattern = "^([0-9]*)$";
                if (attributes.containsKey(INPUTTYPE_NUMBER + ATT_ERROR_SUFIX)) {
                    validationErrMsg = attributes.get(INPUTTYPE_NUMBER + ATT_ERROR_SUFIX);
                }
            } else {
                if (attributes.get(ATT_INPUTTYPE).equals(INPUTTYPE_TEXT)) {
                    // ASCII letters only, so accented letters, digits or spaces fail.
                    pattern = "^[a-zA-Z]*$";
                    if (attributes.containsKey(INPUTTYPE_TEXT + ATT_ERROR_SUFIX)) {
                        validationErrMsg = attributes.get(INPUTTYPE_TEXT + ATT_ERROR_SUFIX);
                    }
                } else {
                    if (attributes.get(ATT_INPUTTYPE).equals(INPUTTYPE_TEXTNUMBER)) {
                        pattern = "^[a-zA-Z0-9]*$";
                        if (attributes.containsKey(INPUTTYPE_TEXTNUMBER + ATT_ERROR_SUFIX)) {
                            validationErrMsg = attributes.get(INPUTTYPE_TEXTNUMBER + ATT_ERROR_SUFIX);
                        }
                    } else {
                        if (attributes.get(ATT_INPUTTYPE).equals(INPUTTYPE_EMAIL)) {
                            // A local part of letters, digits and the listed symbols, then @ and
                            // dot-separated host labels of 1 to 63 characters that start and end
                            // with a letter or digit.
                            pattern = "^[a-zA-Z0-9.!#$%&'*+\\/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?"
                                    + "(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$";
                            if (attributes.containsKey(INPUTTYPE_EMAIL + ATT_ERROR_SUFIX)) {
                                validationErrMsg = attributes.get(INPUTTYPE_EMAIL + ATT_ERROR_SUFIX);
                            }
                        } else {
                            if (attributes.get(ATT_INPUTTYPE).equals(INPUTTYPE_REGEX)) {
                                // REGEX needs a pattern attribute; a value starting with the
                                // resource string prefix is looked up as a string resource, so the
                                // pattern can live in resources.
                                if (attributes.containsKey(ATT_PATTERN)) {
                                    pattern = attributes.get(ATT_PATTERN);
                                    if (pattern.startsWith(ResourceKeys.STRING_PREFIX)) {
                                        pattern = StringResources.getInstance().getString(pattern);
                                    }
                                } else {
                                    // A missing pattern is a definition error, shown in a dialog
                                    // naming the definition and the widget's android:id tag, and
                                    // the check fails.
                                    DialogHelper.showSimpleErrorDialog(validationDefinition.getName()
                                            + StringResources.getInstance().getString("@string/$msgBoxTextValidatorErrorPatternMissing")
                                            + ArrayUtils.getTagValue("android:id", validatedComponent.getTag()), R.drawable.indicator_input_error,
                                            StringResources.getInstance().getString("@string/$msgBoxValidationTitle"));
                                    return false;
                                }
                                if (attributes.containsKey(INPUTTYPE_REGEX + ATT_ERROR_SUFIX)) {
                                    validationErrMsg = attributes.get(INPUTTYPE_REGEX + ATT_ERROR_SUFIX);
                                }
                            } else { // INPUTTYPE_IBAN
                                // Bank checks run only when the type is IBAN and the widget is
                                // GnBankDetails.
                                if (attributes.containsKey(ATT_INPUTTYPE) && attributes.get(ATT_INPUTTYPE).equals(INPUTTYPE_IBAN)
                                        && (validatedComponent instanceof GnBankDetails)) {
                                    // Both flags start true; each failing rule below clears one,
                                    // and success needs both.
                                    boolean ibanCorrect = true;
                                    boolean bicCorrect = true;
                                    // Clearing both messages first means validationFailed only
                                    // marks fields that failed in this run.
                                    validationErrMsgIban = null;
                                    validationErrMsgBic = null;
                                    // Without its layout the widget has no fields and stays empty,
                                    // which passes as both fields being empty.
                                    if (!((GnBankDetails) validatedComponent).hasFields()) {
                                        return true;
                                    }

                                    EditText ibanEditText = ((GnBankDetails) validatedComponent).getGnEditTextIBAN().getEditText();
                                    EditText bicEditText = ((GnBankDetails) validatedComponent).getGnEditTextBIC().getEditText();
                                    try {
                                        // Empty fields are not format-checked; the pair rules
                                        // below decide them.
                                        if (ibanEditText.getText().length() > 0) {
                                            // Spaces, dashes and other separators are stripped
                                            // before checking, so "AB12 34-56" is checked as
                                            // AB123456.
                                            IbanUtil.validate(ibanEditText.getText().toString().replaceAll("[^0-9a-zA-Z]*", ""));
                                        }

                                    } catch (IbanFormatException | InvalidCheckDigitException | UnsupportedCountryException e) {

                                        ibanCorrect = false;
                                        // Default message key for a malformed IBAN, replaced by
                                        // the IBANFORMATErrMsg attribute when the definition
                                        // supplies one.
                                        validationErrMsgIban = ResourceKeys.STRING_PREFIX + ATT_DEFAULT_BANK_MESSAGE_PREFIX + IBANFORMAT + ATT_ERROR_SUFIX;
                                        if (attributes.containsKey(IBANFORMAT + ATT_ERROR_SUFIX)) {
                                            validationErrMsgIban = attributes.get(IBANFORMAT + ATT_ERROR_SUFIX);
                                        }
                                    } catch (Exception e) {
                                        // Any other exception marks the IBAN invalid without a
                                        // message, so validationFailed puts no error on that
                                        // field.
                                        e.printStackTrace();
                                        ibanCorrect = false;
                                    }

                                    try {
                                        if (bicEditText.getText().length() > 0) {
                                            // The BIC is checked as typed, without stripping
                                            // separators as the IBAN is.
                                            BicUtil.validate(bicEditText.getText().toString());
                                        }

                                    } catch (BicFormatException | UnsupportedCountryException e) {

                                        bicCorrect = false;
                                        validationErrMsgBic = ResourceKeys.STRING_PREFIX + ATT_DEFAULT_BANK_MESSAGE_PREFIX + BICFORMAT + ATT_ERROR_SUFIX;

                                        if (attributes.containsKey(BICFORMAT + ATT_ERROR_SUFIX)) {
                                            validationErrMsgBic = attributes.get(BICFORMAT + ATT_ERROR_SUFIX);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        bicCorrect = false;
                                    }

                                    // Bank details must be filled as a pair: a BIC without an IBAN
                                    // flags the IBAN as required, the next rule does the reverse,
                                    // and both empty passes.
                                    if ((ibanEditText.getText().length() == 0) && (bicEditText.getText().length() > 0)) {
                                        validationErrMsgIban = ResourceKeys.STRING_PREFIX + ATT_DEFAULT_BANK_MESSAGE_PREFIX + IBANREQUIRED + ATT_ERROR_SUFIX;
                                        if (attributes.containsKey(IBANREQUIRED + ATT_ERROR_SUFIX)) {
                                            validationErrMsgIban = attributes.get(IBANREQUIRED + ATT_ERROR_SUFIX);
                                        }
                                        ibanCorrect = false;
                                    }
                                    if ((bicEditText.getText().length() == 0) && (ibanEditText.getText().length() > 0)) {
                                        validationErrMsgBic = ResourceKeys.STRING_PREFIX + ATT_DEFAULT_BANK_MESSAGE_PREFIX + BICREQUIRED + ATT_ERROR_SUFIX;
                                        if (attributes.containsKey(BICREQUIRED + ATT_ERROR_SUFIX)) {
                                            validationErrMsgBic = attributes.get(BICREQUIRED + ATT_ERROR_SUFIX);
                                        }
                                        bicCorrect = false;
                                    }

                                    // On any bank error, control goes on to the shared value check
                                    // below instead of returning here.
                                    if ((!ibanCorrect) || (!bicCorrect)) {

                                    } else {
                                        // Errors on both fields are cleared only when both pass.
                                        ibanEditText.setError(null);
                                        bicEditText.setError(null);
                                        return true;
                                    }
                                }
                            }

                        }
                    }
                }
            }
            // The value is read only from an EditText or GnEditText; any other widget leaves it
            // null and fails.
            String value = null;
            if (validatedComponent instanceof EditText) {
                value = ((EditText) validatedView).getText().toString();
            } else {
                if (validatedComponent instanceof GnEditText) {
                    EditText editText = ((GnEditText) validatedComponent).getEditText();
                    validatedView = editText;
                    value = editText.getText().toString();
                }
            }
            if (value == null) {
                return false;
            }
            // An empty email passes; empty values of other types still go through the pattern
            // match, which the NUMBER, TEXT and TEXTNUMBER patterns accept.
            if (value.equals("")) {
                if ((attributes.get(ATT_INPUTTYPE).equals(INPUTTYPE_EMAIL)) || (attributes.get(ATT_INPUTTYPE).equals(INPUTTYPE_PHONE))) {
                    return true;
                }
            }
            // validatedView holds an EditText at this point, set by one of the branches above, so
            // the cast holds.
            if (ArrayUtils.matchesPattern(pattern, value)) {
                ((EditText) validatedView).setError(null);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Control maxLength attrubute.
     *
     * @param validatedComponent
     * @return boolean true - everything is OK, false - error for is ised
     */

    private boolean validateMaxLength(ValidationDefinition validationDefinition, View validatedComponent) {
        // Same parsing and failure dialog as the minimum check; a missing attribute passes.
        if (attributes.containsKey(ATT_MAXLENGTH)) {
            maxLength = 0;
            try {
                maxLength = Integer.valueOf(attributes.get(ATT_MAXLENGTH));
            } catch (NumberFormatException e) {
                DialogHelper.showSimpleErrorDialog(validationDefinition.getName() + ": " + ATT_MAXLENGTH
                        + StringResources.getInstance().getString("@string/$msgBoxTextValidatorErrorNotNumber"), R.drawable.indicator_input_error, StringResources.getInstance()
                        .getString("@string/$msgBoxValidationTitle"));
                return false;
            }
            String text;

            // The tag is read from the validated component, which carries the layout attributes.
            String dataTypeValue = ArrayUtils.getTagValue("gn:dataType", validatedComponent.getTag());
            DataType type = null;
            boolean isNumber = false;
            if (dataTypeValue != null) {
                type = DataType.getDataTypeByValue(dataTypeValue);

                if (type == DataType.NUMBER) {
                    isNumber = true;
                }
            }
            if (validatedComponent instanceof EditText) {

                text = ((EditText) validatedView).getText().toString().trim();
                // For a component tagged with the NUMBER data type, minus signs, dots and commas
                // are removed before counting, so with maxLength 5 the entry "-1.234,5" counts as
                // 12345 and passes.
                if (isNumber) {
                    text = text.replace("-", "");
                    text = text.replace(".", "");
                    text = text.replace(",", "");
                }
                if (text.length() <= maxLength) {
                    ((EditText) validatedView).setError(null);
                    return true;
                }
            } else if (validatedComponent instanceof GnEditText) {
                EditText editText = ((GnEditText) validatedComponent).getEditText();
                validatedView = editText;
                text = editText.getText().toString().trim();
                if (isNumber) {
                    text = text.replace("-", "");
                    text = text.replace(".", "");
                    text = text.replace(",", "");
                }
                if (text.length() <= maxLength) {
                    editText.setError(null);
                    return true;
                }
            } else if (validatedComponent instanceof GnAutoCompleteTextView) {
                // Auto-complete length is counted untrimmed, and no earlier error is cleared on
                // success.
                if (((GnAutoCompleteTextView) validatedComponent).getAutoCompleteTextView().length() <= maxLength) {
                    return true;
                }
            } else {
                // other widgets have no text length to check
                return true;
            }

            // maxLengthErrMsg replaces the general message only when the limit is exceeded.
            if (attributes.containsKey(ATT_MAXLENGTH + ATT_ERROR_SUFIX)) {
                validationErrMsg = attributes.get(ATT_MAXLENGTH + ATT_ERROR_SUFIX);
            }
            return false;
        }
        return true;
    }

    @Override
    public void validationFailed() {
        // Only a focused EditText gets the error, so an unfocused field is left unmarked;
        // GnEditText components arrive here as their inner EditText.
        if (validatedView instanceof EditText) {
            if (validatedView.hasFocus()) {
                ((EditText) validatedView).setError(loadValidationFailedMessage(validationErrMsg));
            }

        } else if (validatedView instanceof GnAutoCompleteTextView) {
            ((GnAutoCompleteTextView) validatedView).getAutoCompleteTextView().setError(loadValidationFailedMessage(validationErrMsg));

        } else if (validatedView instanceof GnBankDetails) {
            // Each bank field gets its own resolved message, and only when that field failed.
            EditText ibanEditText = ((GnBankDetails) validatedView).getGnEditTextIBAN().getEditText();
            EditText bicEditText = ((GnBankDetails) validatedView).getGnEditTextBIC().getEditText();
            if (validationErrMsgIban != null) {
                ibanEditText.setError(StringResources.getInstance().getString(validationErrMsgIban));
            }
            if (validationErrMsgBic != null) {
                bicEditText.setError(StringResources.getInstance().getString(validationErrMsgBic));
            }

        }

    }

    /**
     * returns error message without validationFailed parameter - it's for screen approach (warnings etc.)
     *
     * @return
     */
    @Override
    public String validationFailedScreen() {
        // Unlike validationFailed, this sets the error whatever the focus; the text is returned
        // only for a non-focusable field, and a focusable one gets an empty string.
        if (validatedView instanceof EditText) {
            String errMsg = loadValidationFailedMessage(validationErrMsg);
            ((EditText) validatedView).setError(loadValidationFailedMessage(validationErrMsg));
            if (!((EditText) validatedView).isFocusable()) {
                return errMsg;
            }
        } else if (validatedView instanceof GnAutoCompleteTextView) {
            ((GnAutoCompleteTextView) validatedView).getAutoCompleteTextView().setError(loadValidationFailedMessage(validationErrMsg));

        } else if (validatedView instanceof GnBankDetails) {
            // Bank-detail messages are set on each field and also merged into one string for the
            // screen.
            EditText ibanEditText = ((GnBankDetails) validatedView).getGnEditTextIBAN().getEditText();
            EditText bicEditText = ((GnBankDetails) validatedView).getGnEditTextBIC().getEditText();
            String messageIban = null;
            String messageBic = null;
            if (validationErrMsgIban != null) {
                messageIban = StringResources.getInstance().getString(validationErrMsgIban);
                ibanEditText.setError(messageIban);
            }
            if (validationErrMsgBic != null) {
                messageBic = StringResources.getInstance().getString(validationErrMsgBic);
                bicEditText.setError(messageBic);
            }
            // With both fields wrong the result is the IBAN text, two <BR/> tags, then the BIC
            // text; with only the BIC wrong, its text is appended to any non-empty message already
            // held.
            if (validationErrMsgIban != null) {
                validationErrMsg = messageIban;
            }
            if (validationErrMsgBic != null) {
                if ((validationErrMsg != null) && (validationErrMsg.length() > 0)) {
                    validationErrMsg = validationErrMsg + "<BR/><BR/>" + messageBic;
                } else {
                    validationErrMsg = messageBic;
                }
            }

            // The combined message is returned and also left in validationErrMsg.
            return validationErrMsg;
        }
        return "";
    }

    /**
     * Loads validation failed error message, replaces ${maxLength} and ${minLength} and ${labelTextResourceID}.
     *
     * @param msgKey
     * @return
     */
    public String loadValidationFailedMessage(String msgKey) {
        // The key is resolved first and the placeholders replaced after, e.g. "Use ${minLength} to
        // ${maxLength} characters" with limits 2 and 10 gives "Use 2 to 10 characters"; a null
        // lookup is returned as null.
        String errorMessage = StringResources.getInstance().getString(msgKey);
        if (errorMessage != null) {
            errorMessage = errorMessage.replace("${maxLength}", String.valueOf(maxLength));
            errorMessage = errorMessage.replace("${minLength}", String.valueOf(minLength));
            // The label placeholder is only replaced when a label key was given; otherwise it
            // stays in the text.
            if (labelTextResourceId != null) {
                errorMessage = errorMessage.replace("${labelTextResourceID}", StringResources.getInstance().getString(labelTextResourceId));
            }
        }

        return errorMessage;
    }

    /**
     * Control phone number value
     *
     * @param validationDefinition
     * @param validatedComponent
     * @return
     */
    private boolean validatePhoneNumber(ValidationDefinition validationDefinition, View validatedComponent) {
        try {
            EditText text = null;
            // Passes unless the input type is PHONE, matching validateInput's exclusion of PHONE.
            if (!attributes.containsKey(ATT_INPUTTYPE) || !attributes.get(ATT_INPUTTYPE).equals(INPUTTYPE_PHONE)) {
                return true;
            }

            if (validatedComponent instanceof EditText || validatedComponent instanceof GnEditText) {
                if (validatedComponent instanceof EditText) {
                    text = (EditText) validatedComponent;
                }

                if (validatedComponent instanceof GnEditText) {
                    text = ((GnEditText) validatedComponent).getEditText();
                }

                // The EditText becomes the view that validationFailed marks.
                validatedView = text;
                if (attributes.containsKey(INPUTTYPE_PHONE + ATT_ERROR_SUFIX)) {
                    validationErrMsg = attributes.get(INPUTTYPE_PHONE + ATT_ERROR_SUFIX);
                }
                boolean isValid = false;

                // SyncRegistry's verdict is taken first but used only after the plus-sign rules
                // below.
                String phoneNumber = text.getText().toString();
                isValid = SyncRegistry.isValidPhoneNumber(phoneNumber);

                // An empty number passes.
                if (phoneNumber.equals("")) {
                    return true;
                }
                // Plus-sign rules in order: a leading plus must be the only one, none may end the
                // number, and the number must start with one. E.g. "++49" and "+" fail, "0301234"
                // fails for lacking a leading plus, and "+4930" goes on to the SyncRegistry
                // result.
                if (phoneNumber.startsWith("+") && StringUtils.countMatches(phoneNumber, "+") != 1) { // more than one + is not valid
                    return false;
                }
                if (phoneNumber.endsWith("+")) { // + not valid at the end
                    return false;
                }
                if (!phoneNumber.startsWith("+")) {
                    return false;
                }

                if (isValid) {
                    text.setError(null);
                    return true;
                }

            }

        } catch (Exception e) {
            // Any exception is printed and treated as an invalid number; widgets other than
            // EditText and GnEditText also reach this failure.
            e.printStackTrace();
        }
        return false;
    }
}
