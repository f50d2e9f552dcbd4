/*
 * Provides security operations over a remote dispatch client: configuration, user and workplace
 * lists, login and logout, rights, and session queries. Each operation sends a named request such
 * as "project~enter" through invokeHandleRequestRaw and maps the binary reply onto model objects.
 * The password and passport logins first refresh the session's "StimWebSrv" entry from a
 * "project~GetUserInfo" reply and then enter the project. They normally pass the reply to
 * handleAuthenticationResponse, which accepts it only when the returned session id equals the
 * client's own. Entering and leaving set a "project_entered" flag in the shared session to true or
 * false.
 */
package ru.ralvotec.abi.gateway.impl.com.security;

import com.google.common.base.Strings;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.StimateSession;
import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.impl.com.BaseComGatewayImpl;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClient;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClientManager;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.json.StimateRequestParamsBuilder;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeConverters;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.security.SecurityGateway;
import ru.ralvotec.abi.gateway.security.model.AuthenticationResult;
import ru.ralvotec.abi.gateway.security.model.OrganizationConfig;
import ru.ralvotec.abi.gateway.security.model.PfrAuthenticationResult;
import ru.ralvotec.abi.gateway.security.model.SecurityObject;
import ru.ralvotec.abi.gateway.security.model.SecurityObjectRights;
import ru.ralvotec.abi.gateway.security.model.StimateSessionInfo;
import ru.ralvotec.abi.gateway.security.model.User;
import ru.ralvotec.abi.gateway.security.model.Workplace;
import ru.ralvotec.abi.gateway.shared.StimateGatewayInvokeTimeoutException;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.common.shared.util.SafeUtils;
import ru.ralvotec.common.util.Base64;

/**
 * Реализация {@link SecurityGateway} посредством
 * Com-интерфейса Сметы
 */
@Service
public class ComSecurityGateway extends BaseComGatewayImpl implements SecurityGateway {

    private static final Logger log = LoggerFactory.getLogger(ComSecurityGateway.class);

    /*
     * Список конфигураций, скрываемых вне профиля dev.
     * Формат строки: имена конфигураций через запятую.
     */
    public static final String PROPERTY_CONFIGURATIONS_BLACK_LIST = "stimate.configurations-black-list";
    /**
     * Used to build the JSON "CONTENT" parameter in changePassword and doProjectEnter, so it must
     * be injected through setGson before those calls.
     */
    private GsonBean gson;
    /**
     * Holds trimmed, lowercased names added by setConfigurationsBlackList, and stays empty when
     * the property is blank.
     */
    private List<String> configurationsBlackList = new ArrayList<String>();
    /**
     * Активные профили системы
     */
    private List<String> activeProfiles = Collections.emptyList();

    /**
     * Keeps only names ending in ".drx", ignoring case, taken from the distinct attribute keys of
     * the reply, so a repeated name appears once. For example, outside dev with the black list
     * "a.drx", the names "A.DRX", "b.drx" and "c.txt" yield just "b.drx".
     */
    @DispatchGatewayRequiring
    public List<String> getConfigurations() {

        Set<String> durtyConfigs = invokeHandleRequestRaw("project~getconfiglist")
            .asNode()
            .getDistinctAttributes()
            .keySet();

        List<String> configs = new ArrayList<>();
        for (String configName : durtyConfigs) {
            if (!configName.toLowerCase().endsWith(".drx")) /* берем только drx-конфигурации */
                continue;
            // The match ignores case because both sides are lowercased: list entries in the setter
            // and the config name here.
            if (!activeProfiles.contains("dev") && configurationsBlackList.contains(configName.toLowerCase()))  /* в профиле dev черный список не применяется */
                continue;
            configs.add(configName);
        }
        return configs;
    }

