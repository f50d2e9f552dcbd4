/*
 * Implements user administration: listing, reading, creating, updating and deleting workspace
 * users, linking them to external authentication records, setting principal permissions, and
 * changing group and role membership. Repositories hold the persistent state, and
 * SecurityServerExtensions takes part at most steps: it provides details for users without an id,
 * stores links, removes users and builds authentication records. Reads run getUserDetailsInternal
 * under doAsSuperUser. That method maps the entity, computes effective permissions through
 * UserPermissionsEvaluator and lets the extensions extend the result. Several write methods end by
 * re-reading details, so callers receive the stored state.
 */
package ru.ralvotec.abi.modules.security.services.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ralvotec.abi.modules.security.ServerSecurity;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.dao.GroupRepository;
import ru.ralvotec.abi.modules.security.dao.PrincipalRepository;
import ru.ralvotec.abi.modules.security.dao.RoleRepository;
import ru.ralvotec.abi.modules.security.dao.SecuredOperationRepository;
import ru.ralvotec.abi.modules.security.dao.UserAuthnDetailsRepository;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensions;
import ru.ralvotec.abi.modules.security.mappers.UserMappers;
import ru.ralvotec.abi.modules.security.model.AccountCreateRequest;
import ru.ralvotec.abi.modules.security.model.GroupEntity;
import ru.ralvotec.abi.modules.security.model.GroupSummary;
import ru.ralvotec.abi.modules.security.model.PermissionAssociationEntity;
import ru.ralvotec.abi.modules.security.model.PrincipalEntity;
import ru.ralvotec.abi.modules.security.model.RoleEntity;
import ru.ralvotec.abi.modules.security.model.SecuredOperationEntity;
import ru.ralvotec.abi.modules.security.model.UserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.model.UserEntity;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.security.services.SecurityManagerService;
import ru.ralvotec.abi.workspace.extensions.Extensions;
import ru.ralvotec.data.spring.TransactionalReadOnly;

@Service
public class SecurityManagerServiceImpl implements SecurityManagerService {

	private UserRepository userRepository;
	private Extensions extensions;

	private RoleRepository roleRepository;
	private SecuredOperationRepository permissionRepository;

	private GroupRepository groupRepository;
	
	/**
	 * Built by the service itself rather than injected; only calculatePermissions uses it.
	 */
	private final UserPermissionsEvaluator userPermissionsEvaluator = new UserPermissionsEvaluator();

	private PrincipalRepository principalRepo;

	private UserAuthnDetailsRepository userAuthnDetailsRepository;
	
	/**
	 * Leaves every dependency null; only the autowired constructor fills them.
	 */
	protected SecurityManagerServiceImpl() {
	}

	@Autowired
	public SecurityManagerServiceImpl(UserRepository userRepository, Extensions extensions, RoleRepository roleRepository, GroupRepository groupRepository,
			SecuredOperationRepository permissionRepository, PrincipalRepository principalRepo, UserAuthnDetailsRepository userAuthnDetailsRepository) {
		this.userRepository = userRepository;
		this.extensions = extensions;
		this.roleRepository = roleRepository;
		this.groupRepository = groupRepository;
		this.permissionRepository = permissionRepository;
		this.principalRepo = principalRepo;
		this.userAuthnDetailsRepository = userAuthnDetailsRepository;
	}

	@Override
	@TransactionalReadOnly
	public List<UserInfo> getUserInfos() {
		List<UserInfo> users = userRepository.findAll().stream().map(UserMappers::createUserInfo).collect(Collectors.toList());
		// The hidden user is removed before the extension transform, so the extension never
		// receives that repository entry.
		users.removeIf(u -> isHiddenUser(u));
		// The extension may add, drop or change entries; the result is sorted by name, and a null
		// name would throw NullPointerException in the comparator.
		List<UserInfo> result = extensions.group(SecurityServerExtensions.class)
				.transformUsersList(users)
				.stream()
					.sorted(Comparator.comparing(UserInfo::getName))
					.collect(Collectors.toList());
		return result;
	}

	@Override
	@TransactionalReadOnly
	public WorkspaceUserDetails getUserDetails(UserInfo userInfo) {
		// Delegates directly, so both read variants run with superuser rights.
		return getUserDetailsUnsecured(userInfo);
	}

