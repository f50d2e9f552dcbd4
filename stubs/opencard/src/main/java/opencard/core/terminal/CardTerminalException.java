/*
 * Stand-in for the OpenCard Framework 1.2 device layer (opencard.core.*) that the JCP OCF key
 * store calls: no card terminal is ever found, so the callers take their "no card" path.
 */
package opencard.core.terminal;

import opencard.core.util.OpenCardException;

public class CardTerminalException extends OpenCardException {

    public CardTerminalException(String message) {
        super(message);
    }
}
