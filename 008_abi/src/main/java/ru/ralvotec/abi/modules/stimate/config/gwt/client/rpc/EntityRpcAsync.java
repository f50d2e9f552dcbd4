/*
 * Callback twin of EntityRpc, matched to it by name. Each method keeps the synchronous parameters
 * in the same order and adds the AsyncCallback last, which receives the result or the failure. The
 * adapter reaches these methods through the EntityRpc.Async proxy.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.grid.EntitiesGridMetadata;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Filter;

public interface EntityRpcAsync {

    void getGridMetadata(final String entityClassName,
                         final AsyncCallback<EntitiesGridMetadata> callback);

    void getComboBoxRecordValues(final String entityClassName, final Integer columnNumber, final String search, final String searchFilter,
                                 final AsyncCallback<RecordValue[]> callback);

    void getAll(final String entityClassName, final RecordSetPageInfo pageInfo, final Filter filter,
                final AsyncCallback<RecordSet> callback);

    void prepare(String entityClassName, final Filter filter, final String masterEntityId,
                 final AsyncCallback<RecordSet> callback);

    /**
     * isChild here takes the position of asChild in the synchronous put.
     */
    void put(String entityClassName, final Filter filter, final String masterEntityId, boolean isChild, RecordSet template,
             final AsyncCallback<RecordSet> callback);

    void update(String entityClassName, final String entityId, final RecordSet diff,
                final AsyncCallback<RecordSet> callback);

    /**
     * The Void callback carries no value on success. The adapter turns that success into a null
     * RecordSet for the grid.
     */
    void delete(String entityClassName, String[] entityIds, final AsyncCallback<Void> callback);

    void getByIds(String entityClassName, final String[] id, final AsyncCallback<RecordSet> callback);

}
