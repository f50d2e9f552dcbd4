/*
 * Synchronous GWT RPC service interface for salary data: metadata for tables, grids and
 * parameters, person lookups, payroll details, work ranges and rendering settings. Client code
 * does not call it directly but uses the Async proxy, whose methods mirror these one for one in
 * SalaryRpcAsync. Most calls take either plain string identifiers or an RpcRequest that carries
 * the module, the action and the parameters.
 */
package ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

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

/**
 * Resolved against the GWT module base URL to locate the servlet.
 */
@RemoteServiceRelativePath("SalaryService.rpc")
public interface SalaryRpc extends RemoteService {
	
	/**
	 * The proxy is created only in client code; elsewhere the field is null, so server-side code
	 * must not call through it.
	 */
	public static final SalaryRpcAsync Async = GWT.isClient() ? (SalaryRpcAsync) GWT.create(SalaryRpc.class) : null;
	
	public BlockMetadata[] getBlocksMetadata(String module);
	
	DeferredFileInfo getPhoto(String module, String id);
	
	JobHistoryMetadata getJobHistory(String personId);
	
	ParamsMetadata getFilterMetadata();
	
	String searchPerson(RpcRequest request);
	
	PayrollCommonMetadata payrollGetTableLayout(String sectionId, String payTypeSet);

	PayrollMenuItemMetadata[] getMenuItemMetadatasPayroll();

	/**
	 * One metadata entry is returned for each detail table of the given section and period.
	 */
	SimpleTableMetadata [] getPayrollDetailsMetadata(String sectionId, String year, String month);

	RecordValue[] getColoredList(RpcRequest request);

	RecordValue[] getRecordValuesPayrollDistractions(RpcRequest request);

	SimpleTableMetadata getWorkTimeTableMetadata(String sectionId);

	ParamMetadata[] getParamMetadata(RpcRequest request, String nodePath);

	RecordValueFiltered setObjectParamValue(RpcRequest request);
	
	/**
	 * Unlike its neighbours, takes a raw string map of parameters rather than an RpcRequest.
	 */
	SimpleTableMetadata getCalculationTableMetadata(HashMap<String, String> params);
	
	Accrual getAccrualData(RpcRequest[] requests);	
	
	ColumnMetadata[] getColumnMetadatas(RpcRequest request);

	/**
	 * This method and setWorkRangeItems both take one RpcRequest and both return an array of
	 * items.
	 */
	WorkRangeItem[] getWorkRangeItems(RpcRequest request);
	WorkRangeItem[] setWorkRangeItems(RpcRequest request);

	String[] getFields(RpcRequest request);
	
	/**
	 * Takes two requests at once, one for the metadata and one for the fields, and answers with a
	 * single result.
	 */
	SalaryRangeTableMetadata getSalaryRangeMetadata(RpcRequest metadataRequest, RpcRequest getFieldsRequest);
	
	String getPersonDepartmentId(String personId);
	
	RenderingParams getRenderingParams(String renderingId, String month, String year);
	
	RenderingStuff getRenderingStuff(String renderingId, String month, String year);
	
	SimpleTableMetadata getWorkScheduleDeviationGridMetadata();
	
	/**
	 * Returns nothing; callers of the async form get only completion or failure.
	 */
	void setCurrentRendering(String module, String sectionId, String renderingId);
}
