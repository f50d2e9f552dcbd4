/*
 * Privileged action that expands LocalMutex.SEARCH_PATH with PropertyExpander and then asks
 * FileSearcher.find for the file named at construction in the expanded path. ExpandException and
 * IOException propagate to the caller.
 */
package ru.ZalteVio.JCP.tools;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

/** Поиск данного файла в пути поиска LocalMutex. */

final class FindFileAction implements PrivilegedExceptionAction {

final String fileName;

FindFileAction(String fileName) {
  this.fileName = fileName;
}

public Object run() throws ExpandException, IOException {
  String   libPath = PropertyExpander.expand(LocalMutex.SEARCH_PATH);
  return FileSearcher.find(libPath, fileName);
}

}
