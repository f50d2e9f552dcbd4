/*
 * Identifies one configuration by both id and name. Two keys are equal only when both fields
 * match, with null equal to null, and the hash code is built from the same two fields. This makes
 * the key usable in hash maps and as a lookup value compared by equals.
 */
package ru.ralvotec.abi.modules.stimate.security.model;

import com.google.common.base.Objects;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of a Stimate configuration (connection file): its id (GUID) and name. Embedded in the entities
 * that are kept per configuration.
 */
@Embeddable
public class StimateConfigKey implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "config_id")
	private String id;

	@Column(name = "config_name")
	private String name;

	public StimateConfigKey() {
	}

	public StimateConfigKey(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public static StimateConfigKey of(String id, String name) {
		return new StimateConfigKey(id, name);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id, name);
	}

	/**
	 * The instanceof check makes a comparison with null or with another type false. Objects.equal
	 * compares the fields so that two null ids or two null names count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (!(obj instanceof StimateConfigKey))
			return false;

		StimateConfigKey other = (StimateConfigKey) obj;

		return Objects.equal(this.id, other.id) && Objects.equal(this.name, other.name);
	}

	@Override
	public String toString() {
		return "StimateConfigKey [id=" + id + ", name=" + name + "]";
	}
}
