/*
 * Builds the RpcRequest objects that a record set view sends to the server. Most instance methods
 * start from createBaseRequest, which makes a request from the builder's module and token and
 * passes it through the addCommonParameters hook. They then attach a named RpcCommand whose
 * content carries the arguments. A few methods (tool buttons, record copy, record toggle) instead
 * call createRequest with a fixed name in the second constructor slot and add plain parameters.
 * The static createSetParamPropertyRequest builds such a parameter-style request without any
 * builder state.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.RecordUtils;

public class RpcRequestBuilder {

	/**
	 * Joins field names with ';' and drops null elements, so ["A", null, "B"] becomes "A;B".
	 */
	private static final Joiner JOINER = Joiner.on(';').skipNulls();
	
	/**
	 * Static, so it uses only its arguments. If both id and text are null, both are sent as empty
	 * strings; if only one is null, that one stays null. The textChanged flag is sent as 1 or 0.
	 */
	public static RpcRequest createSetParamPropertyRequest(String module, String path, StimateFieldMetadata metadata, String id, String text, Integer checkState, Integer listIndex, boolean textChanged) {
		String objRef = id;
		String value = text;
		if (objRef == null && value == null) {
			objRef = "";
			value = "";
		}
	    RpcRequest request = new RpcRequest(module, "SetParamProperty")
			    	.addParameter("Path", path)
			    	.addParameter("ID", metadata.getId())
			    	.addParameter("ListIndex", listIndex)
			    	.addParameter("CheckState", checkState)
			    	.addParameter("TextChanged", (textChanged ? 1 : 0) )
			    	.addParameter("ObjRef", objRef)
			    	.addParameter("Value", value);
		// Selection is added only for a ParamMetadata with detalization on, and only when the
		// comma split gives more than one piece. "a,b" gives 2 and is sent, "a" gives 1 and is
		// not, and null gives 0. "a," also gives 1, because split drops trailing empty strings.
		// The original unsplit string is what gets sent.
		if (metadata instanceof ParamMetadata && ((ParamMetadata)metadata).isDetalization()) {
			String selections = ((ParamMetadata)metadata).getSelection();
			String[] splitSelections = (selections == null) ? new String[0] : selections.split(",");
			if (splitSelections.length > 1) {
				request.addCommandContent("Selection", selections);
			}
		}
	    return request;
	}
	
    /**
     * Protected, so subclasses can read it; it is also the module passed to every request this
     * instance builds.
     */
    protected final String module;
    /**
     * Used as the second constructor argument only by createBaseRequest.
     */
    private final String token;

    public RpcRequestBuilder(String module, String token) {
        this.module = module;
        this.token = token;
    }

    public RpcRequest createApplyFilterRequest(HashMap<String, RecordValue[]> filters) {
        return createBaseRequest().setCommand(new RpcCommand("ApplyFilter").addContent("Fields", filters));
    }

    /**
     * Child=1 is added only when child is true, and RecordIndex only when a sibling record is
     * given. Otherwise the command has no content.
     */
    public RpcRequest createCreateRecordRequest(boolean child, Record siblingRecord) {
        RpcRequest rpcRequest = createBaseRequest().setCommand(new RpcCommand("CreateRecord"));
        if (child) {
            rpcRequest.getCommand().addContent("Child", 1);
        }
        if (siblingRecord != null) {
            rpcRequest.getCommand().addContent("RecordIndex", siblingRecord.getIndex());
        }
        return rpcRequest;
    }

    /**
     * Builds one DeleteRecord request per record, in list order. An empty list gives an empty
     * array, and a null list throws NullPointerException.
     */
    public RpcRequest[] createDeleteRequest(List<Record> records) {
    	List<RpcRequest> requests = new ArrayList<>();
    	for (Record r : records) {
    		requests.add(createBaseRequest().setCommand(new RpcCommand("DeleteRecord").addContent("RecordKey", r.getRecordId())));
    	}
        return requests.toArray(new RpcRequest[0]);
    }

    /**
     * The server command is about collapsing, so the flag is inverted: expand=true sends
     * Collapsed=0.
     */
    public RpcRequest createExpandGroupRequest(Record record, boolean expand) {
        return createBaseRequest().setCommand(
        		new RpcCommand("CollapseGroup").addContent("RecordIndex", record.getIndex()).addContent("Collapsed", expand ? 0 : 1));
    }

    /**
     * -1 means "no start position", and the RecordIndex key is then omitted. Any other index is
     * sent as a String, not as an int.
     */
    public RpcRequest createFastSearchRequest(String fieldname, String text, int startSerachRecordIndex) {
        RpcRequest rpcRequest = createBaseRequest().setCommand(new RpcCommand("SearchRecord").addContent("Text", text).addContent("FieldName", fieldname));
        if (startSerachRecordIndex != -1) {
            rpcRequest.getCommand().addContent("RecordIndex", String.valueOf(startSerachRecordIndex));
        }
        return rpcRequest;
    }

    public RpcRequest createGetFilterValuesRequest(String fieldName) {
        return createBaseRequest().setCommand(new RpcCommand("FilterValues").addContent("FieldName", fieldName));
    }

    public RpcRequest createGetRecordsRequest() {
        return createBaseRequest().setCommand(new RpcCommand("GetRecords"));
    }

    /**
     * The record is optional. groupFields must be non-null because isEmpty is called on it. An
     * empty list leaves Fields out, while ["A","B"] sends "A;B".
     */
    public RpcRequest createGroupRequest(List<String> groupFields, Record record) {
        RpcRequest request = createBaseRequest().setCommand(new RpcCommand("GroupRecords"));
        if (record != null) {
            request.getCommand().addContent("RecordIndex", record.getIndex());
        }
        if (!groupFields.isEmpty()) {
            request.getCommand().addContent("Fields", JOINER.join(groupFields));
        }
        return request;
    }

    /**
     * DocID falls back to 0 when no record is given. Selection is sent only for a non-empty list,
     * as a String array of the records' ids.
     */
    public RpcRequest createHandleToolButtonRequest(String buttonId, Record record, List<Record> records) {
        RpcRequest request = createRequest(module, "HandleToolButton").addParameter("DocID", (record != null) ? record.getRecordId() : 0)
                .addParameter("ID", buttonId);
        if (records != null && records.size() > 0) {
        	request.addParameter("Selection", RecordUtils.getIds(records).toArray(new String[0]));
        }
        return request;
    }

    /**
     * Same as createRefreshRequest(Record), except the key gets a "!" prefix: an id of 17 is sent
     * as "!17".
     */
    public RpcRequest createRefreshRequestWithSelected(Record record) {
        RpcRequest request = createBaseRequest().setCommand(new RpcCommand("Refresh"));
        if (record != null) {
            request.getCommand().addContent("key", "!" + record.getRecordId());
        }
        return request;
    }

    /**
     * Passing null means no key content, so the server gets a bare Refresh.
     */
    public RpcRequest createRefreshRequest() {
        return createRefreshRequest(null);
    }

    public RpcRequest createRefreshRequest(Record record) {
        RpcRequest request = createBaseRequest().setCommand(new RpcCommand("Refresh"));
        if (record != null) {
            request.getCommand().addContent("key", record.getRecordId());
        }
        return request;
    }

    /**
     * The record must be non-null, since its id and index are read unconditionally. The whole
     * record set travels in the same command.
     */
    public RpcRequest createSaveRecordRequest(RecordSet recordSet, Record record) {
        return createBaseRequest().setCommand(
            new RpcCommand("PostRecord").addContent("recordSet", recordSet).addContent("Recordkey", record.getRecordId())
                    .addContent("RecordIndex", record.getIndex()));
    }

    public RpcRequest createSortRequest(List<String> sortFields) {
        RpcRequest request = createBaseRequest().setCommand(new RpcCommand("SortRecords"));
        if (!sortFields.isEmpty()) {
            request.getCommand().addContent("Fields", JOINER.join(sortFields));
        }
        return request;
    }

    /**
     * Sends every record's id as one ID array in a single request, unlike createDeleteRequest,
     * which sends one request per record.
     */
    public RpcRequest createCopyRequest(List<Record> records) {
        return createRequest(module, "CreateRecordCopy").addParameter("ID", RecordUtils.getIds(records).toArray(new String[0]));
    }

    public RpcRequest createGetRecordCountRequest() {
        return createBaseRequest().setCommand(new RpcCommand("GetRecordCount"));
    }

    /**
     * First is the record index and Count is fixed at 1, so the command asks for exactly one
     * record at that position.
     */
    public RpcRequest creareRefreshRecordRequest(String recordId, int recordIndex) {
        return createBaseRequest().setCommand(
            new RpcCommand("RefreshRecord").addContent("RecordKey", recordId).addContent("First", recordIndex ).addContent("Count", 1 ));
    }
    
    /**
     * Extension point applied to every request from createBaseRequest and createRequest. Here it
     * returns the same request unchanged; an override affects all of those requests at once.
     */
    protected RpcRequest addCommonParameters(RpcRequest request) {
    	return request;
    }

    protected RpcRequest createBaseRequest() {
        return addCommonParameters(new RpcRequest(module, token));
    }

    /**
     * The parameters shadow the fields. Callers pass the module field and a fixed name in the
     * token slot.
     */
    protected RpcRequest createRequest(String module, String token) {
        return addCommonParameters(new RpcRequest(module, token));
    }
    
    /**
     * Parameter-style request, with no RpcCommand attached. The record must be non-null.
     */
    public RpcRequest createToggleRecordRequest(Record record) {
        return createRequest(module, "RecordCollapsed").addParameter("RecordIndex", record.getIndex());
    }
    
    /**
     * Same content as createGetFieldTextRequest; only the command name differs. The record must be
     * non-null.
     */
    public RpcRequest createCheckFieldTextRequest(Record record, String fieldname, String objRef, String text) {
        return createBaseRequest().setCommand(
			new RpcCommand("CheckFieldText")
					.addContent("RecordIndex", record.getIndex())
					.addContent("FieldName", fieldname)
					.addContent("ObjRef", objRef)
					.addContent("Text", text));
    }
    
    public RpcRequest createGetFieldTextRequest(Record record, String fieldname, String objRef, String text) {
        return createBaseRequest().setCommand(
			new RpcCommand("GetFieldText")
					.addContent("RecordIndex", record.getIndex())
					.addContent("FieldName", fieldname)
					.addContent("ObjRef", objRef)
					.addContent("Text", text));
    }
    
    /**
     * Builds a command with no content, so only the command name tells the server what to do.
     */
    public RpcRequest createCommitUpdatesRequest() {
    	RpcRequest request = createBaseRequest();
    	addCommonParameters(request);
    	request.setCommand(
			new RpcCommand("CommitUpdates")
    	);
    	return request;
    }
    public RpcRequest createCancelUpdatesRequest() {
    	RpcRequest request = createBaseRequest();
    	addCommonParameters(request);
    	request.setCommand(
			new RpcCommand("CancelUpdates")
    	);
    	return request;
    }

}
