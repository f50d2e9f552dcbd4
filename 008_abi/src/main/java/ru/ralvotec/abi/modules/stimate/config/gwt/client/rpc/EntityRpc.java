/*
 * Synchronous contract of the generic entity service that EntitiesGridRpcAdapter calls through.
 * Every method takes the entity class name first. Together they cover grid metadata, combo-box
 * values, paged filtered reads, preparing and inserting records under a master entity, diff-based
 * updates, deletes and reads by id.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.exception.EntityRpcException;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.grid.EntitiesGridMetadata;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Filter;

@RemoteServiceRelativePath("EntityRpc.rpc")
public interface EntityRpc extends RemoteService {
	EntityRpcAsync Async = GWT.isClient() ? GWT.create(EntityRpc.class) : null;

	EntitiesGridMetadata getGridMetadata(String entityClassName);

	RecordValue[] getComboBoxRecordValues(String entityClassName, Integer columnNumber, String prefix, String searchFilter);

	/**
	 * The only method here that declares a checked exception, so it is the only one whose failure
	 * type is part of the contract.
	 */
	RecordSet getAll(String entityClassName, RecordSetPageInfo pageInfo, Filter filter) throws EntityRpcException;

	RecordSet prepare(String entityClassName, final Filter filter, String masterEntityId);

	/**
	 * asChild is passed through alongside masterEntityId.
	 */
	RecordSet put(String entityClassName, final Filter filter, final String masterEntityId, final boolean asChild, RecordSet template);

	RecordSet update(String entityClassName, String entityId, RecordSet diff);

	void delete(String entityClassName, String[] entityIds);

	RecordSet getByIds(String entityClassName, String[] entityIds);
}
