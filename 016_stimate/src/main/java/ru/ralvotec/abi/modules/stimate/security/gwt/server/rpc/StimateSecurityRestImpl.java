/*
 * Serves the StimateSecurityRest calls. These cover groups, organizations and workplaces of the
 * current configuration, the security-object tree, per-user rights, certificate and user-name
 * validation, and re-login when a user switches workplace or organization. Most methods read the
 * configuration name from the Stimate user context on each call and pass it to
 * ConnectionConfigGateway. Record data moves as RpcRequest commands through StimateCommonGateway
 * or TableGateway: usually a GetKeys call whose key string feeds a GetRecords on the same request
 * object. Both switch methods follow one order: log out, update the session's authentication
 * details, log in again, then refresh remember-me cookies and the stored last-used workplace in a
 * transaction.
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.server.rpc;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.abi.common.gwt.client.validation.ConstraintViolation;
import ru.ralvotec.abi.common.gwt.client.validation.ValidationResult;
import ru.ralvotec.abi.gateway.common.StimateCommonGateway;
import ru.ralvotec.abi.gateway.common.TableGateway;
import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.connection.model.ConnectionOrganization;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.security.SecurityGateway;
import ru.ralvotec.abi.gateway.security.model.AuthenticationResult;
import ru.ralvotec.abi.gateway.security.model.SecurityObject;
import ru.ralvotec.abi.gateway.security.model.User;
import ru.ralvotec.abi.gateway.shared.StimateResponseErrorException;
import ru.ralvotec.abi.modules.security.certificate.dao.CertificateUserAuthnDetailsRepository;
import ru.ralvotec.abi.modules.security.certificate.model.CertificateUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.certificate.util.CryptoUtils;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.model.UserEntity;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.modules.security.services.WorkspaceRememberMeService;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetails;
import ru.ralvotec.abi.modules.stimate.security.dao.StimateUserDetailsRepository;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.dto.UserConfigDTO;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.dto.UserOrganizationsConfigDTO;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.rpc.StimateSecurityRest;
import ru.ralvotec.abi.modules.stimate.security.model.SecurityObjectTreeItem;
import ru.ralvotec.abi.modules.stimate.security.model.SecurityObjectType;
import ru.ralvotec.abi.modules.stimate.security.model.StimateUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.stimate.security.services.StimateSecurityService;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.common.shared.util.SafeUtils;

/**
 * Spring REST controller. The injected request and response are used only by changeWorkplace and
 * changeOrganization, for the remote address, the User-Agent header and the remember-me cookies.
 */
@RestController
public class StimateSecurityRestImpl implements StimateSecurityRest {

	/**
	 * Security-object index strings whose objects appear as modules at the root of the tree. The
	 * same three numbers are the accepted base values in isSecurityObectClass.
	 */
	private static final Set<String> WHITELISTED_SECCURITY_MODULES = Sets.newHashSet(Integer.toString(2200), Integer.toString(2280), Integer.toString(6500));

	private final ConnectionConfigGateway configGateway;
	private final ServerSecurityService securityService;
	private final TableGateway tableGateway;
	private final StimateCommonGateway commonGateway;
	private final SecurityGateway securityGateway;
	private final HttpServletRequest request;
	private final HttpServletResponse response;

	/**
	 * Optional bean, so it may be null. Both switch methods check for null before updating
	 * cookies.
	 */
	@Autowired(required = false)
	private WorkspaceRememberMeService rememberMeService;
	private final StimateSecurityService stimateSecurityService;

	/**
	 * Used by the switch methods to store the last-used workplace. The certificate methods use the
	 * field-injected stimateUserDetailsRepository below, which has the same type.
	 */
	private final StimateUserDetailsRepository userDetailsRepository;

	/**
	 * Runs the session-details lookup and the cookie and last-workplace update inside
	 * transactions.
	 */
	private final TransactionTemplate tx;

	@Autowired
	private CertificateUserAuthnDetailsRepository certificateAuthDetailsRepository;

	@Autowired
	private StimateUserDetailsRepository stimateUserDetailsRepository;

