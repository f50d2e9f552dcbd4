/*
 * Adds a groups flag to classifier metadata; the annotation sends node mapping through
 * DepartmentsTableMetadataMapper, which sets that flag.
 */
package ru.ralvotec.abi.gateway.departments.model;

import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeMapper;
import ru.ralvotec.abi.gateway.refbook.model.ClassifierMetadata;

@StimlNodeMapper(DepartmentsTableMetadataMapper.class)
public class DepartmentsTableMetadata extends ClassifierMetadata {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays false unless the mapped node has a "Groups" attribute.
	 */
	private boolean groupsEnabled;

	public boolean isGroupsEnabled() {
		return groupsEnabled;
	}

	public void setGroupsEnabled(boolean groupsEnabled) {
		this.groupsEnabled = groupsEnabled;
	}

}
