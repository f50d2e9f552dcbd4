/*
 * Stand-in for the OpenCard Framework 1.2 device layer (opencard.core.*) that the JCP OCF key
 * store calls: no card terminal is ever found, so the callers take their "no card" path.
 */
package opencard.core.service;

import opencard.core.terminal.CardTerminalException;

/**
 * A card in a terminal. With no terminal present no card is ever inserted: waitForCard waits out
 * the request's timeout and returns null.
 */
public class SmartCard {

    private static boolean started = false;

    private SmartCard() {
    }

    public static synchronized void start() throws CardTerminalException {
        started = true;
    }

    public static synchronized void shutdown() throws CardTerminalException {
        started = false;
    }

    public static synchronized boolean isStarted() {
        return started;
    }

    /** @return the card, or null when none was inserted before the timeout */
    public static SmartCard waitForCard(CardRequest request) throws CardTerminalException, InterruptedException {
        if (!isStarted()) {
            throw new CardTerminalException("SmartCard is not started");
        }
        Thread.sleep(Math.max(0, request.getTimeout()) * 1000L);
        return null;
    }

    public Object getCardService(Class serviceClass, boolean block) throws ClassNotFoundException, CardServiceException {
        throw new ClassNotFoundException(serviceClass.getName());
    }

    public void beginMutex() {
    }

    public void endMutex() {
    }

    public void close() throws CardTerminalException {
    }
}
