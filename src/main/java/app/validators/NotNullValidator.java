/*
 * Rejects null values of any type; the message is fixed once in initialize from the annotation
 * message and a default built from the field name.
 */
package app.validators;

import validation.Captioned;

import util.MessageUtils;

public class NotNullValidator implements Validator<Captioned, Object> {
    private String message;

    @Override
    public boolean isValid(Object object) {
        return object != null;
    }

    @Override
    public void initialize(String fieldName, Captioned annotation) {
        message = MessageUtils.orDefault(annotation.message(), fieldName + " can't be null");
    }

    @Override
    public String getMessage() {
        return message;
    }
}
