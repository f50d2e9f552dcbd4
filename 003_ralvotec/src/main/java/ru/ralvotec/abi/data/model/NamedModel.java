package ru.ralvotec.abi.data.model;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;

/**
 * Id and name of an object kept outside this database, embedded into the entities that refer to
 * it (columns "id" and "name" unless overridden). Two are equal when both their id and name are.
 */
@Embeddable
public class NamedModel implements Identified, Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;

	private String name;

	public NamedModel() {
	}

	public NamedModel(Integer id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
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

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		NamedModel other = (NamedModel) o;
		return Objects.equals(id, other.id) && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name);
	}
}
