/*
 * Checks that a Long lies within the inclusive min and max read from a LongRange annotation, and
 * records a message naming the field and the bound it broke.
 */
package app.validators;

import validation.LongRange;

import exceptions.ValidationException;

public class LongRangeValidator implements Validator<LongRange, Long> {

    private String message;
    private Long min;
    private Long max;
    private String fieldName;

    @Override
    public void initialize(String fieldName, LongRange annotation) throws ValidationException {
        min = annotation.min();
        max = annotation.max();
        this.fieldName = fieldName;
    }

    @Override
    public boolean isValid(Long object) {
        if (object == null) {
            message = fieldName + " is null";
            return false;
        }
        // min and max are boxed Longs, so these comparisons unbox them; a value equal to either
        // bound passes.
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
