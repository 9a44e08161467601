package com.obrolio.validation;

import android.view.View;

import com.obrolio.actions.ActionResolver;
import com.obrolio.resources.StringResources;
import com.obrolio.storage.StorageHandler;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.DialogHelper;
import com.obrolio.validation.impl.ValidationDefinition;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns the validation actions stored in a View's tag into validator instances and runs them in
 * order. Each definition gets a fresh validator instance, so no validator state is carried between
 * definitions or calls.
 */
public class ViewValidator {

    private ActionResolver globalEventHandler;

    public ViewValidator(ActionResolver globalEventHandler){
        this.globalEventHandler = globalEventHandler; //passed to each created validator
    }

    /**
     * For a View, runs its validators/ parses its validator definitions.
     * @param view View to validate
     * @return a Boolean value of the result
     */
    public boolean isValid(View view){
        return runValidation(view);
    }

    /**
     * For a View, runs its validators/ parses its validator definitions.
     *
     * @param view View to validate
     * @return Error Message
     */
    public String getValidationError(View view){
        // A View without a tag has no definitions, so the loop is skipped and null (no error) is
        // returned.
        List<ValidationDefinition> validationDefinitions = view.getTag() != null ?
                parseDefinitions(view.getTag().toString()) : Collections.<ValidationDefinition>emptyList();

        for(ValidationDefinition validationDefinition : validationDefinitions){

            Validator validator = createValidator(validationDefinition);
            // A definition whose class could not be instantiated stops the check with a fixed
            // message instead of skipping that rule.
            if(validator == null){
                return "Validator internal error.";
            }
            // The first failing validator decides the message; later definitions are not run.
            if (!validator.validate(view, validationDefinition)) {
                return validator.validationFailedScreen();
            }
        }
        return null;
    }

    /**
     * Looks for validators in Views tag, parses its info, and runs them.
     *
     * @param view GnWidget to validate
     * @return a boolean
     */
    private boolean runValidation(View view){

        // A View without a tag has no definitions and counts as valid.
        List<ValidationDefinition> validationDefinitions = view.getTag() != null ?
                parseDefinitions(view.getTag().toString()) : Collections.<ValidationDefinition>emptyList();

        for(ValidationDefinition validationDefinition : validationDefinitions){

            Validator validator = createValidator(validationDefinition);
            // An uninstantiable validator fails the View without calling validationFailed, so no
            // error is shown on the widget.
            if(validator == null){
                return false;
            }
            if (!validator.validate(view, validationDefinition)) {
                validator.validationFailed();
                return false;
            }
        }
        return true;
    }

    /**
     * Takes a string passed on Views tag, splits it by ValidationDefinitions
     * and parses it into a list.
     *
     * @param definitions a String with actions
     * @return List of ValidationDefinitions
     */
    private List<ValidationDefinition> parseDefinitions(String definitions){

        ArrayList<String> actionDefinitions = ArrayUtils.splitDefinitions(definitions);
        List<ValidationDefinition> validators = new ArrayList<>();

        for(String actionDefinition : actionDefinitions) {
            ValidationDefinition parsedAction = parseDefinition(actionDefinition);

            //Parsing can return null, add only when returned not null
            if(parsedAction != null && parsedAction.isValidDefinition() && parsedAction.getName() != null) {
                validators.add(parseDefinition(actionDefinition));
            }
        }
        // Ascending by order number. Collections.sort is stable, so definitions with equal order
        // numbers keep their tag order.
        Collections.sort(validators, (validator, otherValidator) -> compareByOrder(validator, otherValidator));
        return validators;
    }

    private static int compareByOrder(ValidationDefinition validator, ValidationDefinition otherValidator){
        return validator.getOrderNo() - otherValidator.getOrderNo();
    }

    private <T> Validator createValidator(ValidationDefinition validationDefinition){
        try {
            // The definition name is the simple class name inside the impl package. The first
            // public constructor is called with the shared handler, so every validator needs a
            // constructor taking only an ActionResolver.
            return (Validator) StorageHandler.getInstance().getContext().getClass().getClassLoader()
                    .loadClass("com.obrolio.validation.impl." + validationDefinition.getName())
                    .getConstructors()[0].newInstance(this.globalEventHandler);
        }catch(IllegalArgumentException e){
            DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxVhandlerErrorConstructMismatch") + validationDefinition.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes a string of action and parses it into ValidationDefinition
     *
     * @param validatorDefinitionString a String to parse
     * @return ValidationDefinition object, or null if it is not a validation action
     */
    private ValidationDefinition parseDefinition(String validatorDefinitionString){
        ValidationDefinition validationDefinition = null;
        AbstractMap.SimpleEntry<String, String> entry = ArrayUtils.parseEntry(validatorDefinitionString); // parse key and value
        // Only keys containing "gn:act_validate" become definitions; every other action in the tag
        // yields null and is dropped by the caller.
        if (entry != null && entry.getKey().contains("gn:act_validate")) {
            validationDefinition = new ValidationDefinition();
            // A definition that fails to deserialize is still returned after the dialog. The
            // caller's isValidDefinition check decides whether it is kept.
            if(!validationDefinition.deserializeDefinition(entry.getKey(), entry.getValue())){
                DialogHelper
                        .showErrorDialog(StringResources.getInstance()
                                .getString("@string/$msgBoxValidationDefinitionInvalid") + validatorDefinitionString);
            }
        }
        return validationDefinition;
    }
}
