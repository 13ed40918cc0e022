/*
 * Stand-in for Netflix's internal platform (not served anywhere): names the library whose properties are
 * loaded when the annotated class is created (see NFPropertiesModule).
 */
package com.netflix.lifecycle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NFProperties
{
    String value();
}
