/*
 * Shares one Scanner over standard input for all console reads; isNextLineEmptyOr accepts a blank
 * line or a case-insensitive match of the expected text.
 */
package ru.ralvotec.cli;

import com.google.common.base.Strings;

import java.util.Scanner;

public final class ConsoleUtils {

	private static final Scanner in = new Scanner(System.in);

	private ConsoleUtils() {
	}

	public static Scanner in() {
		return in;
	}

	public static boolean isNextLineEmptyOr(String expected) {
		String consoleInput = in().nextLine();
		return (Strings.isNullOrEmpty(consoleInput)) || expected.equalsIgnoreCase(consoleInput);
	}
}
