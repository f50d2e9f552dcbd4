/*
 * Shows the workplace list as a master admin view, in which the DefaultInterface column is edited
 * through a combo box filled by the GetWPFieldValues request. Record writes go through an inner
 * RPC class that reuses the base admin request builders. Before an update or delete, that class
 * looks up the WorkPlaceName of each affected row in the view's tree store and sends these names
 * to WorkplaceRpc together with the request.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.admin;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.RecordSetRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.WorkplaceRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.CustomColumnConfigsFactory;

public class WorkplaceView extends BaseMasterAdminView {

    public WorkplaceView() {
        // Passes the view's fixed identifier string to the base admin view.
        super(String.valueOf(24047));
    }

    @Override
    protected CustomColumnConfigsFactory createColumnConfigsFactory(SimpleTableMetadata metadata, final StimateRuntimeContext context) {
        return new CustomColumnConfigsFactory(metadata,
                new CustomColumnConfigsFactory.ComboBoxFieldInitializer(context, Arrays.asList("DefaultInterface")) {
                    @Override
                    protected void doLoadComboBoxValues(StimateRuntimeContext context, String fieldName, RecordSetPageInfo pageInfo, String query,
                                                        AsyncCallback<RecordValue[]> callback) {
                        // A missing active id or object type throws NullPointerException before
                        // the request is created.
                        Preconditions.checkNotNull(context.getActiveId());
                        Preconditions.checkNotNull(context.getObjType());
                        RpcRequest request =new RpcRequest("config", "GetWPFieldValues");
                        request.addParameter("ID", context.getActiveId());
                        request.addParameter("ObjType", context.getObjType());
                        WorkplaceRpc.Async
                                .getComboBoxValues(request, query, callback);
                    }
                });
    }

    @Override
    protected RecordSetRpc createRpc(StimateRuntimeContext context) {
        return new WorkplaceRecordSetRpc(context);
    }

    /**
     * As an inner class, it reads the outer view's rsvs tree store to look up the rows being
     * changed.
     */
    private class WorkplaceRecordSetRpc extends BaseAdminRpc {

        WorkplaceRecordSetRpc(StimateRuntimeContext context) {
            super(context);
        }

        @Override
        public void update(RecordSet recordSet, String id, AsyncCallback<RecordSet> callback) {
            final List<String> workplaceNames = new ArrayList<>();
            // The id may be a comma-separated list. For example, "5,7" looks up rows 5 and 7 and
            // collects their names in that order. Ids not found in the store are skipped, so the
            // names array can be shorter than the id list.
            for (String recordId: id.split(",")) {
                Record model = rsvs.getTreeStore().findModelWithKey(recordId);
                if (model != null) {
                    workplaceNames.add(model.getText("WorkPlaceName"));
                }
            }
            // The update request comes from the base class helper, and the names array travels
            // alongside it.
            WorkplaceRpc.Async.updateWorkplace(createUpdateRecordRequest(recordSet, id), workplaceNames.toArray(new String [0]),
                    callback);
        }

        @Override
        public void delete(String[] ids, AsyncCallback<RecordSet> callback) {
            final List<String> workplaceNames = new ArrayList<>();
            for(String id: ids){
                Record model = rsvs.getTreeStore().findModelWithKey(id);
                if (model != null) {
                    workplaceNames.add(model.getText("WorkPlaceName"));
                }
            }
            // The delete returns Void, so this adapter forwards any failure unchanged and reports
            // success to the record-set callback as null.
            WorkplaceRpc.Async.deleteWorkplace(createDeleteRecordsRequests(ids), workplaceNames.toArray(new String[0]),
                    new AsyncCallback<Void>() {
                        @Override
                        public void onFailure(Throwable caught) {
                            callback.onFailure(caught);
                        }

                        @Override
                        public void onSuccess(Void result) {
                            callback.onSuccess(null);
                        }
            });
        }
    }
}
