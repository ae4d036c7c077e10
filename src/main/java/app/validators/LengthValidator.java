/*
 * Checks that a String's length lies within the inclusive min and max of an IntLimit annotation,
 * and records a message naming the field and the bound it broke.
 */
package app.validators;

import validation.IntLimit;

import exceptions.ValidationException;

public class LengthValidator implements Validator<IntLimit, String> {

    private String message;
    private int min;
    private int max;
    private String fieldName;

    @Override
    public void initialize(String fieldName, IntLimit annotation) throws ValidationException {
        min = annotation.min();
        max = annotation.max();
        this.fieldName = fieldName;
    }

    @Override
    public boolean isValid(String object) {
        if (object == null) {
            message = fieldName + " is null";
            return false;
        }
        // Length is counted in chars: with min 2 and max 5, "abcdef" fails with "<field> length
        // must <= 5", and null fails before any length is read.
        if (min > object.length()) {
            message = fieldName + " length must >= " + min;
            return false;
        }
        if (max < object.length()) {
            message = fieldName + " length must <= " + max;
            return false;
        }
        return true;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