    /**
     * Sends the same request as getConfigurations but applies no ".drx" or black-list filtering,
     * returning the keys of the raw attribute entries in list order.
     */
    @DispatchGatewayRequiring
    public List<String> getConnectionNames() {
        List<Map.Entry<String, Long>> attrs = invokeHandleRequestRaw("project~getconfiglist")
                .readBinary().result().getNode().getRawAttributes();
        return attrs.stream().map(e -> e.getKey()).collect(Collectors.toList());

    }

    /**
     * Enters the project with the given credentials and, when the reply carries a session id,
     * validates it in handleAuthenticationResponse. Without an id, "project~info" is searched for
     * a connected session of this client in the configuration. A different user there causes the
     * old session to be dropped and the enter retried on a fresh session. The same user has the
     * connected session reused.
     */
    @Override
    @DispatchGatewayRequiring
    public AuthenticationResult login(String configName, String userName, String password, String workplaceName, String remoteHost, String browserInfo) {

        final DispatchGatewayClient client = getDispatchClient();

        StimateBinaryResponseObject result = doProjectEnter(configName, userName, client, password, workplaceName);

        // No SessionID in the enter response is not yet a failure: the client may already sit in a
        // connected session for this configuration. Only the branches below that set
        // reauthenticated or log into the connected session avoid returning a not-authenticated
        // result.
        if (! result.hasAttr("SessionID")){
            // Logged at debug level because this branch can still succeed.
            log.debug("Stimate session id is empty: {}", result.getNode().toFormattedString());

            boolean reauthenticated = false;

            /* Проверка на возможный переход в чужую сессию */
            StimateBinaryResponseObject configs = invokeHandleRequestRaw("project~info")
                    .readBinary().result().object("configs");
            // With no "configs" object, the code goes straight to the not-authenticated result.
            if (configs != null) {
                int lastIndexOfDot = configName.lastIndexOf('.');
                // The "configs" entries are keyed without the extension, for example "budget.drx"
                // becomes "budget"; a name without a dot is used whole.
                String configNameOnly = lastIndexOfDot != -1 ? configName.substring(0, lastIndexOfDot) : configName;
                StimateBinaryResponseObject config = configs.object(configNameOnly);
                if (config.exists()) {
                    
                    // The "Sessions" node is looked up under the first child of the configuration
                    // node.
                    Node sessions = config.getNode().getNodes().get(0).getFirstNode("Sessions");
                    
                    if (sessions != null) {
                        // The session is found by node name, which must equal the current client's
                        // session id.
                        Node session = Lists.findFirst(sessions.getNodes(),
                                node -> node.getName().equals(getDispatchClient().getStimateSession().getId()));
                        // Only the literal string "true" counts as connected; a missing or
                        // different value falls through to the not-authenticated result.
                        if (session != null && "true".equals(session.getAttributeFirstValue("Connected"))) {
                            if (!userName.equals(session.getAttributeFirstValue("UserName"))) {
                                // The steps run in this order: the project is left and the server
                                // session deleted while the old id is still set; then the client
                                // is closed, the session gets a new UUID, and a newly created
                                // client is installed before the enter is retried.
                                invokeProjectLeave();
                                getDispatchClient().invoke("DeleteSession", getDispatchClient().getStimateSession().getId());
                                getDispatchClient().close();
                                getDispatchClient().getStimateSession().setId(StimateSession.createUUID());
                                DispatchGatewayClientManager.install(DispatchGatewayClientManager.create(getDispatchGateway()));
                                result = doProjectEnter(configName, userName, client, password, workplaceName);
                                // Only a retry whose reply has a session id marks success;
                                // otherwise the retry's reply text becomes the failure message
                                // below.
                                if (result.hasAttr("SessionID"))
                                    reauthenticated = true;
                            } else {
                                // The same user is already connected, so the existing session id
                                // is reused without a second enter, and the rights are read from
                                // that session.
                                return login(getDispatchClient().getStimateSession().getId(), remoteHost, browserInfo);
                            }
                        }
                    }
                }
            }

            // The failure message is the formatted reply node of the last enter attempt.
            if (!reauthenticated)
                return AuthenticationResult.createNotAuthenticated(result.getNode().toFormattedString());
        }

        // The session id comes from the (possibly repeated) enter response.
        String sessionId = result.attr("SessionID").string();
        return handleAuthenticationResponse(client.getStimateSession(), result, sessionId, remoteHost, browserInfo);
    }


