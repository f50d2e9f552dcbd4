/*
 * Builds classifier metadata whose grid is always a tree keyed on a CODE column. The grid is
 * mapped from the same node through the mapping facade, and its CODE and NAME columns are
 * normalised or added. The mask and the page list are then read from the node's attributes.
 */
package ru.ralvotec.abi.gateway.core.stiml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.DefaultNodeMapper;
import ru.ralvotec.abi.gateway.refbook.model.ClassifierMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;

public class ClassifierMetadataMapper extends DefaultNodeMapper {

    @Override
    public <T> T map(MappingContext ctx, Node node, Class<? extends T> cls) {
        ClassifierMetadata result = (ClassifierMetadata) super.map(ctx, node, cls);
        GridMetadata gridMetadata = ctx.getMappingFacade().map(node, GridMetadata.class);
        // A missing column list becomes an empty array, so the loops and stream below need no null
        // checks and the grid ends up with just the CODE and NAME defaults.
        if (gridMetadata.getColumns() == null) {
            gridMetadata.setColumns(new ColumnMetadata[0]);
        }
        ColumnMetadata[] columns = gridMetadata.getColumns();
        //поля CODE и NAME могут прийти в разном регистре, приводим их к верхнему
        for (ColumnMetadata col : columns) {
            if (StringUtils.equalsIgnoreCase(col.getFieldName(), "code") || StringUtils.equalsIgnoreCase(col.getFieldName(), "name")) {
                col.setFieldName(col.getFieldName().toUpperCase());
            }
        }
        // Defaults go in first, so the final order is CODE, NAME, then the mapped columns; for
        // columns [name, price] the loop above yields NAME, CODE is added, and the grid becomes
        // [CODE, NAME, price].
        List<ColumnMetadata> cms = new ArrayList();
        List<String> fieldNames = Arrays.stream(columns).map(cm -> cm.getFieldName()).collect(Collectors.toList());
        // These checks are exact, which works because the loop above already uppercased any
        // spelling of code or name.
        if (!fieldNames.contains("CODE")) {
            cms.add(new StimateFieldMetadataBuilder()
                    .id("CODE")
                    .fieldName("CODE")
                    .header("Код")
                    .width(100)
                    .editable(true)
                    .paramOptions()
                    .dataType(12)
                    .filterable(true)
                    .sortable(false)
                    .asColumnMetadata());
        }
        if (!fieldNames.contains("NAME")) {
            cms.add(new StimateFieldMetadataBuilder()
                    .id("NAME")
                    .fieldName("NAME")
                    .header("Наименование")
                    .width(150)
                    .editable(true)
                    .paramOptions()
                    .dataType(12)
                    .filterable(true)
                    .sortable(false)
                    .asColumnMetadata());
        } else {
            for (ColumnMetadata cm : gridMetadata.getColumns()) {
                // When the options hold the 4096 bit, the 1 bit is cleared: options 4097 become
                // 4096, while 4096 or 1 on its own stays unchanged.
                if (StringUtils.equalsIgnoreCase(cm.getFieldName(), "name") && (cm.getOptions() & 4096) > 0) {
                    cm.setOptions(cm.getOptions() & ~1);
                }
            }
        }
        Arrays.stream(columns).forEach(cm -> cms.add(cm));

        gridMetadata.setTree(true);
        gridMetadata.setTreeColumn("CODE");
        gridMetadata.setColumns(cms.toArray(new ColumnMetadata[0]));

        // The mask goes only on the first column named CODE, which may be the added default or a
        // mapped column.
        if (node.hasAttribute("Mask")) {
            for (ColumnMetadata cm : gridMetadata.getColumns()) {
                if (cm.getFieldName().equals("CODE")) {
                    cm.getEditor().setEditMask(node.getAttributeFirstValue("Mask"));
                    break; //for
                }
            }
        }
        result.setGrid(gridMetadata);
        if (node.hasAttribute("Pages")) {
            // Pages are split on CRLF, so "A\r\nB" gives ["A", "B"]; a bare LF does not separate
            // pages.
            result.setPages(node.getAttributeFirstValue("Pages").split("\r\n"));
        }
        return (T) result;
    }

}
