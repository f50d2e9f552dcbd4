/*
 * Async counterpart of TarificationRpc: the metadata is passed to the callback instead of
 * returned.
 */
package ru.ralvotec.abi.modules.stimate.tarification.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;

public interface TarificationRpcAsync {

	public void getTableMetadata(String sectionId, AsyncCallback<RefBookMetadata> callback);
	
	}
