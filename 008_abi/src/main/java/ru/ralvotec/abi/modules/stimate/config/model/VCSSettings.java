/*
 * Auditable JPA entity in table vcs_settings that ties one configuration, through its embedded
 * StimateConfigKey, to the URL of its remote program repository.
 */
package ru.ralvotec.abi.modules.stimate.config.model;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Table;

import ru.ralvotec.abi.data.model.BaseAuditableEntity;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;

/**
 * Адрес удаленного репозитория программ конфигурации.
 */
@Entity
@Table(name = "vcs_settings")
public class VCSSettings extends BaseAuditableEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Because it is embedded, the key's fields become columns of vcs_settings itself rather than a
	 * join to another table.
	 */
	@Embedded
	private StimateConfigKey config;

	private String url;

	public StimateConfigKey getConfig() {
		return config;
	}

	public void setConfig(StimateConfigKey config) {
		this.config = config;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
