/*
 * Builds a TimesheetCalendarMetadata with the default mapper, then fills three optional sections
 * from child nodes. Modes/Items become hour items, Infos becomes read-only day info items, and
 * Weeks becomes a flat list of days plus a week count. A section whose node is absent is skipped,
 * leaving whatever the default mapping set.
 */
package ru.ralvotec.abi.gateway.core.stiml;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.DefaultNodeMapper;
import ru.ralvotec.abi.gateway.salary.model.TimesheetCalendarMetadata;

public class TimesheetCalendarMetadataMapper extends DefaultNodeMapper {

    @Override
    public <T> T map(MappingContext ctx, Node node, Class<? extends T> cls) {
        TimesheetCalendarMetadata tcm = (TimesheetCalendarMetadata) super.map(ctx, node, cls);
        Node modesNode = node.getFirstNode("Modes");
        if (modesNode != null) {
            Node itemsNode = modesNode.getFirstNode("Items");
            if (itemsNode != null) {
                List<ParamMetadata> hItems = new ArrayList<>(0);
                // Each item node is mapped through the facade, so ParamMetadata gets its own
                // registered mapping.
                itemsNode.getNodes("item").forEach(bn -> hItems.add(ctx.getMappingFacade().map(bn, ParamMetadata.class)));
                tcm.setHoursItems(hItems.toArray(new ParamMetadata[0]));
            }
        }

        Node infosNode = node.getFirstNode("Infos");
        if (infosNode != null) {
            List<ParamMetadata> iItems = new ArrayList<>(0);
            infosNode.getNodes("item").forEach(bn -> {
                ParamMetadata infoItem = new ParamMetadata();
                // Ids are positions counted from 0, taken from the list size before the add, so
                // the third info item gets id "2".
                infoItem.setId(String.valueOf(iItems.size()));
                infoItem.setHeader(bn.getAttributeFirstValue("Name"));
                infoItem.setValue(bn.getAttributeFirstValue("Info"));
                infoItem.setEditable(false);
                iItems.add(infoItem);
            });
            tcm.setDaysItems(iItems.toArray(new ParamMetadata[0]));
        }

        Node weeksNode = node.getFirstNode("Weeks");
        if (weeksNode != null) {
            List<TimesheetCalendarMetadata.TimesheetCalendarDay> days = new ArrayList<>();
            List<Node> wNodes = weeksNode.getNodes("week");
            // The week count is the number of week nodes, including weeks that have no day nodes.
            tcm.setWeekCount(wNodes.size());
            // Days from all weeks are appended in document order into one array; week boundaries
            // survive only through the week count.
            wNodes.forEach(wn -> wn.getNodes("day").forEach(
                    n -> days.add(ctx.getMappingFacade().map(n, TimesheetCalendarMetadata.TimesheetCalendarDay.class))));
            tcm.setDays(days.toArray(new TimesheetCalendarMetadata.TimesheetCalendarDay[0]));
        }
        return (T) tcm;
    }
}
