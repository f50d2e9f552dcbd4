package ru.ralvotec.abi.modules.search.dao;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.modules.search.model.DocumentsProviderStateEntity;

/** JPA repository for DocumentsProvider state. */
public interface DocumentsProviderStateRepository extends BaseJpaRepository<DocumentsProviderStateEntity> {}
