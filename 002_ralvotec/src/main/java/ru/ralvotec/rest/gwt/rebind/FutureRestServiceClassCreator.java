/*
 * Rebind creator that writes the class implementing a FutureRestService interface X. The class
 * holds a RestyGWT service of type X_FutureRestService made by GWT.create. It forwards the
 * RestServiceProxy resource and dispatcher methods to that service. Each non-static interface
 * method is generated as a call to the same-named service method with a callback appended. Future
 * methods return a FutureImpl that a FutureMethodCallback completes. Void methods pass a callback
 * that only reports failures.
 */
package ru.ralvotec.rest.gwt.rebind;

import static ru.ralvotec.rest.gwt.rebind.FutureRestServiceInterfaceClassCreator.FUTURE_REST_SERVICE_SUFFIX;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JMethod;
import com.google.gwt.core.ext.typeinfo.JParameter;
import com.google.gwt.core.ext.typeinfo.JParameterizedType;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;

import org.fusesource.restygwt.client.Dispatcher;
import org.fusesource.restygwt.client.Resource;
import org.fusesource.restygwt.client.RestServiceProxy;
import org.fusesource.restygwt.rebind.DirectRestBaseSourceCreator;
import org.fusesource.restygwt.rebind.JavaSourceCategory;

import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.gwt.shared.future.FutureImpl;
import ru.ralvotec.rest.gwt.client.FutureMethodCallback;

/**
 * Generates the implementation of a FutureRestService interface: each method calls the matching
 * method of the generated RestyGWT service ({@code X_FutureRestService}) and returns a future that
 * the call completes. Methods must return a Future (or nothing).
 */
public class FutureRestServiceClassCreator extends DirectRestBaseSourceCreator {

    /**
     * Name suffix of the generated class, built on the suffix of the generated service interface.
     */
    public static final String FUTURE_REST_IMPL_SUFFIX = FUTURE_REST_SERVICE_SUFFIX + "Impl";

    public FutureRestServiceClassCreator(TreeLogger logger, GeneratorContext context, JClassType source) {
        super(logger, context, source, FUTURE_REST_IMPL_SUFFIX);
    }

    @Override
    protected ClassSourceFileComposerFactory createComposerFactory() throws UnableToCompleteException {
        // The generated class implements both the source interface and RestServiceProxy, so
        // callers can set its resource and dispatcher.
        return createClassSourceComposerFactory(JavaSourceCategory.CLASS, null,
                new String[]{source.getParameterizedQualifiedSourceName(), RestServiceProxy.class.getCanonicalName()});
    }

    @Override
    protected void generate() throws UnableToCompleteException {
        // This name must match the interface written by FutureRestServiceInterfaceClassCreator,
        // which the generator creates first.
        String serviceType = getName(source) + FUTURE_REST_SERVICE_SUFFIX;
        p("private " + serviceType + " service = com.google.gwt.core.client.GWT.create(" + serviceType + ".class);");
        p();
        // The proxy methods come before the interface methods, so every generated class has them.
        generateRestServiceProxyMethods();
        // Inheritable methods include those declared in super-interfaces; static methods are
        // skipped because they have bodies already.
        for (JMethod method : source.getInheritableMethods()) {
            if (!method.isStatic()) {
                generateMethod(method);
            }
        }
    }

    /**
     * Resource and dispatcher are those of the RestyGWT service.
     */
    private void generateRestServiceProxyMethods() {
        // The RestyGWT-generated service implements RestServiceProxy, so the cast gives access to
        // its resource and dispatcher.
        String proxy = "((" + RestServiceProxy.class.getCanonicalName() + ") service)";
        String resource = Resource.class.getCanonicalName();
        String dispatcher = Dispatcher.class.getCanonicalName();
        p("public void setResource(" + resource + " resource) {").i(1).p(proxy + ".setResource(resource);").i(-1).p("}");
        p("public " + resource + " getResource() {").i(1).p("return " + proxy + ".getResource();").i(-1).p("}");
        p("public void setDispatcher(" + dispatcher + " dispatcher) {").i(1).p(proxy + ".setDispatcher(dispatcher);").i(-1).p("}");
        p("public " + dispatcher + " getDispatcher() {").i(1).p("return " + proxy + ".getDispatcher();").i(-1).p("}");
        p();
    }

    private void generateMethod(JMethod method) throws UnableToCompleteException {
        // Each name is followed by ", ", so the callback is simply appended as the last argument.
        // For example, get(String id) becomes service.get(id, callback).
        StringBuilder arguments = new StringBuilder();
        for (JParameter parameter : method.getParameters()) {
            arguments.append(parameter.getName()).append(", ");
        }
        // The flags drop the native and abstract modifiers, so the interface declaration becomes a
        // concrete method header with the same signature.
        p(method.getReadableDeclaration(false, true, false, false, true) + " {").i(1);
        if ("void".equals(method.getReturnType().getQualifiedBinaryName())) {
            // The interface gives a void method a callback of Void; the result is not awaited.
            p("service." + method.getName() + "(" + arguments + "new org.fusesource.restygwt.client.MethodCallback<java.lang.Void>() {").i(1)
                .p("public void onSuccess(org.fusesource.restygwt.client.Method method, java.lang.Void response) {").p("}")
                .p("public void onFailure(org.fusesource.restygwt.client.Method method, java.lang.Throwable exception) {").i(1)
                    .p("com.google.gwt.core.client.GWT.reportUncaughtException(exception);").i(-1)
                .p("}").i(-1)
            .p("});");
        } else {
            // For Future<Foo> the value type is Foo; a method returning anything else stops
            // generation here.
            String valueType = getFutureValueType(method);
            String future = FutureImpl.class.getName() + "<" + valueType + ">";
            p(future + " future = new " + future + "();");
            // FutureMethodCallback receives the future, and the service's response or failure
            // settles it; the future is returned at once.
            p("service." + method.getName() + "(" + arguments + "new " + FutureMethodCallback.class.getName() + "<" + valueType + ">(future));");
            p("return future;");
        }
        i(-1).p("}");
        p();
    }

    private String getFutureValueType(JMethod method) throws UnableToCompleteException {
        JParameterizedType returnType = method.getReturnType().isParameterized();
        // A raw Future or another generic type such as List<Foo> fails the check and is logged
        // with method and interface names.
        if (returnType == null || !Future.class.getName().equals(returnType.getBaseType().getQualifiedSourceName())) {
            getLogger().log(ERROR, String.format("Method [%s] of [%s] must return %s or void", method.getName(),
                    source.getQualifiedSourceName(), Future.class.getName()));
            throw new UnableToCompleteException();
        }
        // The argument is written with its own parameters, e.g. Future<List<String>> gives
        // "java.util.List<java.lang.String>".
        return returnType.getTypeArgs()[0].getParameterizedQualifiedSourceName();
    }
}
