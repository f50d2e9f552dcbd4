/*
 * Shows a detail grid of object type 24053 whose records are tied to the record that is active in
 * the master view. Its context wraps the master's context. The overridden builders for creating,
 * fetching by ids, posting and updating records, and the empty-fields request, all add the
 * master's active id as "Group" content. Each of them throws a NullPointerException when no master
 * record is active. reloadAll skips loading while no master record is active. The "IntfID" column
 * gets a combo box whose values come from a separate "GetWPFieldValues" request.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.admin;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Arrays;
import java.util.HashMap;

import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.RecordSetRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.WorkplaceRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.BaseRecordSetView;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.CustomColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc.LazyLoadRecordSetRpc;

public class WorkplaceModulesView extends BaseRecordSetView {

    public WorkplaceModulesView(StimateRuntimeContext masterContext) {
        // The master's context is passed as the second argument, and getMasterActiveId later reads
        // the master's active record from it.
        super(new StimateRuntimeContext(String.valueOf(24053), masterContext), false);
    }

    @Override
    protected void getGridMetadata(StimateRuntimeContext context, AsyncCallback<SimpleTableMetadata> asyncCallback) {
        WorkplaceRpc.Async.getGridMetadata(context.getObjType(), asyncCallback);
    }

    @Override
    protected RecordSetRpc createRpc(StimateRuntimeContext context) {
        return new LazyLoadRecordSetRpc("config", "HandleRecords", context) {

            @Override
            protected RpcRequest createCreateRecordRequest(String siblingId, boolean isChild) {
                // checkNotNull throws a NullPointerException when no master record is active, so
                // no create request is built without a Group.
                Preconditions.checkNotNull(context.getMasterActiveId());
                RpcRequest request = super.createCreateRecordRequest(siblingId, isChild);
                // Adds the master's active id as "Group" content, so the request carries the
                // master record that the new record belongs to.
                request.getCommand().addContent("Group", context.getMasterActiveId());
                return request;
            }

            @Override
            protected RpcRequest createGetEmptyDataRequest(String parentId, String targetKey) {
                Preconditions.checkNotNull(context.getMasterActiveId());
                // This request is built from scratch rather than through super: it uses the
                // "GetFields" command with only ObjType as a parameter, plus the Group content.
                RpcRequest request = new RpcRequest(module, token);
                request.getParameters().putAll(getParameters(context));
                request.setCommand(new RpcCommand("GetFields"));
                request.getCommand().addContent("Group", context.getMasterActiveId());
                return request;
            }

            @Override
            protected RpcRequest createGetByIdsRequest(String[] ids) {
                Preconditions.checkNotNull(context.getMasterActiveId());
                RpcRequest request = super.createGetByIdsRequest(ids);
                request.getCommand().addContent("Group", context.getMasterActiveId());
                return request;
            }

            @Override
            protected RpcRequest createPostNewRecordRequest(RecordSet values) {
                Preconditions.checkNotNull(context.getMasterActiveId());
                RpcRequest request = super.createPostNewRecordRequest(values);
                request.getCommand().addContent("Group", context.getMasterActiveId());
                return request;
            }

            @Override
            protected RpcRequest createUpdateRecordRequest(RecordSet values, String id) {
                Preconditions.checkNotNull(context.getMasterActiveId());
                RpcRequest request = super.createUpdateRecordRequest(values, id);
                request.getCommand().addContent("Group", context.getMasterActiveId());
                return request;
            }

            // Returns a new map on every call, in the same way as the version in BaseAdminRpc, so
            // entries added to one request never reach another.
            protected HashMap<String, Object> getParameters(StimateRuntimeContext context) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("ObjType", context.getObjType());
                return map;
            }

        };
    }

    @Override
    protected CustomColumnConfigsFactory createColumnConfigsFactory(SimpleTableMetadata metadata, StimateRuntimeContext context) {
        // Only the "IntfID" field gets a combo box here, and its values are loaded by the
        // doLoadComboBoxValues override below.
        return new CustomColumnConfigsFactory(metadata, new CustomColumnConfigsFactory.ComboBoxFieldInitializer(context, Arrays.asList("IntfID")) {
            @Override
            protected void doLoadComboBoxValues(StimateRuntimeContext context, String fieldName, RecordSetPageInfo loadConfig, String text, AsyncCallback<RecordValue[]> asyncCallback) {

                // Both checks throw a NullPointerException when the context has no active id or no
                // object type, before any request is sent.
                Preconditions.checkNotNull(context.getActiveId());
                Preconditions.checkNotNull(context.getObjType());

                // The request carries ID and ObjType as parameters, and the text the user typed is
                // passed to getComboBoxValues together with the request.
                RpcRequest request = new RpcRequest("config", "GetWPFieldValues");
                request.addParameter("ID", context.getActiveId());
                request.addParameter("ObjType", context.getObjType());

                WorkplaceRpc.Async.getComboBoxValues(request, text, asyncCallback);

            }
        });
    }

    @Override
    public void reloadAll() {
        // Loading happens only once a master record is active. For example, a tab opened before
        // any master row is selected stays as it is until a selection exists.
        if(getContext().getMasterActiveId() != null)
            super.reloadAll();
    }

}
