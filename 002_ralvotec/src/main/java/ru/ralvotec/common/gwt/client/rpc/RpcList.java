package ru.ralvotec.common.gwt.client.rpc;

import java.util.ArrayList;

/**
 * List of arbitrary values sent through GWT-RPC (see RpcList_CustomFieldSerializer).
 */
public class RpcList extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;
}
