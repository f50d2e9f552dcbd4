/*
 * Builds payroll RPC requests for the salary module's HandleTable token, taking section, year,
 * month and master selection from a shared PayrollContext. It supplies the grid-selection reset
 * requests that MarkGridSelectionSupport needs, plus a range-clearing request.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.salary.common.gwt.client.MarkGridSelectionSupport;

public class PayrollRequestBuilder extends RpcRequestBuilder implements MarkGridSelectionSupport.MarkGridSelectionRpcRequestBuilder{

	private PayrollContext context;

	public PayrollRequestBuilder(PayrollContext context) {
		super("salary", "HandleTable");
        this.context = context;
	}

	@Override
	protected RpcRequest addCommonParameters(RpcRequest request) {
		// The parent's common parameters are kept, and the payroll period, section and selected
		// master ids are appended to them.
		return super.addCommonParameters(request)
				.addParameter("SectionID", context.getSectionId())
				.addParameter("Year", context.getYear())
				.addParameter("Month", context.getMonth())
				.addParameter("GroupID", context.getMasterSelectedIds());
	}

	@Override
	public RpcRequest createResetRenderingsRequest() {
		return createRequest(module, "ResetRenderings");
	}

	@Override
	public RpcRequest createResetSelectionRequest(String[] ids) {
		return createRequest(module, "ResetSelection").addParameter("value", ids);
	}
	
	public RpcRequest createCleanRangeRequest() {
		// ClearRange applies the common parameters explicitly and adds the object type and a fixed
		// "List" value of "1".
		return addCommonParameters(createRequest(module, "ClearRange")).addParameter("ObjType", context.getObjType())
				.addParameter("List", "1");
	}

}
