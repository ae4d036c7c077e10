/*
 * Checks that an Integer lies within the inclusive min and max read from an IntRange annotation,
 * and records a message naming the field and the bound it broke.
 */
package app.validators;

import validation.IntRange;

import exceptions.ValidationException;

public class IntRangeValidator implements Validator<IntRange, Integer> {

    private String message;
    private int min;
    private int max;
    private String fieldName;

    @Override
    public void initialize(String fieldName, IntRange annotation) throws ValidationException {
        min = annotation.min();
        max = annotation.max();
        this.fieldName = fieldName;
    }

    @Override
    public boolean isValid(Integer object) {
        if (object == null) {
            message = fieldName + " is null";
            return false;
        }
        // Both bounds are inclusive: with min 1 and max 10, the value 10 passes and 11 fails with
        // "<field> must <= 10"; a passing call leaves the previous message unchanged.
        if (min > object) {
            message = fieldName + " must >= " + min;
            return false;
        }
        if (max < object) {
            message = fieldName + " must <= " + max;
            return false;
        }
        return true;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
