/*
 * Rejects text that is empty or only whitespace, using a message fixed once in initialize from the
 * annotation message and a default built from the field name.
 */
package app.validators;

import validation.Described;

import util.MessageUtils;

public class NotBlankValidator implements Validator<Described, CharSequence> {
    private String message;

    @Override
    public void initialize(String fieldName, Described annotation) {
        message = MessageUtils.orDefault(annotation.message(), fieldName + " can't be blank");
    }

    @Override
    public boolean isValid(CharSequence object) {
        // Null passes here and only non-null text is judged, so "  " fails after trim while " a "
        // passes.
        if (object == null) {
            return true;
        }
        return object.toString().trim().length() > 0;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
