/*
 * Generates, at GWT rebind time, a RestyGWT client interface that mirrors a server-side controller
 * type, translating Spring and project mapping annotations into JAX-RS ones. createComposerFactory
 * builds the interface header: annotations gathered from the source's type hierarchy minus the
 * black-listed mapping annotations, a class-level @Path derived from the mapping when no JAX-RS
 * @Path exists, and RestService as the extended interface. generate then writes a void method for
 * each non-static inheritable method, and the original return type moves into a trailing
 * MethodCallback parameter. Before each signature it prints, in order, any HTTP verb annotation it
 * can derive, the copied method annotations, and a @Path.
 */
package ru.ralvotec.rest.gwt.rebind;

import static com.google.gwt.core.ext.TreeLogger.ERROR;

import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JMethod;
import com.google.gwt.core.ext.typeinfo.JParameter;
import com.google.gwt.dev.util.Name;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.fusesource.restygwt.client.RestService;
import org.fusesource.restygwt.rebind.DirectRestBaseSourceCreator;
import org.fusesource.restygwt.rebind.JavaSourceCategory;
import org.fusesource.restygwt.rebind.util.AnnotationCopyUtil;
import org.fusesource.restygwt.rebind.util.AnnotationUtils;
import org.fusesource.restygwt.rebind.util.OnceFirstIterator;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

import ru.ralvotec.rest.annotations.ApiRequestMapping;
import ru.ralvotec.rest.annotations.Delete;
import ru.ralvotec.rest.annotations.Get;
import ru.ralvotec.rest.annotations.Head;
import ru.ralvotec.rest.annotations.Options;
import ru.ralvotec.rest.annotations.Post;
import ru.ralvotec.rest.annotations.Put;

public class FutureRestServiceInterfaceClassCreator extends DirectRestBaseSourceCreator {

    /**
     * Passed to the base creator as the name suffix of the generated interface.
     */
    public static final String FUTURE_REST_SERVICE_SUFFIX = "_FutureRestService";
    /**
     * These mapping annotations are dropped when type and method annotations are copied, because
     * the path and verb they carry are re-emitted as JAX-RS annotations. Parameter annotations do
     * not pass through this filter.
     */
    private static final List<String> ANNOTATIONS_BLACK_LIST = Arrays.asList(RequestMapping.class.getName(),
                                                                             ApiRequestMapping.class.getName());

    public FutureRestServiceInterfaceClassCreator(TreeLogger logger, GeneratorContext context, JClassType source) {
        super(logger, context, source, FUTURE_REST_SERVICE_SUFFIX);
    }

    @Override
    protected ClassSourceFileComposerFactory createComposerFactory() throws UnableToCompleteException {

        Annotation[] annotations = AnnotationUtils.getAnnotationsInTypeHierarchy(source);
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and a
        // @Path entry may be appended below.
        List<String> annotationsAsStringArray = new ArrayList<>(
            Arrays.asList(getAnnotationsAsStringArray(annotations)));

        // add @Path if source is annotated with RequestMapping and not javax.ws.rs.Path
        if (!source.isAnnotationPresent(Path.class)) {
            RequestMapping requestMapping = source.getAnnotation(RequestMapping.class);
            ApiRequestMapping apiRequestMapping = source.getAnnotation(ApiRequestMapping.class);

            String path = null;
            // Only the first mapping value (or RequestMapping path) is used; empty arrays add no @Path.
            // RequestMapping wins over ApiRequestMapping when both are present.
            if (requestMapping != null && requestMapping.value().length > 0) {
                path = requestMapping.value()[0];
            } else if (requestMapping != null && requestMapping.path().length > 0) {
                path = requestMapping.path()[0];
            } else if (apiRequestMapping != null && apiRequestMapping.value().length > 0) {
                path = apiRequestMapping.value()[0];
                // ApiRequestMapping paths get an api prefix with exactly one slash after it, so
                // both "users" and "/users" become "api/users".
                path = "api" + (path.startsWith("/") ? path : "/" + path);
            }
            if (path != null) {
                // For example, RequestMapping("/orders") emits @javax.ws.rs.Path("/orders") into
                // the header annotations.
                annotationsAsStringArray.add("@" + Name.getSourceNameForClass(Path.class) + "(\"" + path + "\")");
            }
        }

        return createClassSourceComposerFactory(JavaSourceCategory.INTERFACE,
                                                annotationsAsStringArray.toArray(new String[0]),
                                                new String[]{RestService.class.getCanonicalName()});
    }

