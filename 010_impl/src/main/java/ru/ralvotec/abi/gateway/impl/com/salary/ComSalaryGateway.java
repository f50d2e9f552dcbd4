/*
 * Exposes salary, pay-type, person and rendering operations by turning method arguments into
 * backend requests and mapping the parsed binary responses onto model objects. Requests go out
 * either as module~Command handle calls with name/value parameters or as RpcRequest objects
 * through sendCommandInternal. Table metadata is assembled in two halves. The grid layout is read
 * from a JSON resource stored beside this class or from the backend, and the field-name list is
 * fetched with a GetFields command. Backend date numbers are converted to and from java.util.Date
 * through StimateDateUtils.
 */
package ru.ralvotec.abi.gateway.impl.com.salary;

import static ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseReader.read;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BlockMetadata;
import ru.ralvotec.abi.gateway.core.model.ObjTypes;
import ru.ralvotec.abi.gateway.core.model.PageBlockMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.common.DefaultComGateway;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseArray;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.gateway.salary.SalaryGateway;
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
import ru.ralvotec.abi.gateway.shared.StimateDateUtils;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.common.util.DateUtils;
import ru.ralvotec.common.util.IoUtils;

@Service
public class ComSalaryGateway extends DefaultComGateway implements SalaryGateway {

  @DispatchGatewayRequiring
  public LinkTreeGroups getKindPaymentGroupTree(String sectionId, String objType, String groupId, String info, String current) {

    Preconditions.checkNotNull(objType);
    Preconditions.checkNotNull(sectionId);

    // Parameters go out as a flat list of alternating names and values. info is added even when
    // null, while groupId and current are appended only when non-empty, so absent keys are omitted
    // rather than sent blank.
    List<String> requestParams = new ArrayList<>(6);
    requestParams.add("objtype");
    requestParams.add(objType);

    requestParams.add("sectionId");
    requestParams.add(sectionId);

    requestParams.add("info");
    requestParams.add(info);

    if (!Strings.isNullOrEmpty(groupId)) {
      requestParams.add("groupId");
      requestParams.add(groupId);
    }

    if (!Strings.isNullOrEmpty(current)) {
      requestParams.add("current");
      requestParams.add(current);
    }

    StimateBinaryResponseObject result = read(invokeHandleRequestRaw("paytypes~GetGroupTree", requestParams).asNode()).result();
    // When the response has no Tree object, an empty LinkTreeGroups is returned instead of null.
    if (result.object("Tree").exists()) {
      return result.object("Tree").to(LinkTreeGroups.class);
    }

    return new LinkTreeGroups();
  }

  @DispatchGatewayRequiring
  public byte[] getPhoto(String module, String id) {
    StimateBinaryResponseObject result = invokeHandleRequestRaw(module + "~GetPersonPhoto", "id", id).readBinary().result();
    // Returns the raw data of the result node itself, not of a named child.
    return result.getNode().getData();
  }

  @DispatchGatewayRequiring
  public BlockMetadata[] getBlocksMetadata(String module) {
    StimateBinaryResponseObject result = invokeHandleRequestRaw(module + "~GetPersonBlocks").readBinary().result();

    List<BlockMetadata> blockMetadatas = new ArrayList<>();
    for (StimateBinaryResponseObject item : result.array("items")) {
      BlockMetadata blockMetadata = item.to(BlockMetadata.class);
      // An item without a pages array is also read as one PageBlockMetadata and set as the block's
      // only page, so such blocks still carry a page.
      if (!item.array("pages").exists()) {
        PageBlockMetadata pageBlockMetadata = item.to(PageBlockMetadata.class);
        blockMetadata.setPages(new PageBlockMetadata[]{pageBlockMetadata});
      }
      blockMetadatas.add(blockMetadata);
    }

    return blockMetadatas.toArray(new BlockMetadata[0]);
  }

  @DispatchGatewayRequiring
  public KindPaymentParamsMetadata getKindPaymentParams(String groupId, String code, boolean needRefresh) {
    // needRefresh is sent as the string "1" or "0".
    return invokeHandleRequestRaw("paytypes~GetPayTypeParams",
        "groupId", groupId, "code", code, "needRefresh", needRefresh ? "1" : "0").readBinary().result()
        .to(KindPaymentParamsMetadata.class);
  }

