/*
 * Contract for loading models asynchronously: it identifies models, tells whether one is loaded,
 * loads a list through a callback and merges an old model with a new one.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

public interface ModelLoader<M> {
	public M merge(M oldModel, M newModel);
	public String getModelId(M model);
	public boolean isModelLoaded(M model);
	public void loadModels(List<M> models, AsyncCallback<List<M>> callback);
}
