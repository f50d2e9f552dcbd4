/*
 * Builds a WorkspaceUser from a stored login record when asked for an identity of the "db" type.
 * It returns null for any other type, and when no record has exactly that username. The user it
 * builds carries the linked user's name, the stored password and no authorities. A params map
 * repeats the type, the record's username and the stored password.
 */
package ru.ralvotec.abi.modules.security.extensions;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.Collections;

import ru.ralvotec.abi.modules.security.dao.DbUserDetailsRepository;
import ru.ralvotec.abi.modules.security.model.DbUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.model.WorkspaceUserIdentity;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceUser;
import ru.ralvotec.abi.workspace.extensions.ProviderExtension;

public class DbSpringUserDetailsProviderExtension implements ProviderExtension<WorkspaceUser, WorkspaceUserIdentity> {

    private DbUserDetailsRepository detailsRepo;

    public DbSpringUserDetailsProviderExtension(DbUserDetailsRepository detailsRepo) {
        this.detailsRepo = detailsRepo;
    }

    @Override
    public WorkspaceUser get(WorkspaceUserIdentity arg) {
        if (!DbSecurityConstants.PROVIDER_TYPE.equals(arg.getType()))
            return null;
        String name = arg.getUsername();
        // This is an exact-case match, unlike DbAuthenticationExtension, which ignores case.
        DbUserAuthnDetailsEntity details = detailsRepo.findByUsername(name);
        if (details == null)
            return null;
        WorkspaceUser workspaceUser = new WorkspaceUser(details.getUser().getName(), details.getPassword(), Collections.emptyList());
        ListMultimap<String, String> params = ArrayListMultimap.create();
        params.put("type", arg.getType());
        // The username is taken from the record, so the params hold its stored casing rather than
        // the requested one.
        params.put("username", details.getUsername());
        params.put("password", details.getPassword());
        workspaceUser.setParams(params);
        return workspaceUser;
    }

    
}
