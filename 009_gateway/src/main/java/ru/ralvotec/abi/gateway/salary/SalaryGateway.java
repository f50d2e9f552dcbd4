/*
 * Contract for payroll server operations: photos and block metadata per module, payment-kind
 * parameters, group trees and links, tree node review, state changes and context menus, table and
 * filter metadata, person search, payroll and calculation tables, parameter editing, accrual data
 * and rendering settings. Most calls take plain string ids, several take an RpcRequest, one takes
 * a list of them and one takes a string map. Three methods return nothing: changeNodeState,
 * handleTreeMenu and setCurrentRendering.
 */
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
 * Payroll-related server operations.
 */
public interface SalaryGateway
{

    /**
     * The only method here that returns raw bytes.
     */
    byte[] getPhoto(String module, String id);

    BlockMetadata[] getBlocksMetadata(String module);

    KindPaymentParamsMetadata getKindPaymentParams(String groupId, String code, boolean needRefresh);

    LinkTreeGroups getKindPaymentGroupTree(String sectionId, String objType, String groupId, String info, String current);

    /**
     * state is passed through as a plain int with no range check at this level.
     */
    void changeNodeState(String objType, String objRef, String info, int state);

    /**
     * keys is passed as one String rather than as an array.
     */
    StateBoxTreeItem[] reviewTreeNodes(String objType, String info, String keys);

    TreeMenuItem[] getTreeViewMenu(String module, String objType, String objRef, String info);

    /**
     * Takes the same objType, objRef and info as getTreeViewMenu plus a menuId, but no module, and
     * returns nothing.
     */
    void handleTreeMenu(String objType, String objRef, String info, String menuId);

    LinkItem[] getKindPaymentLinks(String code);

    RefBookMetadata getTableMetadata(String objType, String sectionId);

    ParamsMetadata getFilterMetadata();

    String searchPerson(RpcRequest request);

    PayrollCommonMetadata getTableLayoutPayroll(String sectionId, String payType);

    PayrollMenuItemMetadata[] getmenuItemMetadatasPayroll();

    /**
     * year and month are passed as strings, not numbers.
     */
    SimpleTableMetadata[] getPayrollDetailsMetadata(String sectionId,String year,  String month);

    RecordValue[] getColoredList(RpcRequest request);

    RecordValue[] getRecordValuesPayrollDistractions(RpcRequest request);

    SimpleTableMetadata getWorkTimeTableMetadata(String sectionId);

    ParamMetadata[] getParamMetadata(RpcRequest request, String nodePath);

    /**
     * Although its name starts with set, it returns a RecordValueFiltered result.
     */
    RecordValueFiltered setObjectParamValue(RpcRequest request);

    /**
     * Takes a string map of request parameters rather than an RpcRequest.
     */
    SimpleTableMetadata getCalculationTableMetadata(Map<String, String> params);

    /**
     * Takes a whole list of requests and returns a single Accrual.
     */
    Accrual getAccrualData(List<RpcRequest> requests);

    String[] getFields(RpcRequest request);

    /**
     * The second request supplies the field names separately from the metadata request.
     */
    SalaryRangeTableMetadata getSalaryRangeTableMetadata(RpcRequest metadataRequest, RpcRequest getFieldsRequest);

    String getPersonDepartmentId(String personId);

    /**
     * Takes the same rendering id, month and year strings as getRenderingStuff.
     */
    RenderingParams getRenderingParams(String renderingId, String month, String year);

    RenderingStuff getRenderingStuff(String renderingId, String month, String year);

    SimpleTableMetadata getWorkScheduleDeviationGridMetadata();

    /**
     * Takes module, section and rendering ids and returns nothing.
     */
    void setCurrentRendering(String module, String sectionId, String renderingId);
    
}