	@Autowired
	public StimateSecurityRestImpl(
			ConnectionConfigGateway configGateway,
			ServerSecurityService securityService,
			TableGateway tableGateway,
			StimateCommonGateway commonGateway,
			SecurityGateway securityGateway,
			HttpServletRequest request,
			HttpServletResponse response,
			StimateSecurityService stimateSecurityService,
			StimateUserDetailsRepository userDetailsRepository,
			TransactionTemplate tx
			) {
		super();
		this.configGateway = configGateway;
		this.securityService = securityService;
		this.tableGateway = tableGateway;
		this.commonGateway = commonGateway;
		this.securityGateway = securityGateway;
		this.request = request;
		this.response = response;
		this.stimateSecurityService = stimateSecurityService;
		this.userDetailsRepository = userDetailsRepository;
		this.tx = tx;
	}

	/**
	 * Groups are the ConnectionUser entries flagged as groups. Each becomes a RecordValue of the
	 * id as a string and the russName as text.
	 */
	@Override
	public Future<List<RecordValue>> getGroups() {
		List<RecordValue> stimateGroups =
		configGateway.getUsers(getConfigName()).stream()
				.filter(ConnectionUser::isGroup)
				.map(u -> new RecordValue(Integer.toString(u.getId()), u.getRussName()))
				.collect(Collectors.toList());
		return Future.of(stimateGroups);
	}

	/**
	 * Reloads all groups from the gateway, then keeps those whose text contains the filter,
	 * ignoring case. A null or empty filter keeps all of them; for example, "adm" matches
	 * "Admins".
	 */
	@Override
	public Future<List<RecordValue>> getGroups(String filter) {
		List<RecordValue> list =
				getGroups().get()
				.stream().filter(e -> filter == null || e.getText().toLowerCase().contains(filter.toLowerCase())).collect(Collectors.toList());
		return Future.of(list);
	}

	@Override
	public Future<RecordValue> saveGroup(@RequestBody RecordValue group) {
		String configName = getConfigName();
		List<ConnectionUser> stimateGroups = configGateway.getUsers(configName);
		// A null id means the group is new.
		if (group.getId() == null) {
			ConnectionUser stimateGroup = new ConnectionUser();
			// Rights value 4 is set only when the group is created; an update changes only the
			// name.
			stimateGroup.setRights(4);
			stimateGroup.setRussName(group.getText());
			configGateway.addUser(configName, stimateGroup);
			// The id is read from the same object after addUser, so the response carries whatever
			// id that object then holds.
			group.setId(Integer.toString(stimateGroup.getId()));
		} else {
			// Finds the group by its parsed id. get() throws NoSuchElementException when no user
			// has that id.
			ConnectionUser stimateGroup = stimateGroups.stream().filter(u -> u.getId() == SafeUtils.toInteger(group.getId())).findFirst().get();
			stimateGroup.setRussName(group.getText());
			configGateway.updateUser(configName, stimateGroup);
		}
		return Future.of(group);
	}

	@Override
	public Future<Void> deleteGroup(int id) {
		configGateway.removeUser(getConfigName(), id);
		return Future.empty();
	}

	@Override
	public Future<Integer> deleteGroups(List<Integer> ids) {
		// Removes the groups one at a time. The returned count is the size of the input list, so a
		// duplicate id is counted twice.
		for(Integer id: ids) {
			configGateway.removeUser(getConfigName(), id);
		}
		return Future.of(ids.size());
	}

	@Override
	public Future<List<ConnectionOrganization>> getOrganizations() {
		return Future.of(configGateway.getOrganizations(getConfigName()));
	}

	@Override
	public Future<List<ConnectionOrganization>> getOrganizations(String filter) {
		List<ConnectionOrganization> list =
				getOrganizations().get()
				.stream().filter(e -> filter == null || e.getName().toLowerCase().contains(filter.toLowerCase())).collect(Collectors.toList());
		return Future.of(list);
	}

	@Override
	public Future<ConnectionOrganization> saveOrganization(@RequestBody ConnectionOrganization organization) {
		// An id of -1 marks a new organization. The object returned by addOrganization replaces
		// the argument, so the caller receives the gateway's version.
		if (organization.getId() == -1) {
			organization = configGateway.addOrganization(getConfigName(), organization);
		} else {
			configGateway.updateOrganization(getConfigName(), organization);
		}
		return Future.of(organization);
	}

	@Override
	public Future<Void> deleteOrganization(int id) {
		configGateway.removeOrganization(getConfigName(), id);
		return Future.empty();
	}

	@Override
	public Future<Integer> deleteOrganizations(List<Integer> ids) {
		for (Integer id : ids) {
			configGateway.removeOrganization(getConfigName(), id);
		}
		return Future.of(ids.size());
	}