	@Override
	@TransactionalReadOnly
	public WorkspaceUserDetails getUserDetailsUnsecured(UserInfo userInfo) {
		// getUserDetailsInternal runs as superuser, so reading details does not depend on the
		// caller's own permissions.
		return ServerSecurity.get().doAsSuperUser(this::getUserDetailsInternal, userInfo);
	}

	@Override
	public WorkspaceUserDetails updateUserDetails(WorkspaceUserDetails userDetails) {
		return updateUserDetailsUnsecured(userDetails);
	}

	@Transactional
	@Override
	public WorkspaceUserDetails updateUserDetailsUnsecured(WorkspaceUserDetails userDetails) {
		// For an existing user the extension updates its links first; the entity is then updated
		// from the details and flushed at once.
		if (userDetails.getId() != null) {
			// обновить связку
			extensions.group(SecurityServerExtensions.class).updateUserDetails(userDetails);
			// обновить учетную запись
			UserEntity user = userRepository.findOne(userDetails.getId());
			UserMappers.mapToUser(userDetails, user);
			user = userRepository.saveAndFlush(user);
		} else {
			// сначала создать учетную запись, затем сохранить связки расширением
			UserEntity user = new UserEntity();
			user.setName(userDetails.getName());
			// New accounts start enabled.
			user.setEnabled(true);
			// The user is saved before the extension call so the details carry the generated id;
			// otherwise the extension would receive a null id.
			user = userRepository.save(user);
			userDetails.setId( user.getId() );
			extensions.group(SecurityServerExtensions.class).updateUserDetails(userDetails);
		}
		// Re-reads so the result includes stored values and freshly computed permissions.
		return getUserDetailsUnsecured(userDetails);
	}

	@Transactional
	@Override
	public void removeUsers(List<UserInfo> users) {
		// The extension receives every entry, including those without an id.
		extensions.group(SecurityServerExtensions.class).removeUsers(users);
		// Entries without an id are skipped, e.g. users with ids 5 and null delete only user 5.
		List<UserEntity> toRemove = userRepository.findAll(users.stream().filter(u -> u.getId() != null).map(UserInfo::getId).collect(Collectors.toList()));
		for(UserEntity userEntity : toRemove) {
			// Each user's authentication records are deleted before the users themselves.
			userAuthnDetailsRepository.deleteAll(userEntity.getAuthentications());
		}
		userRepository.deleteAll(toRemove);
	}

	/**
	 * Установить право указанному принципалу
	 * @param principalId идентификатор принципала
	 * @param resourceClass класс ресурса, на который устанавливается право (без имени пакета)
	 * @param operation имя операции
	 * @param resourceId идентификатор ресурса, null для глобального права
	 * @param denied признак запрета (отзыва)
	 * @return ссылка право, созданное или измененное право
	 */
	@Transactional
	@Override
	public PermissionAssociationEntity setPrincipalPermission(Integer principalId, String resourceClass, String operation, String resourceId, Boolean denied) {
		PrincipalEntity principal = principalRepo.findOne(principalId);
		PermissionAssociationEntity pae = principal.findPermission(resourceClass, operation, resourceId);
		// An existing permission for the same class, operation and resource only has its denied
		// flag overwritten, so no duplicate is added.
		if(pae != null) {
			pae.setDenied(denied);
		} else {
			// One secured operation is kept per class and operation pair; it is created on first
			// use and reused afterwards.
			SecuredOperationEntity op = permissionRepository.findByResourceClassAndOperation(resourceClass, operation);
			if(op == null) {
				op = new SecuredOperationEntity(resourceClass, operation);
				op = permissionRepository.save(op);
			}
			pae = principal.addPermission(op, denied, resourceId);
		}
		principalRepo.save(principal);
		return pae;
	}

	/**
	 * Удалить все права указанного принципала по запрашиваемой паре ресурс-операция.
	 * @param principalId идентификатор принципала
	 * @param resourceClass класс ресурса, на который устанавливается право (без имени пакета)
	 * @param operation имя операции
	 * @param resourceId идентификатор ресурса, null для глобального права
	 */
	@Transactional
	@Override
	public void revokePrincipalPermission(Integer principalId, String resourceClass, String operation, String resourceId) {
		PrincipalEntity principal = principalRepo.findOne(principalId);
		principal.removePermission(resourceClass, operation, resourceId);
		principalRepo.save(principal);
	}

