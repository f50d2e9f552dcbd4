/*
 * Reads a count-prefixed list of ANSI strings from a StimateInputStream and joins them with
 * newlines into one text, with a null string counting as empty.
 */
package ru.ralvotec.abi.gateway.protocol.stiml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.ralvotec.abi.gateway.protocol.stiml.io.StimateInputStream;

public class StimlAblParser {

  public String parse(InputStream source) throws IOException {
    StringBuilder sb = new StringBuilder();
    try (StimateInputStream in = new StimateInputStream(new BufferedInputStream(source))) {
      int count = in.readInt();
      for (int i = 0; i < count; i++) {
        // the leading int of each line is skipped
        in.readInt();
        // A newline goes only between lines, so there is no trailing newline, and a count of 0
        // gives an empty string.
        if (i > 0) {
          sb.append("\n");
        }
        final String s = in.readAnsiString();
        sb.append(s == null ? "" : s);
      }
    }
    return sb.toString();
  }
}
