/*
 * Stands in for the host app's annotation atak.core.aqq, which marks a method, parameter or field
 * whose value may be null. Nothing reads it.
 */
package atak.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.CLASS)
public @interface aqq {
}
