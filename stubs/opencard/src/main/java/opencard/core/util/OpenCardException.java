/*
 * Stand-in for the OpenCard Framework 1.2 device layer (opencard.core.*) that the JCP OCF key
 * store calls: no card terminal is ever found, so the callers take their "no card" path.
 */
package opencard.core.util;

import java.io.IOException;

public class OpenCardException extends IOException {

    public OpenCardException(String message) {
        super(message);
    }
}
