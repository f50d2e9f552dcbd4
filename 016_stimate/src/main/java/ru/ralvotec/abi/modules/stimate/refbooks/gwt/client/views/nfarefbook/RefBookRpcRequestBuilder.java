/*
 * Builds the reference book's RPC requests from a module name and a shared runtime context, adding
 * the current section, object type and group ids to them. Ids are read from the context each time
 * a request is built, so every request reflects the selection at that moment.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.nfarefbook;

import java.util.List;
import java.util.Set;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;

public class RefBookRpcRequestBuilder<T extends StimateRuntimeContext> extends RpcRequestBuilder {
	/**
	 * Read on every build and never copied here, so later changes to the context show up in later
	 * requests.
	 */
	protected final T runtimeContext;

	public RefBookRpcRequestBuilder(final String module, final String token, T runtimeContext) {
		super(module, token);
		this.runtimeContext = runtimeContext;
	}

	@Override
	public RpcRequest createHandleToolButtonRequest(String buttonId, Record record, List<Record> records) {
		return createRequest(this.module, "BookContextMenuHandler").addParameter("ID", buttonId)
				.addParameter("ObjRef", record.getRecordId()).addParameter("ObjType", runtimeContext.getObjType())
				.addParameter("SectionID", runtimeContext.getSectionId());
	}

	@Override
	protected RpcRequest addCommonParameters(RpcRequest request) {
		// GroupID here is always the master's active id, unlike createMoveRequest, which can also
		// target the context's own active id.
		return super.addCommonParameters(request).addParameter("SectionID", runtimeContext.getSectionId())
				.addParameter("GroupID", runtimeContext.getMasterActiveId())
				.addParameter("ObjType", runtimeContext.getObjType());
	}

	public RpcRequest createMoveRequest(Set<String> moveRecordIds, boolean toGroup) {
		// IDs are joined with commas in the set's iteration order, so {"5","7"} gives "5,7".
		// toGroup selects the master's active id as the target, otherwise the context's active id.
		// NewRecord is always 0.
		return createRequest(module, "MoveObjects").addParameter("ID", String.join(",", moveRecordIds))
				.addParameter("GroupID", toGroup ? runtimeContext.getMasterActiveId() : runtimeContext.getActiveId())
				.addParameter("NewRecord", 0);
	}

	/**
	 * Create request for getting group parameters.
	 * 
	 * @param id group identifier
	 * @return request
	 */
	public RpcRequest createGetGroupByIdRequest(String id) {
		return createRequest(module, "GetDialogParams").addParameter("ObjType", runtimeContext.getObjType())
				.addParameter("ObjRef", id);
	}

	public RpcRequest createGetBookContextMenuRequest(final String recordId) {
		return createRequest(module, "GetBookContextMenu").addParameter("ObjRef", recordId)
				.addParameter("ObjType", runtimeContext.getObjType()).addParameter("SectionID",
						runtimeContext.getSectionId());
	}
}
