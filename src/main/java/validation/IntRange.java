/*
 * Runtime field constraint holding int bounds; max must always be given, and min defaults to 0.
 */
package validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint
public @interface IntRange {
    int min() default 0;
    int max();
}
