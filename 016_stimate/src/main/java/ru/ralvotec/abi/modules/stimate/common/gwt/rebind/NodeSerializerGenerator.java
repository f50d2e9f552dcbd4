/*
 * Plugs a custom JSON encoder/decoder for Node into RestyGWT code generation. getType tells the
 * generator which type the serializer applies to, and getGeneratorClass names the class creator
 * that emits it. That creator is a DelegatingSerializerClassCreator bound to
 * NodeJsonEncoderDecoder.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.rebind;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.core.ext.typeinfo.TypeOracle;

import org.fusesource.restygwt.rebind.JsonEncoderDecoderClassCreator;
import org.fusesource.restygwt.rebind.RestyJsonSerializerGenerator;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rest.NodeJsonEncoderDecoder;
import ru.ralvotec.rest.gwt.rebind.DelegatingSerializerClassCreator;

/**
 * Генератор сериализации для узлов {@link Node}.
 *
 */

public class NodeSerializerGenerator implements RestyJsonSerializerGenerator {

  /**
   * Only fixes the type argument to NodeJsonEncoderDecoder; the constructor passes its logger,
   * context and source type unchanged to the base class.
   */
  public static class NodeSerializerCreator extends DelegatingSerializerClassCreator<NodeJsonEncoderDecoder> {
    public NodeSerializerCreator(TreeLogger logger, GeneratorContext context, JClassType source) {
      super(logger, context, source);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public Class<? extends JsonEncoderDecoderClassCreator> getGeneratorClass() {
    // The cast goes through the raw Class type so that the declared return type is accepted; the
    // cast is unchecked, which is why the warning is suppressed above.
    return (Class<? extends JsonEncoderDecoderClassCreator>) (Class) NodeSerializerCreator.class;
  }

  @Override
  public JType getType(TypeOracle typeOracle) {
    // Looks the type up by its fully qualified name; findType returns null if the oracle does not
    // know that type.
    return typeOracle.findType(Node.class.getName());
  }

}