  @DispatchGatewayRequiring
  public void changeNodeState(final String objType, final String objRef, final String info, final int state) {
    // The list is typed List<Object> because state goes in as an int. objRef is sent under the
    // name current, and the response is not read.
    List<Object> requestParams = new ArrayList<>(8);
    requestParams.add("objType");
    requestParams.add(objType);

    requestParams.add("current");
    requestParams.add(objRef);

    requestParams.add("info");
    requestParams.add(info);

    requestParams.add("state");
    requestParams.add(state);

    invokeHandleRequestRaw("paytypes~ChangeNodeState", requestParams);
  }

  @DispatchGatewayRequiring
  public StateBoxTreeItem[] reviewTreeNodes(String objType, String info, String keys) {
    List<String> requestParams = new ArrayList<>(6);
    requestParams.add("objType");
    requestParams.add(objType);

    requestParams.add("info");
    requestParams.add(info);

    requestParams.add("keys");
    requestParams.add(keys);

    // keys is passed through as one string, and the result is mapped straight to an array of
    // StateBoxTreeItem.
    return read(invokeHandleRequestRaw("paytypes~ReviewTreeNodes", requestParams)
        .asNode()).result().to(StateBoxTreeItem[].class);

  }

  @DispatchGatewayRequiring
  public TreeMenuItem[] getTreeViewMenu(String module, String objType, String objRef, String info) {
    List<String> requestParams = new ArrayList<>(6);
    requestParams.add("objType");
    requestParams.add(objType);

    requestParams.add("info");
    requestParams.add(info);

    requestParams.add("ID");
    requestParams.add(objRef);

    return read(invokeHandleRequestRaw(module + "~GetTreeViewMenu", requestParams)
        .asNode()).result().to(TreeMenuItem[].class);
  }

  @DispatchGatewayRequiring
  public void handleTreeMenu(String objType, String objRef, String info, String menuId) {
    List<String> requestParams = new ArrayList<>(8);
    requestParams.add("objType");
    requestParams.add(objType);

    requestParams.add("info");
    requestParams.add(info);

    // objRef goes under ID and menuId under Menu, and no response data is returned to the caller.
    requestParams.add("ID");
    requestParams.add(objRef);

    requestParams.add("Menu");
    requestParams.add(menuId);

    invokeHandleRequestRaw("paytypes~HandleTreeMenu", requestParams);
  }

  @DispatchGatewayRequiring
  public LinkItem[] getKindPaymentLinks(String code) {
    return read(invokeHandleRequestRaw("paytypes~GetPayTypeLinks", "code", code).asNode()).result().to(LinkItem[].class);
  }

  @DispatchGatewayRequiring
  public RefBookMetadata getTableMetadata(String objType, String sectionId) {
    RefBookMetadata metadata = new RefBookMetadata();
    // The grid layout comes from a JSON resource bundled next to this class and is parsed like a
    // backend response. Only the field names are fetched from the backend.
    metadata.setGrid(gson.read(new StimateResponse(IoUtils.getClassRelatedResourceAsString(ComSalaryGateway.class, "-kindPaymentTableMetadata.json"))).result()
        .to(GridMetadata.class));

    Map<String, String> params = new HashMap<>(2);
    params.put("objType", objType);
    params.put("sectionId", sectionId);

    // Only objType and sectionId are sent to paytypes HandleTable GetFields.
    metadata.setFields(getFields("paytypes", "HandleTable", params));

    return metadata;
  }

  @DispatchGatewayRequiring
  public ParamsMetadata getFilterMetadata() {
    // Built only from the bundled filter JSON resource, so no backend request is made.
    return gson.read(new StimateResponse(IoUtils.getClassRelatedResourceAsString(ComSalaryGateway.class, "-filterParamsMetadata.json"))).result()
        .to(ParamsMetadata.class);
  }

