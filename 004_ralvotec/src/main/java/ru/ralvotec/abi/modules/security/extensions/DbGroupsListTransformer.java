/*
 * Replaces the given group list with every group stored in the database, each turned into a
 * GroupSummary whose source is "db". The input list is ignored, so none of its contents reach the
 * result.
 */
package ru.ralvotec.abi.modules.security.extensions;

import java.util.List;
import java.util.stream.Collectors;

import ru.ralvotec.abi.modules.security.dao.GroupRepository;
import ru.ralvotec.abi.modules.security.model.GroupEntity;
import ru.ralvotec.abi.modules.security.model.GroupSummary;
import ru.ralvotec.abi.workspace.extensions.ListTransformExtension;

public class DbGroupsListTransformer implements ListTransformExtension<GroupSummary, GroupSummary> {

	private GroupRepository groupsRepository;

	public DbGroupsListTransformer(GroupRepository groupsRepository) {
		this.groupsRepository = groupsRepository;
	}

	@Override
	public List<GroupSummary> transform(List<GroupSummary> list) {
		return groupsRepository.findAll().stream().map(this::toGroupSummary).collect(Collectors.toList());
	}

	/**
	 * The first argument is the id as text, so id 5 gives "5", and the description is passed
	 * second.
	 */
	private GroupSummary toGroupSummary(GroupEntity group) {
		return new GroupSummary(group.getId().toString(), group.getDescription(), "db");
	}

}
