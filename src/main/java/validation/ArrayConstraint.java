package validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Field constraint carrying a string array and an int array; each is empty unless given.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint
public @interface ArrayConstraint {
    /**
     * Error message that can be used to generate expression messages.
     * @return message for localization
     */
    String message() default "";

    String[] strArr() default {};

    int[] intArr() default {};
}
