/*
 * Gives the callback form of StimateConfigRpc that client code actually calls. Each method adds an
 * AsyncCallback typed with the synchronous return type, so the two interfaces must change
 * together.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.config.model.PersonalAccount;
import ru.ralvotec.abi.gateway.config.model.StartPage;
import ru.ralvotec.abi.gateway.config.model.StimateConfiguration;
import ru.ralvotec.abi.gateway.core.model.ToolsContainer;

public interface StimateConfigRpcAsync {
    void getWorkPlaceTools(AsyncCallback<ToolsContainer> callback);

    void getSectionTools(String sectionId, AsyncCallback<ToolsContainer> callback);

    void getConfiguration(AsyncCallback<StimateConfiguration> callback);

    void getStartPage(AsyncCallback<StartPage> callback);

    /**
     * Takes the same path argument as the synchronous method, followed by the callback that
     * receives the PersonalAccount.
     */
    void getPersonalAccountContent(String path, AsyncCallback<PersonalAccount> callback);
}
