/*
 * Declares the REST contract, mapped under security/saml, that returns the SAML identity-provider
 * configuration as a future.
 */
package ru.ralvotec.abi.modules.security.saml.rest;

import com.google.gwt.core.shared.GWT;

import ru.ralvotec.abi.modules.security.saml.model.SamlConfigModel;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.annotations.ApiRequestMapping;
import ru.ralvotec.rest.annotations.Get;
import ru.ralvotec.rest.gwt.client.FutureRestService;

@ApiRequestMapping("security/saml")
public interface SamlRest extends FutureRestService {

    /**
     * Holds a GWT-generated proxy on the client and null on the server, so server code must not
     * call through it.
     */
    SamlRest $ = GWT.isClient() ? GWT.<SamlRest>create(SamlRest.class) : null;

    @Get("config")
    Future<SamlConfigModel> getConfig();
}
