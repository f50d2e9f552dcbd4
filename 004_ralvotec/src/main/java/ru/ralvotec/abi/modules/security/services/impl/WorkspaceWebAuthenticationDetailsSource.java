/*
 * Builds a new WorkspaceWebAuthenticationDetails for each request, so Spring Security filters
 * attach the workspace snapshot instead of plain web details.
 */
package ru.ralvotec.abi.modules.security.services.impl;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.AuthenticationDetailsSource;

public class WorkspaceWebAuthenticationDetailsSource implements  AuthenticationDetailsSource<HttpServletRequest, WorkspaceWebAuthenticationDetails> {
    
    public WorkspaceWebAuthenticationDetailsSource() {
    }
    
    @Override
    public WorkspaceWebAuthenticationDetails buildDetails(HttpServletRequest context) {
        return new WorkspaceWebAuthenticationDetails(context);
    }
}
