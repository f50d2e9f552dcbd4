/*
 * Declares the REST API under "stimate/security" that client code calls through generated proxies.
 * Each method returns a Future. The calls cover groups, organizations, workplaces, passwords,
 * security-object rights, connection configurations and user validation. Permission annotations
 * sit on most methods, and saveOrganization additionally carries a Spring PreAuthorize check. Two
 * default methods supply an empty password to the fuller overloads of changeWorkplace and
 * changeOrganization.
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PathParam;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

import ru.ralvotec.abi.common.gwt.client.validation.ValidationResult;
import ru.ralvotec.abi.gateway.connection.model.ConnectionOrganization;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.security.model.User;
import ru.ralvotec.abi.modules.security.authz.annotations.RequiresPermissions;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.dto.UserConfigDTO;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.dto.UserOrganizationsConfigDTO;
import ru.ralvotec.abi.modules.stimate.security.model.SecurityObjectTreeItem;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.annotations.ApiRequestMapping;
import ru.ralvotec.rest.annotations.Delete;
import ru.ralvotec.rest.annotations.Get;
import ru.ralvotec.rest.annotations.Post;
import ru.ralvotec.rest.gwt.client.FutureRestService;

@ApiRequestMapping("stimate/security")
public interface StimateSecurityRest extends FutureRestService {
	/**
	 * GWT.create builds the proxy only when running as GWT client code. Everywhere else this
	 * constant is null, so server-side code cannot call through it.
	 */
	StimateSecurityRest $ = GWT.isClient() ? GWT.create(StimateSecurityRest.class) : null;

	/**
	 * This no-argument overload maps to the same "groups" path as the filtered overload below.
	 */
	@RequiresPermissions("groups:r")
	@GET
	@RequestMapping("groups")
	Future<List<RecordValue>> getGroups();

	/**
	 * The filter is optional, so a call without it reaches the same endpoint as getGroups().
	 */
	@RequiresPermissions("groups:r")
	@Get("groups")
	Future<List<RecordValue>> getGroups(@RequestParam(required = false) String filter);

	@RequiresPermissions("groups:m")
	@POST
	@RequestMapping("group")
	Future<RecordValue> saveGroup(RecordValue group);

	@RequiresPermissions("groups:m")
	@Delete("group/{id}")
	Future<Void> deleteGroup(@PathVariable int id);

	/**
	 * Takes the ids in the request body and returns an Integer result, unlike the single-id
	 * delete, which returns nothing.
	 */
	@RequiresPermissions("groups:m")
	@Delete("groups")
	Future<Integer> deleteGroups(@RequestBody List<Integer> ids);

	@RequiresPermissions("stimate.orgs:r")
	@GET
	@RequestMapping("organizations")
	Future<List<ConnectionOrganization>> getOrganizations();

	@RequiresPermissions("stimate.orgs:r")
	@Get("organizations")
	Future<List<ConnectionOrganization>> getOrganizations(@RequestParam(required = false) String filter);

	/**
	 * Carries two checks: the stimate.orgs:m permission and the Spring authority stimate.ADMIN.
	 */
	@RequiresPermissions("stimate.orgs:m")
	@POST
	@RequestMapping("organization")
	@PreAuthorize("hasAuthority('stimate.ADMIN')")
	Future<ConnectionOrganization> saveOrganization(ConnectionOrganization organization);

	@RequiresPermissions("stimate.orgs:m")
	@DELETE
	@RequestMapping("organization/{id}")
	Future<Void> deleteOrganization(@RequestParam @PathParam("id") int id);

	@RequiresPermissions("stimate.orgs:m")
	@Delete("organizations")
	Future<Integer> deleteOrganizations(@RequestBody List<Integer> ids);

	@GET
	@RequestMapping("workplaces")
	Future<List<RecordValue>> getWorkplaces();

	@RequiresPermissions("stimate.workplaces:m")
	@POST
	@RequestMapping("workplace")
	Future<RecordValue> createWorkplace(RecordValue workplace);

	@RequiresPermissions({"users:changePassword", "stimate.CHANGE_PASSWORD"})
	@POST
	@RequestMapping("pwd")
	Future<Void> changePassword(@FormParam("userId") Integer userId, @FormParam("pwd") String pwd);

	@RequiresPermissions("permissions:r")
	@POST
	@RequestMapping("objects")
	Future<List<SecurityObjectTreeItem>> getSecurityObjects(SecurityObjectTreeItem so);

	@RequiresPermissions("permissions:r")
	@POST
	@RequestMapping("user/rights")
	Future<Integer> getUserRights(@FormParam("userId") int userId, @FormParam("so") SecurityObjectTreeItem so);

	/**
	 * Uses HTTP PUT on the same "user/rights" path that getUserRights reaches with POST.
	 */
	@RequiresPermissions("principals:changePermissions")
	@RequestMapping(value = "user/rights", method = RequestMethod.PUT)
	Future<Void> setUserRights(@FormParam("userId") int userId, @FormParam("so") SecurityObjectTreeItem so, @FormParam("rights") int rights);

	@RequiresPermissions("permissions:r")
	@Get("user/{userId}/permissions")
	Future<String> getUserPermissions(@PathVariable int userId);

	/**
	 * Passes an empty password to the overload below, which posts to
	 * "changeWorkplace/{workplace}".
	 */
	public default Future<Void> changeWorkplace(String workplace) {
		return changeWorkplace(workplace, "");
	}

	@Post("changeWorkplace/{workplace}")
	Future<Void> changeWorkplace(@PathVariable String workplace, @FormParam("password") String password);

	@Get("configurations")
	Future<List<String>> getConfigurations();
	
	@Get("user/workplaces")
	Future<List<String>> getUserWorkplaces(@RequestParam String configName, @RequestParam String userName);

	@Post("user/validate")
	Future<ValidationResult> validateUser(@RequestBody WorkspaceUserDetails user);

	@Get("configuration/users")
	Future<List<User>> getConfigurationUsers(@RequestParam String configName);

	@Get("configuration/orgs")
	Future<UserOrganizationsConfigDTO> getUserOrganizationsConfig(@RequestParam String configName, @RequestParam String userName);

	/**
	 * Same pattern as changeWorkplace: the password is sent as an empty form parameter.
	 */
	public default Future<Void> changeOrganization(String organizationName, String configName) {
		return changeOrganization(organizationName, configName, "");
	}

	@Post("changeOrganization")
	Future<Void> changeOrganization(@RequestParam String organizationName, @RequestParam String configName, @FormParam("password") String password);

	/**
	 * Looks up user configurations by a "sign" request parameter. StimateSecurityClientExtension
	 * does not call it.
	 */
	@Get("configurations/users")
	Future<List<UserConfigDTO>> getUsersConfigsBySign(@RequestParam String sign);

	/**
	 * Posts to "validate", a path separate from validateUser's "user/validate".
	 * StimateCertificateAuthnClientExtension calls this one.
	 */
	@Post("validate")
	Future<ValidationResult> validateCertificateUser(@RequestBody WorkspaceUserDetails user);

}
