/*
 * Runs DechiferDataHandler with a Serial parameter and an Xml map that has a NAME but no CONTENT.
 * It then checks the parameter the handler resumes with.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;

/**
 * A decrypt request whose Xml map carries no CONTENT resumes the server call with the empty-xml
 * error.
 */
class DechiferDataHandlerTest {

	@Test
	void xmlWithoutContentResumesWithEmptyXmlError() {
		Map<String, StimateIntermediateResponseParameter> params = new HashMap<>();
		params.put("Serial", new StimateIntermediateResponseParameter("01"));
		params.put("Xml", new StimateIntermediateResponseParameter(
				Collections.singletonMap("NAME", new StimateIntermediateResponseParameter("doc.xml"))));
		StimateIntermediateResponse response = new StimateIntermediateResponse();
		response.setParams(params);
		// A one-element array lets the anonymous callback hand the result out, because a captured
		// local variable cannot be reassigned. The assertion right after handle needs onComplete
		// to have been called synchronously.
		StimateIntermediateResponseParameter[] resumed = new StimateIntermediateResponseParameter[1];

		new DechiferDataHandler().handle("1", response, new StimateIntermediateResponseHandlerCallback() {
			@Override
			public void onComplete(StimateIntermediateResponseParameter result) {
				resumed[0] = result;
			}

			@Override
			public void onFailure(Throwable caught) {
			}
		});

		// If the handler called onFailure instead, resumed[0] would still be null and this line
		// would fail with a NullPointerException rather than an assertion message.
		assertEquals("Error: empty xml.", resumed[0].asString("Error"));
	}
}
