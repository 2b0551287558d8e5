/*
 * Stands in for the host app's annotation atak.core.aqp, which marks a method, parameter or field
 * whose value is never null. Nothing reads it.
 */
package atak.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.CLASS)
public @interface aqp {
}