	@Override
	public Future<List<RecordValue>> getWorkplaces() {
		// Step one asks for the keys of ObjType 24047 records. setCommand then swaps in GetRecords
		// on the same request, so the ObjType parameter is kept.
		RpcRequest rpcRequest = new RpcRequest("config", "HandleRecords");
		rpcRequest.setCommand(new RpcCommand("GetKeys"));
		rpcRequest.addParameter("ObjType", 24047);
		String keys = commonGateway.sendCommandReturnStringFromAttribute(rpcRequest, "result", "keys");

		rpcRequest.setCommand(new RpcCommand("GetRecords"));
		rpcRequest.getCommand().addContent("keys", keys);
		RecordSet rs = commonGateway.sendCommandsWithResult(RecordSet.class, Arrays.asList(rpcRequest), "RecordSet");
		// In each record, value 0 becomes the id and value 1 becomes the name.
		List<RecordValue> workplaces = Stream.of(rs.getRecords())
				.map(r -> new RecordValue(r.getData()[0].getText(), r.getData()[1].getText()))
				.collect(Collectors.toList());
		return Future.of(workplaces);
	}

	@Override
	public Future<RecordValue> createWorkplace(@RequestBody RecordValue workplace) {
		// Creates the record in two round trips. CreateRecord returns a record whose first value
		// text is the new key; PostRecord then sends that key with the workplace name.
		RpcRequest rpcRequest = new RpcRequest("config", "HandleRecords");
		rpcRequest.setCommand(new RpcCommand("CreateRecord"));
		rpcRequest.addParameter("ObjType", 24047);
		RecordSet rs = commonGateway.sendCommandsWithResult(RecordSet.class, Arrays.asList(rpcRequest), "RecordSet");
		String key = rs.getRecords()[0].getData()[0].getText();

		rpcRequest.setCommand(new RpcCommand("PostRecord"));
		rpcRequest.getCommand().addContent("NewRecord", "1");
		rs = new RecordSet();
		rs.setAttributes(new String[] { "ID", "WorkPlaceName" });
		Record record = new Record();
		// The ID column carries the key as text with a null id. The caller's RecordValue becomes
		// the WorkPlaceName column as it stands.
		record.setData(new RecordValue[] { new RecordValue(null, key), workplace });
		rs.setRecords(new Record[] { record });

		rpcRequest.getCommand().addContent("RecordSet", rs);
		rpcRequest.addParameter("ObjType", 24047);

		// The post goes through tableGateway rather than commonGateway, and its RecordSet is the
		// one returned.
		rs = tableGateway.sendCommandsWithResult(RecordSet.class, Arrays.asList(rpcRequest), "RecordSet");
		List<RecordValue> workplaces = Stream.of(rs.getRecords())
				.map(r -> new RecordValue(r.getData()[0].getText(), r.getData()[1].getText()))
				.collect(Collectors.toList());

		// Also adds the workplace name to the configuration, after the record has been posted.
		configGateway.addWorkplace(getConfigName(), workplace.getText());

		// Returns the first posted record. get(0) throws if the result has no records.
		return Future.of(workplaces.get(0));
	}

	@Override
	public Future<Void> changePassword(Integer userId, String pwd) {
		// Finds the configuration user by id, sets the new password and writes the user back.
		// get() throws when the id is not found.
		ConnectionUser user = configGateway.getUsers(getConfigName()).stream().filter(u -> u.getId() == userId).findFirst().get();
		user.setPassword(pwd);
		configGateway.updateUser(getConfigName(), user);
		return Future.empty();
	}

	/**
	 * Builds one level of the tree per call. A null parent yields modules, a Module parent yields
	 * its classes, a Class parent whose objType is 3000–5999 yields columns and buttons, and any
	 * other parent yields the empty list.
	 */
	@Override
	public Future<List<SecurityObjectTreeItem>> getSecurityObjects(@RequestBody(required=false) SecurityObjectTreeItem parent) {
		List<SecurityObjectTreeItem> result = Collections.emptyList();
		if (parent == null) {
			// Keeps whitelisted objects, takes their module names, removes duplicates and sorts
			// them as strings.
			result = Stream.of(securityGateway.getSecurityObjects())
					.filter(this::whitelistedSecurityObjectModule)
					.map(SecurityObject::getModule)
					.distinct()
					.sorted()
					.map(this::securityObjectToModule)
					.collect(Collectors.toList());
		} else if (parent.getType() == SecurityObjectType.Module) {
			// Keeps the classes of this module (see isSecurityObectClass) and orders them by name.
			result = Stream.of(securityGateway.getSecurityObjects())
					.filter(o -> isSecurityObectClass(parent, o))
					.sorted(Comparator.comparing(SecurityObject::getName))
					.map(this::securityObjectToClass)
					.collect(Collectors.toList());
		} else if (parent.getType() == SecurityObjectType.Class) {
			// For example, objType "3100" loads document fields, while "6501" leaves the empty
			// list.
			int type = SafeUtils.toInteger(parent.getObjType());
			if (type >= 3000 && type <= 5999) {
				result = getDocFields(parent);
			}
		}
		return Future.of(result);
	}

