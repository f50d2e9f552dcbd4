/*
 * Stand-in for the OpenCard Framework 1.2 device layer (opencard.core.*) that the JCP OCF key
 * store calls: no card terminal is ever found, so the callers take their "no card" path.
 */
package opencard.core.service;

import opencard.core.terminal.CardTerminal;

/** What card is waited for: in which terminal, offering which card service, for how long. */
public class CardRequest {

    public static final int ANYCARD = 1;
    public static final int NEWCARD = 2;

    private final int waitBehavior;
    private final CardTerminal terminal;
    private final Class serviceClass;
    private int timeout;

    public CardRequest(int waitBehavior, CardTerminal terminal, Class serviceClass) {
        this.waitBehavior = waitBehavior;
        this.terminal = terminal;
        this.serviceClass = serviceClass;
    }

    /** @param timeout seconds to wait for a card */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }
}
