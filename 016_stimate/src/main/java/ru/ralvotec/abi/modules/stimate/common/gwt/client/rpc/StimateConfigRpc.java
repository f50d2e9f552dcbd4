/*
 * Declares the GWT RPC contract that loads configuration data: workplace and per-section tool
 * containers, the overall configuration, the start page and personal account content. Clients call
 * it through the Async constant.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.config.model.PersonalAccount;
import ru.ralvotec.abi.gateway.config.model.StartPage;
import ru.ralvotec.abi.gateway.config.model.StimateConfiguration;
import ru.ralvotec.abi.gateway.core.model.ToolsContainer;

@RemoteServiceRelativePath("StimateConfigRpc.rpc")
public interface StimateConfigRpc extends RemoteService {
    // Client-side proxy; null when not running in the browser
    StimateConfigRpcAsync Async = (StimateConfigRpcAsync) (GWT.isClient() ? GWT.create(StimateConfigRpc.class) :
            null);

    ToolsContainer getWorkPlaceTools();

    /**
     * sectionId selects which section's tools come back, whereas getWorkPlaceTools takes no
     * argument.
     */
    ToolsContainer getSectionTools(String sectionId);

    StimateConfiguration getConfiguration();

    StartPage getStartPage();

    PersonalAccount getPersonalAccountContent(String path);
}