  @DispatchGatewayRequiring
  public PayrollCommonMetadata getTableLayoutPayroll(String sectionId, String payType) {
    List<Object> requestParams = new ArrayList<>();
    requestParams.add("SectionID");
    requestParams.add(sectionId);

    requestParams.add("PayTypeSet");
    // A null or empty payType is sent as "-1".
    requestParams.add(Strings.isNullOrEmpty(payType) ? "-1" : payType);


    StimateBinaryResponseObject result = read(invokeHandleRequestRaw("salary~getTableLayout", requestParams).asNode()).result();
    PayrollCommonMetadata payrollCommonMetadata = result.to(PayrollCommonMetadata.class);
    GridMetadata gridMetadata = new GridMetadata();
    // Columns are read into a fresh GridMetadata rather than mapped with the rest of the result,
    // and that grid is then attached.
    gridMetadata.setColumns(result.array("Columns").to(ColumnMetadata[].class));
    payrollCommonMetadata.setGrid(gridMetadata);
    Map<String, String> params = new HashMap<>();
    params.put("sectionId", sectionId);
    // Fields are requested from salary HandleTable with the section id only, not the pay type.
    payrollCommonMetadata.setFields(getFields("salary", "HandleTable", params));


    // Year and month come from the server's current date as unpadded numbers, so month is "3"
    // rather than "03".
    LocalDate now = LocalDate.now();
    payrollCommonMetadata.setYear(String.valueOf(now.getYear()));
    payrollCommonMetadata.setMonth(String.valueOf(now.getMonthValue()));

    return payrollCommonMetadata;
  }

  @DispatchGatewayRequiring
  public SimpleTableMetadata[] getPayrollDetailsMetadata(String sectionId, String year, String month) {

    // The three detail tables, in fixed order, share one params map, and objType is overwritten
    // before each call. Each call reads objType and copies the entries into its GetFields request
    // before the next overwrite, so each table sees its own objType.
    SimpleTableMetadata[] dm = new SimpleTableMetadata[3];
    Map<String, String> params = new HashMap<>();
    params.put("sectionId", sectionId);
    params.put("objType", "2640");
    params.put("groupId", "0");
    params.put("year", year);
    params.put("month", month);
    dm[0] = getDetailsMetadata(params);

    params.put("objType", "2646");
    dm[1] = getDetailsMetadata(params);

    params.put("objType", "2644");
    dm[2] = getDetailsMetadata(params);

    return dm;

  }

  private SimpleTableMetadata getDetailsMetadata(Map<String, String> params) {
    // The resource name is built from objType: objType "2640" gives
    // "-payrollDetailMetada-2640.json", which is read through getMetadata.
    return getMetadata("payrollDetailMetada-" + params.get("objType"), params);
  }

  private SimpleTableMetadata getMetadata(String postfix, Map<String, String> params) {
    // The grid layout is read from the class-relative JSON resource named "-" + postfix + ".json".
    // Field names always come from the tables module's HandleTable GetFields.
    SimpleTableMetadata metadata = gson.read(
        new StimateResponse(
            IoUtils.getClassRelatedResourceAsString(ComSalaryGateway.class, "-" + postfix + ".json")
        )).result().to(SimpleTableMetadata.class);

    metadata.setFields(
        getFields("tables", "HandleTable", params));
    return metadata;
  }

  /**
   * Fetching metadata of table columns<br>
   * This is simplified command for general getFields
   *
   * @param module module to access
   * @param token  token to access
   * @param params request parameters
   * @return array of field names
   */
  private String[] getFields(String module, String token, Map<String, String> params) {
    // The params entries are copied into the request's parameter map. The public overload below
    // sets the GetFields command again itself.
    RpcRequest rpcRequest = new RpcRequest(module, token);
    rpcRequest.setCommand(new RpcCommand("GetFields"));
    rpcRequest.getParameters().putAll(params);

    return getFields(rpcRequest);
  }

  @Override
  @DispatchGatewayRequiring
  public String[] getFields(RpcRequest request) {
    // Overwrites whatever command the caller's request carried, so the passed object is modified.
    // Names are returned in the order of the Fields array.
    request.setCommand(new RpcCommand("GetFields"));
    StimateBinaryResponseArray array = sendCommandInternal(request).readBinary().result().array("Fields");
    List<String> result = new ArrayList<>();
    for (StimateBinaryResponseObject item : array) {
      result.add(item.attr("Name").string());
    }
    return result.toArray(new String[0]);
  }

