/*
 * Collects every Module bean registered in the Errai IOC container.
 */
package ru.ralvotec.abi.workspace.gwt.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jboss.errai.ioc.client.container.IOC;
import org.jboss.errai.ioc.client.container.SyncBeanDef;

@Deprecated
public class Modules {

    private Modules() {
    }

    public static List<Module> all() {
        Collection<SyncBeanDef<Module>> beans = IOC.getBeanManager().lookupBeans(Module.class);
        // Kept in the container's lookup order; nothing here sorts by Orderable.
        List<Module> result = new ArrayList<>();
        for (SyncBeanDef<Module> iocBeanDef : beans) {
            result.add(iocBeanDef.getInstance());
        }
        return result;
    }
}
