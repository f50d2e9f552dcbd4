/*
 * JPA entity stored in table program_lock that records a lock on a program within a configuration,
 * with the locking user, the user's IP, an unlock date and a note. The configuration key, the user
 * and the program are embedded value objects. The user and the program both reuse NamedModel, so
 * attribute overrides give each its own id and name columns. The id and audit fields come from
 * BaseAuditableEntity.
 */
package ru.ralvotec.abi.modules.stimate.programs.model;

import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Table;

import ru.ralvotec.abi.data.model.BaseAuditableEntity;
import ru.ralvotec.abi.data.model.NamedModel;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;

@Entity
@Table(name = "program_lock")
public class ProgramLock extends BaseAuditableEntity {
	private static final long serialVersionUID = 1L;

	@Embedded
	private StimateConfigKey config;

	/**
	 * Without these overrides, stimateUser and program would both map to the same NamedModel id
	 * and name columns.
	 */
	@AttributeOverrides({
			@AttributeOverride(name = "id", column = @Column(name = "stimate_user_id"))
			, @AttributeOverride(name = "name", column = @Column(name = "stimate_user_name"))
	})
	@Embedded
	private NamedModel stimateUser;
	
	@Column(name = "stimate_user_ip")
	private String stimateUserIp;
	
	@AttributeOverrides({
			@AttributeOverride(name = "id", column = @Column(name = "program_id"))
			, @AttributeOverride(name = "name", column = @Column(name = "program_name"))
	})
	@Embedded
	private NamedModel program;

	@Column(name = "unlock_date")
	private Date unlockDate;
	
	private String note;
	
	public ProgramLock() {
	}

	public StimateConfigKey getConfig() {
		return config;
	}

	public void setConfig(StimateConfigKey config) {
		this.config = config;
	}

	public NamedModel getStimateUser() {
		return stimateUser;
	}

	public void setStimateUser(NamedModel stimateUser) {
		this.stimateUser = stimateUser;
	}

	public NamedModel getProgram() {
		return program;
	}

	public void setProgram(NamedModel program) {
		this.program = program;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getStimateUserIp() {
		return stimateUserIp;
	}

	public void setStimateUserIp(String stimateUserIp) {
		this.stimateUserIp = stimateUserIp;
	}

	public Date getUnlockDate() {
		return unlockDate;
	}

	public void setUnlockDate(Date unlockDate) {
		this.unlockDate = unlockDate;
	}
}
