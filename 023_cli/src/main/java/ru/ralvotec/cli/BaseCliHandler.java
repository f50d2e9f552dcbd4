/*
 * Base for command handlers: run stores the "quite" option from Params, and then print, println
 * and ask write to standard output only while that flag is off. In quiet mode ask returns an empty
 * Answer, so isEmptyOr accepts it as the default.
 */
package ru.ralvotec.cli;

import com.google.common.base.Strings;

public class BaseCliHandler {

	public static class Answer {

		private final String answer;

		private Answer(String answer) {
			this.answer = answer;
		}

		public String getAnswer() {
			return answer;
		}

		public boolean isEmptyOr(String expected) {
			return (Strings.isNullOrEmpty(answer)) //
					|| expected.equalsIgnoreCase(answer);
		}
	}

	private static final Answer EMPTY_ANSWER = new Answer("");

	private boolean quite;

	public void run(Params params) {
		quite = params.hasOption("quite");
	}

	protected void print(String format, Object... args) {
		if (quite) {
			return;
		}
		System.out.print(String.format(format, args));
	}

	protected void println(String format, Object... args) {
		if (quite) {
			return;
		}
		System.out.println(String.format(format, args));
	}

	protected Answer ask(String question, Object... args) {
		if (quite) {
			return EMPTY_ANSWER;
		}
		print(question, args);
		// Blocks on the shared ConsoleUtils Scanner until one whole line is entered; the line is
		// kept without its terminator.
		return new Answer(ConsoleUtils.in().nextLine());
	}

	protected boolean isQuite() {
		return quite;
	}

	protected void setQuite(boolean quite) {
		this.quite = quite;
	}
}
