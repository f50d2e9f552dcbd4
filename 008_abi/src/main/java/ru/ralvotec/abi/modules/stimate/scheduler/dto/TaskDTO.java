/*
 * Mutable holder with the same fields as the scheduler task entity, plus an id and the run state.
 * It has only getters and setters, with no conversion of its own. Being Serializable, it must hold
 * only serializable values, including the config key and the two named models.
 */
package ru.ralvotec.abi.modules.stimate.scheduler.dto;

import java.io.Serializable;

import ru.ralvotec.abi.data.model.Identified;
import ru.ralvotec.abi.data.model.NamedModel;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;

/**
 * Задание планировщика для экрана "Планировщик". {@link #isActive()} - запущено ли задание
 * сейчас; null, пока состояние не получено.
 */
public class TaskDTO implements Identified, Serializable {
	/**
	 * Fixed at 1; changing it makes forms serialized before the change unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; getId overrides the Identified accessor and returns it as is.
	 */
	private Integer id;
	private StimateConfigKey config;
	private String description;
	private NamedModel program;
	private String settings;
	private NamedModel stimateUser;
	/**
	 * Primitive, so a freshly built DTO is disabled until setEnabled(true).
	 */
	private boolean enabled;
	/**
	 * Boxed, unlike enabled, so "not yet known" can be null instead of false.
	 */
	private Boolean active;

	@Override
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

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

	/**
	 * Returns the Boolean itself, so writing if (dto.isActive()) throws a NullPointerException
	 * while the state is null; Boolean.TRUE.equals(dto.isActive()) treats null as false.
	 */
	public Boolean isActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}
}
