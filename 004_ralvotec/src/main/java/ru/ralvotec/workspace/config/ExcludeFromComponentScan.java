/*
 * Marker annotation kept at runtime; the component scan in WorkspaceSpringConfig excludes classes
 * carrying it.
 */
package ru.ralvotec.workspace.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Documented
public @interface ExcludeFromComponentScan {

}