    /**
     * Attaches to an existing session without entering the project. An unknown id, shown by null
     * session info, gives not-authenticated. Otherwise the client info is sent, and the three
     * rights flags come from the session info rather than from an enter reply.
     */
    @DispatchGatewayRequiring
    public AuthenticationResult login(String stimateSessionId, String remoteHost, String browserInfo) {
        StimateSessionInfo sessionInfo = getStimateSessionInfo(stimateSessionId);
        if (sessionInfo == null)
            return AuthenticationResult.createNotAuthenticated("Неизвестный идентификатор сессии сметы");

        invokeSetClientInfo(remoteHost, remoteHost, browserInfo);

        return AuthenticationResult.createAuthenticated(stimateSessionId, sessionInfo.isAdminRights(), sessionInfo.isConfigRights(), sessionInfo.isSuperUserRights());
    }

    /**
     * Passes null config and user names to the sync, so "project~GetUserInfo" is sent without
     * those parameters.
     */
    @DispatchGatewayRequiring
    public AuthenticationResult loginBySsoPassport(String ssoPassport, String workplace, String remoteHost, String browserInfo) {
        DispatchGatewayClient client = getDispatchClient();
        
        /* синхронизируем настройки StimWebSrv */
        syncStimateBalancerSettinsWithSessions(client.getStimateSession(), null, null);

        // The passport is wrapped in a "Result" node with a "passport" child, serialized to bytes
        // and Base64-encoded as the RCDATA argument, next to WorkPlace; no configuration or user
        // name is sent.
        Node envelope = NodeBuilders.node("Result")
                .nodes(NodeBuilders.node("passport").content(ssoPassport)).build();
        StimateBinaryResponseObject result = invokeProjectEnter(
                "WorkPlace", workplace,
                "RCDATA", Base64.encode(NodeConverters.toBytes(envelope)))
                .readBinary().result();

        // An empty or null session id string is rejected inside handleAuthenticationResponse.
        return handleAuthenticationResponse(client.getStimateSession(), result, result.attr("SessionID").string(),
                remoteHost, browserInfo);
    }

    /**
     * Login with a PFR SSO passport: the same enter as {@link #loginBySsoPassport}; the user and
     * configuration the server chose for the passport are read back from the new session.
     */
    @Override
    @DispatchGatewayRequiring
    public PfrAuthenticationResult loginByPfrSsoPassport(String pfrPassport, String workplace, String remoteHost, String browserInfo) {
        // Copies the authentication outcome field by field into the richer result type.
        AuthenticationResult authentication = loginBySsoPassport(pfrPassport, workplace, remoteHost, browserInfo);
        PfrAuthenticationResult result = new PfrAuthenticationResult();
        result.setAuthenticated(authentication.isAuthenticated());
        result.setErrorMessage(authentication.getErrorMessage());
        result.setHelpContext(authentication.getHelpContext());
        // Config and user names are filled only after success, from a second "project~info" query
        // on the new session id; on failure they stay unset.
        if (authentication.isAuthenticated()) {
            StimateSessionInfo sessionInfo = getStimateSessionInfo(authentication.getSessionId());
            result.setConfigName(sessionInfo.getConfigName());
            result.setUserName(sessionInfo.getUserName());
        }
        return result;
    }

