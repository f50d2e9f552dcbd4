/*
 * Loads users for Spring Security from a semicolon-separated identity string, handing the parsed
 * identity to the security server extensions, which build the WorkspaceUser.
 */
package ru.ralvotec.abi.modules.security.services.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensions;
import ru.ralvotec.abi.modules.security.model.WorkspaceUserIdentity;
import ru.ralvotec.abi.workspace.extensions.Extensions;

public class WorkspaceUserDetailsService implements UserDetailsService {

    private Extensions extensions;

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        
        // split drops trailing empty parts, so both "abc" and "abc;" give one part and are
        // rejected before any extension is asked.
        String[] parts = username.split("\\;");
        if(parts.length < 2)
            throw new UsernameNotFoundException("Username not found");
        
        WorkspaceUser user = extensions.group(SecurityServerExtensions.class).
            provideSpringUserDetails(WorkspaceUserIdentity.fromString(username));

        // Null means no extension supplied a user for this identity, which is reported the same
        // way as a malformed name.
        if (user == null)
            throw new UsernameNotFoundException("Username not found");

        return user;
    }
    
    @Autowired
    public void setExtensions(Extensions extensions) {
        this.extensions = extensions;
    }
}
