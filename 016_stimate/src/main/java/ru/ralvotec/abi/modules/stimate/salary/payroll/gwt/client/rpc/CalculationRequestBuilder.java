/*
 * Builds salary HandleTable requests for a payroll calculation table and addresses records by
 * their index in the record set, not by key. addCommonParameters adds to each request it handles
 * the section, year, month, active rendering and pay-type category from the PayrollContext, along
 * with fixed Values and AutoCalc flags. The context is read each time a request is built, so it
 * reflects the period current at that moment.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;

public class CalculationRequestBuilder extends RpcRequestBuilder {

	private PayrollContext context;

	public CalculationRequestBuilder(PayrollContext context) {
		super("salary", "HandleTable");
		this.context = context;
	}

	@Override
	protected RpcRequest addCommonParameters(RpcRequest request) {
		return super.addCommonParameters(request)
			.addParameter("SectionID", context.getSectionId())
			.addParameter("Year", context.getYear())
			.addParameter("Month", context.getMonth())
			.addParameter("RenderingID", context.getActiveId())
			.addParameter("Values", "1")
			.addParameter("AutoCalc", "1")
			.addParameter("PayTypeSet", context.getCategory());
	}

	public RpcRequest createResetValuesRequest() {
		// Sets PayTypeSet explicitly on the reset request, taken from the current category.
		return createRequest(module, "ResetValues").addParameter("PayTypeSet", context.getCategory());
	}

	// Запись сохраняется по её индексу в наборе записей
	@Override
	public RpcRequest createSaveRecordRequest(RecordSet recordSet, Record record) {
		// The whole record set travels with the request, and RecordIndex picks the row to save.
		return createBaseRequest().setCommand(new RpcCommand("PostRecord")
			.addContent("recordSet", recordSet)
			.addContent("RecordIndex", record.getIndex()));
	}

	// Записи удаляются одна за другой: индексы по возрастанию, каждый сдвинут на число удалённых перед ним
	@Override
	public RpcRequest[] createDeleteRequest(List<Record> records) {
		List<RpcRequest> requests = new ArrayList<>();
		// Example: indexes 5, 2, 7 sort to 2, 5, 7 and are sent as 2, 4, 5, because each earlier
		// deletion moves the later rows up one place.
		Integer[] indexes = records.stream().map(Record::getIndex).sorted().toArray(Integer[]::new);
		for (int i = 0; i < indexes.length; i++) {
			requests.add(createBaseRequest()
				.setCommand(new RpcCommand("DeleteRecord").addContent("RecordIndex", indexes[i] - i)));
		}
		return requests.toArray(new RpcRequest[0]);
	}

}
