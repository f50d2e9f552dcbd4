/*
 * Errai IOC code decorator for methods annotated with EventBusHandler. It generates code that,
 * when the bean is initialized, calls Application.addHandler with the event class's static TYPE
 * and an anonymous handler whose onEvent invokes the annotated method. The handler type is found
 * as a nested type of the event class that is assignable to GenericEventHandler. For
 * dependent-scoped beans, the returned HandlerRegistration is kept as a per-instance reference and
 * removeHandler is called on destruction. Other beans only get the registration, with no matching
 * removal generated here.
 */
package ru.ralvotec.abi.workspace.gwt.rebind.ioc;

import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

import java.util.Arrays;

import org.jboss.errai.codegen.Parameter;
import org.jboss.errai.codegen.Statement;
import org.jboss.errai.codegen.exception.GenerationException;
import org.jboss.errai.codegen.meta.MetaClass;
import org.jboss.errai.codegen.meta.MetaParameter;
import org.jboss.errai.codegen.meta.impl.java.JavaReflectionClass;
import org.jboss.errai.codegen.util.Refs;
import org.jboss.errai.codegen.util.Stmt;
import org.jboss.errai.ioc.client.api.CodeDecorator;
import org.jboss.errai.ioc.rebind.ioc.extension.IOCDecoratorExtension;
import org.jboss.errai.ioc.rebind.ioc.injector.api.Decorable;
import org.jboss.errai.ioc.rebind.ioc.injector.api.FactoryController;

import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.events.GenericEventHandler;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.EventBusHandler;

@CodeDecorator
public class EventBusHandlerExtension extends IOCDecoratorExtension<EventBusHandler> {

    public EventBusHandlerExtension(Class<EventBusHandler> decoratesWith) {
        super(decoratesWith);
    }

    @Override
    public void generateDecorator(Decorable decorable, FactoryController controller) {
        EventBusHandler annotation = (EventBusHandler) decorable.getAnnotation();

        Class<? extends GwtEvent<?>> eventClass = annotation.value();

        MetaClass metaClass = JavaReflectionClass.newInstance(eventClass);
        MetaClass[] declaredClasses = metaClass.getDeclaredClasses();
        MetaClass handlerClass = null;
        // If several nested types qualify, the last one in getDeclaredClasses order wins, because
        // the loop does not stop at the first match.
        for (MetaClass innerClass : declaredClasses) {
            if (innerClass.isAssignableTo(GenericEventHandler.class)) {
                handlerClass = innerClass;
            }
        }
        if (handlerClass == null) {
            throw new GenerationException(
                "Event class must contains internal interface for handler that extends GenericEventHandler");
        }

        Statement statement = null;
        MetaParameter[] parameters = decorable.getAsMethod().getParameters();

        // A method with no parameters is called directly, and one with a single
        // GwtEvent-compatible parameter receives the onEvent argument named event; anything else
        // aborts generation.
        if (parameters == null || parameters.length == 0) {
            statement = decorable.call();
        } else if (parameters.length == 1 && parameters[0].getType().isAssignableTo(GwtEvent.class)) {
            statement = decorable.call(Refs.get("event"));
        } else {
            throw new GenerationException(
                "EventBusHandler method must have exactly one argument with type that extends GwtEvent or no arguments at all");
        }

        // Subclasses the handler type and overrides onEvent, whose parameter is typed with the
        // annotated event class so it can be passed straight to the bean method.
        Statement handlerStatement =
                Stmt.nestedCall(Stmt.newObject(handlerClass.asClass())
                                    .extend()
                                    .publicOverridesMethod("onEvent", Parameter.of(metaClass, "event", true))
                                    .append(statement)
                                    .finish()
                                    .finish());

        // The event class must expose a static TYPE field, or the generated code will not compile.
        Statement registerInvoke =
                Stmt.create().invokeStatic(Application.class, "addHandler",
                        Stmt.loadStatic(metaClass, "TYPE"), handlerStatement);

        // Reference name derived from the method name; for example, method onSave gives
        // onSave_Registration.
        String subscrVar = decorable.getAsMethod().getName() + "_Registration";

        // Dependent beans can be destroyed, so their registration is stored at init and read back
        // at destruction to remove the handler.
        if (decorable.isEnclosingTypeDependent()) {
            controller.addInitializationStatements(
                    Arrays.asList(
                            controller.setReferenceStmt(subscrVar, registerInvoke)));
            controller.addDestructionStatements(
                    Arrays.asList(
                            controller.getReferenceStmt(subscrVar, HandlerRegistration.class).invoke("removeHandler")));
        } else {
            controller.addInitializationStatements(Arrays.asList(registerInvoke));
        }
    }
}
