/*
 * Helpers for the Whitelist annotation placed on SerializationPolicyExtender implementations.
 * isWitelisted tests a type name against the annotation's include prefixes. getWhitelistedTypes
 * runs only on the JVM side, where a GWT TypeOracle exists. It gathers the classes listed in
 * value() of every annotated subtype, and fails the build step if any of them is missing from the
 * oracle.
 */
package ru.ralvotec.common.gwt.client.rpc.serialization;

import com.google.common.base.Preconditions;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.TypeOracle;
import com.google.gwt.core.shared.GwtIncompatible;

import java.util.HashSet;
import java.util.Set;

/**
 * Class for common utilities.
 */
public final class SerializationPolicyUtils {

  private SerializationPolicyUtils() {

  }

  /**
   * A null annotation or an empty include list admits every name. Otherwise the name must start
   * with one of the prefixes: "com.a." admits "com.a.Foo" but not "com.b.Bar". Because this is a
   * plain prefix test, "com.a" also matches "com.ab.X".
   */
  public static boolean isWitelisted(Whitelist annotation, String typeName) {
    Preconditions.checkNotNull(typeName);

    if (annotation == null) {
      return true;
    }

    if (annotation.include().length == 0) {
      return true;
    }

    for (String pattern : annotation.include()) {
      if (typeName.startsWith(pattern)) {
        return true;
      }
    }

    return false;
  }

  @GwtIncompatible
  public static Set<JClassType> getWhitelistedTypes(TypeOracle typeOracle, TreeLogger logger)
      throws UnableToCompleteException {
    Set<JClassType> result = new HashSet<>();

    // If the extender interface is not in the oracle, no whitelist can exist, so an empty set is
    // returned.
    JClassType extenderType = typeOracle.findType(SerializationPolicyExtender.class.getName());

    if (extenderType == null) {
      return result;
    }

    for (JClassType extender : extenderType.getSubtypes()) {
      Whitelist whitelist = extender.getAnnotation(Whitelist.class);

      // Subtypes that lack @Whitelist add nothing and are skipped.
      if (whitelist == null) {
        continue;
      }

      for (Class<?> whitelisted : whitelist.value()) {
        JClassType whitelistedType = typeOracle.findType(whitelisted.getCanonicalName());

        if (whitelistedType == null) {
          String message = "Whitelisted type [%s] not found in client code base";
          logger.log(TreeLogger.Type.ERROR, String.format(message, whitelisted.getName()));

          // The error is logged first because UnableToCompleteException itself carries no message.
          throw new UnableToCompleteException();
        }

        result.add(whitelistedType);
      }

    }

    return result;
  }

}
