/*
 * Turns a column node into ColumnMetadata, reading attributes in one of two ways depending on
 * whether the parent node is tagged as ParamColumns. Each branch sets the editor and the header
 * and value styles through EditorMetadataMapper and StyleMetadataMapper, using its own attribute
 * names. Afterwards the id falls back to the field name and the value keys are made unique.
 */
package ru.ralvotec.abi.gateway.core.stiml;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.DefaultNodeMapper;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnStyle;
import ru.ralvotec.abi.gateway.refbook.model.EditorMetadata;
import ru.ralvotec.abi.gateway.shared.RecordValueArrayMapperUtils;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataUtils;
import ru.ralvotec.common.shared.util.Lists;

public class ColumnMetadataMapper extends DefaultNodeMapper {

    @SuppressWarnings("unchecked")
    @Override
    public <T> T map(MappingContext ctx, Node node, Class<? extends T> cls) {
        Node parentNode = node.getParent();
        // The JSONType match ignores case, so "paramcolumns" on the parent also selects the
        // parameter layout; a node with no parent uses the plain layout.
        boolean isParamColumns = parentNode != null && parentNode.hasAttribute("JSONType")
                && "ParamColumns".equalsIgnoreCase(parentNode.getAttributeFirstValue("JSONType"));
        ColumnMetadata result = (ColumnMetadata) super.map(ctx, node, cls);
        result.setParamOptions(isParamColumns);
        if (isParamColumns) {
            if (node.hasAttribute("Level")) {
                // Ints.tryParse returns null instead of throwing when Level is not a number.
                result.setDeep(Ints.tryParse(node.getAttributeFirstValue("Level")));
            }
            result.setEditor(new EditorMetadataMapper().map(ctx, node, EditorMetadata.class));
            result.setHeaderStyle(new StyleMetadataMapper("NameStyle", "NameAjust", "NameColor", null).map(ctx, node, ColumnStyle.class));
            // For the value alignment, Alignment is preferred over TextAjust when the node has it.
            result.setValueStyle(new StyleMetadataMapper("TextStyle", node.hasAttribute("Alignment") ? "Alignment" : "TextAjust", "TextColor", "BackColor").map(ctx, node, ColumnStyle.class));
        } else {
            result.setDemandParams(node.hasAttribute("DemandParams"));
            // The header falls back from Title to Name and finally to the literal "Hidden".
            if (node.hasAttribute("Title")) {
                result.setHeader(node.getAttributeFirstValue("Title"));
            } else if (node.hasAttribute("Name")) {
                result.setHeader(node.getAttributeFirstValue("Name"));
            } else {
                result.setHeader("Hidden");
            }
            result.setEditor(new EditorMetadataMapper().map(ctx, node, EditorMetadata.class));
            result.setHeaderStyle(new StyleMetadataMapper("TitleTextStyle", "TitleAjust", "TitleTextColor", "TitleBackColor").map(ctx, node, ColumnStyle.class));
            result.setValueStyle(new StyleMetadataMapper("TextStyle", "TextAjust", "TextColor", "BackColor").map(ctx, node, ColumnStyle.class));
        }
        if (Strings.isNullOrEmpty(result.getId())) {
            // This runs after both branches, so a column without an id can still be found by its
            // field name.
            result.setId(result.getFieldName());
        }
        // Multi-list columns get POW2 keys even when their values are empty; other columns get INC
        // keys only when they have values.
        if (StimateFieldMetadataUtils.isMultiListType(result)) {
            RecordValueArrayMapperUtils.makeUniqueKeys(result.getValues(), RecordValueArrayMapperUtils.KeyType.POW2);
        } else if (!Lists.isNullOrEmpty(result.getValues())) {
            RecordValueArrayMapperUtils.makeUniqueKeys(result.getValues(), RecordValueArrayMapperUtils.KeyType.INC);
        }
        return (T) result;
    }

}
