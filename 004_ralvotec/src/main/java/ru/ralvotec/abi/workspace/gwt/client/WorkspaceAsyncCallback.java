/*
 * Async callback whose constructor passes the current workspace widget, cast to a GXT Component,
 * to the base callback.
 */
package ru.ralvotec.abi.workspace.gwt.client;

import com.sencha.gxt.widget.core.client.Component;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;

/**
 * Асинхронный калбек
 */
public class WorkspaceAsyncCallback<T> extends BaseAsyncCallback<T> {
    public WorkspaceAsyncCallback() {
        super((Component) Application.getWorkspace().asWidget());
    }
}
