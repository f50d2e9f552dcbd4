/*
 * Supplies RestyGWT with a JSON codec creator for java.lang.Throwable that handles exception
 * subclasses polymorphically. For any other source type, the creator falls back to base
 * generation. For Throwable, it scans every type known to the type oracle and keeps the concrete
 * public top-level subclasses that extend RestSerialazibleException or appear in the GWT
 * serialization whitelist. It then writes a singleton whose encode and decode dispatch on the
 * exact runtime class name. Encode stores that name under "@type", and decode reads it back,
 * delegates to the matching subtype's codec and restores the message.
 */
package ru.ralvotec.rest.gwt.rebind;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.core.ext.typeinfo.TypeOracle;
import com.google.gwt.json.client.JSONObject;

import java.util.HashSet;
import java.util.Set;

import org.fusesource.restygwt.client.Json;
import org.fusesource.restygwt.rebind.EncoderDecoderLocator;
import org.fusesource.restygwt.rebind.JsonEncoderDecoderClassCreator;
import org.fusesource.restygwt.rebind.JsonEncoderDecoderInstanceLocator;
import org.fusesource.restygwt.rebind.RestyJsonSerializerGenerator;

import ru.ralvotec.common.gwt.client.rpc.serialization.SerializationPolicyUtils;
import ru.ralvotec.rest.gwt.client.RestSerialazibleException;

public class ThrowableSerializerGenerator implements RestyJsonSerializerGenerator {

    public static class ThrowableEncoderDecoderClassCreator extends JsonEncoderDecoderClassCreator {

        private static final String ABSTRACT_ENCODER_DECODER =
                        "org.fusesource.restygwt.client.AbstractJsonEncoderDecoder";
        private static final String JSON_OBJECT_CLASS = JSONObject.class.getName();

        /**
         * These fields are set during Throwable generation and read by isTypeApplicable, so they
         * hold values only after generate has loaded them.
         */
        private JClassType serializableExceptionType;
        private Set<JClassType> whitelistedTypes;
        private TypeOracle typeOracle;
        /**
         * Hash order is unspecified, so the order of generated branches may differ between builds.
         * Each branch matches one exact class name, so results do not depend on that order.
         */
        private Set<JClassType> subtypes = new HashSet<>();

        public ThrowableEncoderDecoderClassCreator(TreeLogger logger, GeneratorContext context, JClassType source) {
            super(logger, context, source);
            typeOracle = context.getTypeOracle();
        }

        @Override
        public void generate() throws UnableToCompleteException {

            // Only Throwable itself gets the polymorphic codec; any other source type is generated
            // by the base class unchanged.
            if (!source.getQualifiedBinaryName().equals(Throwable.class.getName())) {
                super.generate();
                return;
            }

            // These must be loaded before the scan below, because isTypeApplicable reads both.
            serializableExceptionType = typeOracle.findType(RestSerialazibleException.class.getName());
            whitelistedTypes = SerializationPolicyUtils.getWhitelistedTypes(typeOracle, getLogger());

            // Set up the encoder/decoder locator
            locator = new JsonEncoderDecoderInstanceLocator(context, getLogger());

            // gather supported exception
            for (JClassType type : typeOracle.getTypes()) {
                // Every type visible to the type oracle is checked, not only those in this
                // module's packages.
                if (isTypeApplicable(type)) {
                    subtypes.add(type);
                }
            }

            //generate generic throwable codec
            generateSingleton(shortName);
            // Encode and decode are written from the same subtypes set, so each class name that
            // encode emits has a matching decode branch.
            generateEncodeMethod(source, locator);
            generateDecodeMethod(source, locator);
        }

        private boolean isTypeApplicable(JClassType type) {
            // Excludes Throwable itself and unrelated types, then requires a public, non-nested,
            // non-abstract class that is not an interface. For example, a public static nested
            // exception class is skipped even if it is whitelisted.
            if (type == source || !type.isAssignableTo(source)) return false;
            if (type.isClass() == null || !type.isPublic() || type.isMemberType() || type.isAbstract() != false)
                return false;
            //type fits the rules
            // try serializable exception
            if (type.isAssignableTo(serializableExceptionType)) return true;

            // try whitelisted by gwt compile policy
            if (whitelistedTypes.contains(type)) return true;

            // A type that qualifies through neither route gets no branch, so its values encode to
            // null.
            return false;
        }

