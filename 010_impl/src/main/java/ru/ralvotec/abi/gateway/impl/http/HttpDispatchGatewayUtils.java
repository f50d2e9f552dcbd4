/*
 * Undoes JSON string escapes in parameter values before the HTTP gateway sends them.
 */
package ru.ralvotec.abi.gateway.impl.http;

import org.apache.commons.lang3.text.translate.AggregateTranslator;
import org.apache.commons.lang3.text.translate.CharSequenceTranslator;
import org.apache.commons.lang3.text.translate.EntityArrays;
import org.apache.commons.lang3.text.translate.LookupTranslator;

public final class HttpDispatchGatewayUtils {

  private HttpDispatchGatewayUtils() {
  }

  public static String unescapeParamValue(String value) {
    // Null in gives null out.
    if (value == null) {
      return null;
    }

    return UNESCAPE_JSON.translate(value);
  }

  /**
   * Turns \/ into /, \\ into \ and \" into ", and Java control escapes such as \n and \t into the
   * characters themselves.
   */
  private static final CharSequenceTranslator UNESCAPE_JSON = new AggregateTranslator(
          new LookupTranslator(new String[][]{
          { "\\/", "/" },
          { "\\\\", "\\" },
          { "\\\"", "\""  }
      }),
          new LookupTranslator(EntityArrays.JAVA_CTRL_CHARS_UNESCAPE())
  );

}