	@Override
	public List<GroupSummary> getGroups() {
		// Groups come entirely from the extension, starting from an empty list; groupRepository is
		// not consulted.
		return extensions.group(SecurityServerExtensions.class).transformGroupsList(new LinkedList<>());
	}

	@Transactional
	@Override
	public UserInfo linkUser(UserInfo userInfo) {
		// нет пользователя, создадим, запросив данные у расширения
		WorkspaceUserDetails userDetails = getUserDetailsUnsecured(userInfo);
		// When userInfo has no id, the extension-provided details have no id either, so the update
		// step creates a new account and stores its links.
		userDetails = updateUserDetails(userDetails);
		return userDetails;
	}

	@Transactional
	@Override
	public UserInfo unlinkUser(UserInfo userInfo, List<String> types) {
		UserEntity user = userRepository.findOne(userInfo.getId());
		// Selects the user's authentication records whose type is among the requested types.
		List<UserAuthnDetailsEntity> toRemove = user.getAuthentications().stream().filter(a -> {
			return types.contains(a.getType());
		}).collect(Collectors.toList());
		// Records are removed from the entity's collection as well as deleted, so the collection
		// and the stored rows agree.
		user.getAuthentications().removeAll(toRemove);
		userAuthnDetailsRepository.deleteAll(toRemove);
		userRepository.save(user);
		// Ids of the removed types are dropped from userInfo, because getUserDetailsInternal
		// copies ids from it when re-reading.
		types.forEach(userInfo::removeId);
		return getUserDetailsUnsecured(userInfo);
	}

	@Transactional
	@Override
	public UserInfo removeUserAuthns(UserInfo userInfo, List<String> types) {
		Map<String, String> originalUserInfoIds = new HashMap<>();
		// Keeps a copy of the full id map so it can be restored after the extension call.
		originalUserInfoIds.putAll(userInfo.getIds());
		// Narrows userInfo ids to the requested types so the extension removes only those links,
		// e.g. ids {x:1, y:2} with types [x] leave {x:1}.
		userInfo.getIds().keySet().retainAll(types);

		extensions.group(SecurityServerExtensions.class).removeUsers(Arrays.asList(userInfo));
		// Restores the full map before the repository work and the re-read.
		userInfo.setIds(originalUserInfoIds);

		UserEntity user = userRepository.findOne(userInfo.getId());
		List<UserAuthnDetailsEntity> toRemove = user.getAuthentications().stream().filter(a -> {
			return types.contains(a.getType());
		}).collect(Collectors.toList());
		user.getAuthentications().removeAll(toRemove);
		userAuthnDetailsRepository.deleteAll(toRemove);
		userRepository.save(user);
		types.forEach(userInfo::removeId);
		types.forEach(type -> {
			// Keys are collected first so the attribute map is not changed while its entry set is
			// being streamed; a type "x" removes keys such as "x.mail".
			List<String> keys = userInfo.getAttributes().entrySet().stream().filter(p -> p.getKey().startsWith(type+".")).map(Map.Entry::getKey).collect(Collectors.toList());
			keys.forEach(userInfo.getAttributes()::remove);
		});

		return getUserDetailsUnsecured(userInfo);
	}

	@Transactional
	@Override
	public void addUserToGroups(Integer userId, List<Integer> groupIds) {
		UserEntity user = userRepository.findOne(userId);
		List<GroupEntity> groups = groupRepository.findAll(groupIds);
		// There is no explicit save; the loaded entity is managed inside the transaction, so the
		// change is written at commit.
		user.getGroups().addAll(groups);
	}

	@Transactional
	@Override
	public void removeUserFromGroups(Integer userId, List<Integer> ids) {
		UserEntity user = userRepository.getOne(userId);
		// Ids that are not current memberships are ignored.
		user.getGroups().removeIf(e -> ids.contains(e.getId()));
	}

