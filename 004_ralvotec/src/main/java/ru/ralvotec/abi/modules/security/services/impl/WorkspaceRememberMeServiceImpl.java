/*
 * Remember-me login built on Spring's persistent-token scheme. After a successful login, or when
 * updateCookies is called, it stores a new token row under a workspace user identity string and
 * writes the token's series and value into the cookie. On a later request, processAutoLoginCookie
 * flags the request as a remember-me one before the inherited cookie check runs. That check loads
 * the user and ends in createSuccessfulAuthentication, which re-runs workspace authentication
 * inside a transaction using the authenticator that postConstruct builds after field injection.
 * removeUnusedTokens prunes stored tokens by age and is called by the cleaner task in this
 * package.
 */
package ru.ralvotec.abi.modules.security.services.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.RememberMeAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.rememberme.PersistentRememberMeToken;
import org.springframework.security.web.authentication.rememberme.PersistentTokenBasedRememberMeServices;
import org.springframework.transaction.support.TransactionTemplate;

import ru.ralvotec.abi.modules.security.SecurityConfugurationProperties;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensions;
import ru.ralvotec.abi.modules.security.model.WorkspaceUserIdentity;
import ru.ralvotec.abi.modules.security.services.SecurityManagerService;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.modules.security.services.WorkspacePersistentTokenRepository;
import ru.ralvotec.abi.modules.security.services.WorkspaceRememberMeService;
import ru.ralvotec.abi.modules.security.shared.SecurityConstants;
import ru.ralvotec.abi.workspace.extensions.Extensions;
import ru.ralvotec.common.web.ServletUtils;

/**
 * Основная логика по *-me оставлена такой же как и в {@link PersistentTokenBasedRememberMeServices}
 */
