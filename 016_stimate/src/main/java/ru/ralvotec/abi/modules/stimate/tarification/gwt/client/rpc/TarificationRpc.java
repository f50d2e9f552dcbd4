/*
 * GWT RPC service interface served at the relative path Tarification.rpc; it returns
 * reference-book table metadata for a section id.
 */
package ru.ralvotec.abi.modules.stimate.tarification.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;

@RemoteServiceRelativePath("Tarification.rpc")
public interface TarificationRpc extends RemoteService {

	/**
	 * The async proxy is created only in client code; on the server GWT.isClient() is false, so
	 * Async is null there.
	 */
	public final static TarificationRpcAsync Async = GWT.isClient() ? GWT.<TarificationRpcAsync> create(TarificationRpc.class) : null;

	RefBookMetadata getTableMetadata(String sectionId);

	}
