/*
 * Holds an integer id and a name for the sandbox tables. The no-argument constructor and setters
 * allow serializers to fill it field by field.
 */
package ru.ralvotec.abi.common.sandbox.client.common;

import java.io.Serializable;

/**
 * Тестовая запись с идентификатором и наименованием для таблиц песочницы.
 */
public class TestNamedModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;

	private String name;

	public TestNamedModel() {
	}

	public TestNamedModel(Integer id, String name) {
		this.id = id;
		this.name = name;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