public class WorkspaceRememberMeServiceImpl extends PersistentTokenBasedRememberMeServices
    implements WorkspaceRememberMeService  {
    
    /**
     * SLF4J logger for this class; the inherited commons-logging field named logger is also used
     * in the same class.
     */
    private static final Logger log = LoggerFactory.getLogger(WorkspaceRememberMeServiceImpl.class);
    
    /**
     * The same repository passed to the superclass, kept here with its workspace type so that
     * createNewToken and removeTokensNotUsedSince can be called on it directly.
     */
    private WorkspacePersistentTokenRepository tokenRepository;
    
    @Autowired private UserRepository userRepository;
    @Autowired private ServerSecurityService securityService;
    @Autowired private Extensions extensions;
    @Autowired private TransactionTemplate tx;
    @Autowired private SecurityManagerService securityManagerService;
    @Autowired private SecurityConfugurationProperties properties;

    /**
     * Created in postConstruct, because the injected fields it needs are still null while the
     * constructor runs.
     */
    private WorkspaceAuthenticator authenticator;
    
    /**
     * Инициализация.
     * 
     * @param key - ключ remember-me
     * @param userDetailsService - сервис загрузки пользователей
     * @param tokenRepository - кастомная реализация {@link WorkspacePersistentTokenRepository}, которая не только умеет работать с токенами пользователя, но и умеет чистить старые токены
     */
    public WorkspaceRememberMeServiceImpl(String key, UserDetailsService userDetailsService, WorkspacePersistentTokenRepository tokenRepository) {
        super(key, userDetailsService, tokenRepository);
        // This check can only come after super(...), which Java requires to be the first
        // statement; a null repository fails here with a NullPointerException.
        Preconditions.checkNotNull(tokenRepository);
        this.tokenRepository = tokenRepository;
    }

    /**
     * Issues a brand-new series and token for the user who is authenticated now, then rewrites the
     * cookie; any earlier token row is left as it is, and repository failures propagate to the
     * caller.
     */
    @Override
    public void updateCookies(HttpServletRequest request, HttpServletResponse response){

        //если приложение ещё не получало rememberme-куку авторизации, то не добавляем её.
        if(Strings.isNullOrEmpty(extractRememberMeCookie(request)))
            return;

        // Assumes the current authentication carries workspace details; any other details type
        // fails with a ClassCastException.
        WorkspaceWebAuthenticationDetails details = (WorkspaceWebAuthenticationDetails)securityService.getAuthentication().getDetails();
        
        // Extensions may add entries to the empty map, and the result becomes part of the identity
        // whose string form is stored as the token's username.
        Map<String, String> attributes = extensions.group(SecurityServerExtensions.class).extendUserIdentityAttributes(details, new HashMap<>());
        WorkspaceUserIdentity userIdentity = WorkspaceUserIdentity.fromDetails(details, attributes);
        logger.debug("Update remember-me cookies for user "+userIdentity);
        
        // The series and the token value come from the inherited random generators; the current
        // date is stored as the token's time of last use.
        PersistentRememberMeToken newToken = new PersistentRememberMeToken(
          userIdentity.toString(), generateSeriesData(), generateTokenData(), new Date()
        );
        
        tokenRepository.createNewToken(newToken);
        addCookie(newToken, request, response);
    }

	/**
	 * Overrides only to make the inherited protected method public, so callers outside the class
	 * hierarchy can clear the cookie; the behaviour is unchanged.
	 */
	@Override
	public void cancelCookie(HttpServletRequest request, HttpServletResponse response) {
		super.cancelCookie(request, response);
	}
    
    @Override
    public void removeUnusedTokens() {
        // The cutoff is the current time minus the configured timeout in days; for example, a
        // timeout of 30 gives now minus 2,592,000,000 ms.
        Date date = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(properties.getRememberme().getTokenTimeout()));
        
        log.debug("Remove remember-me tokens unused since [{}]", date);
        
        tokenRepository.removeTokensNotUsedSince(date);
    }
    
    /**
     * The superclass calls this after an interactive login that asked to be remembered; the
     * identity is built from the login's details in the same way as in updateCookies.
     */
    @Override
    protected void onLoginSuccess(HttpServletRequest request, HttpServletResponse response,
                                  Authentication successfulAuthentication) {
        
        WorkspaceWebAuthenticationDetails details = (WorkspaceWebAuthenticationDetails)successfulAuthentication.getDetails();
        
        Map<String, String> attributes = extensions.group(SecurityServerExtensions.class).extendUserIdentityAttributes(details, new HashMap<>());
        WorkspaceUserIdentity userIdentity = WorkspaceUserIdentity.fromDetails(details, attributes);
        logger.debug("Creating new persistent login for user " + userIdentity);

        PersistentRememberMeToken persistentToken = new PersistentRememberMeToken(
          userIdentity.toString(), generateSeriesData(), generateTokenData(), new Date()
        );
        
        // If saving fails, no cookie is written; the error is logged and swallowed, so the login
        // itself still succeeds, just without remember-me.
        try {
            tokenRepository.createNewToken(persistentToken);
            addCookie(persistentToken, request, response);
           
        } catch (Exception e) {
            logger.error("Failed to save persistent token ", e);
        }
    }

    /**
     * Runs in one transaction. The user must be a WorkspaceUser, which WorkspaceUserDetailsService
     * returns; its params are copied into fresh request details, the workspace authenticator
     * finishes the login, and its principal, authorities and details are then rewrapped.
     */
    @Override
    protected Authentication createSuccessfulAuthentication(HttpServletRequest request, UserDetails user) {
        return tx.execute((t) -> {
            WorkspaceUser workspaceUser = (WorkspaceUser) user;
            // The superclass token supplies the starting principal and authorities; its details
            // are replaced before it is passed on.
            AbstractAuthenticationToken authnToken = (AbstractAuthenticationToken) super.createSuccessfulAuthentication(request, user);
            WorkspaceWebAuthenticationDetails authnDetails = new WorkspaceWebAuthenticationDetails(request);
            authnDetails.addParams(workspaceUser.getParams());
            authnToken.setDetails(authnDetails);
            Authentication authenticated = authenticator.authenticate(authnToken, authnDetails);
            // The filter hands the result to the authentication manager, whose remember-me provider
            // accepts only a remember-me token signed with this service's key.
            RememberMeAuthenticationToken result = new RememberMeAuthenticationToken(getKey(),
                authenticated.getPrincipal(), authenticated.getAuthorities());
            result.setDetails(authenticated.getDetails());
            return result;
        });
    }

    /**
     * The request is marked before the inherited check loads the user, so later code can tell that
     * this login came from a cookie. Any failure, including a cookie theft or expiry error, clears
     * the cookie and is rethrown unchanged.
     */
    @Override
	protected UserDetails processAutoLoginCookie(String[] cookieTokens, HttpServletRequest request, HttpServletResponse response) {
        //мне нужно таким образом дать понять дальнейшей логике что данный процесс инициирован механизмом remember-me.
        request.setAttribute(SecurityConstants.REMEMBER_ME_REQUEST_ATTR, "1");

        try {
            return super.processAutoLoginCookie(cookieTokens, request, response);
        } catch (Throwable e){
            log.warn("Error while processing remeber-me cookie for request: "+ServletUtils.dumpRequest(request), e);
            cancelCookie(request, response);
            throw e;
        }
    }

    /**
     * The cookie holds the series and then the token value, matching the two cookieTokens that the
     * inherited auto-login reads back; its lifetime is the configured token validity in seconds.
     */
    private void addCookie(PersistentRememberMeToken token, HttpServletRequest request, HttpServletResponse response) {
        setCookie(new String[] {token.getSeries(), token.getTokenValue()}, 
          getTokenValiditySeconds(), request, response);
    }
    
    /**
     * Runs after field injection, once userRepository, securityManagerService and extensions have
     * been set.
     */
    @PostConstruct
    private void postConstruct() {
        authenticator = new WorkspaceAuthenticator(userRepository, securityManagerService, extensions);
    }
    
}
