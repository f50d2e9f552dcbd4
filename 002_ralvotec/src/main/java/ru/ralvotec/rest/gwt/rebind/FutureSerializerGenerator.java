/*
 * Registers FutureSerializerCreator with RestyGWT as the JSON encoder/decoder creator for the
 * Future type, which it looks up in the type oracle by class name.
 */
package ru.ralvotec.rest.gwt.rebind;

import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.core.ext.typeinfo.TypeOracle;

import org.fusesource.restygwt.rebind.JsonEncoderDecoderClassCreator;
import org.fusesource.restygwt.rebind.RestyJsonSerializerGenerator;

import ru.ralvotec.common.gwt.shared.future.Future;

public class FutureSerializerGenerator implements RestyJsonSerializerGenerator {
    @Override
    public Class<? extends JsonEncoderDecoderClassCreator> getGeneratorClass() {
        return FutureSerializerCreator.class;
    }

    @Override
    public JType getType(TypeOracle typeOracle) {
        return typeOracle.findType(Future.class.getName());
    }
}
