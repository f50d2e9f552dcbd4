/*
 * Maps a parameter node into ParamMetadata, laying the text, title, data type and level attributes
 * over the generic result. It then makes the value keys unique according to the data type. Finally
 * it attaches editor and style metadata built by EditorMetadataMapper and StyleMetadataMapper.
 */
package ru.ralvotec.abi.gateway.core.stiml;

import com.google.common.base.Strings;

import java.util.Objects;

import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.DefaultNodeMapper;
import ru.ralvotec.abi.gateway.refbook.model.ColumnStyle;
import ru.ralvotec.abi.gateway.refbook.model.EditorMetadata;
import ru.ralvotec.abi.gateway.shared.RecordValueArrayMapperUtils;

public class ParamMetadataMapper extends DefaultNodeMapper {

    @Override
    public <T> T map(MappingContext ctx, Node node, Class<? extends T> cls) {
        ParamMetadata result = (ParamMetadata) super.map(ctx, node, cls);
        if (node.hasAttribute("Text")) {
            result.setValue(node.getAttributeFirstValue("Text"));
        }
        if (node.hasAttribute("Title")) {
            // The field name is replaced from Name only when a Title is also present.
            result.setHeader(node.getAttributeFirstValue("Title"));
            result.setFieldName(node.getAttributeFirstValue("Name"));
        }
        // DataType wins over ObjType; an empty string is skipped, and a non-numeric one makes
        // Integer.valueOf throw.
        String dataType = node.hasAttribute("DataType")
                ? node.getAttributeFirstValue("DataType")
                : (node.hasAttribute("ObjType") ? node.getAttributeFirstValue("ObjType") : null);
        if (!Strings.isNullOrEmpty(dataType)) {
            result.setDataType(Integer.valueOf(dataType));
        }
        // The check reads the data type after the override above, so a type set only by the
        // generic mapper also counts; type 15 gets INC keys, 16 gets POW2 keys, and other types
        // keep their keys.
        if (Objects.equals(Integer.valueOf(15), result.getDataType())) {
            RecordValueArrayMapperUtils.makeUniqueKeys(result.getValues(), RecordValueArrayMapperUtils.KeyType.INC);
        } else if (Objects.equals(Integer.valueOf(16), result.getDataType())) {
            RecordValueArrayMapperUtils.makeUniqueKeys(result.getValues(), RecordValueArrayMapperUtils.KeyType.POW2);
        }
        result.setParamOptions(true); // всегда проставляем это свойство
        if (node.hasAttribute("Level")) {
            // Integer.parseInt throws on a non-numeric Level.
            result.setDeep(Integer.parseInt(node.getAttributeFirstValue("Level")));
        }
        result.setEditor(new EditorMetadataMapper().map(ctx, node, EditorMetadata.class));
        // The header alignment comes from Alignment and the value alignment from TextAjust.
        result.setHeaderStyle(new StyleMetadataMapper("NameStyle", "Alignment", "NameColor", null).map(ctx, node, ColumnStyle.class));
        result.setValueStyle(new StyleMetadataMapper("TextStyle", "TextAjust", "TextColor", "BackColor").map(ctx, node, ColumnStyle.class));
        return (T) result;
    }

}
