/*
 * Builds the grid requests for the "tables"/"HandleTable" command. The report type in
 * TimesheetContext decides what goes into each request. Monthly reports send time settings from
 * the table metadata. Every other report type sends the context's Type and Mask instead. It also
 * supplies the reset requests used by the mark-grid selection support.
 */
package ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.rpc;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.salary.model.TimesheetMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.salary.common.gwt.client.MarkGridSelectionSupport;

public class TimesheetRequestBuilder extends RpcRequestBuilder implements MarkGridSelectionSupport.MarkGridSelectionRpcRequestBuilder {
    private final TimesheetContext context;
    private final RecordSetContext<TimesheetMetadata> recordSetContext;

    public TimesheetRequestBuilder(TimesheetContext context, RecordSetContext<TimesheetMetadata> recordSetContext) {
        super("tables", "HandleTable");
        this.context = context;
        this.recordSetContext = recordSetContext;
    }
    /**
     * Сброс списка сотрудников, для которых рассчитан табель
     */
    @Override
	public RpcRequest createResetRenderingsRequest() {
		// The master context's selected ids are sent as GroupID, scoped to the context's year and
		// month.
		return createRequest(module, "ResetRenderings")
				.addParameter("Year", context.getYear())
		        .addParameter("Month", context.getMonth())
		        .addParameter("GroupID", context.getMasterSelectedIds());
	}

    @Override
    public RpcRequest createGetRecordsRequest() {
    	RpcRequest req = super.createGetRecordsRequest();
	 	// The else branch covers every report type except monthly, including the default 0.
	 	if(context.isMonthlyReport()) {
	 		req.addCommandContent("Time", recordSetContext.getTableMetadata().getTime());
	 	}else{
	 		req.addCommandContent("Type", context.getType()).addCommandContent("Mask", context.getMask());
	 	}
	 	return req;
    }
    
    @Override
	protected RpcRequest addCommonParameters(RpcRequest request) {
		return super.addCommonParameters(request)
				.addParameter("SectionId", context.getSectionId())
	            .addParameter("ObjType", 2010);
	}
	/**
	 * Builds the request for editing one timesheet cell. The row record supplies RenderingID. For
	 * a monthly report, the column's time config and the table's time are added. For any other
	 * report, Type, Mask and the column id are added, the column id being sent as Day.
	 */
	public RpcRequest createChangeRendTimeRequest(Record mr, ColumnMetadata cm, String value) {
		RpcRequest request = createRequest(module, "ChangeRendTime")
				.addParameter("RenderingID", mr.getId("RenderingID"))
				.addParameter("Year", context.getYear())
				.addParameter("Month", context.getMonth())
				.addParameter("Value", value);
		if(context.isMonthlyReport()){
			request.addParameter("TimeCfg", cm.getTime())
				   .addParameter("Time", recordSetContext.getTableMetadata().getTime());
		}else{
		  request.addParameter("Type", context.getType())
				 .addParameter("Mask", context.getMask())
		 		 .addParameter("Day", cm.getId());
		}
		return request;
	}
	/**
	 * Сброс списка сотрудников, которые выбраны в гриде отображения табеля
	 */
	@Override
	public RpcRequest createResetSelectionRequest(String[] ids) {
		// The selected ids go in a single parameter named "value".
		return createRequest(module, "ResetSelection").addParameter("value", ids);
	}
}
