/*
 * Carries the result of a department-group request: a success flag and the groups as RecordValue
 * pairs, with Lombok-generated accessors.
 */
package ru.ralvotec.abi.gateway.departments.model;

import lombok.Getter;
import lombok.Setter;
import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

@Getter
@Setter
public class DepartmentsGroupsResult extends BaseStimateModel {

	private static final long serialVersionUID = 1L;
	
	private boolean successful;
	
	private RecordValue[] groups;

}
