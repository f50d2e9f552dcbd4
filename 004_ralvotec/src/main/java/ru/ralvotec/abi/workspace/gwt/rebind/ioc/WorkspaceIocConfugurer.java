/*
 * Errai IOC extension configurator. During IOC configuration it maps the Service annotation to the
 * NormalScopedBean wiring element type, so Errai's IOC processing handles classes annotated with
 * Service as normal-scoped beans. The after-initialization hook does no work.
 */
package ru.ralvotec.abi.workspace.gwt.rebind.ioc;

import org.jboss.errai.ioc.client.api.IOCExtension;
import org.jboss.errai.ioc.rebind.ioc.bootstrapper.IOCProcessingContext;
import org.jboss.errai.ioc.rebind.ioc.extension.IOCExtensionConfigurator;
import org.jboss.errai.ioc.rebind.ioc.injector.api.InjectionContext;
import org.jboss.errai.ioc.rebind.ioc.injector.api.WiringElementType;

import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;

@IOCExtension
public class WorkspaceIocConfugurer implements IOCExtensionConfigurator {

    @Override
    public void configure(IOCProcessingContext context, InjectionContext injectionContext) {
      injectionContext.mapElementType(WiringElementType.NormalScopedBean, Service.class);
    }

    @Override
    public void afterInitialization(IOCProcessingContext context, InjectionContext injectionContext) {

    }

}
