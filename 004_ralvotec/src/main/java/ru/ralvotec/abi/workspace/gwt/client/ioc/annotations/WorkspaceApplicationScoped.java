/*
 * Runtime-retained type annotation for the workspace application scope; because it is @Inherited,
 * subclasses of an annotated class also carry it.
 */
package ru.ralvotec.abi.workspace.gwt.client.ioc.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Inherited
public @interface WorkspaceApplicationScoped {
}
