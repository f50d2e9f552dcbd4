/*
 * JPA entity for the stimate_scheduler_task table, extending BaseAuditableEntity. The config key
 * is embedded with its own column mapping. The program and the user are both NamedModel
 * embeddings, each stored as an id and a name column in the same row. The fields carry no
 * validation, so settings and description are stored as whatever strings are given.
 */
package ru.ralvotec.abi.modules.stimate.scheduler.model;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Table;

import ru.ralvotec.abi.data.model.BaseAuditableEntity;
import ru.ralvotec.abi.data.model.NamedModel;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;

/**
 * Задание планировщика: ABL-программа, выполняемая по cron-выражению {@link #getSettings()} от
 * имени пользователя Сметы.
 */
@Entity
@Table(name = "stimate_scheduler_task")
public class StimateSchedulerTask extends BaseAuditableEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * No overrides, so its columns come from StimateConfigKey's own mapping.
	 */
	@Embedded
	private StimateConfigKey config;

	private String description;

	/**
	 * NamedModel is embedded twice in this entity. These overrides rename its id and name columns
	 * to program_id and program_name, so the two embeddings do not both claim columns named id and
	 * name.
	 */
	@AttributeOverrides({
			@AttributeOverride(name = "id", column = @Column(name = "program_id"))
			, @AttributeOverride(name = "name", column = @Column(name = "program_name"))
	})
	@Embedded
	private NamedModel program;

	private String settings;

	/**
	 * Same as for program, with stimate_user_id and stimate_user_name. Removing either override
	 * block leaves two fields mapped to the same columns.
	 */
	@AttributeOverrides({
			@AttributeOverride(name = "id", column = @Column(name = "stimate_user_id"))
			, @AttributeOverride(name = "name", column = @Column(name = "stimate_user_name"))
	})
	@Embedded
	private NamedModel stimateUser;

	/**
	 * Primitive, so a task saved without setEnabled is stored as disabled.
	 */
	private boolean enabled;

	public StimateConfigKey getConfig() {
		return config;
	}

	public void setConfig(StimateConfigKey config) {
		this.config = config;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public NamedModel getProgram() {
		return program;
	}

	public void setProgram(NamedModel program) {
		this.program = program;
	}

	public String getSettings() {
		return settings;
	}

	public void setSettings(String settings) {
		this.settings = settings;
	}

	public NamedModel getStimateUser() {
		return stimateUser;
	}

	public void setStimateUser(NamedModel stimateUser) {
		this.stimateUser = stimateUser;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
