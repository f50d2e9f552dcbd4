/*
 * Callback for Stimate gateway calls that may answer with intermediate responses before the final
 * result. Each intermediate response goes to a handler found by its key. When that handler
 * completes, a resume request goes out with a new child callback whose initiator is the root
 * callback, and the cycle repeats until a final result or a failure arrives. Children forward
 * final outcomes to the root, which alone decrements StimateAsyncCallsStats and runs the base
 * success or failure path. On handler errors the server request is force-completed before the
 * failure is reported.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async;

import com.google.gwt.user.client.ui.Widget;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.AbiClientException;
import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.shared.ResumeRequest;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers.GenericStimateIntermediateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers.StimateIntermediateResponseHandlers;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers.StimateProgressBar;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateAsyncRpc;
import ru.ralvotec.abi.workspace.gwt.client.Application;

public class StimateAsyncResponseCallback<T>
		extends BaseAsyncCallback<StimateAsyncResponse<T>> {

	/**
	 * Null for the callback that started the request; for a resume callback it is that root
	 * callback.
	 */
	private final StimateAsyncResponseCallback<T> initiator;
	/**
	 * When true, responses leave the workspace mask alone and the caller has to unmask it.
	 */
	private final boolean manualControlGlobalMask;
	/**
	 * Created lazily on the first registration; a second handler with an equal key replaces the
	 * first.
	 */
	private Map<StimateIntermediateResponseHandlerKey, StimateIntermadiateResponseHandler> intermediateResponseHandlers;

	static {
		// Starts the call counter when this class loads, so its before-invoke hook is in place
		// before the first RPC that uses this callback.
		StimateAsyncCallsStats.init();
	}

	public StimateAsyncResponseCallback() {
		this(false);
	}

	public StimateAsyncResponseCallback(boolean manualControlGlobalMask) {
		this.initiator = null;
		this.manualControlGlobalMask = manualControlGlobalMask;
	}

	public StimateAsyncResponseCallback(Widget maskedComponent) {
		super(maskedComponent);
		this.initiator = null;
		this.manualControlGlobalMask = false;
	}

	/**
	 * Used only for resume calls, so that handler lookup and final delivery reach the callback the
	 * caller created.
	 */
	private StimateAsyncResponseCallback(StimateAsyncResponseCallback<T> initiator, boolean manualControlGlobalMask) {
		this.initiator = initiator;
		this.manualControlGlobalMask = manualControlGlobalMask;
	}

	@Override
	public final void onSuccess(StimateAsyncResponse<T> result) {
		// Runs on every response, intermediate ones included.
		if (!manualControlGlobalMask)
			Application.getWorkspace().unmask();
		if (result.isIntermediateResponse()) {
			try {
				// Any exception here, such as a missing handler, force-completes the server
				// request instead of leaving it waiting.
				handleIntermediateResponse(result.getDispatchSessionId(), result.getIntermediateResponse());
			} catch (Exception e) {
				forceCompleteRequest(e, result.getDispatchSessionId(), result.getIntermediateResponse());
			}
		} else {
			hideProgressBar();
			// A child hands the final result to the root, which repeats the unmask and
			// progress-bar hiding before delivering it.
			if (initiator != null)
				initiator.onSuccess(result);
			else {
				// Only the root decrements, matching the single increment made for it before
				// invoke.
				StimateAsyncCallsStats.get().decrementNotFinishedCalls();
				super.onSuccess(result);
			}
		}
	}

	@Override
	public final void onFailure(Throwable caught) {
		if (!manualControlGlobalMask)
			Application.getWorkspace().unmask();
		hideProgressBar();
		if (initiator != null)
			initiator.onFailure(caught);
		else {
			StimateAsyncCallsStats.get().decrementNotFinishedCalls();
			super.onFailure(caught);
		}
	}

	/**
	 * Handlers registered here are checked before the initiator's chain and the global registry.
	 */
	public void registerIntermediateResponseHandler(StimateIntermadiateResponseHandler handler) {
		if (intermediateResponseHandlers == null)
			intermediateResponseHandlers = new HashMap<>();
		intermediateResponseHandlers.put(handler.getKey(), handler);
	}

	public void registerIntermediateResponseHandler(String module, String token,
			StimateIntermadiateResponseHandlerMethod handlerMethod) {
		registerIntermediateResponseHandler(
				new GenericStimateIntermediateResponseHandler(module, token, handlerMethod));
	}
	
	public boolean isInitialCallback() {
		return initiator == null;
	}

	protected StimateIntermadiateResponseHandler getIntermediateResponseHandler(
			final StimateIntermediateResponse intermediateResponse) {
		// Lookup order is this callback's own map, then the initiator's chain, and last the global
		// StimateIntermediateResponseHandlers registry; if all three give null,
		// handleIntermediateResponse throws.
		StimateIntermediateResponseHandlerKey key = new StimateIntermediateResponseHandlerKey(intermediateResponse);
		if (intermediateResponseHandlers != null) {
			StimateIntermadiateResponseHandler handler = intermediateResponseHandlers.get(key);
			if (handler != null)
				return handler;
		}
		if (initiator != null)
			return initiator.getIntermediateResponseHandler(intermediateResponse);
		return StimateIntermediateResponseHandlers.get(key);
	}

	private void handleIntermediateResponse(final String dispatchSessionId,
			final StimateIntermediateResponse intermediateResponse) {
		StimateIntermadiateResponseHandler handler = getIntermediateResponseHandler(
				intermediateResponse);
		if (handler == null)
			throw new AbiClientException(
					"Для сообщения COM-сервера [module=" + intermediateResponse.getModule()
							+ ", token=" + intermediateResponse.getToken()
							+ "] не зарегистрирован обработчик");
		handler.handle(dispatchSessionId, intermediateResponse,
				new StimateIntermediateResponseHandlerCallback() {

					@Override
					public void onComplete(StimateIntermediateResponseParameter params) {
						// A handler that completes with null sends
						// StimateIntermediateResponseParameter.EMPTY instead.
						onHandlerComplete((params != null ? params : StimateIntermediateResponseParameter.EMPTY), intermediateResponse,
								dispatchSessionId);
					}

					@Override
					public void onFailure(Throwable caught) {
						forceCompleteRequest(caught, dispatchSessionId, intermediateResponse);
					}
				});
	}

	private void onHandlerComplete(StimateIntermediateResponseParameter params,
			StimateIntermediateResponse callbackResponse, String dispatchSessionId) {
		final ResumeRequest request = new ResumeRequest(callbackResponse);
		request.getContext().setDispatchSessionId(dispatchSessionId);
		request.setParams(params);
		// For the root this is itself and for a child it is its existing initiator, so every
		// resume callback points straight at the root however many rounds run.
		StimateAsyncResponseCallback<T> callback = this.initiator == null ? this : this.initiator;
		StimateAsyncCall.doCall(new Runnable() {
			@Override
			public void run() {
				// The new child inherits the mask setting, so a caller using manual mask control
				// keeps it through every round.
				StimateAsyncRpc.Async.resumeRequest(request,
						new StimateAsyncResponseCallback<>(callback, manualControlGlobalMask));
			}
		});
	}

	private void hideProgressBar() {
		StimateProgressBar pbar = StimateProgressBar.getInstance();
		// Only an existing, attached progress bar is hidden, so repeated calls on each outcome do
		// nothing extra.
		if (pbar != null && pbar.isAttached())
			pbar.hide();
	}

	private void forceCompleteRequest(Throwable throwable, final String dispatchSessionId,
			final StimateIntermediateResponse intermediateResponse) {
		ResumeRequest request = new ResumeRequest(intermediateResponse);
		request.getContext().setDispatchSessionId(dispatchSessionId);
		// Force-completion always sends empty parameters, whatever the handler produced.
		request.setParams(StimateIntermediateResponseParameter.EMPTY);
		StimateAsyncRpc.Async.forceCompleteRequest(request, new BaseAsyncCallback<Void>() {

			@Override
			protected void onAny(Void result, Throwable caught) {
				StimateAsyncResponseCallback.this.onFailure(throwable);
			}

		});
	}

}
