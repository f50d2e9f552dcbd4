/*
 * Base class for intermediate response handlers that builds its key once from the module and token
 * a subclass passes in. getKey then returns that same instance on every call, and subclasses
 * supply only handle.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;

public abstract class AbstractStimateIntermediateResponseHandler implements StimateIntermadiateResponseHandler {
    private final StimateIntermediateResponseHandlerKey key;

    public AbstractStimateIntermediateResponseHandler(String module, String token) {
        this.key = new StimateIntermediateResponseHandlerKey(module, token);
    }

    @Override
    public StimateIntermediateResponseHandlerKey getKey() {
        return key;
    }
}
