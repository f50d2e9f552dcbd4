/*
 * Acts as the fallback for intermediate responses that no registered handler matches, which is why
 * getKey returns null instead of a key. In silent mode it resumes the server at once with an empty
 * parameter map. Otherwise it shows a workspace error that names the response's module and token,
 * and it resumes only after that error is dismissed. The silent flag is set by the constructor and
 * can be changed later through the setter.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.workspace.gwt.client.Application;

class MissingHandlerHandler implements StimateIntermadiateResponseHandler {
    /**
     * Chooses between resuming immediately (true) and first showing the error dialog (false); it
     * is read on each handle call.
     */
    private boolean silent;

    MissingHandlerHandler(boolean silent) {
        this.silent = silent;
    }

    @Override
    public StimateIntermediateResponseHandlerKey getKey() {
        return null;
    }

    @Override
    public void handle(final String dispatchSessionId, final StimateIntermediateResponse internediateResponse,
            final StimateIntermediateResponseHandlerCallback callback) {
        // Both branches end in the same complete call; in the error branch it runs as the
        // dismissal action passed as the third argument, so the server is resumed either way.
        if (silent)
            complete(callback);
        else
            Application.getWorkspace().error("Отсутствует обработчик для серверного сообщения сметы",
                "Для сообщения COM-сервера " +
                "[module=" + internediateResponse.getModule() +
                ", token=" + internediateResponse.getToken() +
                "] не зарегистрирован обработчик", () -> complete(callback));
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    private void complete(final StimateIntermediateResponseHandlerCallback callback) {
        // The map is always empty, so the server is resumed with no result values at all.
        Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>(0);
        callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
    }

}
