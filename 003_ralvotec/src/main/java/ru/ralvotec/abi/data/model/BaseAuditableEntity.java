package ru.ralvotec.abi.data.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EntityListeners;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.springframework.data.annotation.CreatedBy;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedBy;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

/**
 * Model with audit fields filled by Spring Data JPA auditing (who and when created and last
 * modified; the auditor is the user id) and an owner id set by the application. Columns:
 * created_by, created_timestamp, modified_by, modified_timestamp, owner_id.
 */
@MappedSuperclass
@EntityListeners(AuditingEntityListener.class)
public abstract class BaseAuditableEntity extends BaseModel implements Auditable {

	private static final long serialVersionUID = 1L;

	@CreatedBy
	@Column(name = "created_by", updatable = false)
	private Integer createdBy;

	@CreatedDate
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "created_timestamp", updatable = false)
	private Date createdTimestamp;

	@LastModifiedBy
	@Column(name = "modified_by")
	private Integer modifiedBy;

	@LastModifiedDate
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "modified_timestamp")
	private Date modifiedTimestamp;

	@Column(name = "owner_id")
	private Integer ownerId;

	@Override
	public Integer getCreatedBy() {
		return createdBy;
	}

	@Override
	public Date getCreatedTimestamp() {
		return createdTimestamp;
	}

	@Override
	public Integer getModifiedBy() {
		return modifiedBy;
	}

	@Override
	public Date getModifiedTimestamp() {
		return modifiedTimestamp;
	}

	@Override
	public Integer getOwnerId() {
		return ownerId;
	}

	@Override
	public void setOwnerId(Integer ownerId) {
		this.ownerId = ownerId;
	}
}
