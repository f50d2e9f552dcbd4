package ru.ralvotec.common.gwt.client.rpc;

import java.util.HashMap;

/**
 * String-keyed map of arbitrary values sent through GWT-RPC (see RpcMap_CustomFieldSerializer).
 */
public class RpcMap extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * The map itself, typed as HashMap for callers that need the plain map.
     */
    public HashMap<String, Object> getTransientMap() {
        return this;
    }
}
