/*
 * Asynchronous counterpart of SalaryRpc that GWT uses to generate the client proxy. Each method
 * has the same name and leading parameters as its synchronous partner, returns void and delivers
 * the result to a trailing AsyncCallback typed with the synchronous return type. Adding or
 * changing a method in one interface needs the matching change in the other, or GWT rejects the
 * pair when it generates the proxy.
 */
package ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.HashMap;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BlockMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.salary.model.Accrual;
import ru.ralvotec.abi.gateway.salary.model.JobHistoryMetadata;
import ru.ralvotec.abi.gateway.salary.model.PayrollCommonMetadata;
import ru.ralvotec.abi.gateway.salary.model.PayrollMenuItemMetadata;
import ru.ralvotec.abi.gateway.salary.model.RenderingParams;
import ru.ralvotec.abi.gateway.salary.model.RenderingStuff;
import ru.ralvotec.abi.gateway.salary.model.SalaryRangeTableMetadata;
import ru.ralvotec.abi.gateway.salary.model.WorkRangeItem;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

public interface SalaryRpcAsync {

	/**
	 * Array results keep their array type in the callback, here BlockMetadata[].
	 */
	void getBlocksMetadata(String module, AsyncCallback<BlockMetadata[]> callback);

	void getPhoto(String module, String id, AsyncCallback<DeferredFileInfo> callback);

	void getJobHistory(String personId, AsyncCallback<JobHistoryMetadata> callback);

	void getFilterMetadata(AsyncCallback<ParamsMetadata> callback);

	void searchPerson(RpcRequest request, AsyncCallback<String> callback);
	
	void payrollGetTableLayout(String sectionId, String payTypeSet, AsyncCallback<PayrollCommonMetadata> callback);

	void getMenuItemMetadatasPayroll(AsyncCallback<PayrollMenuItemMetadata[]> callback);
	
	void getPayrollDetailsMetadata(String sectionId, String year, String month, AsyncCallback<SimpleTableMetadata[]> callback);

	void getColoredList(RpcRequest request, AsyncCallback<RecordValue[]> callback);

	void getRecordValuesPayrollDistractions(RpcRequest request, AsyncCallback<RecordValue[]> callback);

	/**
	 * WorkTimeView calls this in its constructor and builds its grid when the callback succeeds.
	 */
	void getWorkTimeTableMetadata(String sectionId, AsyncCallback<SimpleTableMetadata> callback);

	void getParamMetadata(RpcRequest request, String nodePath, AsyncCallback<ParamMetadata[]> callback);

	void setObjectParamValue(RpcRequest request, AsyncCallback<RecordValueFiltered> callback);
	
	void getCalculationTableMetadata(HashMap<String, String> params, AsyncCallback<SimpleTableMetadata> callback);
	
	/**
	 * The whole array of requests goes in one call, and one Accrual comes back.
	 */
	void getAccrualData(RpcRequest[] requests, AsyncCallback<Accrual> callback);
	
	void getColumnMetadatas(RpcRequest request, AsyncCallback<ColumnMetadata[]> callback);

	void getWorkRangeItems(RpcRequest request, AsyncCallback<WorkRangeItem[]> callback);
	/**
	 * Has the same shape as getWorkRangeItems: one request in and an array of items delivered to
	 * the callback.
	 */
	void setWorkRangeItems(RpcRequest request, AsyncCallback<WorkRangeItem[]> callback);

	void getFields(RpcRequest request, AsyncCallback<String[]> callback);
	
	/**
	 * Both requests travel in a single round trip.
	 */
	void getSalaryRangeMetadata(RpcRequest metadataRequest, RpcRequest getFieldsRequest, AsyncCallback<SalaryRangeTableMetadata> callback);
	
	void getPersonDepartmentId(String personId, AsyncCallback<String> callback);
	
	void getRenderingParams(String renderingId, String month, String year, AsyncCallback<RenderingParams> callback);
	
	void getRenderingStuff(String renderingId, String month, String year, AsyncCallback<RenderingStuff> callback);
	
	void getWorkScheduleDeviationGridMetadata(AsyncCallback<SimpleTableMetadata> callback);
	
	/**
	 * A void synchronous method maps to AsyncCallback<Void>, so the success value carries no data.
	 */
	void setCurrentRendering(String module, String sectionId, String renderingId, AsyncCallback<Void> callback);
}
