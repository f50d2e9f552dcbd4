/*
 * Handles the server request ("programs", "OpenABLScript") by navigating the workspace to the
 * program manager for the given ProgID. The key comes from the superclass constructor arguments.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.common.base.Strings;

import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;

public class OpenABLScriptHandler extends AbstractStimateIntermediateResponseHandler {

    public OpenABLScriptHandler() {
        super("programs", "OpenABLScript");
    }

    @Override
    public void handle(String dispatchSessionId, StimateIntermediateResponse intermediateResponse,
            StimateIntermediateResponseHandlerCallback callback) {
        Map<String, StimateIntermediateResponseParameter> params = intermediateResponse.getParams();
        // Navigation happens only when ProgID is present and non-empty; for example "P1" leads to
        // the fragment "stimate.programs;manager;progId=P1". Otherwise nothing happens.
        if (params.containsKey("ProgID")) {
            String progId = params.get("ProgID").asString();
            if (!Strings.isNullOrEmpty(progId)) {
                Navigation.goToToken(Token.fromFragment("stimate.programs;manager;progId=" + progId));
            }
        }
    }

}
