/*
 * A REST controller for GroupEntity. Its generic repository operations come from
 * JpaRepositoryRestImpl through getRepository. It adds role membership edits on top of these. Each
 * edit loads the group, changes its role collection and saves it within one transaction.
 */
package ru.ralvotec.abi.modules.security.gwt.server.rpc;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.abi.common.gwt.server.rpc.JpaRepositoryRestImpl;
import ru.ralvotec.abi.modules.security.dao.GroupRepository;
import ru.ralvotec.abi.modules.security.dao.RoleRepository;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.GroupRepositoryRest;
import ru.ralvotec.abi.modules.security.model.GroupEntity;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.data.jpa.repositories.SskJpaRepository;

@RestController
public class GroupRepositoryRestImpl extends JpaRepositoryRestImpl<GroupEntity> implements GroupRepositoryRest {

	private GroupRepository repo;
	private RoleRepository roleRepo;

	@Autowired
	public GroupRepositoryRestImpl(GroupRepository repo, RoleRepository roleRepo) {
		this.repo = repo;
		this.roleRepo = roleRepo;
	}

	/**
	 * The base class runs its generic operations against the repository returned here.
	 */
	@Override
	protected SskJpaRepository<GroupEntity, Integer> getRepository() {
		return repo;
	}

	@Override
	@Transactional
	public Future<Void> addRoles(Integer id, List<Integer> ids) {
		GroupEntity group = repo.findOne(id);
		// Ids that match no role are simply not added, because only the roles found by findAll
		// reach the collection.
		roleRepo.findAll(ids).forEach(group.getRoles()::add);
		repo.save(group);
		return Future.empty();
	}

	@Override
	@Transactional
	public Future<Void> removeRoles(Integer id, List<Integer> ids) {
		GroupEntity group = repo.findOne(id);
		// Matching is done by role id. For example, roles {1,2,3} with ids [2,5] leave {1,3}, and
		// id 5 is ignored.
		group.getRoles().removeIf(r -> ids.contains(r.getId()));
		repo.save(group);
		return Future.empty();
	}
}
