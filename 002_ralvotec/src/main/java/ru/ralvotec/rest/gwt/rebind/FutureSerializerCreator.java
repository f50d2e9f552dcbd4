/*
 * Rebind creator that writes the JSON codec for one parameterization of Future. Encode wraps the
 * future's value as {"result": value}. Decode unwraps that property into Future.of(...). The inner
 * value is coded through the locator's expressions for the type argument.
 */
package ru.ralvotec.rest.gwt.rebind;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JParameterizedType;
import com.google.gwt.json.client.JSONObject;

import org.fusesource.restygwt.client.Json;
import org.fusesource.restygwt.rebind.JsonEncoderDecoderClassCreator;
import org.fusesource.restygwt.rebind.JsonEncoderDecoderInstanceLocator;

import ru.ralvotec.common.gwt.shared.future.Future;

/**
 * Generates the codec of one parameterization of {@link Future}. The server writes a Future with
 * Jackson as a bean, i.e. its value under "result": {@code {"result": <value>}}; the codec reads the
 * value with the codec of the type argument and gives a settled Future.
 */
public class FutureSerializerCreator extends JsonEncoderDecoderClassCreator {

    private static final String JSON_OBJECT_CLASS = JSONObject.class.getName();
    /**
     * Property name shared by the generated encode and decode, so both sides use the same key.
     */
    private static final String RESULT_PROPERTY = "result";

    public FutureSerializerCreator(TreeLogger logger, GeneratorContext context, JClassType source) {
        super(logger, context, source);
    }

    @Override
    public void generate() throws UnableToCompleteException {
        JParameterizedType parameterizedType = source.isParameterized();
        // A raw Future has no value type to code, so generation fails with a logged error.
        if (parameterizedType == null || parameterizedType.getTypeArgs().length != 1) {
            getLogger().log(ERROR, "Future must be used with its type argument: " + source.getParameterizedQualifiedSourceName());
            throw new UnableToCompleteException();
        }
        JClassType valueType = parameterizedType.getTypeArgs()[0];
        String futureType = source.getParameterizedQualifiedSourceName();

        // The locator must exist before encodeExpression and decodeExpression are called below.
        locator = new JsonEncoderDecoderInstanceLocator(context, getLogger());

        generateSingleton(shortName);

        p("public " + JSON_VALUE_CLASS + " encode(" + futureType + " value) {").i(1);
        {
            p("if (value == null) {").i(1).p("return getNullType();").i(-1).p("}");
            p(JSON_OBJECT_CLASS + " rc = new " + JSON_OBJECT_CLASS + "();");
            // A null value leaves out the "result" key, so Future.of(null) encodes as {}, while
            // Future of "x" with String gives {"result":"x"}.
            p("if (value.get() != null) {").i(1)
                .p("rc.put(\"" + RESULT_PROPERTY + "\", "
                        + locator.encodeExpression(valueType, "value.get()", Json.Style.DEFAULT) + ");").i(-1)
                .p("}");
            p("return rc;").i(-1);
        }
        p("}");
        p();

        p("public " + futureType + " decode(" + JSON_VALUE_CLASS + " value) {").i(1);
        {
            // A missing value or JSON null decodes to a null Future, not to a Future of null.
            p("if (value == null || value.isNull() != null) {").i(1).p("return null;").i(-1).p("}");
            p(JSON_VALUE_CLASS + " result = toObject(value).get(\"" + RESULT_PROPERTY + "\");");
            // A missing or null "result" property both give a settled Future of null, so {} and
            // {"result":null} decode alike.
            p("if (result == null || result.isNull() != null) {").i(1)
                .p("return " + Future.class.getName() + ".of(null);").i(-1)
                .p("}");
            // Otherwise the property is decoded with the value type's codec, e.g. {"result":"x"}
            // becomes Future.of("x") for Future<String>.
            p("return " + Future.class.getName() + ".of("
                    + locator.decodeExpression(valueType, "result", Json.Style.DEFAULT) + ");").i(-1);
        }
        p("}");
        p();
    }
}
