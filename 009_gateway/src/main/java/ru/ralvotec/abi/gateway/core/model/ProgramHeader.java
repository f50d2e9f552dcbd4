/*
 * Holds a program's numeric id and name as mutable properties; the default constructor leaves id 0
 * and name null.
 */
package ru.ralvotec.abi.gateway.core.model;

/**
 * The id and name of an ABL program.
 */
public class ProgramHeader extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;

	public ProgramHeader() {
	}

	public ProgramHeader(int id, String name) {
		this.id = id;
		this.name = name;
	}


	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
