/*
 * Base GWT RPC callback that routes each reply into overridable success, failure and onAny hooks
 * and can unmask a widget masked during the call. onFailure logs the error, unmasks, then calls
 * failure, whose default passes the exception to the Workspace bean from IOC unless
 * setHandleError(false) was called. onAny runs last on both paths, even when a hook throws.
 */
package ru.ralvotec.abi.common.gwt.client;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.common.gwt.client.ioc.IOC;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;

public class BaseAsyncCallback<T> implements AsyncCallback<T> {

    @SuppressWarnings("rawtypes")
    private static final BaseAsyncCallback NO_OP = new BaseAsyncCallback() {

        @Override
        public void onSuccess(Object result) {
        }

    };

    private boolean handleError;

    @SuppressWarnings("unchecked")
    public static <R> AsyncCallback<R> noOp() {
        return NO_OP;
    }
    
    public BaseAsyncCallback() {
        this(null);
    }

    public BaseAsyncCallback(Widget maskedComponent) {
        super();
        this.maskedComponent = maskedComponent;
        this.handleError = true;
    }

    private Widget maskedComponent;

    protected void failure(Throwable caught) {
        // A null exception or setHandleError(false) skips reporting; a subclass that overrides
        // failure replaces this reporting.
        if (caught != null && handleError) {
            Workspace workspace = IOC.getBean(Workspace.class);
            workspace.handleException(caught);
        }
    }

    protected void success(T result) {
    }

    protected void onAny(T result, Throwable caught) {
    }

    @Override
    public void onFailure(Throwable caught) {
        try {
            GWT.log("RPC Error", caught);

            if (maskedComponent != null)
                Mask.unmask(maskedComponent);

            failure(caught);
        } finally {
            // Runs in finally with a null result, so onAny tells failure from success by a
            // non-null caught.
            onAny(null, caught);
        }
    }

    @Override
    public void onSuccess(T result) {
        try {
            success(result);
        } finally {
            if (maskedComponent != null)
                Mask.unmask(maskedComponent);
            onAny(result, null);
        }
    }

    public void setHandleError(boolean handleError) {
        this.handleError = handleError;
    }
}
