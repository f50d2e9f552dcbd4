/*
 * Wraps either a JSON or a binary response and routes calls to it. Shared queries such as as(),
 * the error checks, emptiness and toString go to whichever form was given. The JSON-only and
 * binary-only accessors go straight to their own field, which is null for the other form. isJson()
 * and isBinary() report which form is present, and exactly one of them is true for any instance.
 */
package ru.ralvotec.abi.gateway.impl.com;

import com.google.common.base.Preconditions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.impl.com.json.StimateJsonResponse;
import ru.ralvotec.abi.gateway.impl.com.json.StimateJsonResponseReader;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.abi.gateway.impl.com.stiml.StimateBinaryResponse;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseReader;

public class StimateResponse {

	private StimateJsonResponse json;
	private StimateBinaryResponse binary;
	/**
	 * Points to whichever of json or binary is set, so the shared queries need no branching.
	 */
	private AbstractStimateResponse delegate;

	public StimateResponse(StimateJsonResponse json) {
		// Null is rejected, so delegate is never null for the shared queries.
		Preconditions.checkNotNull(json);
		this.json = json;
		delegate = json;
	}

	public StimateResponse(StimateBinaryResponse binary) {
		Preconditions.checkNotNull(binary);
		this.binary = binary;
		delegate = binary;
	}

	/**
	 * A String payload is always wrapped as JSON; a byte array, in the next constructor, is always
	 * wrapped as binary.
	 */
	public StimateResponse(String response) {
		this(new StimateJsonResponse(response));
	}

	public StimateResponse(byte[] response) {
		this(new StimateBinaryResponse(response));
	}

	public <T> T as() {
		return delegate.<T> as();
	}

	public JsonElement asJson() {
		// JSON-only accessors such as this one dereference json directly, so on a binary response
		// they throw NullPointerException. Check isJson() first.
		return json.asJson();
	}

	public Node asNode() {
		// Binary-only: throws NullPointerException when the response was built from JSON.
		return binary.asNode();
	}

	public StimateBinaryResponseReader readBinary() {
		// Goes through asNode(), so it fails the same way on a JSON response.
		return StimateBinaryResponseReader.read(this.asNode());
	}

	public StimateJsonResponseReader readJson(GsonBean gson) {
		// Builds a new reader on every call. On a binary response the reader receives null as its
		// JSON response.
		return new StimateJsonResponseReader(gson, json);
	}

	public StimateIntermediateResponse asIntermediateResponse() {
		return delegate.asIntermediateResponse();
	}

	public JsonElement asJson(String key) {
		return json.asJson(key);
	}

	public JsonObject asJsonObject() {
		return json.asJsonObject();
	}

	public JsonObject asJsonObject(String key) {
		return json.asJsonObject(key);
	}

	public JsonArray asJsonArray(String key) {
		return json.asJsonArray(key);
	}

	public boolean isJson() {
		return json != null;
	}

	public boolean isIntermediateResponse() {
		return delegate.isIntermediateResponse();
	}

	/**
	 * Проверка наличия ошибки
	 */
	public boolean hasError() {
		return delegate.hasError();
	}

	/**
	 * Получение сообщения об ошибке
	 */
	public String getErrorMessage() {
		return delegate.getErrorMessage();
	}

	public Map<String, String> getErrorAttributes() {
 		return delegate.getErrorAttributes();
	}

	public JsonElement getResult() {
		// JSON-only, like the other json accessors.
		return json.getResult();
	}

	public boolean isEmpty() {
		return delegate.isEmpty();
	}

	public boolean isBinary() {
		return binary != null;
	}

	public StimateJsonResponse getJson() {
		return json;
	}

	public StimateBinaryResponse getBinary() {
		return binary;
	}

	@Override
	public String toString() {
		// The text depends on which form was wrapped.
		return delegate.toString();
	}

}
