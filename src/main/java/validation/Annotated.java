package validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Field constraint that holds only a message. Its presence on the field carries the rest.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint
public @interface Annotated {

    /**
     * Error message that can be used to generate expression messages.
     * @return message for localization
     */
    String message() default "";
}
