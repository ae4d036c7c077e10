/*
 * Rejects null or zero-length strings, using a message fixed once in initialize from the
 * annotation message and a default built from the field name.
 */
package app.validators;

import android.text.TextUtils;

import validation.Annotated;

import exceptions.ValidationException;

import util.MessageUtils;

public class NotEmptyValidator implements Validator<Annotated, String> {
    private String message;

    @Override
    public void initialize(String fieldName, Annotated annotation) throws ValidationException {
        message = MessageUtils.orDefault(annotation.message(), fieldName + " can't be empty");
    }

    @Override
    public boolean isValid(String object) {
        // TextUtils.isEmpty treats null and "" alike, so both fail, but whitespace such as " "
        // passes.
        return !TextUtils.isEmpty(object);
    }

    @Override
    public String getMessage() {
        return message;
    }
}
