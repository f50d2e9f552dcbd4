/*
 * Name and digest pair for manifest checking. A byte digest is encoded with the checker's encoder,
 * while a string digest is kept as given.
 */
package ru.ZalteVio.JCP.tools;

import java.io.IOException;
import java.io.OutputStream;

/** Элемент файла манифеста */

class ManifestEntry {

private final String name;
private final String content;

final JarChecker checker;

ManifestEntry(JarChecker checker, String name, byte[] digest) {
  this.checker = checker;
  this.name = name;
  this.content = checker.encoder.encode(digest);
}

ManifestEntry(JarChecker checker, String name, String digest) {
  this.checker = checker;
  this.name = name;
  this.content = digest;
}

public boolean equals(Object obj) {
  boolean ret = false;
  if (obj == this) ret = true;
  // Entries match only when both name and digest text are equal, so a byte digest matches a string
  // one once encoded.
  if (obj instanceof ManifestEntry) {
    ret = this.name.equals(((ManifestEntry)obj).name) && 
            this.content.equals(((ManifestEntry)obj).content);
  }
  return ret;
}

/** Записывает данный элемент в грамотном для манифеста виде */
public void writeTo(OutputStream os) throws IOException {
  // Writes each part as UTF-8 with a newline after it. The extra newline leaves a blank line that
  // separates this entry from the next.
  os.write(name.getBytes("UTF-8"));
  os.write('\n');
  os.write(content.getBytes("UTF-8"));
  os.write('\n');
  os.write('\n');
}

}
