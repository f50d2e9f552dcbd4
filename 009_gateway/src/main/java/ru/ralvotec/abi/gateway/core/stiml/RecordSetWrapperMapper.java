/*
 * Maps a record set wrapper and numbers its records in sequence, starting from the wrapper's first
 * index.
 */
package ru.ralvotec.abi.gateway.core.stiml;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.DefaultNodeMapper;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetWrapper;

public class RecordSetWrapperMapper extends DefaultNodeMapper {

    @Override
    public <T> T map(MappingContext ctx, Node node, Class<? extends T> cls) {
        RecordSetWrapper rsw = (RecordSetWrapper) super.map(ctx, node, cls);
        RecordSet rs = rsw.getRecordSet();
        if (rs != null && rs.getRecords() != null) {
            // The generic mapping must run first so that both first and the records exist; with
            // first 20 and three records the indexes become 20, 21 and 22.
            int startIndex = rsw.getFirst();
            for (Record record : rs.getRecords()) {
                record.setIndex(startIndex++);
            }
        }
        return (T) rsw;
    }

}
