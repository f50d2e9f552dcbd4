/*
 * Privileged action that calls checkHashOnly on License.forClass for this class. It returns null,
 * and any failure propagates.
 */
package ru.ZalteVio.JCP.tools;

import java.security.PrivilegedExceptionAction;

/** Проверяет хеш-сумму библиотеки */

final class HashCheckAction implements PrivilegedExceptionAction {

public Object run() throws Exception {
    License.forClass(getClass()).checkHashOnly();
    return null;
}

}
