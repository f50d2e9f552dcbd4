/*
 * Holds string literals for protocol attribute names, a deferred-file type prefix, JSON request
 * keys, the server response root node and command names, in a class that cannot be instantiated.
 */
package ru.ralvotec.abi.gateway.core.model;

public final class StimateProtocolConstants {
	
	/**
	 * These are compile-time constants, so Java inlines them into calling classes. After a value
	 * changes, every class using it must be recompiled, or it keeps the old text.
	 */
	public static final String ATTRIBUTE_RCDATA = "RCDATA";
	public static final String ATTRIBUTE_CONTENT = "CONTENT";

    public static final String TYPE_PREFIX_DEFERRED_FILE = "deferredFile:"; //Префикс типа для Deferred File


    //Общие атрибуты JSON-запроса к серверу
    public static final String ATTRIBUTE_JSONDATA = "jsonData";
    public static final String ATTRIBUTE_PARAMS = "params";
    public static final String ATTRIBUTE_REQUEST_ID = "requestId";
    public static final String ATTRIBUTE_SESSION_ID = "stimateSessionId";

    //общий узел для всех ответов от БИ
    public static final String ATTRIBUTE_STIMATE_SRV_NODE = "StimWebSrv";

    /**
     * имена команд
     */
    public static final String CMD_CREATE_RECORD = "CreateRecord";
    public static final String CMD_POST_RECORD = "PostRecord";
    public static final String CMD_GET_RECORDS = "GetRecords";
    public static final String CMD_DELETE_RECORD = "DeleteRecord";
    public static final String CMD_REFRESH = "Refresh";
    public static final String CMD_REFRESH_RECORD = "RefreshRecord";
    //команда создания копии записи
    public static final String CMD_CREATE_RECORD_COPY = "CreateRecordCopy";

    
    private StimateProtocolConstants() {
		
	}

}
