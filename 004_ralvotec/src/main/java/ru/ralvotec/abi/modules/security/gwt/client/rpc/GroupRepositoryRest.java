/*
 * Client REST proxy for group entities under dao/security/group, adding role-membership calls to
 * the inherited repository operations.
 */
package ru.ralvotec.abi.modules.security.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;

import java.util.List;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;

import ru.ralvotec.abi.common.gwt.client.rpc.JpaRepositoryRest;
import ru.ralvotec.abi.modules.security.model.GroupEntity;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.annotations.ApiRequestMapping;
import ru.ralvotec.rest.annotations.Delete;
import ru.ralvotec.rest.annotations.Put;

@ApiRequestMapping("dao/security/group")
public interface GroupRepositoryRest extends JpaRepositoryRest<GroupEntity> {
    /**
     * GWT.isClient is false outside GWT client code, so $ is null there and only client code can
     * use it.
     */
    GroupRepositoryRest $ = GWT.isClient() ? GWT.create(GroupRepositoryRest.class) : null;
    
    /**
     * The group id goes in the path and the role ids as the body list. PUT adds the roles and
     * DELETE removes them.
     */
    @Put("{id}/roles")
    Future<Void> addRoles(@PathVariable Integer id, @RequestBody List<Integer> ids);

    @Delete("{id}/roles")
    Future<Void> removeRoles(@PathVariable Integer id, @RequestBody List<Integer> ids);    
}
