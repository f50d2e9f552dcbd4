/*
 * A REST controller for RoleEntity. Its generic operations are inherited from
 * JpaRepositoryRestImpl through getRepository. It adds one query, findAllStandard, which returns
 * only the roles whose type is RoleType.Standard.
 */
package ru.ralvotec.abi.modules.security.gwt.server.rpc;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.abi.common.gwt.server.rpc.JpaRepositoryRestImpl;
import ru.ralvotec.abi.modules.security.dao.RoleRepository;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.RoleRepositoryRest;
import ru.ralvotec.abi.modules.security.model.RoleEntity;
import ru.ralvotec.abi.modules.security.model.RoleType;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.data.jpa.repositories.SskJpaRepository;

@RestController
public class RoleRepositoryRestImpl extends JpaRepositoryRestImpl<RoleEntity> implements RoleRepositoryRest {
	private RoleRepository repository;

	@Autowired
	public RoleRepositoryRestImpl(RoleRepository repository) {
		this.repository = repository;
	}

	@Override
	public Future<List<RoleEntity>> findAllStandard() {
		// The repository query runs on the server before returning, and Future.of wraps the list
		// that has already been loaded.
		return Future.of(repository.findByRoleType(RoleType.Standard));
	}

	@Override
	protected SskJpaRepository<RoleEntity, Integer> getRepository() {
		return repository;
	}
}