	@Override
	public Future<List<UserConfigDTO>> getUsersConfigsBySign(String sign) {
		List<UserConfigDTO> usersConfigs = new ArrayList<UserConfigDTO>();
		Set<String> configs = new HashSet<String>();
		// Derives the certificate stamp from the signature and loads every certificate binding
		// that has this stamp.
		String stamp = CryptoUtils.getCertificateStamp(sign);
		List<CertificateUserAuthnDetailsEntity> certUsers = certificateAuthDetailsRepository.findByCertificateStamp(stamp);
		// Only a stamp bound to more than one user produces entries. With zero or one binding the
		// result is an empty list.
		if (certUsers != null && certUsers.size() > 1) {
			for (CertificateUserAuthnDetailsEntity certUser: certUsers) {
				StimateUserAuthnDetailsEntity stimateUser = stimateUserDetailsRepository.findByUserId(certUser.getUser().getId());
				if (stimateUser != null) {
					String stimateUserConfigName = stimateUser.getConfig().getName();
					// Two bindings in the same configuration throw BadCredentialsException. For
					// example, users 5 and 7 both in config A throws; 5 in A and 7 without a
					// Stimate details row gives [5, A] and [7, null].
					if (configs.contains(stimateUserConfigName)) {
						throw new BadCredentialsException("Найдено больше одного пользователя в конфигурации " + stimateUserConfigName);
					}
					usersConfigs.add(new UserConfigDTO(certUser.getUser().getId().intValue(), stimateUserConfigName));
					configs.add(stimateUserConfigName);
				} else {
					usersConfigs.add(new UserConfigDTO(certUser.getUser().getId().intValue(), null));
				}
			}
		}
		return Future.of(usersConfigs);
	}

	@Override
	public Future<ValidationResult> validateCertificateUser(WorkspaceUserDetails user) {

		ValidationResult result = new ValidationResult();

		if (Strings.isNullOrEmpty(user.getAttribute("certificate.stamp"))) {
			result.addConstraintViolation(new ConstraintViolation(
					"certificate.stamp",
					"Необходимо выбрать сертификат"));
			return Future.of(result);
		}

		List<CertificateUserAuthnDetailsEntity> certUsers = certificateAuthDetailsRepository.findByCertificateStamp(user.getAttribute("certificate.stamp"));
		// A stamp that no one uses is valid.
		if (Lists.isNullOrEmpty(certUsers)) {
			return Future.of(result);
		}

		// Id of the certificate binding being edited, or null when this user has none yet. Null
		// compares unequal to every binding id below.
		Integer certificateUserId = SafeUtils.toInteger(user.getId("certificate"), null);
		boolean isNewCertAuthn = certificateUserId == null;
		// Проверяем, что данный сертификат не указан ни у какого другого пользователя в любой конфигурации, кроме текущих
		for (CertificateUserAuthnDetailsEntity certUser: certUsers) {
			// A binding whose user has no Stimate details row, other than the one being edited,
			// blocks the certificate.
			StimateUserAuthnDetailsEntity stimateUser = stimateUserDetailsRepository.findByUserId(certUser.getUser().getId());
			if (stimateUser == null && !certUser.getId().equals(certificateUserId)) {
				addUserExistConstraint(certUser.getUser(), result);
				return Future.of(result);
			}
		}

		String currentConfigName = stimateSecurityService.getUserContext().getConfigName();
		// Проверяем, что данный сертификат не указан ни у какого другого пользователя в текущей конфигурации
		for (CertificateUserAuthnDetailsEntity certUser: certUsers) {
			// Within the current configuration, only the edited binding itself is allowed. For
			// example, editing binding 12 passes on binding 12, but a new binding (null id) fails
			// on it.
			StimateUserAuthnDetailsEntity stimateUser = stimateUserDetailsRepository.findByUserId(certUser.getUser().getId());
			if (stimateUser != null && currentConfigName.equals(stimateUser.getConfig().getName())) {
				if (!isNewCertAuthn && certUser.getId().equals(certificateUserId)) {
					continue;
				}
				addUserExistConstraint(certUser.getUser(), result);
				return Future.of(result);
			}
		}

		return Future.of(result);
	}

