/*
 * Generates a JSON encoder-decoder class whose encode and decode simply forward to the static
 * INSTANCE field of a hand-written codec. That codec is the class named by the type argument C of
 * a concrete subclass.
 */
package ru.ralvotec.rest.gwt.rebind;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.fusesource.restygwt.client.JsonEncoderDecoder;
import org.fusesource.restygwt.rebind.JsonEncoderDecoderClassCreator;
import org.fusesource.restygwt.rebind.JsonEncoderDecoderInstanceLocator;

public class DelegatingSerializerClassCreator<C extends JsonEncoderDecoder<?>> extends JsonEncoderDecoderClassCreator {

    private Class<C> codecType;
    private String codecInstance;

    @SuppressWarnings("unchecked")
    public DelegatingSerializerClassCreator(TreeLogger logger, GeneratorContext context, JClassType source) {
        super(logger, context, source);

        // The type argument is read from the runtime subclass's generic superclass. A subclass
        // declared as "extends DelegatingSerializerClassCreator<StackTraceElementEncoderDecoder>"
        // works, while a raw subclass throws here.
        Type genericSuperclass = getClass().getGenericSuperclass();

        if (!(genericSuperclass instanceof ParameterizedType)) {
            throw new IllegalStateException("Concrete instance of the " + DelegatingSerializerClassCreator.class.getName() + " should be fully parameterized");
        }
        Type[] actualTypeArguments = ((ParameterizedType)genericSuperclass).getActualTypeArguments();
        this.codecType = (Class<C>)actualTypeArguments[0];
        // For that example this yields
        // "ru.ralvotec.rest.gwt.client.StackTraceElementEncoderDecoder.INSTANCE", so the codec
        // class must declare a static INSTANCE field.
        this.codecInstance = codecType.getName() + ".INSTANCE";
    }

    @Override
    public void generate() throws UnableToCompleteException {
        this.locator = new JsonEncoderDecoderInstanceLocator(context, getLogger());

        // A singleton for the generated class, under its short name, is emitted before the two
        // methods.
        generateSingleton(this.shortName);

        generateEncodeMethod();
        generateDecodeMethod();
    }

    private void generateDecodeMethod() {
        p("public " + source.getParameterizedQualifiedSourceName() + " decode(" + JSON_VALUE_CLASS + " value) {").i(1);
        {
            // The emitted body is a single return statement delegating to the codec; i(-1) drops
            // the indent before the closing brace.
            p("return " + codecInstance + ".decode(value);").i(-1);
        }
        p("}");
        p();
    }

    private void generateEncodeMethod() {
        p("public " + JSON_VALUE_CLASS + " encode(" + source.getParameterizedQualifiedSourceName() + " value) {").i(1);
        {
            p("return " + codecInstance + ".encode(value);").i(-1);
        }
        p("}");
        p();
    }

}
