/*
 * GWT-RPC servlet that looks up the target service as a Spring bean rather than serving calls
 * itself. processCall reads the interface name from the payload, finds the bean of that type in
 * the web application context or its ancestors, decodes the request and passes it to
 * invokeAndEncodeResponse. That method exposes the request, response and servlet context through
 * RemoteServiceUtil thread locals for the length of the call, invokes through RpcEx, and turns
 * failures into encoded failure responses. Exceptions thrown by the service method first pass
 * through an RpcExceptionHandlersChain bean. onBeforeServiceCall and onAfterServiceCall are empty
 * hooks for subclasses.
 */
package ru.ralvotec.abi.common.gwt.server.spring;

import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RpcTokenException;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.UnexpectedException;
import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamReader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import ru.ralvotec.abi.common.gwt.server.rpc.RpcEx;
import ru.ralvotec.abi.common.gwt.server.rpc.RpcExceptionHandlersChain;

public class RemoteServiceDispatcher extends RemoteServiceServlet {

	private static final long serialVersionUID = 7132243934574518263L;

	private static final Logger log = LoggerFactory.getLogger(RemoteServiceDispatcher.class);

	@Override
	public String processCall(String payload) throws SerializationException {
		// Inherited GWT check that the request carries the permutation header, done before any
		// payload is read.
		checkPermutationStrongName();

		// Declared outside the try so the catch blocks can still encode a failure when decoding
		// never produced a request.
		RPCRequest rpcRequest = null;
		try {
			String serviceIntfName = getInterfaceClassName(payload);

			Object service = getService(serviceIntfName);
			// A null type means the method is not checked against a concrete class; the bean
			// resolved above becomes the call target.
			rpcRequest = RPC.decodeRequest(payload, null, this);
			onAfterRequestDeserialized(rpcRequest);
			return invokeAndEncodeResponse(service, rpcRequest.getMethod(), rpcRequest.getParameters(),
					rpcRequest.getSerializationPolicy(), rpcRequest.getFlags());
		} catch (IncompatibleRemoteServiceException ex) {
			log("An IncompatibleRemoteServiceException was thrown while processing this call.", ex);
			return RPC.encodeResponseForFailedRequest(rpcRequest, ex);
		} catch (RpcTokenException tokenException) {
			log("An RpcTokenException was thrown while processing this call.", tokenException);
			return RPC.encodeResponseForFailedRequest(rpcRequest, tokenException);
		}
	}

	/**
	 * Распаковка данных запроса и извлечение полного имени интерфейса сервиса
	 */
	private String getInterfaceClassName(String payload) throws SerializationException {
		// A separate reader over the context class loader, so reading here consumes nothing that
		// RPC.decodeRequest later parses from the same payload string.
		ServerSerializationStreamReader streamReader = new ServerSerializationStreamReader(Thread.currentThread()
				.getContextClassLoader(), this);
		streamReader.prepareToRead(payload);
		return streamReader.readString();
	}

	protected String invokeAndEncodeResponse(Object target, Method serviceMethod, Object[] args,
			SerializationPolicy serializationPolicy, int flags) throws SerializationException {
		// Set before the call and cleared in the finally block, so a pooled thread never carries
		// one request's objects into the next.
		RemoteServiceUtil.setThreadLocals(getThreadLocalRequest(), getThreadLocalResponse(), getServletContext());
		try {
			log.debug("GWT-RPC Call: target={}, method={}", target, serviceMethod);
			onBeforeServiceCall(target);

			String response = null;
			try {
				response = RpcEx.invokeAndEncodeResponse(target, serviceMethod, args, serializationPolicy, flags);
			} catch (SecurityException | SerializationException | UnexpectedException e) {
				log.error("GWT-RPC Call error", e);
				// вернуть Failure response
				response = RpcEx.encodeResponseForFailure(serviceMethod, e, serializationPolicy, flags);
			} catch (InvocationTargetException e) {
				log.error("GWT-RPC invocation error", e);
				// Unwraps the reflection wrapper so that the handler chain and the client see the
				// exception the service method itself threw.
				Throwable cause = e.getCause();
				cause = handleInvokationException(cause);
				response = RpcEx.encodeResponseForFailure(serviceMethod, cause, serializationPolicy, flags);
			}

			// Reached after success and after an encoded failure alike, because neither catch
			// block rethrows.
			onAfterServiceCall(target);
			return response;
		} finally {
			RemoteServiceUtil.clearThreadLocals();
		}
	}

	protected Object getService(String itfName) throws BeansException {
		try {
			/**
			 * In order to support hierarchical servlet contexts, we must walk
			 * the context tree until we find a context containing all of the
			 * beans whose type is 'serviceIntfName'.
			 *
			 * If no service is found, an exception will be thrown
			 */

			Class<?> serviceIntf = Class.forName(itfName, false, RemoteServiceDispatcher.class.getClassLoader());
			// Only interfaces extending RemoteService are looked up as beans; any other named
			// class is rejected as incompatible.
			if (!serviceIntf.isInterface() || !RemoteService.class.isAssignableFrom(serviceIntf)) {
				throw new IncompatibleRemoteServiceException("Requested interface '" + itfName
						+ "' is not a RemoteService interface");
			}

			// Spring throws here when no bean, or more than one bean, of this type exists in the
			// context hierarchy.
			return BeanFactoryUtils.beanOfTypeIncludingAncestors(getApplicationContext(), serviceIntf);

		} catch (ClassNotFoundException e) {
			throw new IncompatibleRemoteServiceException("Could not locate requested interface '" + itfName
					+ "' in default classloader", e);
		}
	}

	protected void onBeforeServiceCall(Object service) {
	}

	protected void onAfterServiceCall(Object service) {
	}

	@Override
	protected void doUnexpectedFailure(Throwable e) {
		try {
			// Reset discards any buffered output; if the response is already committed, the
			// failure cannot be written and is rethrown wrapped.
			getThreadLocalResponse().reset();
		} catch (IllegalStateException ex) {
			throw new RuntimeException("Unable to report failure", e);
		}
		ServletContext servletContext = getServletContext();

		RemoteServiceUtil.writeResponseForUnexpectedFailure(servletContext, getThreadLocalResponse(), e);
	}

	private Throwable handleInvokationException(Throwable t) {
		// The chain is fetched from the web application context again for each exception thrown by
		// a service.
		RpcExceptionHandlersChain chain = getApplicationContext().getBean(RpcExceptionHandlersChain.class);
		if (chain == null) {
			return t;
		}

		return chain.handle(t);
	}

	private WebApplicationContext getApplicationContext() {
		// Resolves the root web application context registered in this servlet's context, which is
		// then used for both bean lookups.
		return WebApplicationContextUtils.getWebApplicationContext(getServletContext());
	}
}
