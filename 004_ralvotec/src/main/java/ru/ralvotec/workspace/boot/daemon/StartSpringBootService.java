/*
 * Entry point that starts the service by passing the command-line arguments to
 * SpringBootService.start.
 */
package ru.ralvotec.workspace.boot.daemon;

public class StartSpringBootService {

	public static void main(String[] args) throws Exception {
		new SpringBootService().start(args);
	}
}
