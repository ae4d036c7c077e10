/*
 * Meta-annotation kept at runtime that marks other annotation types as constraints, and is
 * annotated with itself.
 */
package validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint
public @interface Constraint {
}
