/*
 * Spring service for a two-step demo asynchronous call. The begin method sends a program id to a
 * remote route and returns the pending async response from the inherited helper. The end method
 * turns a string payload into the demo model, tagged with the id of the current client's dispatch
 * session.
 */
package ru.ralvotec.abi.gateway.impl.com;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.async.demo.StimateCallbacksDemoGateway;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.annotations.StimateAsync;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.abi.gateway.shared.StimateCallbacksDemoModel;

@Service
public class ComStimateCallbacksDemoGatewayImpl extends BaseComGatewayImpl implements StimateCallbacksDemoGateway {

	@Autowired
	private GsonBean gson;

	@DispatchGatewayRequiring
	@StimateAsync
	@Override
	public StimateAsyncResponse<StimateCallbacksDemoModel> beginExecuteAblProgram(int progId) {
		// The route name is followed by a parameter name and its value, all passed to the
		// inherited helper.
		return invokeAsyncHandleRequest("programs~ExecABLProgram", "ProgId", progId);
	}

	@DispatchGatewayRequiring
	@Override
	public StimateAsyncResponse<StimateCallbacksDemoModel> endExecuteAblProgram(String response) {
		StimateResponse stimateResponse = new StimateResponse(response);
		// The explicit <String> type argument sets the type the wrapped raw value is cast to
		// before it is given to the model.
		StimateCallbacksDemoModel result = new StimateCallbacksDemoModel(stimateResponse.<String> as());
		// The session id is read from the dispatch client that the inherited getter returns.
		return new StimateAsyncResponse<>(result, getDispatchClient().getDispatchSession().getId());
	}

}
