/*
 * Client REST proxy for the security API under the security path: users, groups, roles,
 * permissions, account linking, credentials and session settings. Each method maps to one HTTP
 * call and returns a Future of its response type. Ids travel in the path, entities and id lists
 * mostly in the body, and single values as form parameters.
 */
package ru.ralvotec.abi.modules.security.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;

import java.util.List;
import java.util.Map;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

import ru.ralvotec.abi.common.gwt.client.validation.ValidationResult;
import ru.ralvotec.abi.modules.security.context.SecurityContext;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.gwt.client.dto.PermissionDTO;
import ru.ralvotec.abi.modules.security.gwt.client.dto.PermissionTreeItem;
import ru.ralvotec.abi.modules.security.model.AccountCreateRequest;
import ru.ralvotec.abi.modules.security.model.GroupSummary;
import ru.ralvotec.abi.modules.security.model.PermissionAssociationEntity;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.annotations.ApiRequestMapping;
import ru.ralvotec.rest.annotations.Delete;
import ru.ralvotec.rest.annotations.Get;
import ru.ralvotec.rest.annotations.Post;
import ru.ralvotec.rest.annotations.Put;
import ru.ralvotec.rest.gwt.client.FutureRestService;

@ApiRequestMapping("security")
public interface SecurityRest extends FutureRestService {
	/**
	 * GWT.isClient is false off the client, so $ is null in server or JVM code and must not be
	 * dereferenced there.
	 */
	SecurityRest $ = GWT.isClient() ? GWT.create(SecurityRest.class) : null;
	
    @GET
    @RequestMapping("users")
	Future<List<UserInfo>> getUsers();

    /**
     * Uses POST because the UserInfo lookup key is sent as a request body.
     */
    @POST
    @RequestMapping("user/details/get")
    Future<WorkspaceUserDetails> getUserDetails(@RequestBody UserInfo user);

    @POST
    @RequestMapping("user/details")
    Future<WorkspaceUserDetails> updateUserDetails(@RequestBody WorkspaceUserDetails userDetails);
    
    /**
     * Removes several users in one call, with the whole list sent as the body.
     */
    @POST
    @RequestMapping("users/remove")
    Future<Void> usersRemove(@RequestBody List<UserInfo> users);

    /**
     * The user id goes in the path and the new password as form parameter pwd. PUT is set through
     * RequestMethod instead of a Put annotation.
     */
    @RequestMapping(path="user/{id}/pwd", method=RequestMethod.PUT)
    Future<Void> changePassword(@PathVariable Integer id, @FormParam("pwd") String pwd);
    
    @GET
    @RequestMapping("context")
    Future<SecurityContext> getSecurityContext();
    
    /**
     * Stores an entry for the principal keyed by resourceClass, operation and resourceId. The
     * denied flag is sent with it, and the saved association is returned.
     */
    @Put("principal/{principalId}/permission")
    Future<PermissionAssociationEntity> setPrincipalPermission(
    	@PathVariable Integer principalId, 
    	@FormParam("resourceClass") String resourceClass, 
    	@FormParam("operation") String operation, 
    	@FormParam("resourceId") String resourceId, 
    	@FormParam("denied") Boolean denied);
	
	/**
	 * Addressed by the same three keys as setPrincipalPermission, without the denied flag. It uses
	 * POST to a delete path rather than HTTP DELETE.
	 */
	@Post("principal/{principalId}/permission/delete")
	Future<Void> revokePrincipalPermission(
		@PathVariable Integer principalId,
		@FormParam("resourceClass") String resourceClass,
		@FormParam("operation") String operation,
		@FormParam("resourceId") String resourceId);

	
	@Get("groups")
	Future<List<GroupSummary>> getGroups();
	
	@Post("users/link")
	Future<UserInfo> linkUsers(@RequestBody List<UserInfo> users);
	
	/**
	 * Both this call and removeUserAuthns send the user and a type as form parameters and return a
	 * UserInfo.
	 */
	@Post("user/unlink")
	Future<UserInfo> unlinkUser(@FormParam("user") UserInfo user, @FormParam("type") String type);

	@Post("user/removeUserAuthns")
	Future<UserInfo> removeUserAuthns(@FormParam("user") UserInfo user, @FormParam("type") String type);

	@Post("user/link")
	Future<UserInfo> linkUser(@RequestBody UserInfo user);

	@Get("logout")
	Future<Void> logout();

	/**
	 * The four membership calls work in pairs: POST adds the body ids to the user in the path, and
	 * DELETE removes them.
	 */
	@Post("user/{userId}/groups")
	Future<Void> addUserToGroups(@PathVariable Integer userId, @RequestBody List<Integer> ids);
	
	@Delete("user/{userId}/groups")
	Future<Void> removeUserFromGroups(@PathVariable Integer userId, @RequestBody List<Integer> ids);

	@Post("user/{userId}/roles")
	Future<Void> addUserToRoles(@PathVariable Integer userId, @RequestBody List<Integer> ids);
	
	@Delete("user/{userId}/roles")
	Future<Void> removeUserFromRoles(@PathVariable Integer userId, @RequestBody List<Integer> ids);

	@Get("objects/system")
	Future<List<PermissionTreeItem>> getSystemSecurityObjects();

	/**
	 * The object id is a String path segment, unlike the Integer ids used elsewhere.
	 */
	@Get("object/{id}/permissions")
	Future<List<PermissionDTO>> getSecurityObjectsPermissions(@PathVariable String id);
	
	@Get("assignmentCandidates")
	Future<List<UserInfo>> findAssignmentCandidates();

	@Put("user/{userId}/assignWith")
	Future<Void> assignWith(@PathVariable Integer userId, @RequestBody UserInfo user);
	
	/**
	 * The authenticator type comes from the path, and the credentials are sent as a list of string
	 * maps. The Future yields a Boolean result.
	 */
	@Post("extension/{authenticatorType}/checkCredentials")
	Future<Boolean> checkCredentials(@PathVariable String authenticatorType, @RequestBody List<Map<String, String>> userCredentials);

	/**
	 * Sends both the creator and the request as form parameters rather than as a body.
	 */
	@Post("account")
	Future<Void> createAccount(@FormParam("creator") UserInfo creator, @FormParam("account") AccountCreateRequest accountCreateRequest);
	
	@Post("user/validate")
	Future<ValidationResult> validateDbUser(@RequestBody WorkspaceUserDetails user);
	
	/**
	 * The value is in seconds. It is bound to the interval path segment by explicit name because
	 * the parameter is called seconds.
	 */
	@Get("session/maxInactiveInterval/{interval}")
	Future<Void> setSessionMaxInactiveInterval(@PathVariable("interval") Integer seconds);
}
