/*
 * Named factory for one test view: the name labels it, and `createInstance` builds its widget.
 */
package ru.ralvotec.abi.modules.sandbox.gwt.client;

public abstract class TestViewDefinition {
	private String name;
	
	public TestViewDefinition(String name) {
		super();
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	public abstract Object createInstance();
}
