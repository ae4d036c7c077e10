package validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Int bounds where both ends are optional. When omitted, they span 0 to Integer.MAX_VALUE.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint
public @interface IntBounds {

    /**
     * 数值下限
     */
    int min() default 0;

    /**
     * 数值上限
     */
    int max() default Integer.MAX_VALUE;

    /**
     * Error message that can be used to generate expression messages.
     *
     * @return message for localization
     */
    String message() default "";
}
