/*
 * Carries the identity of one asynchronous gateway call: a request id, the target interface and
 * method, a dispatch session id, whether the response is ignored, the wire protocol and a free map
 * of strings. equals and hashCode compare every field except the data map. equalsCaller is a
 * narrower match on interface, method and the ignore flag only. sync fills a missing request id
 * from another context, and toString leaves out protocol and data.
 */
package ru.ralvotec.abi.gateway.core.model;

import java.util.HashMap;

import ru.ralvotec.abi.gateway.protocol.StimateProtocols;

public class StimateAsyncCallContext extends BaseStimateModel {

	private static final long serialVersionUID = 1L;

	private String requestId;
	private String gatewayInterface;
	private String gatewayMethod;

	private String  dispatchSessionId;
	private boolean ignoreResponse;
	/**
	 * Defaults to StimateProtocols.Json, so a context built without setProtocol still has a
	 * protocol. setProtocol(null) is accepted, and equals then compares the null by identity.
	 */
	private StimateProtocols protocol = StimateProtocols.Json;

	/**
	 * Starts as an empty map. It is left out of equals, hashCode and toString, so two contexts
	 * that differ only in data are equal. setData can replace it with null.
	 */
	private HashMap<String, String> data = new HashMap<>();

	public String getGatewayInterface() {
		return gatewayInterface;
	}

	public void setGatewayInterface(final String gatewayInterface) {
		this.gatewayInterface = gatewayInterface;
	}

	public String getGatewayMethod() {
		return gatewayMethod;
	}

	public void setGatewayMethod(final String gatewayMethod) {
		this.gatewayMethod = gatewayMethod;
	}

	public boolean isIgnoreResponse() {
		return ignoreResponse;
	}

	public void setIgnoreResponse(final boolean ignoreResponse) {
		this.ignoreResponse = ignoreResponse;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(final String requestId) {
		this.requestId = requestId;
	}

	public String getDispatchSessionId() {
		return dispatchSessionId;
	}

	public void setDispatchSessionId(final String dispatchSessionId) {
		this.dispatchSessionId = dispatchSessionId;
	}

	public StimateProtocols getProtocol() {
		return protocol;
	}

	public void setProtocol(final StimateProtocols protocol) {
		this.protocol = protocol;
	}

	@Override
	public String toString() {
		return "StimateAsyncCallContext [requestId=" + requestId + ", gatewayInterface=" + gatewayInterface + ", gatewayMethod=" + gatewayMethod
				+ ", dispatchSessionId=" + dispatchSessionId + ", ignoreResponse=" + ignoreResponse + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds in the same six fields equals compares, in a fixed order, so equal contexts give
		// equal hashes; a null field adds 0.
		result = prime * result + (dispatchSessionId == null ? 0 : dispatchSessionId.hashCode());
		result = prime * result + (gatewayInterface == null ? 0 : gatewayInterface.hashCode());
		result = prime * result + (gatewayMethod == null ? 0 : gatewayMethod.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (ignoreResponse ? 1231 : 1237);
		result = prime * result + (protocol == null ? 0 : protocol.hashCode());
		result = prime * result + (requestId == null ? 0 : requestId.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final StimateAsyncCallContext other = (StimateAsyncCallContext) obj;
		if (dispatchSessionId == null) {
			if (other.dispatchSessionId != null) {
				return false;
			}
		} else if (!dispatchSessionId.equals(other.dispatchSessionId)) {
			return false;
		}
		if (gatewayInterface == null) {
			if (other.gatewayInterface != null) {
				return false;
			}
		} else if (!gatewayInterface.equals(other.gatewayInterface)) {
			return false;
		}
		if (gatewayMethod == null) {
			if (other.gatewayMethod != null) {
				return false;
			}
		} else if (!gatewayMethod.equals(other.gatewayMethod)) {
			return false;
		}
		if (ignoreResponse != other.ignoreResponse) {
			return false;
		}
		// Enum constants are singletons, so identity comparison is enough here and also handles
		// null on either side.
		if (protocol != other.protocol) {
			return false;
		}
		if (requestId == null) {
			if (other.requestId != null) {
				return false;
			}
		} else if (!requestId.equals(other.requestId)) {
			return false;
		}
		return true;
	}

	/**
	 * Treats two contexts as the same caller when interface, method and ignoreResponse agree,
	 * whatever their request id, dispatch session id, protocol or data. For example, two calls to
	 * the same interface and method with different request ids match here but are unequal under
	 * equals.
	 */
	public boolean equalsCaller(final StimateAsyncCallContext obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// A subclass instance never matches, even with identical fields.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final StimateAsyncCallContext other = obj;
		if (gatewayInterface == null) {
			if (other.gatewayInterface != null) {
				return false;
			}
		} else if (!gatewayInterface.equals(other.gatewayInterface)) {
			return false;
		}
		if (gatewayMethod == null) {
			if (other.gatewayMethod != null) {
				return false;
			}
		} else if (!gatewayMethod.equals(other.gatewayMethod)) {
			return false;
		}
		if (ignoreResponse != other.ignoreResponse) {
			return false;
		}
		return true;
	}

	/**
	 * Copies the request id from the caller context if this context has none.
	 * @param context caller context
	 */
	public void sync(final StimateAsyncCallContext context) {
		// Only a null id is filled and an existing id is kept. context must not be null, or
		// getRequestId throws NullPointerException.
		if (requestId == null) {
			requestId = context.getRequestId();
		}
	}

	public HashMap<String, String> getData() {
		// Returns the live map, so a caller's changes alter this context directly.
		return data;
	}

	public void setData(final HashMap<String, String> data) {
		this.data = data;
	}

}
