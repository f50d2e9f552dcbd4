/*
 * Registers a custom JSON encoder/decoder for javax.validation ConstraintViolationException with
 * RestyGWT's code generation. getType names the handled type by looking it up in the GWT type
 * oracle, and getGeneratorClass names the creator class. That creator only passes its arguments to
 * DelegatingSerializerClassCreator, typed with ConstraintViolationExceptionJsonEncoderDecoder.
 */
package ru.ralvotec.abi.data.rebind;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.core.ext.typeinfo.TypeOracle;

import javax.validation.ConstraintViolationException;

import org.fusesource.restygwt.rebind.JsonEncoderDecoderClassCreator;
import org.fusesource.restygwt.rebind.RestyJsonSerializerGenerator;

import ru.ralvotec.abi.data.client.ConstraintViolationExceptionJsonEncoderDecoder;
import ru.ralvotec.rest.gwt.rebind.DelegatingSerializerClassCreator;

public class ConstraintViolationExceptionSerializerGenerator implements RestyJsonSerializerGenerator {

    public static class ConstraintViolationExceptionSerializerCreator extends DelegatingSerializerClassCreator<ConstraintViolationExceptionJsonEncoderDecoder> {

        public ConstraintViolationExceptionSerializerCreator (TreeLogger logger, GeneratorContext context, JClassType source) {
            super(logger, context, source);
        }

    }

    @Override
    public Class<? extends JsonEncoderDecoderClassCreator> getGeneratorClass () {
        return ConstraintViolationExceptionSerializerCreator.class;
    }

    @Override
    public JType getType (TypeOracle typeOracle) {
        // Looked up by fully qualified name; findType returns null if the type is not visible to
        // the GWT compilation.
        return typeOracle.findType(ConstraintViolationException.class.getName());
    }

}
