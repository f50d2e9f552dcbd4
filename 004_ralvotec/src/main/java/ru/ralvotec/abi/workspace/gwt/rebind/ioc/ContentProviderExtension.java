/*
 * Errai IOC code decorator that, for each bean method annotated with ContentProvider, generates
 * initialization code registering a ContentService.ContentProvider for the bean instance. The
 * generated code fetches ContentService from the IOC bean manager into a local named cs. It builds
 * an anonymous provider whose view id is the bean id plus a dot plus the annotation's viewType,
 * and whose createSiteItem calls the annotated method. It then registers that provider under the
 * bean id and viewType. The processedTypes set records bean types whose code already declares cs,
 * so later annotated methods of the same type emit only the registration and refer to that
 * variable.
 */
package ru.ralvotec.abi.workspace.gwt.rebind.ioc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.errai.codegen.Parameter;
import org.jboss.errai.codegen.Statement;
import org.jboss.errai.codegen.builder.impl.ObjectBuilder;
import org.jboss.errai.codegen.exception.GenerationException;
import org.jboss.errai.codegen.meta.MetaClass;
import org.jboss.errai.codegen.meta.MetaParameter;
import org.jboss.errai.codegen.util.Refs;
import org.jboss.errai.codegen.util.Stmt;
import org.jboss.errai.ioc.client.api.CodeDecorator;
import org.jboss.errai.ioc.client.container.IOC;
import org.jboss.errai.ioc.rebind.ioc.extension.IOCDecoratorExtension;
import org.jboss.errai.ioc.rebind.ioc.injector.api.Decorable;
import org.jboss.errai.ioc.rebind.ioc.injector.api.FactoryController;

import ru.ralvotec.abi.modules.defaults.gwt.client.services.ContentService;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.ContentProvider;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;

@CodeDecorator
public class ContentProviderExtension extends IOCDecoratorExtension<ContentProvider> {

    /**
     * Bean types for which the cs declaration has already been emitted; the set is backed by a
     * ConcurrentHashMap, so concurrent adds and lookups stay consistent.
     */
    final Set<MetaClass> processedTypes = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public ContentProviderExtension(Class<ContentProvider> decoratesWith) {
        super(decoratesWith);
    }

    @Override
    public void generateDecorator(Decorable decorable, FactoryController controller) {
        final List<Statement> statements = new ArrayList<>();

        MetaClass targetClass = decorable.getEnclosingInjectable().getInjectedType();
        // The type is marked only at the end of this method, so if a GenerationException is thrown
        // below, the type stays unmarked and its next decoration still emits the cs declaration.
        boolean hasRunForType = processedTypes.contains(targetClass);

        // the "cs" variable is declared only once per injected type
        if (!hasRunForType) {
            Statement lookupContentService = Stmt
                    .create()
                    .invokeStatic(IOC.class, "getBeanManager")
                    .invoke("lookupBean", ContentService.class)
                    .invoke("getInstance");

            statements.add(
                    Stmt.declareFinalVariable("cs", ContentService.class, lookupContentService));
        }

        ContentProvider provider = (ContentProvider) decorable.getAnnotation();
        String viewType = provider.viewType();

        // The generated getContentViewId ignores its ni argument; for example, bean id "grid" with
        // viewType "table" yields "grid.table".
        Statement getContentViewId = Stmt.loadVariable("instance").invoke("getId")
                                         .invoke("concat", "." + viewType)
                                         .returnValue();

        Statement callOrBind = null;
        MetaParameter[] parameters = decorable.getAsMethod().getParameters();

        // A method with no parameters is called as is, and one with a single
        // NavigationItem-compatible parameter receives the ni argument of the generated override;
        // any other signature aborts generation.
        if (parameters.length == 0) {
            callOrBind = decorable.call();
        } else if (parameters.length == 1 && parameters[0].getType().isAssignableTo(NavigationItem.class)) {
            callOrBind = decorable.call(Refs.get("ni"));
        } else {
            throw new GenerationException(
                "ContentProvider method must have exactly one argument with type NavigationItem or no arguments at all");
        }

        // Whatever the annotated method returns becomes the result of the generated
        // createSiteItem.
        Statement createSiteItem = Stmt.nestedCall(callOrBind).returnValue();

        ObjectBuilder contentProviderImpl =
                Stmt.newObject(ContentService.ContentProvider.class)
                    .extend()
                    .publicOverridesMethod("getContentViewId", Parameter.of(NavigationItem.class, "ni"))
                    .append(getContentViewId)
                    .finish()
                    .publicOverridesMethod("createSiteItem", Parameter.of(NavigationItem.class, "ni"))
                    .append(createSiteItem)
                    .finish()
                    .finish();

        // The bean id and the bare viewType are passed separately here, while the provider itself
        // reports the combined id.
        Statement registerStmt = Stmt
                .loadVariable("cs")
                .invoke("registerContentProvider",
                        Stmt.loadVariable("instance").invoke("getId"), viewType,
                        contentProviderImpl);

        statements.add(registerStmt);

        // The cs declaration, when present, comes before the registration in the list, so the
        // generated code declares the variable before using it.
        controller.addInitializationStatements(statements);

        processedTypes.add(targetClass);
    }
}
