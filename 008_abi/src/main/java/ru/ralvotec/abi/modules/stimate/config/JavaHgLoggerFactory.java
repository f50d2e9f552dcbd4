/*
 * Bridges the Mercurial library's logging into slf4j. Whenever javaHg asks the factory for a
 * logger, getLoggerInstance wraps the slf4j logger of the same class in JavaHgToSlf4jLogger. Every
 * logging call and every level check is then passed to that slf4j logger unchanged, so javaHg
 * output follows the application's slf4j configuration.
 */
package ru.ralvotec.abi.modules.stimate.config;

import com.aragost.javahg.log.Logger;
import com.aragost.javahg.log.LoggerFactory;

/**
 * Создает логгеры для вывода логов сообщений работы с Mercurial, через плагин javaHG в slf4j
 */
public class JavaHgLoggerFactory extends LoggerFactory {
	
	/**
	 * Thin adapter: it holds no state besides the delegate and adds no filtering of its own, so
	 * each level is enabled exactly when slf4j reports it enabled.
	 */
	public static class JavaHgToSlf4jLogger implements Logger {

		private final org.slf4j.Logger delegate;
		
		public JavaHgToSlf4jLogger(org.slf4j.Logger delegate) {
			this.delegate = delegate;
		}

		@Override
		public void debug(String msg) {
			delegate.debug(msg);
		}

		@Override
		public void debug(String msg, Object... args) {
			// The varargs array goes straight to slf4j, which substitutes the arguments into {}
			// placeholders in msg.
			delegate.debug(msg, args);
		}

		@Override
		public void debug(String msg, Throwable thrown) {
			delegate.debug(msg, thrown);
		}

		@Override
		public void info(String msg) {
			delegate.info(msg);
		}

		@Override
		public void info(String msg, Object... args) {
			delegate.info(msg, args);
		}

		@Override
		public void info(String msg, Throwable thrown) {
			delegate.info(msg, thrown);
		}

		@Override
		public void warn(String msg) {
			delegate.warn(msg);
		}

		@Override
		public void warn(String msg, Object... args) {
			delegate.warn(msg, args);
		}

		@Override
		public void warn(String msg, Throwable thrown) {
			delegate.warn(msg, thrown);
		}

		@Override
		public void error(String msg) {
			delegate.error(msg);
		}

		@Override
		public void error(String msg, Object... args) {
			delegate.error(msg, args);
		}

		@Override
		public void error(String msg, Throwable thrown) {
			delegate.error(msg, thrown);
		}

		@Override
		public boolean isInfoEnabled() {
			return delegate.isInfoEnabled();
		}

		@Override
		public boolean isDebugEnabled() {
			return delegate.isDebugEnabled();
		}

		@Override
		public boolean isWarnEnabled() {
			return delegate.isWarnEnabled();
		}

		@Override
		public boolean isErrorEnabled() {
			return delegate.isErrorEnabled();
		}
		
	}
	
	@Override
	protected Logger getLoggerInstance(Class<?> clazz) {
		// A new adapter is built on each call; slf4j names the logger after the class's fully
		// qualified name, so per-package log levels apply to javaHg classes too.
		return new JavaHgToSlf4jLogger(org.slf4j.LoggerFactory.getLogger(clazz));
	}
	
	
}
