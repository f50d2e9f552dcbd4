/*
 * JPA entity that extends the base user authentication details with rows in
 * stimate_user_authn_details and discriminator "stimate". It adds an embedded config key, the
 * stimate user id, and default and last used workplace names. equals and hashCode use only config
 * and stimateUserId, not id, so two rows sharing that pair count as equal. Two new objects with
 * both values null are also equal.
 */
package ru.ralvotec.abi.modules.stimate.security.model;

import com.google.common.base.Objects;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Table;

import ru.ralvotec.abi.modules.security.model.UserAuthnDetailsEntity;

@Entity
@Table(name = "stimate_user_authn_details")
@DiscriminatorValue(value = "stimate")
public class StimateUserAuthnDetailsEntity extends UserAuthnDetailsEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * The fields of StimateConfigKey are mapped as columns in this entity's own table rather than
	 * in a separate one.
	 */
	@Embedded
	private StimateConfigKey config;

	@Column(name = "stimate_user_id")
	private Integer stimateUserId;
	@Column(name = "default_workplace")
	private String defaultWorkplace;

	@Column(name = "last_used_workplace")
	private String lastUsedWorkplace;

	/**
	 * JPA needs this no-argument constructor to create instances when loading rows.
	 */
	public StimateUserAuthnDetailsEntity() {
	}

	public StimateConfigKey getConfig() {
		return config;
	}

	public void setConfig(StimateConfigKey config) {
		this.config = config;
	}

	public Integer getStimateUserId() {
		return stimateUserId;
	}

	public void setStimateUserId(Integer stimateUserId) {
		this.stimateUserId = stimateUserId;
	}

	public String getDefaultWorkplace() {
		return defaultWorkplace;
	}

	public void setDefaultWorkplace(String defaultWorkplace) {
		this.defaultWorkplace = defaultWorkplace;
	}

	public String getLastUsedWorkplace() {
		return lastUsedWorkplace;
	}

	public void setLastUsedWorkplace(String lastUsedWorkplace) {
		this.lastUsedWorkplace = lastUsedWorkplace;
	}

	@Override
	public int hashCode() {
		// Built from the same two values as equals, so equal objects share a hash. Changing either
		// value after the object is placed in a hash set leaves it under a stale hash.
		return Objects.hashCode(getConfig(), getStimateUserId());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		// The instanceof check also accepts subclasses, and null falls through to false.
		if (!(obj instanceof StimateUserAuthnDetailsEntity))
			return false;

		StimateUserAuthnDetailsEntity other = (StimateUserAuthnDetailsEntity) obj;

		// Objects.equal treats two nulls as equal. For example, two objects with config null and
		// stimateUserId 5 compare equal whatever their ids.
		return Objects.equal(this.getConfig(), other.getConfig()) && Objects.equal(this.getStimateUserId(), other.getStimateUserId());
	}

	@Override
	public String toString() {
		return "StimateUserAuthnDetailsEntity [id=" + id + ", config=" + config + ", stimateUserId=" + stimateUserId + ", defaultWorkplace=" + defaultWorkplace
				+ ", lastUserWorkplace=" + lastUsedWorkplace + "]";
	}

}
