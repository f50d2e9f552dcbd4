/*
 * Decorator over a Jetty Logger: every call goes unchanged to the delegate, except ignore, which
 * becomes a debug call. getLogger wraps the child logger as well, so named sub-loggers keep the
 * same handling.
 */
package ru.ralvotec.abi.stimate.proxy.servlet;

import org.eclipse.jetty.util.log.Logger;

/**
 * Logger of the Stimate proxy servlet: passes everything to the proxy servlet's own logger, and
 * keeps exceptions Jetty ignores at debug level instead of dropping them.
 */
class StimateProxyLogger implements Logger {
	/**
	 * Receives all output; set once in the constructor with no null check, so a null delegate
	 * fails on the first logging call.
	 */
	private final Logger delegate;

	StimateProxyLogger(Logger delegate) {
		this.delegate = delegate;
	}

	@Override
	public String getName() {
		return delegate.getName();
	}

	@Override
	public void warn(String msg, Object... args) {
		delegate.warn(msg, args);
	}

	@Override
	public void warn(Throwable thrown) {
		delegate.warn(thrown);
	}

	@Override
	public void warn(String msg, Throwable thrown) {
		delegate.warn(msg, thrown);
	}

	@Override
	public void info(String msg, Object... args) {
		delegate.info(msg, args);
	}

	@Override
	public void info(Throwable thrown) {
		delegate.info(thrown);
	}

	@Override
	public void info(String msg, Throwable thrown) {
		delegate.info(msg, thrown);
	}

	@Override
	public boolean isDebugEnabled() {
		return delegate.isDebugEnabled();
	}

	@Override
	public void setDebugEnabled(boolean enabled) {
		delegate.setDebugEnabled(enabled);
	}

	@Override
	public void debug(String msg, Object... args) {
		delegate.debug(msg, args);
	}

	@Override
	public void debug(String msg, long value) {
		delegate.debug(msg, value);
	}

	@Override
	public void debug(Throwable thrown) {
		delegate.debug(thrown);
	}

	@Override
	public void debug(String msg, Throwable thrown) {
		delegate.debug(msg, thrown);
	}

	/**
	 * Wraps the child instead of returning it; otherwise ignore calls on the child would go to the
	 * child's own ignore and lose this mapping.
	 */
	@Override
	public Logger getLogger(String name) {
		return new StimateProxyLogger(delegate.getLogger(name));
	}

	/**
	 * Sent to debug(Throwable), so whether the exception appears follows the delegate's debug
	 * setting.
	 */
	@Override
	public void ignore(Throwable ignored) {
		delegate.debug(ignored);
	}
}
