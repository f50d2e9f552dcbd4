/*
 * Persistence contract for one entity type: lookup by Integer id, paged filtered search that may
 * throw EntityInstanceNotFoundException, save returning the stored entity, bulk delete by Integer
 * ids and bulk lookup by String ids.
 */
package ru.ralvotec.abi.modules.stimate.config.entity.dao;

import java.io.Serializable;
import java.util.List;

import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.exception.EntityInstanceNotFoundException;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Filter;

public interface EntityDAO<T extends Serializable> {
	T findOne(Integer integer);

	List<T> findByFilter(RecordSetPageInfo pageInfo, Filter filter) throws EntityInstanceNotFoundException;

	T saveItem(T entity);

	void delete(Integer[] ids);

	List<T> findByIds(String[] ids);
}
