/*
 * Stand-in for the OpenCard Framework 1.2 device layer (opencard.core.*) that the JCP OCF key
 * store calls: no card terminal is ever found, so the callers take their "no card" path.
 */
package opencard.core.terminal;

/** A card reader. The stand-in registry holds none. */
public abstract class CardTerminal {

    public abstract String getType();

    public abstract String getName();
}
