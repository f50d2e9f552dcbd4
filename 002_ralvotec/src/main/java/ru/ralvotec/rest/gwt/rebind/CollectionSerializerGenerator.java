/*
 * Registers a custom RestyGWT serializer generator: the JSON codec for java.util.Set, looked up
 * through the type oracle, is to be produced by CollectionSerializerCreator.
 */
package ru.ralvotec.rest.gwt.rebind;

import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.core.ext.typeinfo.TypeOracle;

import java.util.Set;

import org.fusesource.restygwt.rebind.JsonEncoderDecoderClassCreator;
import org.fusesource.restygwt.rebind.RestyJsonSerializerGenerator;

public class CollectionSerializerGenerator implements RestyJsonSerializerGenerator {

    @Override
    public Class<? extends JsonEncoderDecoderClassCreator> getGeneratorClass() {
        return CollectionSerializerCreator.class;
    }

    @Override
    public JType getType(TypeOracle typeOracle) {
        return typeOracle.findType(Set.class.getName());
    }

}
