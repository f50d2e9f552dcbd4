/*
 * Entry point that stops the service by passing the command-line arguments to
 * SpringBootService.stop.
 */
package ru.ralvotec.workspace.boot.daemon;

public class StopSpringBootService {

	public static void main(String[] args) throws Exception {
		new SpringBootService().stop(args);
	}

}