        /**
         * Generates the encode method.
         */
        private void generateEncodeMethod(JClassType source, EncoderDecoderLocator locator) throws
                                                                                            UnableToCompleteException {
            // For an applicable type FooException, the generated branch calls that type's own
            // codec, casts the result to JSONObject and tags it with "@type" set to FooException's
            // binary name.
            p("public " + JSON_VALUE_CLASS + " encode(" + source.getParameterizedQualifiedSourceName() + " value) {");
            p("  if( value==null ) {");
            p("    return getNullType();");
            p("  }");
            p("  " + JSON_OBJECT_CLASS + " rc = new " + JSON_OBJECT_CLASS + "();");
            // Matching uses the exact getClass().getName(), so an instance of a class outside the
            // set returns null even when its superclass has a branch.
            p("  String classNameStr=value.getClass().getName();");
            for (JClassType type : subtypes) {
                p("  if(classNameStr.equals(\"" + type.getQualifiedBinaryName() + "\")){");
                p(
                        "    com.google.gwt.json.client.JSONValue className=org.fusesource.restygwt.client.AbstractJsonEncoderDecoder.STRING.encode(classNameStr);");
                // The cast expects the subtype codec to produce a JSON object, which receives the
                // type marker.
                p("    com.google.gwt.json.client.JSONObject v=(com.google.gwt.json.client.JSONObject)" +
                          locator.encodeExpression(type, "(" + type.getQualifiedBinaryName() + ")value",
                                                   Json.Style.DEFAULT) + ";");
                // type marker read back by the generated decode method
                p("    v.put(\"@type\", className);");
                p("    return v;");
                p("  }");
            }
            // Values whose class matched no branch encode to Java null, unlike the getNullType()
            // result returned for a null value.
            p("  return null;");
            p("}");
        }

        /**
         * Generates the decode method.
         */
        private void generateDecodeMethod(JClassType source, EncoderDecoderLocator locator) throws
                                                                                            UnableToCompleteException {
            p("public " + source.getQualifiedBinaryName() + " decode(" + JSON_VALUE_CLASS + " value) {");
            // Both Java null and JSON null decode to null.
            p("  if( value == null || value.isNull()!=null ) {");
            p("    return null;");
            p("  }");
            // Expects a JSON object, as produced by encode.
            p("  com.google.gwt.json.client.JSONObject object = (com.google.gwt.json.client.JSONObject)value;");
            p(
                    "  String classNameStr = org.fusesource.restygwt.client.AbstractJsonEncoderDecoder.STRING.decode(object.get(\"@type\"));");
            // A missing or empty "@type" gives null, as does any name that no branch below
            // matches.
            p("  if(classNameStr == null || classNameStr.isEmpty()) return null;");
            for (JClassType type : subtypes) {
                p("  if(classNameStr.equals(\"" + type.getQualifiedBinaryName() + "\")){");
                // After the subtype's decoder builds the instance, the message is read from the
                // "message" field and set separately through ThrowableJsniHelper.
                p("    Throwable t = " + locator.decodeExpression(type, "value", Json.Style.DEFAULT) + ";");
                p(
                        "    String message = getValueToSet(STRING.decode(object.get(\"message\")), null);");
                p("    ru.ralvotec.rest.gwt.client.ThrowableJsniHelper.setMessage(t, message);");
                p("    return t;");
                p("  }");
            }
            p("  return null;");
            p("}");
        }
    }

    @Override
    public Class<? extends JsonEncoderDecoderClassCreator> getGeneratorClass() {
        return ThrowableEncoderDecoderClassCreator.class;
    }

    /**
     * Together with getGeneratorClass, this tells RestyGWT to use the creator above for
     * java.lang.Throwable as found in the type oracle.
     */
    @Override
    public JType getType(TypeOracle typeOracle) {
        return typeOracle.findType(Throwable.class.getName());
    }
}
