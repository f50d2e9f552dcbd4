/*
 * Registers VoidSerializerCreator with RestyGWT as the JSON encoder/decoder creator for
 * java.lang.Void, the type argument that void methods get in their generated callbacks.
 */
package ru.ralvotec.rest.gwt.rebind;

import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.core.ext.typeinfo.TypeOracle;

import org.fusesource.restygwt.rebind.JsonEncoderDecoderClassCreator;
import org.fusesource.restygwt.rebind.RestyJsonSerializerGenerator;

public class VoidSerializerGenerator implements RestyJsonSerializerGenerator {
    @Override
    public Class<? extends JsonEncoderDecoderClassCreator> getGeneratorClass() {
        return VoidSerializerCreator.class;
    }

    @Override
    public JType getType(TypeOracle typeOracle) {
        return typeOracle.findType(Void.class.getName());
    }
}
