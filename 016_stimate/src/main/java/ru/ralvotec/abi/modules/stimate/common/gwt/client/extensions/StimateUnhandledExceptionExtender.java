/*
 * Adds Stimate session details to the diagnostics of an unhandled client exception: the connection
 * name, the workplace and the user name from the security context. It also adds a URL that reopens
 * the current view. getFullUrl rebuilds the page URL so that its history token carries the
 * connection and the workplace as parameters.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.extensions;

import com.google.common.base.Strings;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;

import ru.ralvotec.abi.modules.error.gwt.client.extensions.points.UnhandledExceptionExtenderExtension;
import ru.ralvotec.abi.modules.security.context.SecurityContext;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;
import ru.ralvotec.abi.workspace.gwt.client.services.ExceptionInfo;

public class StimateUnhandledExceptionExtender implements UnhandledExceptionExtenderExtension {

    @Override
    public void consume(final Throwable t, final ExceptionInfo exceptionInfo) {
        final SecurityContext securityContext = ClientSecurity.get().getSecurityContext();
        final WorkspaceUserDetails userDetails = securityContext.getDetails();

        final String configName = userDetails.getAttribute("stimate.configName");
        final String workplace = userDetails.getAttribute("stimate.workplace");

        exceptionInfo.getContext().put("Stimate.Подключение", configName);
        exceptionInfo.getContext().put("Stimate.РМ", workplace);
        exceptionInfo.getContext().put("Stimate.Пользователь", securityContext.getUserName());
        exceptionInfo.getContext().put("url", getFullUrl(configName, workplace));
    }

    private String getFullUrl(final String configName, final String workplace) {
        // With no history token there is nothing to attach parameters to, so the current page URL
        // is returned as it is.
        if (Strings.isNullOrEmpty(History.getToken())) {
            return Window.Location.createUrlBuilder().buildString();
        } else {
            // Parses the fragment, overwrites or adds the two parameters, and puts the rebuilt
            // fragment back as the URL hash.
            final Token token = Token.fromFragment(History.getToken());
            token.setParam("configName", configName);
            token.setParam("workplace", workplace);

            return Window.Location.createUrlBuilder().setHash(token.toFragment()).buildString();
        }
    }

}
