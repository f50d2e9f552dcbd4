/*
 * RestyGWT rebind creator that writes the JSON codec class for one parameterized collection type.
 * It first checks that there is exactly one type argument. It then emits a singleton plus encode
 * and decode methods that loop over the elements. Each element is coded through the expression the
 * instance locator gives for the element type.
 */
package ru.ralvotec.rest.gwt.rebind;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JParameterizedType;
import com.google.gwt.json.client.JSONArray;

import java.util.LinkedHashSet;

import org.fusesource.restygwt.client.Json;
import org.fusesource.restygwt.rebind.JsonEncoderDecoderClassCreator;
import org.fusesource.restygwt.rebind.JsonEncoderDecoderInstanceLocator;

/**
 * Generates the codec of one parameterization of a Set: a JSON array of the elements, each coded
 * with the codec of the element type. Decoding keeps the order of the array (LinkedHashSet).
 */
public class CollectionSerializerCreator extends JsonEncoderDecoderClassCreator {

    /**
     * Fully qualified name is spliced into the generated source, which has no imports for it.
     */
    private static final String JSON_ARRAY_CLASS = JSONArray.class.getName();

    public CollectionSerializerCreator(TreeLogger logger, GeneratorContext context, JClassType source) {
        super(logger, context, source);
    }

    @Override
    public void generate() throws UnableToCompleteException {
        JParameterizedType parameterizedType = source.isParameterized();
        // A raw type or one with several type arguments gives no single element codec, so
        // generation fails with a logged error.
        if (parameterizedType == null || parameterizedType.getTypeArgs().length != 1) {
            getLogger().log(ERROR, "Collection must be used with its element type: " + source.getParameterizedQualifiedSourceName());
            throw new UnableToCompleteException();
        }
        JClassType elementType = parameterizedType.getTypeArgs()[0];
        String elementTypeName = elementType.getParameterizedQualifiedSourceName();
        String collectionType = source.getParameterizedQualifiedSourceName();

        // The locator must be set before the encodeExpression and decodeExpression calls below use
        // it.
        locator = new JsonEncoderDecoderInstanceLocator(context, getLogger());

        // The generated class exposes one shared instance, named after the generated class's short
        // name.
        generateSingleton(shortName);

        p("public " + JSON_VALUE_CLASS + " encode(" + collectionType + " value) {").i(1);
        {
            // A null collection is written as JSON null rather than an empty array.
            p("if (value == null) {").i(1).p("return getNullType();").i(-1).p("}");
            p(JSON_ARRAY_CLASS + " rc = new " + JSON_ARRAY_CLASS + "();");
            p("int i = 0;");
            // Elements go into consecutive array slots in iteration order; null elements become
            // JSON null, e.g. {"a", null} gives ["a", null].
            p("for (" + elementTypeName + " element : value) {").i(1)
                .p("rc.set(i++, element == null ? getNullType() : "
                        + locator.encodeExpression(elementType, "element", Json.Style.DEFAULT) + ");").i(-1)
                .p("}");
            p("return rc;").i(-1);
        }
        p("}");
        p();

        p("public " + collectionType + " decode(" + JSON_VALUE_CLASS + " value) {").i(1);
        {
            // Both a missing value and JSON null decode to a null collection.
            p("if (value == null || value.isNull() != null) {").i(1).p("return null;").i(-1).p("}");
            p(JSON_ARRAY_CLASS + " array = value.isArray();");
            // Any other JSON kind, e.g. an object or a string, makes the generated decode throw
            // DecodingException.
            p("if (array == null) {").i(1)
                .p("throw new DecodingException(\"Expected a json array, but was given: \" + value);").i(-1)
                .p("}");
            // The generated decode returns a LinkedHashSet, so it compiles only for collection
            // types a LinkedHashSet can be returned as. The set drops duplicates, so ["a","a"]
            // gives {"a"}.
            p(LinkedHashSet.class.getName() + "<" + elementTypeName + "> rc = new "
                    + LinkedHashSet.class.getName() + "<" + elementTypeName + ">();");
            // JSON null elements are added as null instead of being passed to the element codec.
            p("for (int i = 0; i < array.size(); i++) {").i(1)
                .p(JSON_VALUE_CLASS + " element = array.get(i);")
                .p("rc.add(element == null || element.isNull() != null ? null : "
                        + locator.decodeExpression(elementType, "element", Json.Style.DEFAULT) + ");").i(-1)
                .p("}");
            p("return rc;").i(-1);
        }
        p("}");
        p();
    }
}