  @DispatchGatewayRequiring
  public PayrollMenuItemMetadata[] getmenuItemMetadatasPayroll() {
    return invokeHandleRequestRaw("paytypes~GetPayTypeSets").readBinary().result().to(PayrollMenuItemMetadata[].class);
  }

  @DispatchGatewayRequiring
  public RecordValue[] getColoredList(RpcRequest request) {
    List<RecordValue> recordValues = new ArrayList<>();

    // Each Result entry becomes an id made of Mask and Color joined by a semicolon, with "0" when
    // Color is missing: Mask "5" without Color gives "5;0". The Result array is read from the
    // response itself, not from its result object.
    for (StimateBinaryResponseObject item : sendCommandInternal(request).readBinary().array("Result")) {
      String id = item.attr("Mask").string() + ";" + (item.attr("Color").exists() ? item.attr("Color").string() : "0");
      recordValues.add(new RecordValue(id, item.attr("Name").string()));
    }
    return recordValues.toArray(new RecordValue[0]);
  }

  @DispatchGatewayRequiring
  public RecordValue[] getRecordValuesPayrollDistractions(RpcRequest request) {
    List<RecordValue> recordValues = new ArrayList<>();

    for (StimateBinaryResponseObject item : sendCommandInternal(request).readBinary().array("Result")) {

      // Unlike getColoredList, the id is the Mask alone.
      String id = item.attr("Mask").string();
      recordValues.add(new RecordValue(id, item.attr("Name").string()));
    }
    return recordValues.toArray(new RecordValue[0]);
  }

  @DispatchGatewayRequiring
  public SimpleTableMetadata getWorkTimeTableMetadata(String sectionId) {
    Map<String, String> params = new HashMap<>();
    // Uses the DayType object type, so the resource name follows its numeric value through
    // getDetailsMetadata.
    params.put("objType", String.valueOf(ObjTypes.DayType));
    params.put("SectionID", sectionId);
    return getDetailsMetadata(params);
  }

  @DispatchGatewayRequiring
  public ParamMetadata[] getParamMetadata(RpcRequest request, String nodePath) {
    // A null or empty nodePath falls back to the Items array, and a missing array yields an empty
    // array rather than null.
    if (Strings.isNullOrEmpty(nodePath)) {
      nodePath = "Items";
    }

    StimateBinaryResponseObject resp = sendCommandInternal(request).readBinary().result();

    if (resp.array(nodePath).exists()) {
      return resp.array(nodePath).to(ParamMetadata[].class);
    }
    return new ParamMetadata[0];
  }

  @DispatchGatewayRequiring
  public RecordValueFiltered setObjectParamValue(RpcRequest request) {
    StimateBinaryResponseObject resp = sendCommandInternal(request).readBinary().result();
    RecordValueFiltered recordValueFiltered = new RecordValueFiltered();
    // The response's ObjRef and Text become the single selected record.
    recordValueFiltered.setSelection(new RecordValue[]{
        new RecordValue(resp.attr("ObjRef").string(), resp.attr("Text").string())
    });
    return recordValueFiltered;
  }

  @DispatchGatewayRequiring
  public SimpleTableMetadata getCalculationTableMetadata(Map<String, String> params) {

    SimpleTableMetadata metadata = gson.read(new StimateResponse(
        IoUtils.getClassRelatedResourceAsString(ComSalaryGateway.class, "-payrollCalculation.json")))
        .result().to(SimpleTableMetadata.class);
    // The caller's params go to salary HandleTable GetFields unchanged, and the grid comes from
    // the payroll calculation resource.
    metadata.setFields(getFields("salary", "HandleTable", params));
    return metadata;
  }

  @DispatchGatewayRequiring
  public Accrual getAccrualData(List<RpcRequest> requests) {
    return sendCommandsWithResultInternal(Accrual.class, requests, null);
  }

  @DispatchGatewayRequiring
  public SalaryRangeTableMetadata getSalaryRangeTableMetadata(
      RpcRequest metadataRequest, RpcRequest getFieldsRequest) {
    SalaryRangeTableMetadata result = new SalaryRangeTableMetadata();
    // Two requests are used. metadataRequest supplies the grid and the Range attribute from one
    // result. getFieldsRequest supplies the field names, with its command replaced by GetFields.
    StimateBinaryResponseObject so =
        read(sendCommandInternal(metadataRequest).asNode()).result();

    result.setGrid(so.to(GridMetadata.class));
    result.setRange(so.attr("Range").string());
    result.setFields(getFields(getFieldsRequest));
    return result;
  }

