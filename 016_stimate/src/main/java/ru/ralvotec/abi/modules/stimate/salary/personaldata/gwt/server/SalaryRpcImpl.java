/*
 * Handles the salary module's RPC calls on the server by passing each one to a gateway. Most
 * methods hand their arguments straight to SalaryGateway. Job history, column metadata and work
 * range items go to StimateCommonGateway as generic commands instead. getPhoto turns raw photo
 * bytes into a deferred file, so the client can load the image through a URL. The class keeps no
 * state of its own apart from its three injected collaborators.
 */
package ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.server;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.client.RpcException;
import ru.ralvotec.abi.common.gwt.server.rpc.BaseRpcServiceImpl;
import ru.ralvotec.abi.gateway.common.StimateCommonGateway;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BlockMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.salary.SalaryGateway;
import ru.ralvotec.abi.gateway.salary.model.Accrual;
import ru.ralvotec.abi.gateway.salary.model.JobHistoryMetadata;
import ru.ralvotec.abi.gateway.salary.model.PayrollCommonMetadata;
import ru.ralvotec.abi.gateway.salary.model.PayrollMenuItemMetadata;
import ru.ralvotec.abi.gateway.salary.model.RenderingParams;
import ru.ralvotec.abi.gateway.salary.model.RenderingStuff;
import ru.ralvotec.abi.gateway.salary.model.SalaryRangeTableMetadata;
import ru.ralvotec.abi.gateway.salary.model.WorkRangeItem;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.rpc.SalaryRpc;
import ru.ralvotec.common.io.deferred.DeferredFilesManager;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

/**
 * Registered as a Spring service so that the three fields below are injected; the RPC plumbing
 * comes from BaseRpcServiceImpl.
 */
@Service
public class SalaryRpcImpl extends BaseRpcServiceImpl implements SalaryRpc {
	/**
	 * Stores photo bytes as deferred files; the client turns their ids into image URLs.
	 */
	@Autowired
	private DeferredFilesManager deferredFilesManager;
	@Autowired
	private SalaryGateway gateway;
	@Autowired
	private StimateCommonGateway commonGateway;

	@Override
	public BlockMetadata[] getBlocksMetadata(String module) {
		return gateway.getBlocksMetadata(module);
	}

	@Override
	public DeferredFileInfo getPhoto(String module, String id) {
		// A null from the gateway means no photo, and the null returned below makes the client
		// show its placeholder text.
		byte[] photo = gateway.getPhoto(module, id);
		if (photo != null) {
			try {
				// The bytes are registered under the name "<id>_photo.bmp" with the BMP MIME type.
				// An IOException from this step is rethrown as RpcException, so it is reported as
				// an RPC error.
				return deferredFilesManager.allocateFile(id + "_photo.bmp", photo, "image/bmp");
			} catch (IOException e) {
				throw new RpcException("Ошибка при создании файла", e);
			}
		}
		return null;
	}

	@Override
	public JobHistoryMetadata getJobHistory(String personId) {
		// Builds a GetJobHistory command for "staff" with the person id as the PersonID parameter,
		// and reads the reply as JobHistoryMetadata.
		return commonGateway.sendCommandWithResult(
				JobHistoryMetadata.class,
				new RpcRequest("staff", "GetJobHistory").addParameter("PersonID", personId),
				null
		);
	}

	@Override
	public ParamsMetadata getFilterMetadata() {
		return gateway.getFilterMetadata();
	}

	@Override
	public String searchPerson(RpcRequest request) {
		return gateway.searchPerson(request);
	}
	@Override
	public PayrollCommonMetadata payrollGetTableLayout(String sectionId, String payTypeSet){
		return gateway.getTableLayoutPayroll(sectionId, payTypeSet);
	}

	@Override
	public PayrollMenuItemMetadata[] getMenuItemMetadatasPayroll() {
		return gateway.getmenuItemMetadatasPayroll();
	}

	@Override
	public SimpleTableMetadata[] getPayrollDetailsMetadata(String sectionId, String year, String month) {
		return gateway.getPayrollDetailsMetadata(sectionId, year, month);
	}

	@Override
	public RecordValue[] getColoredList(RpcRequest request) {
		return gateway.getColoredList(request);
	}

	@Override
	public RecordValue[] getRecordValuesPayrollDistractions(RpcRequest request) {
		return gateway.getRecordValuesPayrollDistractions(request);
	}

	@Override
	public SimpleTableMetadata getWorkTimeTableMetadata(String sectionId) {
		return gateway.getWorkTimeTableMetadata(sectionId);
	}

	@Override
	public ParamMetadata[] getParamMetadata(RpcRequest request, String nodePath) {
		return gateway.getParamMetadata(request, nodePath);
	}

	@Override
	public RecordValueFiltered setObjectParamValue(RpcRequest request) {
		return gateway.setObjectParamValue(request);
	}
	@Override
	public SimpleTableMetadata getCalculationTableMetadata(HashMap<String, String> params){
		return gateway.getCalculationTableMetadata(params);
	}

	@Override
	public Accrual getAccrualData(RpcRequest[] requests) {
		// The gateway takes a list, so the request array is wrapped with Arrays.asList, which
		// keeps the requests in their order.
		return gateway.getAccrualData(Arrays.asList(requests));
	}

	@Override
	public ColumnMetadata[] getColumnMetadatas(RpcRequest request) {
		// The single request is sent as a one-element command list together with the name
		// "Columns", and the result is read as a ColumnMetadata array.
		return commonGateway.sendCommandsWithResult(ColumnMetadata[].class, Collections.singletonList(request), "Columns");
	}

	@Override
	public WorkRangeItem[] getWorkRangeItems(RpcRequest request) {
		// Sent the same way as setWorkRangeItems, with the name "Items"; the command inside the
		// request decides whether items are read or written.
		return commonGateway.sendCommandsWithResult(WorkRangeItem[].class, Collections.singletonList(request), "Items");
	}

	@Override
	public WorkRangeItem[] setWorkRangeItems(RpcRequest request) {
		// Identical in form to getWorkRangeItems; only the request's contents make it a write.
		return commonGateway.sendCommandsWithResult(WorkRangeItem[].class, Collections.singletonList(request), "Items");
	}

	@Override
	public String[] getFields(RpcRequest request) {
		return gateway.getFields(request);
	}

	@Override
	public SalaryRangeTableMetadata getSalaryRangeMetadata(RpcRequest metadataRequest, RpcRequest getFieldsRequest) {
		return gateway.getSalaryRangeTableMetadata(metadataRequest, getFieldsRequest);
	}

	@Override
	public String getPersonDepartmentId(String personId) {
		return gateway.getPersonDepartmentId(personId);
	}

	@Override
	public RenderingParams getRenderingParams(String renderingId, String month, String year) {
		return gateway.getRenderingParams(renderingId, month, year);
	}

	@Override
	public RenderingStuff getRenderingStuff(String renderingId, String month, String year) {
		return gateway.getRenderingStuff(renderingId, month, year);
	}

	@Override
	public SimpleTableMetadata getWorkScheduleDeviationGridMetadata() {
		return gateway.getWorkScheduleDeviationGridMetadata();
	}

	@Override
	public void setCurrentRendering(String module, String sectionId, String renderingId) {
		gateway.setCurrentRendering(module, sectionId, renderingId);
	}
}
