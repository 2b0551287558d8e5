/*
 * Stand-in for the host app: the declaration annotation aqp, as the plug-in's files use it
 * on methods, parameters and fields. It carries no elements and nothing reads it at run time.
 */
package atak.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD})
public @interface aqp {
}
