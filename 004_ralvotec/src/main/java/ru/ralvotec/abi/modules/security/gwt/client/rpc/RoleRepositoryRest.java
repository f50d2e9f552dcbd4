/*
 * Client REST proxy for role entities under dao/security/role, adding a lookup of the standard
 * roles.
 */
package ru.ralvotec.abi.modules.security.gwt.client.rpc;

import com.fasterxml.jackson.annotation.JsonView;
import com.google.gwt.core.shared.GWT;

import java.util.List;

import javax.ws.rs.GET;

import org.springframework.web.bind.annotation.RequestMapping;

import ru.ralvotec.abi.common.gwt.client.rpc.JpaRepositoryRest;
import ru.ralvotec.abi.data.shared.ModelViews;
import ru.ralvotec.abi.modules.security.model.RoleEntity;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.annotations.ApiRequestMapping;

@ApiRequestMapping("dao/security/role")
public interface RoleRepositoryRest extends JpaRepositoryRest<RoleEntity> {
    /**
     * $ is null wherever GWT.isClient is false, so it is usable only in client code.
     */
    RoleRepositoryRest $ = GWT.isClient() ? GWT.create(RoleRepositoryRest.class) : null;

    /**
     * Issues a GET to list/standard. The ModelViews.Summary JSON view restricts which role fields
     * are serialized.
     */
    @GET
    @RequestMapping("list/standard")
    @JsonView(ModelViews.Summary.class)
    Future<List<RoleEntity>> findAllStandard();
    
}
