/*
 * Maps a multi-page report and collects its buttons from the item children found under the Tools
 * and then Buttons nodes, each mapped as BaseToolMetadata through the mapping facade.
 */
package ru.ralvotec.abi.gateway.core.stiml;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.gateway.common.model.ReportMultiPage;
import ru.ralvotec.abi.gateway.core.model.BaseToolMetadata;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.DefaultNodeMapper;

/**
 * Маппер отчета, отличительная черта которого это наличие набора кнопок
 * управления.
 *
 */
public class ReportMultiPageMapper extends DefaultNodeMapper {

    @Override
    public <T> T map(MappingContext ctx, Node node, Class<? extends T> cls) {
        ReportMultiPage rmp = (ReportMultiPage) super.map(ctx, node, cls);
        Node toolsNode = node.getFirstNode("Tools");
        if (toolsNode != null) {
            Node buttonsNode = toolsNode.getFirstNode("Buttons");
            // Buttons stay as the generic mapper left them unless both Tools and Buttons exist; a
            // Buttons node without items gives an empty array.
            if (buttonsNode != null) {
                List<BaseToolMetadata> buttons = new ArrayList<>(0);
                // Items keep their document order in the button array.
                buttonsNode.getNodes("item").forEach(bn -> {
                    buttons.add(ctx.getMappingFacade().map(bn, BaseToolMetadata.class));
                });
                rmp.setButtons(buttons.toArray(new BaseToolMetadata[0]));
            }
        }
        return (T) rmp;
    }

}
