/*
 * Contract for annotation-driven field checks: call initialize with the field name and annotation,
 * then isValid, then getMessage.
 */
package app.validators;

import java.lang.annotation.Annotation;

import exceptions.ValidationException;

public interface Validator<A extends Annotation, T> {

    void initialize(String fieldName, A annotation) throws ValidationException;

    boolean isValid(T object);

    String getMessage();
}