    /**
     * Leaves the project and deletes the server session. A timeout is logged and swallowed, while
     * other exceptions propagate. In every case, releaseSession runs in the finally block, and
     * both completed paths return null.
     */
    @Override
    @DispatchGatewayRequiring(shouldCloseSession = false)
    public String logout() {
        log.debug("Execute Stimate Logout for session {}", getDispatchClient().getStimateSession());

        try {
            invokeProjectLeave();
            getDispatchClient().invoke("DeleteSession", getDispatchClient().getStimateSession().getId());
            return null;
        } catch (StimateGatewayInvokeTimeoutException e) {
            log.warn("Завершение сессии сметы выполненно не корректно", e);
        } finally {
            releaseSession();
        }
        return null;
    }

    /**
     * Each distinct attribute key of the "project~getuserlist" reply becomes one User.
     */
    @DispatchGatewayRequiring
    public List<User> getConfigurationUsers(String configName) {
        List<User> users = new ArrayList<User>();
        StimateBinaryResponseObject result = invokeHandleRequestRaw("project~getuserlist", "configname", configName).readBinary().result();

        result.getNode().getDistinctAttributes().keySet().forEach((userName) -> users.add(new User(userName)));
        return users;
    }

    /**
     * Each distinct attribute key of the reply becomes one Workplace, for the given user and
     * configuration.
     */
    @DispatchGatewayRequiring
    public List<Workplace> getUserWorkplaces(String configName, String userName) {
        StimateBinaryResponseObject result = invokeHandleRequestRaw("project~getworkplacelist", "username", userName, "configname", configName)
                .readBinary().result();

        List<Workplace> workplaces = new ArrayList<Workplace>();
        result.getNode().getDistinctAttributes().keySet().forEach((workplace) -> workplaces.add(new Workplace(workplace)));

        return workplaces;
    }

    /**
     * Uses the session held by StimateSessionManager rather than the dispatch client's, and does
     * nothing when none is set.
     */
    public void releaseSession() {
        final StimateSession stimateSession = StimateSessionManager.getStimateSession();
        if (stimateSession != null) {
            getDispatchGateway().releaseSession(stimateSession);
        }
    }

    /**
     * The default is an empty string, which leaves the list empty. For example, " Foo.DRX ,
     * bar.drx" adds "foo.drx" and "bar.drx".
     */
    @Value("${" + PROPERTY_CONFIGURATIONS_BLACK_LIST + ":}")
    public void setConfigurationsBlackList(String configurationsBlackListPattern) {
        if (Strings.isNullOrEmpty(configurationsBlackListPattern))
            return;
        String[] parts = configurationsBlackListPattern.split(",");
        for (String configName : parts)
            configurationsBlackList.add(configName.trim().toLowerCase());
    }

    /**
     * Optional injection; without an environment, activeProfiles stays empty, so the black list is
     * always applied.
     */
    @Autowired(required = false)
    public void setEnvironment(Environment environment) {
        if (environment != null)
            this.activeProfiles = Arrays.asList(environment.getActiveProfiles());
    }

    /**
     * Maps the reply's "Items" object to an array of security objects.
     */
    @DispatchGatewayRequiring
    public SecurityObject[] getSecurityObjects() {
        return invokeHandleRequestRaw("ablutils~GetABLObjectList").readBinary().result().object("Items").to(SecurityObject[].class);
    }

    /**
     * ObjRef is omitted when empty, and the rights number is parsed from the reply's "Result"
     * attribute string.
     */
    @DispatchGatewayRequiring
    public int getUserRights(String userName, String objType, String objRef) {
        Object[] params = StimateRequestParamsBuilder.newBuilder()
                .param("UserName", userName)
                .param("ObjType", objType)
                .ifNotEmptyParam("ObjRef", objRef)
                .buildArray();
        String rights = invokeHandleRequestRaw("usercfg~GetUserRights", params).readBinary().result().attr("Result").string();
        return SafeUtils.toInteger(rights);
    }

