/*
 * Builds timesheet grid metadata plus the list of record field names. The grid depends on
 * reportType. Type 1 takes the layout from "tables~GetTableLayout", locks the "Rabochie" column
 * and collects column times. Type 2 generates 31 editable day columns locally. The field list then
 * joins the section's fields from a HandleTable GetFields call with every grid column's field
 * name.
 */
package ru.ralvotec.abi.gateway.impl.com.salary.timesheet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ObjTypes;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.common.DefaultComGateway;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseArray;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.refbook.model.AlignType;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.salary.TimesheetGateway;
import ru.ralvotec.abi.gateway.salary.model.TimesheetMetadata;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.common.shared.util.Lists;

@Service
public class ComTimesheetGateway extends DefaultComGateway implements TimesheetGateway {

    @Override
    @DispatchGatewayRequiring
    public TimesheetMetadata getMetadata(String sectionId, int reportType) {

        var metadata = new TimesheetMetadata();

        GridMetadata gridMetadata = null;

        // Type 1 grids come from the server. Type 2 grids are fixed at 31 day columns whatever the
        // month length.
        if (reportType == 1) {

            gridMetadata = invokeHandleRequestRaw("tables~GetTableLayout")
                    .readBinary()
                    .result()
                    .to(GridMetadata.class);

            // Поле "Rabochie" запрещено для редактирования
            for (ColumnMetadata cm : gridMetadata.getColumns()) {
                // Only the first column named "Rabochie" is locked, because break stops the scan
                // there.
                if ("Rabochie".equals(cm.getFieldName())) {
                    cm.setEditable(false);
                    break;
                }
            }

            // Сформировать список времени колонок
            var cm = Arrays.asList(gridMetadata.getColumns()).stream()
                        .filter(c -> c.getTime() != null).collect(Collectors.toList());
            // Only columns whose time is not null take part, and their times are joined with a
            // comma in column order.
            metadata.setTime(Lists.join(cm, ',', c-> c.getTime()));
        } else if (reportType == 2) { 
            gridMetadata = new GridMetadata();
            gridMetadata.setColumns(getDailyMetadatas(31));
        }
        metadata.setGrid(gridMetadata);

        // Поля с дополнительной информацией по записи
        List<String> fields = new ArrayList<>();
        // Section fields come first and grid column names follow in column order. Duplicates are
        // kept.
        fields.addAll(Arrays.asList(getFields(sectionId)));
        for (ColumnMetadata cm : gridMetadata.getColumns()) 
            fields.add(cm.getFieldName());
        metadata.setFields(fields.toArray(new String[] {}));

        return metadata;
    }

    private ColumnMetadata[] getDailyMetadatas(int count) {
        List<ColumnMetadata> list = new ArrayList<>();
        // The loop runs from 1 to count inclusive. For example, i=5 gives id "5", field "Day5" and
        // header "5", centred, with width 28.
        for (int i = 1; i <= count; i++) {
            list.add(new StimateFieldMetadataBuilder()
                        .id(String.valueOf(i))
                        .fieldName("Day" + i)
                        .header(String.valueOf(i))
                        .editable(true)
                        .onHint("1")
                        .headerAlign(AlignType.CENTER)
                        .valueAlign(AlignType.CENTER)
                        .width(28)
                        .asColumnMetadata());
        }
        return list.toArray(new ColumnMetadata[] {});
    }

    @DispatchGatewayRequiring
    private String[] getFields(String sectionId) {
        List<String> fields = new ArrayList<>();
        StimateBinaryResponseArray fieldsArray = sendCommandInternal(
                new RpcRequest("tables","HandleTable")
                        .addParameter("SectionId", sectionId)
                        .addParameter("ObjType", ObjTypes.Rendering)
                        .setCommand(new RpcCommand("GetFields")))
                .readBinary()
                .result()
                .array("Fields");
        for(StimateBinaryResponseObject n: fieldsArray) 
            fields.add(n.getNode().getAttributeFirstValue("Name"));
        // The target array is presized to the list length, so the list's contents are copied
        // straight into it.
        return fields.toArray(new String[fields.size()]);
    }

}
