/*
 * Lets payroll sections, keyed by section name, take part in workplace tool-button requests and in
 * two intermediate responses sent from the server. A section registers a ToolItemHandler in a
 * shared static map. When a tool button is about to run and its backslash-separated path names a
 * registered section, that handler adds extra request parameters, and the section name is put into
 * the request's context data. An ActivateRange response reads the section name back from its
 * context and goes only to that section's handler. A RefreshAmounts response goes to every
 * registered handler. Neither response is handled until initialize has registered both handlers.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client;

import java.util.HashMap;
import java.util.Map;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers.StimateIntermediateResponseHandlers;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.BeforeExecuteWorkplaceToolItemEvent;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.BaseModule;
import ru.ralvotec.common.shared.util.Lists;

@EntryPoint
public class PayrollClientModule extends BaseModule {

	/**
	 * Context-data key that carries the section name. ActivateRangeHandler reads it back to find
	 * the section's handler.
	 */
	public static final String PAYROLL_SECTION_NAME_KEY = "payrollViewId";

	/**
	 * Contract a payroll section implements. getAdditionalRequestParameters gets the button name
	 * (fourth path segment) and may return null or an empty map to add nothing.
	 */
	public interface ToolItemHandler {

		Map<String, StimateIntermediateResponseParameter> getAdditionalRequestParameters(String name);

		void handleActivateRange(Map<String, StimateIntermediateResponseParameter> params);

		void handleRefreshAmounts();

	}

	private static final class ActivateRangeHandler implements StimateIntermadiateResponseHandler {

		private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("salary", "ActivateRange");

		@Override
		public StimateIntermediateResponseHandlerKey getKey() {
			return KEY;
		}

		@Override
		public void handle(String dispatchSessionId, StimateIntermediateResponse intermediateResponse,
			StimateIntermediateResponseHandlerCallback callback) {
			HashMap<String, String> data = intermediateResponse.getContext().getData();
			// When the response has no context data, neither the handler nor the callback is
			// called.
			if (data != null) {
				String key = data.get(PAYROLL_SECTION_NAME_KEY);
				// If no handler is registered under the key, for example after
				// unregisterToolItemHandler, the response is still completed with EMPTY.
				if (map.containsKey(key)) {
					map.get(key).handleActivateRange(intermediateResponse.getParams());
				}
				callback.onComplete(StimateIntermediateResponseParameter.EMPTY);
			}
		}

	}

	private static final class RefreshAmountsHandler implements StimateIntermadiateResponseHandler {

		private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("salary",
			"RefreshAmounts");

		@Override
		public StimateIntermediateResponseHandlerKey getKey() {
			return KEY;
		}

		@Override
		public void handle(String dispatchSessionId, StimateIntermediateResponse intermediateResponse,
			StimateIntermediateResponseHandlerCallback callback) {
			// Broadcast: every registered section refreshes, whichever section's button started
			// the request.
			map.forEach((key, handler) -> handler.handleRefreshAmounts());
			callback.onComplete(StimateIntermediateResponseParameter.EMPTY);
		}

	}

	/**
	 * Static, so registrations are shared by the whole client. Registering twice under one key
	 * replaces the earlier handler.
	 */
	private static final Map<String, ToolItemHandler> map = new HashMap<>(0);

	public static void registerToolItemHandler(String key, ToolItemHandler action) {
		map.put(key, action);
	}

	public static void unregisterToolItemHandler(String key) {
		map.remove(key);
	}

	@Override
	public String getId() {
		return "stimate.salary.payroll";
	}

	@Override
	public void initialize() {

		StimateIntermediateResponseHandlers.register(new RefreshAmountsHandler());
		StimateIntermediateResponseHandlers.register(new ActivateRangeHandler());

		Application.addHandler(BeforeExecuteWorkplaceToolItemEvent.TYPE, e -> {
			if (e.getToolItemMetadata().getPath() == null) {
				return;
			}
			// путь кнопки разделён обратной косой чертой: [2] - раздел, [3] - кнопка
			String[] splitPath = e.getToolItemMetadata().getPath().split("\\\\");
			// For example, "a\b\Sec\Btn" splits into four parts, giving section "Sec" and button
			// "Btn". Paths with fewer than four segments are ignored.
			if (splitPath.length < 4) {
				return;
			}
			String sectionName = splitPath[2];
			String buttonName = splitPath[3];

			if (map.containsKey(sectionName)) {
				Map<String, StimateIntermediateResponseParameter> additionalParams = map.get(sectionName)
					.getAdditionalRequestParameters(buttonName);
				if (!Lists.isNullOrEmpty(additionalParams)) {
					e.getAdditionalParams().putAll(additionalParams);
				}
				// The section name is stored even when no extra parameters came back, so a later
				// ActivateRange response can still reach this section.
				e.getContextData().put(PAYROLL_SECTION_NAME_KEY, sectionName);
			}
		});

	}

}
