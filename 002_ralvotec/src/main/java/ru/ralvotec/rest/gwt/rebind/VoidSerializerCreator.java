/*
 * Rebind creator that writes the JSON codec for java.lang.Void as a singleton with trivial encode
 * and decode methods.
 */
package ru.ralvotec.rest.gwt.rebind;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;

import org.fusesource.restygwt.rebind.JsonEncoderDecoderClassCreator;

/**
 * Generates the codec of java.lang.Void: always JSON null one way and null the other, whatever the
 * body of the response.
 */
public class VoidSerializerCreator extends JsonEncoderDecoderClassCreator {

    public VoidSerializerCreator(TreeLogger logger, GeneratorContext context, JClassType source) {
        super(logger, context, source);
    }

    @Override
    public void generate() throws UnableToCompleteException {
        // One shared codec instance, as for the other generated codecs.
        generateSingleton(shortName);

        p("public " + JSON_VALUE_CLASS + " encode(java.lang.Void value) {").i(1);
        {
            // Any Void value, which can only be null, is written as JSON null.
            p("return getNullType();").i(-1);
        }
        p("}");
        p();

        p("public java.lang.Void decode(" + JSON_VALUE_CLASS + " value) {").i(1);
        {
            // The argument is never examined, so a response body with content still decodes to
            // null and gives no decoding error.
            p("return null;").i(-1);
        }
        p("}");
        p();
    }
}