    @Override
    protected void generate() throws UnableToCompleteException {
        // getInheritableMethods includes methods declared on supertypes, so inherited controller
        // methods also appear in the client interface.
        for (JMethod method : source.getInheritableMethods()) {
            if (!method.isStatic()) { //skip static methods

                // order of annotation application
                // HTTP verb, @Produces @Consumes, @Path, @PathParam, ... the rest

                ensureHttpMethodAnnotation(method);

                // Black-listed mapping annotations are filtered out here, and the rest are
                // rendered through AnnotationCopyUtil.
                String annotationsAsString =
                        getAnnotationsAsString(method.getAnnotations());
                // Nothing is printed when no annotation survives the filter, so no empty line is
                // written.
                if (!Strings.isNullOrEmpty(annotationsAsString))
                    p(annotationsAsString);

                // Like the verb, this is skipped when the method already has a JAX-RS @Path, which
                // then arrives through the copied annotations.
                ensurePathAnnotation(method);

                // Parameters end with ", ", so the callback always closes the list. For example,
                // String find(@PathVariable("id") Long id) becomes void
                // find(@javax.ws.rs.PathParam("id") java.lang.Long id,
                // org.fusesource.restygwt.client.MethodCallback<java.lang.String> callback);
                p("void " + method.getName() + "(" + getMethodParameters(method) + getMethodCallback(method) + ");");
            }
        }
    }

    /**
     * A verb is printed only when the method has none of the six JAX-RS verb annotations.
     * RequestMapping takes precedence over the shortcut annotations, which are checked in the
     * order Post, Get, Put, Delete, Head, Options. When nothing maps, no verb is printed.
     */
    private void ensureHttpMethodAnnotation(JMethod method) throws UnableToCompleteException {
        // derive the JAX-RS HTTP method annotation when none is present
        if (!hasAnyAnnotation(method,
                              Arrays.asList(DELETE.class, GET.class, HEAD.class, OPTIONS.class, POST.class, PUT.class))) {
            Class<?> jaxrsMethodAnnotationClass = null;
            if (method.isAnnotationPresent(RequestMapping.class)) {
                RequestMapping requestMapping = method.getAnnotation(RequestMapping.class);
                // A RequestMapping that lists zero or several HTTP methods yields no verb
                // annotation; only a single method is translated.
                if (requestMapping.method().length == 1) {
                    switch (requestMapping.method()[0]) {
                        case DELETE:
                            jaxrsMethodAnnotationClass = DELETE.class;
                            break;
                        case GET:
                            jaxrsMethodAnnotationClass = GET.class;
                            break;
                        case HEAD:
                            jaxrsMethodAnnotationClass = HEAD.class;
                            break;
                        case OPTIONS:
                            jaxrsMethodAnnotationClass = OPTIONS.class;
                            break;
                        case POST:
                            jaxrsMethodAnnotationClass = POST.class;
                            break;
                        case PUT:
                            jaxrsMethodAnnotationClass = PUT.class;
                            break;
                        // Any other RequestMethod value, such as PATCH or TRACE, logs the method
                        // name and fails generation.
                        default:
                            getLogger().log(ERROR, String.format(
                                    "Method [%s] uses unsupported HTTP method [%s] declared in " +
                                            "@RequestMapping annotation",
                                    method.getName(), requestMapping.method()[0]));
                            throw new UnableToCompleteException();
                    }
                }
            } else if (method.isAnnotationPresent(Post.class)) {
                jaxrsMethodAnnotationClass = POST.class;
            } else if (method.isAnnotationPresent(Get.class)) {
                jaxrsMethodAnnotationClass = GET.class;
            } else if (method.isAnnotationPresent(Put.class)) {
                jaxrsMethodAnnotationClass = PUT.class;
            } else if (method.isAnnotationPresent(Delete.class)) {
                jaxrsMethodAnnotationClass = DELETE.class;
            } else if (method.isAnnotationPresent(Head.class)) {
                jaxrsMethodAnnotationClass = HEAD.class;
            } else if (method.isAnnotationPresent(Options.class)) {
                jaxrsMethodAnnotationClass = OPTIONS.class;
            }
            if (jaxrsMethodAnnotationClass != null)
                p("@" + Name.getSourceNameForClass(jaxrsMethodAnnotationClass));
        }
    }

