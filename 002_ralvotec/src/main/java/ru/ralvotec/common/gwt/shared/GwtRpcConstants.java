/*
 * Constant strings for GWT RPC requests: the RPC content type and the names of the module-base and
 * permutation headers.
 */
package ru.ralvotec.common.gwt.shared;

public final class GwtRpcConstants {

    public static final String RPC_CONTENT_TYPE_NAME = "text/x-gwt-rpc";
    public static final String RPC_CONTENT_TYPE_CHARSET = "charset=utf-8";

    /**
     * Joins name and charset into "text/x-gwt-rpc; charset=utf-8".
     */
    public static final String RPC_CONTENT_TYPE = RPC_CONTENT_TYPE_NAME + "; " + RPC_CONTENT_TYPE_CHARSET;

    public static final String MODULE_BASE_HEADER = "X-GWT-Module-Base";
    public static final String STRONG_NAME_HEADER = "X-GWT-Permutation";

}
