/*
 * Implements the departments gateway: user links, name history, grade value settings, filtering,
 * favorites and groups, plus table metadata. Most methods call invokeHandleRequestRaw with a
 * "module~Command" name and alternating name/value arguments, then decode the binary result.
 * saveUsedDateSettings and getTableMetadata instead build RpcRequest objects and send them through
 * commonGateway. Boolean outcomes come from the result's "Result" attribute, which yields true
 * only when it equals "1" and false when it is absent. getTableMetadata merges the server grid
 * layout with field names from salaryGateway, then reorders and replaces columns.
 */
package ru.ralvotec.abi.gateway.impl.departments;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.common.StimateCommonGateway;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ObjTypes;
import ru.ralvotec.abi.gateway.departments.DepartmentsGateway;
import ru.ralvotec.abi.gateway.departments.model.DepartmentFilter;
import ru.ralvotec.abi.gateway.departments.model.DepartmentHistory;
import ru.ralvotec.abi.gateway.departments.model.DepartmentUser;
import ru.ralvotec.abi.gateway.departments.model.DepartmentsGroupsResult;
import ru.ralvotec.abi.gateway.departments.model.DepartmentsTableMetadata;
import ru.ralvotec.abi.gateway.departments.model.FavoriteKind;
import ru.ralvotec.abi.gateway.departments.model.GradeValues;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.common.DefaultComGateway;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.refbook.model.ClassifierMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.salary.SalaryGateway;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.common.util.DateUtils;

@Service
public class DepartmentsGatewayImpl extends DefaultComGateway implements DepartmentsGateway {

    @Autowired
    private StimateCommonGateway commonGateway;

    @Autowired
    private SalaryGateway salaryGateway;

