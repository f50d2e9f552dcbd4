/*
 * Collects existing workspace accounts that could be linked to an external account described by a
 * WorkspaceUserDetails. Details that are already attached or that carry an id are rejected.
 * Matches found by name and by e-mail in the user repository, plus SecurityServerExtensions
 * candidates in extended mode, go into one set ordered by id, so an account found by several
 * lookups appears once. The result is returned as a list in id order. The extendedMode flag is set
 * through its setter after construction and changes how names are matched.
 */
package ru.ralvotec.abi.modules.security.services.impl;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;

import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensions;
import ru.ralvotec.abi.modules.security.mappers.UserMappers;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.security.services.UserAccountFinder;
import ru.ralvotec.abi.workspace.extensions.Extensions;
import ru.ralvotec.data.spring.TransactionalReadOnly;

public class DefaultUserAccountFinder implements UserAccountFinder {

	private UserRepository userRepository;
	private Extensions extensions;
	
	/**
	 * False unless the setter is called; when true, names match as substrings and extension
	 * candidates are added.
	 */
	private boolean extendedMode;
	
	@Autowired
	public DefaultUserAccountFinder(UserRepository userRepository, Extensions extensions) {
		this.userRepository = userRepository;
		this.extensions = extensions;
	}	
	
	@Override
	@TransactionalReadOnly
	public List<UserInfo> find(WorkspaceUserDetails details) {
		// Only an external account qualifies, meaning one that is neither attached nor has a
		// workspace id.
		if(details.isAttached() || details.getId() != null) {
			throw new IllegalArgumentException("Поиск учетных записей-кандидатов на связывание возможен только для внешних учетных записей");
		}
		// The comparator compares ids, so a user found by both name and e-mail is kept once; a
		// UserInfo with a null id makes compareTo throw NullPointerException.
		Set<UserInfo> result = new TreeSet<>((o1, o2) -> o1.getId().compareTo(o2.getId()));
		if(extendedMode) {
			if(!Strings.isNullOrEmpty(details.getName())) {
				// The name is wrapped in '%' on both sides, e.g. "ivan" is passed as "%ivan%".
				userRepository.findLike("%" + details.getName() + "%").stream().map(UserMappers::createUserInfo).forEach(result::add);
			}
			if(!Strings.isNullOrEmpty(details.getEmail())) {
				userRepository.findByEmailIgnoreCase(details.getEmail()).stream().map(UserMappers::createUserInfo).forEach(result::add);
			}
			// The extension returns a collection of collections, which is flattened; it is called
			// even when name and e-mail are both empty.
			extensions.group(SecurityServerExtensions.class).findAssignmentCandidates(details).stream().flatMap(Collection::stream).forEach(result::add);
		} else {
			if(!Strings.isNullOrEmpty(details.getName())) {
				// Outside extended mode the name is passed as is, with no '%' added.
				userRepository.findByNameIgnoreCase(details.getName()).stream().map(UserMappers::createUserInfo).forEach(result::add);
			}
			if(!Strings.isNullOrEmpty(details.getEmail())) {
				userRepository.findByEmailIgnoreCase(details.getEmail()).stream().map(UserMappers::createUserInfo).forEach(result::add);
			}
		}
		return new ArrayList<>(result);
	}

	public boolean isExtendedMode() {
		return extendedMode;
	}

	public void setExtendedMode(boolean extendedMode) {
		this.extendedMode = extendedMode;
	}

}
