/*
 * Holds the test view definitions that subclasses add in `fill`, kept sorted by name. The
 * constructor calls `fill` and then sorts, so `fill` runs before the subclass's own field
 * initializers.
 */
package ru.ralvotec.abi.modules.sandbox.gwt.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Definition of all test/example views
 *
 */
public abstract class TestsDefinition {
	protected List<TestViewDefinition> tests = new ArrayList<>();

	public TestsDefinition() {
		fill();
		Collections.sort(tests,new Comparator<TestViewDefinition>() {

			@Override
			public int compare(TestViewDefinition o1, TestViewDefinition o2) {
				// Case is ignored, so "beta" and "Alpha" sort as Alpha, then beta.
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});
	}

	protected abstract void fill();

	public List<TestViewDefinition> getTests() {
		return tests;
	}
}