	/**
	 * Names the conflicting user and its id so the message can point to the owner of the
	 * certificate.
	 */
	private void addUserExistConstraint(UserEntity user, ValidationResult validationResult) {
		validationResult.addConstraintViolation(new ConstraintViolation(
				"certificate.stamp",
				"Необходимо выбрать другой сертификат. Выбранный сертификат указан у пользователя \"" + user.getName() + "\" [id=" + user.getId() + "]"));
	}

	/**
	 * Loads column records (ObjType 2521) and then button records (ObjType 2808) grouped by the
	 * class's objType, in that order. Each pass builds a fresh request, and an empty key string
	 * skips GetRecords.
	 */
	private List<SecurityObjectTreeItem> getDocFields(SecurityObjectTreeItem parent) {
		List<SecurityObjectTreeItem> result = new LinkedList<>();
		// read columns
		RpcRequest rpcRequest;
		String keys;
		{
			rpcRequest = new RpcRequest("doccfg", "HandleRecords");
			rpcRequest.addParameter("ObjType", 2521);
			rpcRequest.setCommand(new RpcCommand("GetKeys"));
			rpcRequest.getCommand().addContent("group", parent.getObjType());
			keys = commonGateway.sendCommandReturnStringFromAttribute(rpcRequest, "result", "keys");
			if (!Strings.isNullOrEmpty(keys)) {
				rpcRequest.setCommand(new RpcCommand("GetRecords"));
				rpcRequest.getCommand().addContent("keys", keys);
				RecordSet rs = commonGateway.sendCommandsWithResult(RecordSet.class, Arrays.asList(rpcRequest), "RecordSet");
				result.addAll(Stream.of(rs.getRecords()).map(this::recordToFieldTreeItem).collect(Collectors.toList()));
			}
		}
		// read buttons
		{
			rpcRequest = new RpcRequest("doccfg", "HandleRecords");
			rpcRequest.addParameter("ObjType", 2808);
			rpcRequest.setCommand(new RpcCommand("GetKeys"));
			rpcRequest.getCommand().addContent("group", parent.getObjType());
			keys = commonGateway.sendCommandReturnStringFromAttribute(rpcRequest, "result", "keys");
			if (!Strings.isNullOrEmpty(keys)) {
				rpcRequest.setCommand(new RpcCommand("GetRecords"));
				rpcRequest.getCommand().addContent("keys", keys);
				RecordSet rs = commonGateway.sendCommandsWithResult(RecordSet.class, Arrays.asList(rpcRequest), "RecordSet");
				result.addAll(Stream.of(rs.getRecords()).map(this::recordToDocButtonTreeItem).collect(Collectors.toList()));
			}
		}
		return result;
	}

	/**
	 * Matches on the object's index, not on its base.
	 */
	private boolean whitelistedSecurityObjectModule(SecurityObject so) {
		return WHITELISTED_SECCURITY_MODULES.contains(so.getIndex());
	}