    /**
     * Sends the same request with only UserName, reading all rights from the "Items" array.
     */
    @DispatchGatewayRequiring
    public SecurityObjectRights[] getUserAllRights(String userName) {
        SecurityObjectRights[] rights = invokeHandleRequestRaw("usercfg~GetUserRights", "UserName", userName).readBinary().result().array("Items").to(SecurityObjectRights[].class);
        // The null check covers a reply that has no mappable "Items" array.
        if (rights != null) {
            /*
             * Отбрасываем записи с пустым objType
             */
            rights = Stream.of(rights).filter(r -> !Strings.isNullOrEmpty(r.getObjType())).toArray(SecurityObjectRights[]::new);
        }
        return rights;
    }

    /**
     * Writes the given rights number as "Value"; ObjRef is sent only when not empty, as in
     * getUserRights.
     */
    @DispatchGatewayRequiring
    public void setUserRights(String userName, String objType, String objRef, int rights) {
        invokeHandleRequestRaw("usercfg~SetUserRights", StimateRequestParamsBuilder.newBuilder()
                .param("UserName", userName)
                .param("ObjType", objType)
                .ifNotEmptyParam("ObjRef", objRef)
                .param("Value", rights).buildArray());
    }

    /**
     * The old password, new password and "Check" set to "1" are sent together as one JSON
     * "CONTENT" parameter; the reply is not read.
     */
    @DispatchGatewayRequiring
    public void changePassword(String oldPassword, String newPassword) {
        JsonObject contentParams = new JsonObject();
        contentParams.addProperty("Password", oldPassword);
        contentParams.addProperty("Value", newPassword);
        contentParams.addProperty("Check", "1");
        StimateRequestParamsBuilder params = StimateRequestParamsBuilder.newBuilder(gson)
                .jsonParam("CONTENT", contentParams);

        invokeHandleRequestRaw("project~ChangePassword", params.buildArray());
    }

    /**
     * Queries "project~info" with info level 2 for the given session and maps the whole reply to
     * the session info.
     */
    @Override
    @DispatchGatewayRequiring
    public StimateSessionInfo getStimateSessionInfo(String sessionId) {

        return invokeHandleRequestRaw("project~info", "info", 2, "session", sessionId)
            .readBinary().result().to(StimateSessionInfo.class);
    }

    /**
     * The same query sent to the given Stimate server ("host[:port]"), which is kept in the session
     * as its StimWebSrv.
     */
    @Override
    @DispatchGatewayRequiring
    public StimateSessionInfo getStimateSessionInfo(String sessionId, String stimWebSrv) {
        // A null or empty host leaves any existing "StimWebSrv" entry as it is.
        if (!Strings.isNullOrEmpty(stimWebSrv)) {
            getDispatchClient().getStimateSession().put("StimWebSrv", stimWebSrv);
        }
        return getStimateSessionInfo(sessionId);
    }

    /**
     * Returns true whenever the reply has a "HasOrgs" attribute, whatever its value.
     */
    @DispatchGatewayRequiring
    public boolean isUserHasOrgs(String configName, String userName) {
        return invokeHandleRequestRaw("project~getconfiginfo", "ConfigName", configName, "UserName", userName)
                .readBinary().result().attr("HasOrgs").exists();
    }

    /**
     * Returns an empty array rather than null when the reply has no "Items".
     */
    @DispatchGatewayRequiring
    public OrganizationConfig[] getGetOrgClsList(String configName, String userName) {
        StimateBinaryResponseObject result = invokeHandleRequestRaw("project~GetOrgClsList", "ConfigName", configName, "UserName", userName)
                .readBinary().result();
        return result.object("Items").exists() ? result.object("Items").to(OrganizationConfig[].class) : new OrganizationConfig[0];
    }

    @Autowired
    public void setGson(GsonBean gson) {
        this.gson = gson;
    }

