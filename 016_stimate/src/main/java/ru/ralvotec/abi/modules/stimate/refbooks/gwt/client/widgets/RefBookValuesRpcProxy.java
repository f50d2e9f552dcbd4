/*
 * Fetches the records of one object type for a list widget through the GetObjectValues command and
 * the filtered-list RPC. doLoad builds the request from the current module and objtype, and passes
 * the filter value along. It adds the id of the record set through setRecordValue only for object
 * type "2320". The page's items, or the failure, go to the caller's callback. The setters change
 * what the next load asks for.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValuePage;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;

public class RefBookValuesRpcProxy extends RecordValuesRpcProxy {

	private String module;
	private String objtype;
	private RecordValue recordValue;
	
	public RefBookValuesRpcProxy(String module, String objtype) {
		super();
		this.module = module;
		this.objtype = objtype;
	}

	@Override
	protected void doLoad(RecordSetPageInfo pageInfo, String filterValue, final AsyncCallback<RecordValue[]> callback) {
		final RpcRequest request = new RpcRequest(module, "GetObjectValues")
				.addParameter("ObjType", objtype);
		// For any other object type, or while no record is set, the request carries no ObjRef.
		if (recordValue!=null && "2320".equals(objtype)){
			request.addParameter("ObjRef", recordValue.getId());
		}
		StimateCommonRpc.Async.getFilteredRecordValueList(request, filterValue, 
				new AsyncCallback<RecordValuePage>() {
					
					@Override
					public void onFailure(Throwable caught) {
						callback.onFailure(caught);
					}
					
					@Override
					public void onSuccess(RecordValuePage result) {
						// Only the page's items go to the caller; any other data in the page is
						// dropped.
						callback.onSuccess(result.getItems());
					}
				});
	}
	

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getObjtype() {
		return objtype;
	}

	public void setObjtype(String objtype) {
		this.objtype = objtype;
	}


	public void setRecordValue(RecordValue recordValue) {
		this.recordValue = recordValue;
	}
	
}
