/*
 * Spring Security user that also carries a list multimap of extra parameters;
 * createSuccessfulAuthentication in the remember-me service copies these into the request's
 * authentication details.
 */
package ru.ralvotec.abi.modules.security.services.impl;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

public class WorkspaceUser extends User {

    private static final long serialVersionUID = 1L;
    
    /**
     * Starts empty, so getParams is non-null until setParams replaces it; a key can hold several
     * values, kept in insertion order.
     */
    private ListMultimap<String, String> params = ArrayListMultimap.create();
    
    public WorkspaceUser(String username, String password, Collection<? extends GrantedAuthority> authorities) {
        super(username, password, authorities);
    }

    public WorkspaceUser(String username, String password, boolean enabled, boolean accountNonExpired,
        boolean credentialsNonExpired, boolean accountNonLocked,
        Collection<? extends GrantedAuthority> authorities) {
        super(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
    }

    public void setParams(ListMultimap<String, String> params) {
        this.params = params;
    }

    public ListMultimap<String, String> getParams() {
        return params;
    }

}
