package validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Field constraint with one required long value and an optional message, empty by default.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint
public @interface LongNote {
    long value();

    /**
     * Error message that can be used to generate expression messages.
     *
     * @return message for localization
     */
    String message() default "";
}
