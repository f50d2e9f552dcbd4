/*
 * Stand-in for the OpenCard Framework 1.2 device layer (opencard.core.*) that the JCP OCF key
 * store calls: no card terminal is ever found, so the callers take their "no card" path.
 */
package opencard.core.terminal;

import java.util.Enumeration;
import java.util.Vector;

/** The registry of card readers: always empty in this stand-in. */
public final class CardTerminalRegistry {

    private static final CardTerminalRegistry registry = new CardTerminalRegistry();

    private final Vector<CardTerminal> terminals = new Vector<CardTerminal>();

    private CardTerminalRegistry() {
    }

    public static CardTerminalRegistry getRegistry() {
        return registry;
    }

    public Enumeration getCardTerminals() {
        return terminals.elements();
    }

    public boolean remove(CardTerminal terminal) {
        return terminals.remove(terminal);
    }
}