	/**
	 * Adds four permission strings per security object: read, write, access and delete on
	 * stimate.objtype.<index>. Document objects also get four per column, using the column's
	 * objType and objRef. For example, index "3100" with column key "17" adds
	 * "stimate.objtype.3100.read" and "stimate.objtype.2521.objref.17.read". The result is joined
	 * with commas.
	 */
	@Override
	public Future<String> getUserPermissions(int userId) {
		List<String> permissions = new LinkedList<>();
		SecurityObject[] securityObjects = securityGateway.getSecurityObjects();
		for (SecurityObject securityObject : securityObjects) {
			permissions.add("stimate.objtype." + securityObject.getIndex() + ".read");
			permissions.add("stimate.objtype." + securityObject.getIndex() + ".write");
			permissions.add("stimate.objtype." + securityObject.getIndex() + ".access");
			permissions.add("stimate.objtype." + securityObject.getIndex() + ".delete");
			if (isDocument(securityObject)) {
				// One GetKeys and GetRecords round trip per document object, so the cost grows
				// with the number of documents.
				RpcRequest rpcRequest = new RpcRequest("doccfg", "HandleRecords");
				rpcRequest.addParameter("ObjType", 2521);
				rpcRequest.setCommand(new RpcCommand("GetKeys"));
				rpcRequest.getCommand().addContent("group", securityObject.getIndex());
				String keys = commonGateway.sendCommandReturnStringFromAttribute(rpcRequest, "result", "keys");
				if (!Strings.isNullOrEmpty(keys)) {
					rpcRequest.setCommand(new RpcCommand("GetRecords"));
					rpcRequest.getCommand().addContent("keys", keys);
					RecordSet rs = commonGateway.sendCommandsWithResult(
							RecordSet.class, Arrays.asList(rpcRequest), "RecordSet");
					List<SecurityObjectTreeItem> attributes = Stream.of(rs.getRecords())
							.map(this::recordToFieldTreeItem)
							.collect(Collectors.toList());
					for (SecurityObjectTreeItem attribute : attributes) {
						permissions.add("stimate.objtype." + attribute.getObjType() + ".objref." + attribute.getObjRef() + ".read");
						permissions.add("stimate.objtype." + attribute.getObjType() + ".objref." + attribute.getObjRef() + ".write");
						permissions.add("stimate.objtype." + attribute.getObjType() + ".objref." + attribute.getObjRef() + ".access");
						permissions.add("stimate.objtype." + attribute.getObjType() + ".objref." + attribute.getObjRef() + ".delete");
					}
				}
			}
		}
		return Future.of(Joiner.on(',').join(permissions));
	}

	@Override
	public Future<Integer> getUserRights(int userId, SecurityObjectTreeItem so) {
		// Rights are looked up by the user's russName, not by id. get() throws when the id is not
		// found.
		ConnectionUser connectionUser = configGateway.getUsers(getConfigName())
				.stream()
				.filter(u -> u.getId() == userId)
				.findFirst()
				.get();
		return Future.of(securityGateway.getUserRights(connectionUser.getRussName(), so.getObjType(), so.getObjRef()));
	}

	@Override
	public Future<Void> setUserRights(int userId, SecurityObjectTreeItem so, int rights) {
		// Like getUserRights, this resolves the user by id first; get() throws when the id is not
		// found.
		ConnectionUser connectionUser = configGateway.getUsers(getConfigName())
				.stream()
				.filter(u -> u.getId() == userId)
				.findFirst()
				.get();
		securityGateway.setUserRights(connectionUser.getRussName(), so.getObjType(), so.getObjRef(), rights);
		return Future.empty();
	}


	@Override
	public Future<Void> changeWorkplace(String workplace, String password) {
		// Logs out before the new login. If the login below fails, this logout and the changed
		// session details stay as they are.
		securityGateway.logout();
		// Loads the session's authentication details inside a transaction.
		WorkspaceWebAuthenticationDetails details = tx.execute(t -> securityService.getAuthnDetails());
		// The workplace is written to both the details parameters and the user attributes.
		details.setParameter("stimate.workplace", workplace);
		WorkspaceUserDetails userDetails = details.getUserDetails();
		userDetails.setAttribute("stimate.workplace", workplace);
		String configName = getConfigName();
		// Prefers the stimate.russName attribute and falls back to the "username" login parameter.
		String username = userDetails.getAttribute("stimate.russName");
		if (username == null) {
			username = details.getParameter("username");
		}

		// An empty password counts as none. The stored password is then taken from the
		// configuration user, then from the basic configuration, and stays null if neither has the
		// user.
		String userPassword = Strings.isNullOrEmpty(password) ? null : password;
		if (userPassword == null) {
			ConnectionUser connectionUser = configGateway.findUserByName(configName, username);
			if (connectionUser == null) {
				String basicConfigName = configGateway.getBasicConfiguration(configName);
				connectionUser = configGateway.findUserByName(basicConfigName, username);
			}
			userPassword = connectionUser != null ? connectionUser.getPassword() : null;
		}

		AuthenticationResult result = null;
		try {
			result = securityGateway.login(
					configName,
					username,
					userPassword,
					workplace,
					request.getRemoteAddr(),
					request.getHeader("User-Agent"));
		} catch (StimateResponseErrorException e) {
			// Turns the gateway error into a not-authenticated result so both failure paths reach
			// the single check below.
			result = AuthenticationResult.createNotAuthenticated(e.getMessage());
		}

		if (!result.isAuthenticated()) {
			throw new AuthenticationCredentialsNotFoundException(
					"Ошибка аутентификации: " + result.getErrorMessage());
		}

		// Сохраняем Remember Me Cookie
		tx.execute(t -> {
			// Runs only after a successful login, inside a transaction.
			if (rememberMeService != null) {
				rememberMeService.updateCookies(request, response);
			}

			StimateUserAuthnDetailsEntity authnDetails = userDetailsRepository.findByUserId(userDetails.getId());
			// a user no workspace user is attached to has no details row (as at login): nothing to remember
			if (authnDetails != null) {
				// Remembers the new workplace for this user's next login.
				authnDetails.setLastUsedWorkplace(workplace);
				userDetailsRepository.save(authnDetails);
			}

			return null;
		});

		return Future.empty();
	}

