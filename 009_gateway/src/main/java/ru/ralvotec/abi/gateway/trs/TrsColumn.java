/*
 * Serializable mutable bean for one .trs column (name, TrsColumnDataTypes value and int size),
 * each stored by its setter; TrsWriter takes a list of these and a parsed TrsRecordSet returns
 * them.
 */
package ru.ralvotec.abi.gateway.trs;

import java.io.Serializable;

/**
 * Описание столбца набора данных .trs: имя, тип и размер
 */
public class TrsColumn implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private TrsColumnDataTypes dataType;
	private int size;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TrsColumnDataTypes getDataType() {
		return dataType;
	}

	public void setDataType(TrsColumnDataTypes dataType) {
		this.dataType = dataType;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