    /**
     * Returns true at the first annotation class present, and false for an empty list.
     */
    private boolean hasAnyAnnotation(JMethod method, List<Class<? extends Annotation>> annotationsClasses) {
        for (Class<? extends Annotation> annotationClass : annotationsClasses) {
            if (method.isAnnotationPresent(annotationClass)) return true;
        }
        return false;
    }

    private void ensurePathAnnotation(JMethod method) throws UnableToCompleteException {
        // derive @Path from the mapping annotations when it is missing
        if (method.getAnnotation(Path.class) == null) {
            String path = "";
            if (method.isAnnotationPresent(RequestMapping.class)) {
                RequestMapping requestMapping = method.getAnnotation(RequestMapping.class);
                // A RequestMapping with no value, path or method is rejected. One that has only a
                // method continues with an empty path.
                if (requestMapping.value().length == 0 && requestMapping.path().length == 0 &&
                        requestMapping.method().length == 0) {
                    getLogger().log(ERROR,
                                    String.format("Method [%s] must be configured with @RequestMapping annotation",
                                                  method.getName()));
                    throw new UnableToCompleteException();
                }
                // value wins over path, and only the first entry of either is used.
                if (requestMapping.value().length != 0) path = requestMapping.value()[0];
                else if (requestMapping.path().length != 0) path = requestMapping.path()[0];
            } else if (method.isAnnotationPresent(Delete.class)) {
                // Shortcut annotations are read through their value attribute, and the path
                // defaults to empty.
                path = getFirstAnnotationValue(method.getAnnotation(Delete.class), "");
            } else if (method.isAnnotationPresent(Get.class)) {
                path = getFirstAnnotationValue(method.getAnnotation(Get.class), "");
            } else if (method.isAnnotationPresent(Head.class)) {
                path = getFirstAnnotationValue(method.getAnnotation(Head.class), "");
            } else if (method.isAnnotationPresent(Options.class)) {
                path = getFirstAnnotationValue(method.getAnnotation(Options.class), "");
            } else if (method.isAnnotationPresent(Post.class)) {
                path = getFirstAnnotationValue(method.getAnnotation(Post.class), "");
            } else if (method.isAnnotationPresent(Put.class)) {
                path = getFirstAnnotationValue(method.getAnnotation(Put.class), "");
            }
            p("@" + Name.getSourceNameForClass(Path.class) + "(\"" + path + "\")");
        }
    }

    /**
     * Each parameter renders as its annotations, a space, its parameterized qualified type, a
     * space, its name and ", ". With no parameters the result is empty and the callback is the
     * only argument.
     */
    private String getMethodParameters(JMethod method) {
        StringBuilder result = new StringBuilder("");
        for (JParameter parameter : method.getParameters()) {
            result.append(getAnnotationsAsString(parameter))
                  .append(" ").append(parameter.getType().getParameterizedQualifiedSourceName())
                  .append(" ").append(parameter.getName()).append(", ");
        }
        return result.toString();
    }

    /**
     * A primitive void return maps to MethodCallback<java.lang.Void>. Any other return type,
     * generic arguments included, becomes the callback's type argument; for example, List<String>
     * gives MethodCallback<java.util.List<java.lang.String>>.
     */
    private String getMethodCallback(JMethod method) {
        if (isVoidMethod(method)) {
            return "org.fusesource.restygwt.client.MethodCallback<java.lang.Void> callback";
        }
        return "org.fusesource.restygwt.client.MethodCallback<" +
                method.getReturnType().getParameterizedQualifiedSourceName() +
                "> callback";
    }

