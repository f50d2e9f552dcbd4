package ru.ralvotec.abi.modules.stimate.security.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import ru.ralvotec.abi.data.model.BaseAuditableEntity;

/**
 * A Stimate user that is not in the connection file (shared or PFR login): only its name is kept, the
 * generated id stands for the Stimate user id.
 */
@Entity
@Table(name = "stimate_shared_user")
public class StimateSharedUserEntity extends BaseAuditableEntity {
	private static final long serialVersionUID = 1L;

	@Column(name = "username", unique = true, nullable = false)
	private String username;

	public StimateSharedUserEntity() {
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String toString() {
		return "StimateSharedUserEntity [id=" + getId() + ", username=" + username + "]";
	}
}
