/*
 * An in-memory DispatchGatewayClient for tests that records every call and answers from handlers
 * the test has configured. Each call to invoke is stored as the last call and in a running list,
 * and then the handlers are asked in the order buildHandler created them. The first non-null reply
 * is returned, and if no handler replies, invoke returns null. A handler is configured fluently
 * with a module and token, the expected parameters (or any parameters) and, through returnNode,
 * the Node whose serialized bytes it replies with. Both sessions have fixed ids, and resetMock
 * clears the recorded calls but keeps the handlers.
 */
package ru.ralvotec.abi.gateway.impl.test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.util.ReflectionUtils;

import ru.ralvotec.abi.gateway.StimateSession;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClient;
import ru.ralvotec.abi.gateway.impl.com.DispatchSession;
import ru.ralvotec.abi.gateway.impl.http.HttpDispatchGatewayUtils;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeConverters;

public class MockDispatchGatewayClient implements DispatchGatewayClient {
	
	public static class MockDispatchGatewayClientHandlerBuilder {
		
		private String moduleAndToken;
		private Object[] args;
		private Node result;
		private final JsonParser jsonParser = new JsonParser();
		private boolean anyParams;
		
		public MockDispatchGatewayClientHandlerBuilder whenMouleAndToken(String moduleAndToken) {
			this.moduleAndToken = moduleAndToken;
			return this;
		}
		
		public MockDispatchGatewayClientHandlerBuilder andParams(Object... args) {
			this.args = args;
			return this;
		}
		
		public MockDispatchGatewayClientHandlerBuilder anyParams() {
			this.anyParams=true;
			return this;
		}
		
		public void returnNode(Node result) {
			this.result = result;
		}
		
		/**
		 * Replies only to HandleRequest and HandleRequestRaw, whose arguments are module, token
		 * and an optional parameter string. A null reply lets invoke move on to the next handler.
		 */
		private Object handle(String methodName, Object... args) {
			if ("HandleRequest".equals(methodName) || "HandleRequestRaw".equals(methodName)) {
				if (args.length < 2) {
					throw new IllegalArgumentException("Arguments array must contains at least module and token elements");
				}
				String moduleAndToken = args[0] + "~" + args[1];
				// If whenMouleAndToken was never called, the stored value is null, so this
				// comparison fails and the handler never matches.
				if (!moduleAndToken.equalsIgnoreCase(this.moduleAndToken)) {
					return null;
				}
				// The parameter string is a list of key:value pairs without braces, so it is
				// wrapped and parsed leniently. The expected args are flat name/value pairs in the
				// same order. For example, "a:1,b:\"x\"" matches andParams("a","1","b","x"), with
				// the quotes around x stripped before comparison.
				if (!this.anyParams && args.length > 2) {
					JsonReader jsonReader = new JsonReader(new StringReader("{" + args[2] + "}"));
					jsonReader.setLenient(true);
					final JsonObject jsonObject = jsonParser.parse(jsonReader).getAsJsonObject();
					int idx = 0;
					for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
						final String name = entry.getKey();
						// These session and host keys are skipped, so expected args must leave
						// them out.
						if (!"stimateSessionId".equalsIgnoreCase(name) && !"host".equalsIgnoreCase(name)
								&& !"StimWebSrv".equalsIgnoreCase(name)
								) {
							if (this.args == null || this.args.length < idx + 1) {
								return null;
							}
							if (! name.equals(this.args[idx++])) {
								return null;
							}
							JsonElement jsonElement = entry.getValue();
							String value = jsonElement.toString();
							// For an object value, the name is checked but the value is not, and
							// the index moves past the name only.
							if (!jsonElement.isJsonObject() && value != null) {
								if (value.startsWith("\"") && value.endsWith("\"")) {
									value = value.substring(1, value.length() - 1);
								}
								if (this.args.length < idx + 1) {
									return null;
								}
								// Values are unescaped the same way the HTTP gateway does, so
								// tests give expected values in plain form.
								value = HttpDispatchGatewayUtils.unescapeParamValue(value);
								if (! value.equals(this.args[idx++])) {
									return null;
								}
							}
						}
					}
				}
				// The reply is the serialized Node, so callers of invoke receive these bytes.
				return NodeConverters.toBytes(this.result);
			}
			return null;
		}
		
	}
	
	public static class MockDispatchGatewayClientHandlerInvokation {
		private final String methodName;
		private final Object[] args;
		public MockDispatchGatewayClientHandlerInvokation(String methodName, Object[] args) {
			this.methodName = methodName;
			this.args = args;
		}
		public String getMethodName() {
			return methodName;
		}
		public Object[] getArgs() {
			return args;
		}
		@Override
		public String toString() {
			return "MockDispatchGatewayClientHandlerInvokation [methodName=" + methodName + ", args="
					+ Arrays.toString(args) + "]";
		}
	}
	
	protected String lastInvokeMethodName;
	protected Object[] lastInvokeArgs;
	protected List<MockDispatchGatewayClientHandlerInvokation> invokations = new ArrayList<>();
	/**
	 * A fixed session whose id is always "mockedSession", so assertions can rely on it.
	 */
	private DispatchSession dispatchSession = new DispatchSession(){ private static final long serialVersionUID = 1L;
	@Override
	public String getId() {
		return "mockedSession";
	}};
	private StimateSession stimateSession = StimateSession.create();
	
	private List<MockDispatchGatewayClientHandlerBuilder> handlers = new ArrayList<>();
	
	public MockDispatchGatewayClient() {
		// The private id field of StimateSession is written by reflection, giving a predictable
		// "mockedStimateSession" id.
		Field idField = ReflectionUtils.findField(StimateSession.class, "id");
		ReflectionUtils.makeAccessible(idField);
		ReflectionUtils.setField(idField, stimateSession, "mockedStimateSession");
	}

	@Override
	public <T> T invoke(String methodName, Object... args) {
		lastInvokeMethodName = methodName;
		lastInvokeArgs = args;
		invokations.add(new MockDispatchGatewayClientHandlerInvokation(methodName, args));
		// Handlers are tried in creation order, so an earlier handler that matches wins over a
		// later one.
		for (MockDispatchGatewayClientHandlerBuilder handler : handlers) {
			Object result = handler.handle(methodName, args);
			if (result != null) {
				// This cast is unchecked, so a caller that expects a type other than the handler's
				// byte array fails with ClassCastException at its own assignment.
				return (T)result;
			}
		}
		return null;
	}

	@Override
	public void releaseSession() {
	}

	@Override
	public StimateSession getStimateSession() {
		return stimateSession;
	}

	@Override
	public DispatchSession getDispatchSession() {
		return dispatchSession;
	}

	@Override
	public void close() {
	}

	public String getLastInvokeMethodName() {
		return lastInvokeMethodName;
	}
	
	public Object[] getLastInvokeArgs() {
		return lastInvokeArgs;
	}

	/**
	 * The handler is registered before it is configured, so it takes part in matching from this
	 * point on.
	 */
	public MockDispatchGatewayClientHandlerBuilder buildHandler() {
		MockDispatchGatewayClientHandlerBuilder handler = new MockDispatchGatewayClientHandlerBuilder();
		this.handlers.add(handler);
		return handler;
	}
	
	public List<MockDispatchGatewayClientHandlerInvokation> getInvokations() {
		return invokations;
	}
	
	/**
	 * Clears only the recorded calls. The handlers stay registered across resets.
	 */
	public void resetMock() {
		this.invokations.clear();
		this.lastInvokeArgs = null;
		this.lastInvokeMethodName = null;
	}

}