    /**
     * Joins the non-empty annotation strings with single spaces and no leading space: the
     * OnceFirstIterator supplies an empty separator first and a space after that. An empty input
     * gives an empty string.
     */
    private String getAnnotationsAsString(Annotation[] annotations) {
        StringBuilder result = new StringBuilder("");
        OnceFirstIterator<String> space = new OnceFirstIterator<>("", " ");
        for (String annotation : getAnnotationsAsStringArray(annotations)) {
            if (!Strings.isNullOrEmpty(annotation))
                result.append(space.next()).append(annotation);
        }
        return result.toString();
    }

    /**
     * Joins the same way as for method annotations, but over parameter annotations, which are
     * translated rather than filtered.
     */
    private String getAnnotationsAsString(JParameter parameter) {
        StringBuilder result = new StringBuilder("");
        OnceFirstIterator<String> space = new OnceFirstIterator<>("", " ");
        for (String annotation : getAnnotationsAsStringArray(parameter)) {
            if (!Strings.isNullOrEmpty(annotation))
                result.append(space.next()).append(annotation);
        }
        return result.toString();
    }

    private String[] getAnnotationsAsStringArray(JParameter parameter) {
        Annotation[] annotations = parameter.getAnnotations();
        String[] result = new String[annotations.length];
        for (int i = 0; i < annotations.length; i++) {
            Annotation annotation = annotations[i];
            if (annotation instanceof PathVariable) {
                String paramName = parameter.getName();
                String value = ((PathVariable) annotation).value();
                if (!Strings.isNullOrEmpty(value)) paramName = value;
                // substitute PathVariable annotation with javax.ws.rs.PathParam
                result[i] = "@" + PathParam.class.getName() + "(\"" + paramName + "\")";
            } else if (annotation instanceof RequestParam) {
                String paramName = parameter.getName();
                String value = ((RequestParam) annotation).value();
                if (!Strings.isNullOrEmpty(value)) paramName = value;
                // substitute RequestParam annotation with javax.ws.rs.QueryParam
                result[i] = "@" + QueryParam.class.getName() + "(\"" + paramName + "\")";
            } else {
                result[i] = AnnotationCopyUtil.getAnnotationAsString(annotation);
            }
        }
        return result;
    }

    /**
     * Black-listed annotations are removed first, so the result can be shorter than the input.
     */
    private String[] getAnnotationsAsStringArray(Annotation[] annotations) {
        annotations = filterAnnotations(annotations);
        String[] result = new String[annotations.length];
        for (int i = 0; i < annotations.length; i++) {
            Annotation annotation = annotations[i];
            result[i] = AnnotationCopyUtil.getAnnotationAsString(annotation);
        }
        return result;
    }

    /**
     * Keeps the input order while dropping black-listed annotations.
     */
    private Annotation[] filterAnnotations(Annotation[] annotations) {
        return FluentIterable.from(annotations)
                             .filter(annotation -> whiteListedAnnotation(annotation))
                             .toList()
                             .toArray(new Annotation[0]);
    }

    private boolean whiteListedAnnotation(Annotation annotation) {
        return !ANNOTATIONS_BLACK_LIST.contains(annotation.annotationType().getName());
    }

    private <T> T getFirstAnnotationValue(Annotation annotation, T defaultValue) {
        Object value = SpringAnnotationUtils.getValue(annotation);
        if (value == null) { return defaultValue; }
        if (value.getClass().isArray()) {
            return Array.getLength(value) > 0 ? (T) Array.get(value, 0) : defaultValue;
        } else {
            return (T) value;
        }
    }

    /**
     * Matches only the primitive void name. A boxed java.lang.Void return goes through the generic
     * branch, which produces the same callback type.
     */
    private static boolean isVoidMethod(JMethod method) {
        return "void".equals(method.getReturnType().getQualifiedBinaryName());
    }
}
