/*
 * Identifies an intermediate response handler by module and token, matching them without regard to
 * case so that lookups in hash-based collections find a handler whatever case the server uses.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;

/**
 * Key of an intermediate response handler: module and token of the server message. Compared without
 * regard to case, as the server names the same module in different cases ("ABLUtils", "ablutils").
 */
public class StimateIntermediateResponseHandlerKey {
	private final String module;
	private final String token;

	public StimateIntermediateResponseHandlerKey(String module, String token) {
		this.module = module;
		this.token = token;
	}

	public StimateIntermediateResponseHandlerKey(StimateIntermediateResponse intermediateResponse) {
		// Reads both parts from the response, which must not be null.
		this(intermediateResponse.getModule(), intermediateResponse.getToken());
	}

	public String getModule() {
		return module;
	}

	public String getToken() {
		return token;
	}

	private static String normalize(String s) {
		return s == null ? null : s.toLowerCase();
	}

	@Override
	public int hashCode() {
		// Hashing the lower-cased parts keeps hashCode consistent with the case-insensitive
		// equals: ("ABLUtils", "T1") and ("ablutils", "t1") both hash "ablutils" and "t1".
		String m = normalize(module);
		String t = normalize(token);
		return 31 * (m == null ? 0 : m.hashCode()) + (t == null ? 0 : t.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof StimateIntermediateResponseHandlerKey))
			return false;
		StimateIntermediateResponseHandlerKey other = (StimateIntermediateResponseHandlerKey) obj;
		return equalsIgnoreCase(module, other.module) && equalsIgnoreCase(token, other.token);
	}

	private static boolean equalsIgnoreCase(String a, String b) {
		// A null part equals only another null part.
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	@Override
	public String toString() {
		return "[module=" + module + ", token=" + token + "]";
	}
}
