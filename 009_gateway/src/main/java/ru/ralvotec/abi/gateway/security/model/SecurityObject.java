/*
 * Read-only description of a rights object type as five strings: base, index, info, module and
 * name. Index is text, not a number, and nothing here assigns any field.
 */
package ru.ralvotec.abi.gateway.security.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * An object type the rights are given on.
 */
public class SecurityObject extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String base;
	private String index;
	private String info;
	private String module;
	private String name;

	public String getBase() {
		return base;
	}

	public String getIndex() {
		return index;
	}

	public String getInfo() {
		return info;
	}

	public String getModule() {
		return module;
	}

	public String getName() {
		return name;
	}
}