  @DispatchGatewayRequiring
  public String searchPerson(RpcRequest request) {
    Node node = sendCommandInternal(request).readBinary().result().getNode();

    // A distinct ID attribute wins. Otherwise the value of the first raw attribute is returned as
    // text, or null when there are no raw attributes.
    Map<String, String> da = node.getDistinctAttributes();
    if (da.containsKey("ID")) {
      return da.get("ID");
    }
    List<Map.Entry<String, Long>> ra = node.getRawAttributes();
    if (Lists.isNullOrEmpty(ra)) {
      return null;
    }
    return ra.get(0).getValue().toString();
  }

  @DispatchGatewayRequiring
  public String getPersonDepartmentId(String personId) {
    // Looks up the person's group through persons GetPersonGroup and returns its GroupID
    // attribute.
    return sendCommandInternal(new RpcRequest("persons", "GetPersonGroup").addParameter("ID", personId))
        .readBinary().result().attr("GroupID").string();
  }

  @DispatchGatewayRequiring
  public RenderingParams getRenderingParams(String renderingId, String month, String year) {
    // The date sent is the day before the first of the given month, at local midnight: month "3"
    // gives the last day of February. A month outside 1 to 12, or non-numeric input, throws.
    Date monthEnd = Date.from(
        LocalDate.of(Integer.parseInt(year), Integer.parseInt(month), 1).minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    // The cast to long drops any fractional part of the converted value before it is sent as Date.
    long date = (long) StimateDateUtils.dateToDelphiDateWithTimeZone(monthEnd);
    return sendCommandInternal(new RpcRequest("staff", "GetRenderingOnDateParams")
        .addParameter("ObjType", ObjTypes.Rendering)
        .addParameter("ObjRef", renderingId)
        .addParameter("Date", date))
        .readBinary().result().to(RenderingParams.class);
  }

  @DispatchGatewayRequiring
  public RenderingStuff getRenderingStuff(String renderingId, String month, String year) {
    StimateBinaryResponseObject result = sendCommandInternal(new RpcRequest("staff", "GetRenderingStaff")
        .addParameter("ID", renderingId)
        .addParameter("month", month)
        .addParameter("year", year)).readBinary().result();
    RenderingStuff stuff = new RenderingStuff();
    // ID maps to the department id. First and Last are backend date numbers converted to
    // yyyy-MM-dd strings, or null when empty.
    stuff.setDepartmentId(result.attr("ID").string());
    stuff.setStartDate(convertToIsoDateString(result.attr("First").string()));
    stuff.setEndDate(convertToIsoDateString(result.attr("Last").string()));
    return stuff;
  }

  @DispatchGatewayRequiring
  public SimpleTableMetadata getWorkScheduleDeviationGridMetadata() {
    Map<String, String> params = new HashMap<>();
    // The Absence object type selects the fields, and the grid comes from the
    // work-schedule-deviation resource.
    params.put("objType", String.valueOf(ObjTypes.Absence));
    return getMetadata("work-schedule-deviation", params);
  }

  private String convertToIsoDateString(String value) {
    // Null or empty input gives null. Otherwise the text must parse as a double, or
    // NumberFormatException is thrown.
    if (Strings.isNullOrEmpty(value)) {
      return null;
    }
    Date date = StimateDateUtils.delphiDateToDateWithTimeZone(Double.parseDouble(value));
    // Dates later than the cap parsed here are clamped to it before formatting, so the result
    // never lies past that day.
    Date maxDate = DateUtils.tryParseDate("9999-12-31", "yyyy-MM-dd");
    if (date.after(maxDate)) {
      date = maxDate;
    }
    return DateUtils.format(date, "yyyy-MM-dd");
  }

  @DispatchGatewayRequiring
  public void setCurrentRendering(String module, String sectionId, String renderingId) {
    // Sends module~SetCurrentRendering with the section and rendering ids, and the response is not
    // read.
    invokeHandleRequestRaw(module + "~SetCurrentRendering", "SectionID", sectionId, "ID", renderingId);
  }
}
