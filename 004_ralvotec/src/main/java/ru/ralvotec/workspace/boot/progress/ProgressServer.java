/*
 * Holds the single embedded Jetty server that serves startup progress through ProgressHandler.
 * start and stop are synchronized on the class and share the static server field.
 */
package ru.ralvotec.workspace.boot.progress;

import org.eclipse.jetty.server.Server;

final class ProgressServer {
	private static Server server;

	private ProgressServer() {
	}

	public synchronized static void start(int port) {
		// Only one server may exist at a time, so a second start before stop throws.
		if (server != null) {
			throw new IllegalStateException("Progress server already started");
		}
		server = new Server(port);
		server.setHandler(new ProgressHandler());
		try {
			server.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// First progress event, sent once the server is up.
		SpringBootProgress.subject().onNext("_jvm");
	}

	public synchronized static void stop() {
		// Completes the stream even when no server is running, for example when a failure follows
		// an earlier stop.
		SpringBootProgress.subject().onCompleted();
		try {
			if (server != null) {
				server.stop();
				server = null;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