	@Transactional
	@Override
	public void removeUserFromRoles(Integer userId, List<Integer> ids) {
		UserEntity user = userRepository.getOne(userId);
		user.getRoles().removeIf(e -> ids.contains(e.getId()));
	}

	@Transactional
	@Override
	public void addUserToRoles(Integer userId, List<Integer> roleIds) {
		UserEntity user = userRepository.findOne(userId);
		List<RoleEntity> roles = roleRepository.findAll(roleIds);
		user.getRoles().addAll(roles);
	}

	@Override
	@Transactional
	public void assignWorkspaceAccountWithExternalAccount(Integer userId, UserInfo toAssign) {
		UserEntity user = userRepository.findOne(userId);
		// The extension builds authentication records from the external account; each is bound to
		// the user and saved, without setting the enabled flag here.
		List<UserAuthnDetailsEntity> details = extensions.group(SecurityServerExtensions.class).createUserAuthnDetails(toAssign);
		details.stream().forEach(d -> d.setUser(user));
		userAuthnDetailsRepository.saveAll(details);
	}

	@Transactional
	@Override
	public void createAccount(UserInfo creator, AccountCreateRequest account) {
		UserEntity user = new UserEntity();
		user.setEnabled(true);
		user.setName(account.getUsername());
		user.setEmail(account.getEmail());
		// The user is saved first so the authentication records can reference the saved entity.
		UserEntity savedUser = userRepository.save(user);

		List<UserAuthnDetailsEntity> details = new ArrayList<>();
		details.addAll(extensions.group(SecurityServerExtensions.class).createAuthnDetails(account));
		// Records from both the request and the creator's external account are bound to the new
		// user and all enabled.
		details.addAll(extensions.group(SecurityServerExtensions.class).createUserAuthnDetails(creator));
		details.stream().forEach(d -> { d.setUser(savedUser); d.setEnabled(true); });
		userAuthnDetailsRepository.saveAll(details);
	}

	/**
	 * Combines the user's direct permissions, groups and roles in the evaluator; revoked
	 * permissions are removed from the details' set and recorded separately before granted ones
	 * are added.
	 */
	private void calculatePermissions(WorkspaceUserDetails userDetails, UserEntity u) {
		// auto-assignable roles apply to every user in addition to the explicitly assigned ones
		List<RoleEntity> roles = new ArrayList<>(u.getRoles());
		roles.addAll(roleRepository.findByAutoAssignable(true));

		UserPermissionsEvaluator.EvaluationResult evaluationResult = userPermissionsEvaluator.eval(u.getPermissions(), u.getGroups(), roles);
		userDetails.getPermissions().removeAll(evaluationResult.getRevoked());
		userDetails.getPermissions().addAll(evaluationResult.getGranted());
		userDetails.getRevokedPermissions().addAll(evaluationResult.getRevoked());
	}

	private boolean isHiddenUser(UserInfo u) {
		// Only the user with id 1 counts as hidden; a null id would throw NullPointerException.
		return u.getId().equals(1);
	}

	/**
	 * A stored user is mapped from its entity and gets computed permissions; a user without an id
	 * is provided by the extension. Both paths end in extendUserDetails.
	 */
	private WorkspaceUserDetails getUserDetailsInternal(UserInfo userInfo) {
		SecurityServerExtensions securityExtensions = extensions.group(SecurityServerExtensions.class);
		WorkspaceUserDetails userDetails = null;
		if (userInfo.getId() != null) {
			UserEntity user = userRepository.findOne(userInfo.getId());
			userDetails = new WorkspaceUserDetails();
			// Ids and attributes are copied from userInfo before the entity is mapped on top.
			userDetails.setIds(userInfo.getIds());
			userDetails.setAttributes(userInfo.getAttributes());
			UserMappers.mapToUserDetails(user, userDetails);
			calculatePermissions(userDetails, user);
		} else {
			userDetails = securityExtensions.provideUserDetails(userInfo);
		}
		// Reached when the extension provides no details; a minimal object is then built from
		// userInfo alone.
		if (userDetails == null) {
			userDetails = new WorkspaceUserDetails();
			UserMappers.mapToUserDetails(userInfo, userDetails);
		}
		securityExtensions.extendUserDetails(userDetails);
		return userDetails;
	}

}
