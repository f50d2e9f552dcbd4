/*
 * Holds the Gson wrapper and the response that every node of one tree shares. getRoot asks the
 * response for its JSON on each call rather than keeping a copy.
 */
package ru.ralvotec.abi.gateway.impl.com.json;

import com.google.gson.JsonElement;

import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;

class StimateJsonResponseObjectContext {
	private final GsonBean gson;
	private final StimateJsonResponse response;

	StimateJsonResponseObjectContext(final GsonBean gson, final StimateJsonResponse response) {
		this.gson = gson;
		this.response = response;
	}

	public GsonBean getGson() {
		return gson;
	}

	public StimateJsonResponse getResponse() {
		return response;
	}

	public JsonElement getRoot() {
		return response.asJson();
	}
}