    /**
     * The sync runs first, so the session's server entry matches this configuration and user
     * before the enter is sent; the credentials travel inside a JSON "CONTENT" parameter.
     */
    private StimateBinaryResponseObject doProjectEnter(String configName, String userName,
                                                       DispatchGatewayClient client, String password, String workplaceName) {
        syncStimateBalancerSettinsWithSessions(client.getStimateSession(), configName, userName);

        JsonObject contentParams = new JsonObject();
        contentParams.addProperty("ConfigName", configName);
        contentParams.addProperty("UserName", userName);
        contentParams.addProperty("Password", password);
        contentParams.addProperty("WorkPlace", workplaceName);

        StimateRequestParamsBuilder params = StimateRequestParamsBuilder.newBuilder(gson)
                .jsonParam("CONTENT", contentParams);

        
        return invokeProjectEnter(params.buildArray()).readBinary().result();
    }

    /**
     * Sets "StimWebSrv" from the reply's "Server" attribute, or removes it when the attribute is
     * absent, so a value from an earlier call is not kept.
     */
    private void syncStimateBalancerSettinsWithSessions(StimateSession session, String configName, String userName) {
        StimateRequestParamsBuilder params = StimateRequestParamsBuilder.newBuilder()
                .ifNotEmptyParam("ConfigName", configName)
                .ifNotEmptyParam("UserName", userName);

        StimateBinaryResponseObject userInfo = invokeHandleRequestRaw("project~GetUserInfo", params.buildArray()).readBinary().result();
        if (userInfo.hasAttr("Server")) {
            session.put("StimWebSrv", userInfo.attr("Server").string());
        } else {
            session.remove("StimWebSrv");
        }
    }

    /**
     * Rejects an empty id or one different from the session's own, returning the formatted reply
     * as the message. Otherwise it sends the client info and builds the result, where each rights
     * flag is true only for the string "1". For example, IsAdmin "1" with ConfigEnabled "0" yields
     * admin true and config false.
     */
    private AuthenticationResult handleAuthenticationResponse(StimateSession session, StimateBinaryResponseObject response, String sessionId, String remoteHost, String browserInfo) {
        if (Strings.isNullOrEmpty(sessionId)) {
            log.warn("Stimate session id is empty: {}", response.getNode().toFormattedString());
            return AuthenticationResult.createNotAuthenticated(response.getNode().toFormattedString());
        }

        if (!sessionId.equals(session.getId())) {
            log.warn("Stimate session id [{}] from response isn't equals to request's session id [{}]", sessionId, session.getId());
            return AuthenticationResult.createNotAuthenticated(response.getNode().toFormattedString());
        }


        // Client info is sent only after both checks pass.
        invokeSetClientInfo(remoteHost, remoteHost, browserInfo);

        AuthenticationResult authenticationResult = AuthenticationResult.createAuthenticated(
                sessionId,
                "1".equals(response.attr("IsAdmin").string()),
                "1".equals(response.attr("ConfigEnabled").string()),
                "1".equals(response.attr("SuperUser").string())
        );
        if (response.hasAttr("HelpContext"))
            authenticationResult.setHelpContext(response.attr("HelpContext").string());

        return authenticationResult;
    }

    /**
     * Both "Host" and "Comp" receive remoteHost.
     */
    private void invokeSetClientInfo(String remoteHost, String computerId, String browserInfo) {
        invokeHandleRequestRaw("project~SetClientInfo", "Host", remoteHost, "Comp", remoteHost, "CVer", browserInfo);
    }

    /**
     * The flag is set once the request returns, whatever the reply says; an exception from the
     * request leaves it unchanged.
     */
    private StimateResponse invokeProjectEnter(Object... args) {
        StimateResponse response = invokeHandleRequestRaw("project~enter", args);
        getDispatchClient().getStimateSession().put("project_entered", true);
        log.debug("Project enter for session {}", getDispatchClient().getStimateSession());
        return response;
    }

    /**
     * Like invokeProjectEnter, the flag changes only after the request returns without an
     * exception.
     */
    private void invokeProjectLeave() {
        invokeHandleRequestRaw("project~leave");
        getDispatchClient().getStimateSession().put("project_entered", false);
        log.debug("Project leave for session {}", getDispatchClient().getStimateSession());
    }
}