	@Override
	public Future<List<String>> getConfigurations() {
		return Future.of(securityGateway.getConfigurations());
	}

	@Override
	public Future<List<User>> getConfigurationUsers(String configName) {
		return Future.of(securityGateway.getConfigurationUsers(configName));
	}

	@Override
	public Future<ValidationResult> validateUser(WorkspaceUserDetails user) {
		ValidationResult result = new ValidationResult();
		ConnectionUser found = configGateway.findUserByName(
				getConfigName(),
				user.getAttribute("stimate.russName"));
		if (found != null) {
			String idStr = user.getId("stimate"); // не существует. нужно добавить в БД
			boolean valid = true;
			// A null id or "-1" means a new record, and the name is already taken.
			if (idStr == null || "-1".equals(idStr)) { // попытка добавить запись, когда пользователь с заданным именем уже существует
				valid = false;
			} else {
				int id = Integer.parseInt(idStr);
				// An attached user is compared by its stimate.id attribute, others by their own
				// id. For example, found id 9 with id "9" is valid, but attached with stimate.id
				// "4" is not. Non-numeric ids throw NumberFormatException.
				int stimateId = user.isAttached() ? Integer.parseInt(user.getAttribute("stimate.id")) : id;
				valid = found.getId() == stimateId;
			}
			if (!valid) {
				result.addConstraintViolation(new ConstraintViolation(
						"russName",
						"Пользователь с таким именем уже существует"));
			}
		}
		return Future.of(result);
	}

	@Override
	public Future<List<String>> getUserWorkplaces(String configName, String userName) {
		// Returns only the workplace names.
		return Future.of(Lists.map(
				securityGateway.getUserWorkplaces(configName, userName),
				workplace -> workplace.getName()));
	}

	@Override
	public Future<UserOrganizationsConfigDTO> getUserOrganizationsConfig(String configName, String userName) {
		UserOrganizationsConfigDTO organizationsConfig = new UserOrganizationsConfigDTO();
		organizationsConfig.setUserHasOrgs(securityGateway.isUserHasOrgs(configName, userName));
		// The organization list is requested only when the user has organizations; otherwise it
		// keeps its default value in the DTO.
		if (organizationsConfig.isUserHasOrgs()) {
			organizationsConfig.setOrganizationConfigs(Arrays.asList(securityGateway.getGetOrgClsList(configName, userName)));
		}
		return Future.of(organizationsConfig);
	}

	@Override
	public Future<Void> changeOrganization(String organizationName, String configName, String password) {
		securityGateway.logout();
		WorkspaceWebAuthenticationDetails details = tx.execute(t -> securityService.getAuthnDetails());
		// Keeps the current workplace; only the configuration and organization change.
		String workplace = details.getParameter("stimate.workplace");

		details.setParameter("stimate.configName", configName);
		details.setParameter("stimate.organizationName", organizationName);

		WorkspaceUserDetails userDetails = details.getUserDetails();
		// The new configuration is stored as both configName and loginConfigName.
		userDetails.setAttribute("stimate.configName", configName);
		userDetails.setAttribute("stimate.loginConfigName", configName);
		userDetails.setAttribute("stimate.organizationName", organizationName);

		String username = userDetails.getAttribute("stimate.russName");
		if (username == null) {
			username = details.getParameter("username");
		}

		String userPassword = Strings.isNullOrEmpty(password) ? null : password;
		if (userPassword == null) {
			// The password lookup uses the new configName, then its basic configuration.
			ConnectionUser connectionUser = configGateway.findUserByName(configName, username);
			if (connectionUser == null) {
				String basicConfigName = configGateway.getBasicConfiguration(configName);
				connectionUser = configGateway.findUserByName(basicConfigName, username);
			}
			userPassword = connectionUser != null ? connectionUser.getPassword() : null;
		}

		AuthenticationResult result = null;
		try {
			result = securityGateway.login(
					configName,
					username,
					userPassword,
					workplace,
					request.getRemoteAddr(),
					request.getHeader("User-Agent"));
		} catch (StimateResponseErrorException e) {
			result = AuthenticationResult.createNotAuthenticated(e.getMessage());
		}

		if (!result.isAuthenticated()) {
			throw new AuthenticationCredentialsNotFoundException(
					"Ошибка аутентификации: " + result.getErrorMessage());
		}

		// Сохраняем Remember Me Cookie
		tx.execute(t -> {
			if (rememberMeService != null) {
				rememberMeService.updateCookies(request, response);
			}

			// Saves the workplace the session already had, so the stored value stays in line with
			// this login.
			StimateUserAuthnDetailsEntity authnDetails = userDetailsRepository.findByUserId(userDetails.getId());
			// a user no workspace user is attached to has no details row (as at login): nothing to remember
			if (authnDetails != null) {
				authnDetails.setLastUsedWorkplace(workplace);
				userDetailsRepository.save(authnDetails);
			}

			return null;
		});

		return Future.empty();
	}

