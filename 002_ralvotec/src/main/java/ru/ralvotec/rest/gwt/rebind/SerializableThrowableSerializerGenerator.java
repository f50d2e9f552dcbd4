/*
 * Registers a codec creator for SerializableThrowable with RestyGWT serializer generation. getType
 * names the handled type, and getGeneratorClass names the creator class that RestyGWT instantiates
 * for it. That creator delegates to SerializableThrowableEncoderDecoder.
 */
package ru.ralvotec.rest.gwt.rebind;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.core.ext.typeinfo.TypeOracle;
import com.google.gwt.core.shared.SerializableThrowable;

import org.fusesource.restygwt.rebind.JsonEncoderDecoderClassCreator;
import org.fusesource.restygwt.rebind.RestyJsonSerializerGenerator;

import ru.ralvotec.rest.gwt.client.SerializableThrowableEncoderDecoder;

/**
 * Plugs SerializableThrowableEncoderDecoder into RestyGWT code generation for SerializableThrowable.
 */
public class SerializableThrowableSerializerGenerator implements RestyJsonSerializerGenerator {

    /**
     * Only a constructor is needed: the type argument fixes the codec delegated to, and the
     * (logger, context, source) signature is the one the base creator takes.
     */
    public static class SerializableThrowableSerializerCreator extends DelegatingSerializerClassCreator<SerializableThrowableEncoderDecoder> {

        public SerializableThrowableSerializerCreator(TreeLogger logger, GeneratorContext context, JClassType source) {
            super(logger, context, source);
        }
    }

    @Override
    public Class<? extends JsonEncoderDecoderClassCreator> getGeneratorClass() {
        // Returned as a class rather than an instance, so the creator needs the constructor shape
        // above.
        return SerializableThrowableSerializerCreator.class;
    }

    @Override
    public JType getType(TypeOracle typeOracle) {
        // Looked up by binary name in the type oracle of the current compilation.
        return typeOracle.findType(SerializableThrowable.class.getName());
    }
}
