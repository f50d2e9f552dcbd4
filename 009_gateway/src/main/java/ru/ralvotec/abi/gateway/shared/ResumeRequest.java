/*
 * Carries the asynchronous call context of an intermediate response together with the parameters
 * to send on resume; params are set separately and stay null until then.
 */
package ru.ralvotec.abi.gateway.shared;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;

public class ResumeRequest extends BaseStimateModel {

    private static final long serialVersionUID = 1L;
    private StimateAsyncCallContext context;

    private StimateIntermediateResponseParameter params;

    private ResumeRequest() {
        context = new StimateAsyncCallContext();
    }

    public ResumeRequest(StimateIntermediateResponse callbackResponse) {
        // The fresh context made by the private constructor is replaced at once by the response's
        // own context.
        this();
        context = callbackResponse.getContext();
    }

    public StimateAsyncCallContext getContext() {
        return context;
    }

    public StimateIntermediateResponseParameter getParams() {
        return params;
    }

    public void setParams(StimateIntermediateResponseParameter params) {
        this.params = params;
    }
}