    /**
     * {@inheritDoc}
     */
    @Override
    @DispatchGatewayRequiring
    public DepartmentUser[] getUsers(int id) {
        // Maps the "Users" array of the result to DepartmentUser objects.
        return invokeHandleRequestRaw("departments~GetDepUsers", "ID", id).readBinary().result().array("Users").to(DepartmentUser[].class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @DispatchGatewayRequiring
    public void setUserLinked(int departmentId, int userId, boolean linked) {
        // The flag is sent as 1 or 0 under "checked", and the response is not read.
        invokeHandleRequestRaw("departments~LinkUserToDep",
                "ID", departmentId,
                "User", userId,
                "checked", linked ? 1 : 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @DispatchGatewayRequiring
    public DepartmentHistory getDepartmentHistory(int departmentId) {
        return invokeHandleRequestRaw("departments~GetDepNameHistory", "ID", departmentId).readBinary().result().to(DepartmentHistory.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @DispatchGatewayRequiring
    public void saveDepartmentHistory(int departmentId, DepartmentHistory departmentHistory) {
        // The name history goes as a JSON array of {name, title} objects under "content", in list
        // order. An empty list sends an empty array. If getNamesHistory returns null, the loop
        // throws NullPointerException before any request is sent.
        List<Object> requestParams = new ArrayList<>();
        requestParams.add("ID");
        requestParams.add(departmentId);
        requestParams.add("ObjRef");
        requestParams.add(departmentHistory.getAttachedOrganizationId());
        requestParams.add("Name");
        requestParams.add(departmentHistory.getName());
        requestParams.add("Title");
        requestParams.add(departmentHistory.getTitle());
        JsonArray itemsArray = new JsonArray();
        for (DepartmentHistory.NameHistory nameHistory : departmentHistory.getNamesHistory()) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("name", nameHistory.getName());
            jsonObject.addProperty("title", nameHistory.getTitle());
            itemsArray.add(jsonObject);
        }
        requestParams.add("content");
        requestParams.add(itemsArray);
        invokeHandleRequestRaw("departments~SetDepNameHistory", requestParams);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @DispatchGatewayRequiring
    public GradeValues getGradeValues(int departmentId, int gradeId) {
        return invokeHandleRequestRaw("grades~GetGradeScope",
                "Department", departmentId,
                "GroupID", gradeId
        ).readBinary().result().to(GradeValues.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @DispatchGatewayRequiring
    public GradeValues saveUsedDateSettings(int departmentId, int gradeId, GradeValues.UsedDateSettings settings) {
        // Status is 2 when the settings id is "0" and 4 otherwise, including a null id.
        // deleteUsedDateSettings sends the same ChangeGradeValue command with status 8.
        int status = "0".equals(settings.getId()) ? 2 : 4;
        RpcRequest request = new RpcRequest("grades", "ChangeGradeValue"
        ).addParameter("Department", departmentId
        ).addParameter("GroupID", gradeId
        ).addParameter("ID", settings.getId()
        ).addParameter("FirstDate", settings.getFirstDate() != null ? DateUtils.format(settings.getFirstDate(), "yyyy-MM-dd") : ""
        ).addParameter("LastDate", settings.getLastDate() != null ? DateUtils.format(settings.getLastDate(), "yyyy-MM-dd") : ""
        ).addParameter("Value", settings.getValue()
        ).addParameter("Value", settings.getValue()
        ).addParameter("Options", 0
        ).addParameter("Status", status);
        // Optional parameters are added only when set. The organization needs both the object and
        // its id before OrgTypeCls is sent.
        if (settings.getStartRange() != null) {
            request.addParameter("StartRange", settings.getStartRange());
        }
        if (settings.getEndRange() != null) {
            request.addParameter("EndRange", settings.getEndRange());
        }
        if (settings.getInfo() != null) {
            request.addParameter("Info", settings.getInfo());
        }
        if (settings.getOrganization() != null && settings.getOrganization().getId() != null) {
            request.addParameter("OrgTypeCls", settings.getOrganization().getId());
        }
        return commonGateway.sendCommandWithResult(GradeValues.class, request, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @DispatchGatewayRequiring
    public GradeValues deleteUsedDateSettings(int departmentId, int gradeId, GradeValues.UsedDateSettings settings) {
        // Deletion sends only the id, group, department and status 8; dates, value and ranges are
        // not sent.
        return invokeHandleRequestRaw("grades~ChangeGradeValue",
                "ID", settings.getId(),
                "GroupID", gradeId,
                "Department", departmentId,
                "Status", 8
        ).readBinary().result().to(GradeValues.class);
    }

    @Override
    @DispatchGatewayRequiring
    public boolean applyFilter(String sectionId, DepartmentFilter departmentFilter) {
        // A null or empty filter value is sent as an empty string, and showParents is sent as "1"
        // or "0".
        StimateBinaryResponseObject result = invokeHandleRequestRaw("departments~ApplyFilter",
                "SectionID", sectionId,
                "Filter", !Strings.isNullOrEmpty(departmentFilter.getValue()) ? departmentFilter.getValue() : "",
                "Parents", departmentFilter.isShowParents() ? "1" : "0"
        ).readBinary().result();
        return result.hasAttr("Result") ? "1".equals(result.attr("Result").string()) : false;
    }

    @Override
    @DispatchGatewayRequiring
    public boolean handleFavoriteState(String recordId, FavoriteKind kind) {
        // VIRTUAL records return false without contacting the gateway.
        if (kind == FavoriteKind.VIRTUAL) {
            return false;
        }
        // PUBLIC and FAVORITES use mode DelFav, and every other non-VIRTUAL kind uses AddFav.
        boolean inFav = kind == FavoriteKind.PUBLIC || kind == FavoriteKind.FAVORITES;
        StimateBinaryResponseObject result = invokeHandleRequestRaw("departments~HandleFavorites",
                "Mode", inFav ? "DelFav" : "AddFav",
                "ID", recordId
        ).readBinary().result();
        return result.hasAttr("Result") ? "1".equals(result.attr("Result").string()) : false;
    }

    @Override
    @DispatchGatewayRequiring
    public DepartmentsGroupsResult getGroups() {
        // A null record id makes handleGroup send GetGroups.
        return handleGroup(null, false);
    }

    @Override
    @DispatchGatewayRequiring
    public DepartmentsGroupsResult addGroup(String recordId) {
        // An empty id is rejected here because handleGroup would treat it as GetGroups instead of
        // adding.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(recordId));
        return handleGroup(recordId, true);
    }

    @Override
    @DispatchGatewayRequiring
    public DepartmentsGroupsResult deleteGroup(String recordId) {
        // Same check as addGroup: an empty id would otherwise turn the delete into GetGroups.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(recordId));
        return handleGroup(recordId, false);
    }

    @Override
    @DispatchGatewayRequiring
    public DepartmentsTableMetadata getTableMetadata(String sectionId) {
        // Layout comes from a single GetTableLayout command for the Department object type.
        DepartmentsTableMetadata metadata = commonGateway.sendCommandsWithResult(DepartmentsTableMetadata.class,
                Collections.singletonList(new RpcRequest("departments", "GetTableLayout"
                        ).addParameter("SectionID", sectionId
                        ).addParameter("ObjType", ObjTypes.Department)),
                null);

        // Field names come from the HandleTable command through salaryGateway. fixCase then spells
        // any case variant of code or name as CODE and NAME, the spellings extendMetadata looks up
        // among the grid columns.
        metadata.setFields(fixCase(
                salaryGateway.getFields(new RpcRequest(
                                                "departments",
                                                "HandleTable")
                                        .addParameter("SectionID", sectionId
                                        ).addParameter("ObjType", ObjTypes.Department))
        ));
        extendMetadata(metadata);
        return metadata;
    }

    /**
     * Rebuilds the grid columns in this order: the server CODE column if present, then three fixed
     * columns with ids 2, 3 and 5, then the remaining server columns in their original order. The
     * NAME column is dropped. Columns are keyed by field name, so when two share a name only the
     * later one is kept, at the first one's position. Example: server columns [NAME, CODE, X]
     * become [CODE, Title(2), Title(3), DepTypes(5), X].
     */
    private void extendMetadata(ClassifierMetadata metadata) {
        Map<String, ColumnMetadata> columns = new LinkedHashMap<>();
        FluentIterable.from(metadata.getGrid().getColumns()).forEach(cm -> columns.put(cm.getFieldName(), cm));
        List<ColumnMetadata> resultColumns = new ArrayList<>(0);
        if (columns.containsKey("CODE")) {
            resultColumns.add(columns.get("CODE"));
            columns.remove("CODE");
        }
        columns.remove("NAME");
        // Both added columns use the field name "Title" and differ by id, header, edit style and
        // deep.
        resultColumns.add(new StimateFieldMetadataBuilder()
                .id("2").fieldName("Title")
                .header("Организация (подразделение)")
                .dataType(1)
                .editStyle(new EditStyle[]{EditStyle.button})
                .editable(true)
                .sortable(true)
                .filterable(true)
                .width(300)
                .asColumnMetadata()
        );
        resultColumns.add(new StimateFieldMetadataBuilder()
                .id("3").fieldName("Title")
                .header("Название")
                .dataType(1)
                .deep(1)
                .sortable(true)
                .editable(true)
                .filterable(true)
                .width(300)
                .asColumnMetadata()
        );
        // The multi-select offers the codes 1, 2, 4, 8 and 16, each passed as the first
        // RecordValue argument with its label second.
        resultColumns.add(new StimateFieldMetadataBuilder()
                .id("5").fieldName("DepTypes")
                .header("Тип подразделения")
                .dataType(8)
                .editStyle(new EditStyle[]{EditStyle.multiSelect})
                .values(new RecordValue[]{
                    new RecordValue("1", "Работающие"),
                    new RecordValue("2", "Дети"),
                    new RecordValue("4", "Студенты"),
                    new RecordValue("8", "Опекуны"),
                    new RecordValue("16", "Проживающие")
                })
                .deep(1)
                .editable(true)
                .sortable(true)
                .filterable(true)
                .width(150)
                .asColumnMetadata()
        );
        resultColumns.addAll(columns.values());
        metadata.getGrid().setColumns(resultColumns.toArray(new ColumnMetadata[0]));
    }

    /**
     * Upper-cases the "code" and "name" field names, ignoring their case.
     */
    private String[] fixCase(String[] fields) {
        // Changes the given array in place and returns that same array. Whole-string comparison
        // means "Code" becomes "CODE" while "Named" stays as it is.
        for (int i = 0; i < fields.length; i++) {
            if (StringUtils.equalsIgnoreCase(fields[i], "code")
                    || StringUtils.equalsIgnoreCase(fields[i], "name")) {
                fields[i] = fields[i].toUpperCase();
            }
        }
        return fields;
    }

    /**
     * All three group operations go through the "departments~HandleFavorites" command. A null or
     * empty id sends GetGroups, and otherwise the mode is AddGroup or DelGroup with the id.
     */
    private DepartmentsGroupsResult handleGroup(String recordId, boolean adding) {
        Object[] args;
        if (Strings.isNullOrEmpty(recordId)) {
            args = new Object[]{"Mode", "GetGroups"};
        } else {
            args = new Object[]{
                "Mode", adding ? "AddGroup" : "DelGroup",
                "ID", recordId
            };
        }
        StimateBinaryResponseObject result = invokeHandleRequestRaw("departments~HandleFavorites", args).readBinary().result();
        // "Items" is read before the success check, so it is read even when Result is not "1".
        Node items = result.object("Items").getNode();
        DepartmentsGroupsResult groupsResult = new DepartmentsGroupsResult();
        groupsResult.setSuccessful(result.hasAttr("Result") ? "1".equals(result.attr("Result").string()) : false);
        if (groupsResult.isSuccessful()) {
            // Each raw attribute of Items becomes one group, with the attribute value as the first
            // RecordValue argument and the key as the second. On failure the groups are never set.
            RecordValue[] groups = items.getRawAttributes().stream()
                    .map(rawAttribute -> new RecordValue(String.valueOf(rawAttribute.getValue()), rawAttribute.getKey()))
                    .toArray(RecordValue[]::new);
            groupsResult.setGroups(groups);
        }
        return groupsResult;
    }
}
