/*
 * Wires a startup progress display into a SpringApplication. install starts a progress server on
 * the configured port, adds ProgressConfig so that bean-level events are published, and registers
 * listeners for the environment-prepared and failed events. Every event is a string pushed into
 * one static ReplaySubject, and ProgressServer.stop completes that subject.
 */
package ru.ralvotec.workspace.boot.progress;

import java.util.HashSet;
import java.util.Set;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.boot.context.event.ApplicationFailedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.Environment;

import ru.ralvotec.common.spring.SpringUtils;
import ru.ralvotec.workspace.boot.env.SpringBootPropertiesLoader;

import rx.subjects.ReplaySubject;
import rx.subjects.Subject;

public final class SpringBootProgress {

	private static final Subject<String, String> subject;

	static {
		// A ReplaySubject keeps every event, so a subscriber that joins partway through startup
		// still receives the full history.
		subject = ReplaySubject.create();
	}

	private SpringBootProgress() {

	}

	public static void install(SpringApplication app) {

		// Under the "eclipse" profile nothing is installed: no server starts, and the progress
		// post-processors and listeners are not added.
		if (!checkEnabled()) {
			return;
		}

		SpringBootPropertiesLoader propertiesLoader = new SpringBootPropertiesLoader();
		Environment env = propertiesLoader.load();

		// create the ProgressServer
		Integer port = Integer.valueOf(env.getProperty("server.port", "8080"));
		// Binds to server.port, or 8080 when it is unset; Integer.valueOf throws
		// NumberFormatException for a non-numeric value.
		ProgressServer.start(port);

		// add ProgressConfig to the sources registered so far
		Set<String> sources = new HashSet<>(app.getSources());
		// Added by class name; copying into a HashSet drops duplicate sources and does not keep
		// their order.
		sources.add(ProgressConfig.class.getName());
		app.setSources(sources);

		// add the ApplicationListener
		app.addListeners(new ApplicationListener<ApplicationEnvironmentPreparedEvent>() {
			@Override
			public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
				// Marks that the application's environment has been prepared.
				SpringBootProgress.subject.onNext("_springBootApp");
			}
		});

		// add the ApplicationListener (failed)
		app.addListeners(new ApplicationListener<ApplicationFailedEvent>() {
			@Override
			public void onApplicationEvent(ApplicationFailedEvent event) {
				// On a failed startup the server is stopped and the progress stream is completed,
				// so the page is not left waiting.
				ProgressServer.stop();
			}
		});
	}

	public static Subject<String, String> subject() {
		return subject;
	}

	/**
	 * Avoids running progress bar for specific profiles (like "eclipse").
	 * 
	 * @return true if progress bar should be started
	 */
	private static boolean checkEnabled() {
		return !SpringUtils.acceptsProfiles("eclipse");
	}

}
