package com.obrolio.validation;

import android.view.View;

import com.obrolio.validation.impl.ValidationDefinition;

/**
 * Contract of the field validators named in gn:act_validate ("[name:X],[attr=value]"). ViewValidator
 * loads "com.obrolio.validation.impl.X" and calls its only public constructor with the ActionResolver.
 */
public interface Validator {

    boolean validate(View view, ValidationDefinition validationDefinition);

    void validationFailed();

    String validationFailedScreen();
}
