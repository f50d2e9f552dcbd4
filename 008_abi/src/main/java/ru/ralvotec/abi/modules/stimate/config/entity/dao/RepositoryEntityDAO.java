/*
 * Adapts a generic JPA repository to the EntityDAO calls. Lookups, saves and deletes go straight
 * to the repository, while findByFilter narrows to one master's records only when the repository
 * can do so.
 */
package ru.ralvotec.abi.modules.stimate.config.entity.dao;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.modules.stimate.config.dao.BaseDetailRepository;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Filter;

/**
 * DAO сущности, у которой нет своего DAO, над её JPA-репозиторием; фильтр с мастером читает
 * записи мастера (BaseDetailRepository).
 */
public class RepositoryEntityDAO<T extends Serializable> implements EntityDAO<T> {

	private final BaseJpaRepository<T> repository;

	public RepositoryEntityDAO(BaseJpaRepository<T> repository) {
		this.repository = repository;
	}

	@Override
	public T findOne(Integer id) {
		return repository.findOne(id);
	}

	@Override
	public List<T> findByFilter(RecordSetPageInfo pageInfo, Filter filter) {
		// A filter with a master id falls through to findAll when the repository is not a
		// BaseDetailRepository; pageInfo is not used here.
		if (filter != null && filter.getMasterId() != null && repository instanceof BaseDetailRepository) {
			return ((BaseDetailRepository<T>) repository).findByMasterId(filter.getMasterIdAsInt());
		}
		return repository.findAll();
	}

	@Override
	public T saveItem(T entity) {
		return repository.save(entity);
	}

	@Override
	public void delete(Integer[] ids) {
		repository.delete(ids);
	}

	@Override
	public List<T> findByIds(String[] ids) {
		// Each id string is parsed with Integer.valueOf, so a non-numeric id throws
		// NumberFormatException before the repository is called.
		return repository.findAll(Arrays.stream(ids).map(Integer::valueOf).collect(Collectors.toList()));
	}
}
