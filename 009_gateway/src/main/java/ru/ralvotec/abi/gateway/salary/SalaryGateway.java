package ru.ralvotec.abi.gateway.salary;

import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BlockMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.gateway.salary.model.Accrual;
import ru.ralvotec.abi.gateway.salary.model.KindPaymentParamsMetadata;
import ru.ralvotec.abi.gateway.salary.model.LinkItem;
import ru.ralvotec.abi.gateway.salary.model.LinkTreeGroups;
import ru.ralvotec.abi.gateway.salary.model.PayrollCommonMetadata;
import ru.ralvotec.abi.gateway.salary.model.PayrollMenuItemMetadata;
import ru.ralvotec.abi.gateway.salary.model.RenderingParams;
import ru.ralvotec.abi.gateway.salary.model.RenderingStuff;
import ru.ralvotec.abi.gateway.salary.model.SalaryRangeTableMetadata;
import ru.ralvotec.abi.gateway.salary.model.StateBoxTreeItem;
import ru.ralvotec.abi.gateway.salary.model.TreeMenuItem;

/**
 * Payroll-related server operations; most take an interface id to pick the screen context.
 */
public interface SalaryGateway
{

    byte[] getPhoto(String interfaceName, String objid);

    BlockMetadata[] getBlocksMetadata(String interfaceName);

    KindPaymentParamsMetadata getKindPaymentParams(String interfaceId, String kindPaymentId, boolean forList);

    LinkTreeGroups getKindPaymentGroupTree(String interfaceId, String kindPaymentId, String groupId, String spetInterId, String spetWorkId);

    /**
     * nodeState is passed through as a plain int with no range check at this level.
     */
    void changeNodeState(String int_sign, String item_id, String spetInterId, int nodeState);

    StateBoxTreeItem[] reviewTreeNodes(String int_sign, String parent_id, String periodFABICode);

    TreeMenuItem[] getTreeViewMenu(String int_sign, String item_id, String spetInterId, String selectId);

    void handleTreeMenu(String int_sign, String item_id, String spetInterId, String selectId);

    LinkItem[] getKindPaymentLinks(String int_sign);

    RefBookMetadata getTableMetadata(String int_sign, String sess_id);

    ParamsMetadata getFilterMetadata();

    String searchPerson(RpcRequest request);

    PayrollCommonMetadata getTableLayoutPayroll(String interfaceId, String curRepCode);

    PayrollMenuItemMetadata[] getmenuItemMetadatasPayroll();

    SimpleTableMetadata[] getPayrollDetailsMetadata(String interfaceId,String curRepCode,  String workerCode);

    RecordValue[] getColoredList(RpcRequest request);

    RecordValue[] getRecordValuesPayrollDistractions(RpcRequest request);

    SimpleTableMetadata getWorkTimeTableMetadata(String sessId);

    ParamMetadata[] getParamMetadata(RpcRequest request, String period);

    RecordValueFiltered setObjectParamValue(RpcRequest request);

    /**
     * Takes a string map of response fields rather than an RpcRequest.
     */
    SimpleTableMetadata getCalculationTableMetadata(Map<String, String> ajaxResponse);

    /**
     * Accepts several requests at once and returns a single Accrual.
     */
    Accrual getAccrualData(List<RpcRequest> request);

    String[] getFields(RpcRequest request);

    /**
     * The second request supplies the filter separately from the main request.
     */
    SalaryRangeTableMetadata getSalaryRangeTableMetadata(RpcRequest request, RpcRequest filerRequest);

    String getPersonDepartmentId(String personId);

    RenderingParams getRenderingParams(String interfaceId, String renderingId, String curRepCode);

    RenderingStuff getRenderingStuff(String interfaceId, String renderingId, String curRepCode);

    SimpleTableMetadata getWorkScheduleDeviationGridMetadata();

    void setCurrentRendering(String interfaceId, String renderingId, String curRepCode);
    
}