	/**
	 * Rejects objects without a name, base or module, with info "2", or from another module. It
	 * then accepts by base: 2200 with index 3000–5999, 2280 with any index, 6500 with index
	 * 6501–6699. For example, base "2200" with index "3100" is accepted, while "6100" is not. An
	 * unparseable index becomes -1, which only base 2280 accepts.
	 */
	private boolean isSecurityObectClass(SecurityObjectTreeItem parent, SecurityObject o) {
		if (Strings.isNullOrEmpty(o.getName())) {
			return false;
		}
		if ("2".equals(o.getInfo())) { // обрабатываемые данные + 2 - метаданные.
			return false;
		}
		if (Strings.isNullOrEmpty(o.getBase())) {
			return false;
		}
		if (Strings.isNullOrEmpty(o.getModule())) {
			return false;
		}
		if (!o.getModule().equals(parent.getName())) {
			return false;
		}
		int base = SafeUtils.toInteger(o.getBase(), -1);
		int type = SafeUtils.toInteger(o.getIndex(), -1);
		if (2200 == base) {
			return type >= 3000 && type < 6000;
		} else if (2280 == base) {
			return true;
		} else if (6500 == base) {
			return type >= 6501 && type <= 6699;
		}
		return false;
	}

	/**
	 * Module items carry only a type and a name. Their name is matched against getModule() when
	 * the classes are listed.
	 */
	private SecurityObjectTreeItem securityObjectToModule(String name) {
		SecurityObjectTreeItem module = new SecurityObjectTreeItem();
		module.setType(SecurityObjectType.Module);
		module.setName(name);
		return module;
	}

	private SecurityObjectTreeItem recordToFieldTreeItem(Record r) {
		return recordToTreeItem("Колонка: ", r, 2521);
	}

	private SecurityObjectTreeItem recordToDocButtonTreeItem(Record r) {
		return recordToTreeItem("Кнопка: ", r, 2808);
	}

	/**
	 * Value 2 (with the prefix) gives the name, and value 0 gives the objRef. The objType is the
	 * fixed record type rather than the parent class's type. A record with fewer than three values
	 * throws.
	 */
	private SecurityObjectTreeItem recordToTreeItem(String namePrefix, Record r, int objType) {
		SecurityObjectTreeItem result = new SecurityObjectTreeItem();
		result.setType(SecurityObjectType.Attribute);
		RecordValue[] data = r.getData();
		result.setName(namePrefix + data[2].getText());
		result.setObjRef(data[0].getText());
		result.setObjType(Integer.toString(objType));
		return result;
	}

	/**
	 * Covers 3000–4999, a narrower range than the 3000–5999 used when listing fields.
	 */
	private boolean isDocument(SecurityObject so) {
		int objtype = SafeUtils.toInteger(so.getIndex());
		return objtype >= 3000 && objtype < 5000;
	}

	/**
	 * The index becomes the objType. getSecurityObjects reads it back for Class parents, and
	 * getDocFields uses it as the group.
	 */
	private SecurityObjectTreeItem securityObjectToClass(SecurityObject o) {
		SecurityObjectTreeItem result = new SecurityObjectTreeItem();
		result.setType(SecurityObjectType.Class);
		result.setName(o.getName());
		result.setObjType(o.getIndex());
		return result;
	}

	/**
	 * Read on each call, so every method uses the configuration of the current user context.
	 */
	private String getConfigName() {
		return stimateSecurityService.getUserContext().getConfigName();
	}

}
