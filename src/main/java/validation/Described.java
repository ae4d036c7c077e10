/*
 * Field annotation kept at runtime and marked as a constraint, carrying an optional message that
 * defaults to empty.
 */
package validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint
public @interface Described {

    String message() default "";
}
