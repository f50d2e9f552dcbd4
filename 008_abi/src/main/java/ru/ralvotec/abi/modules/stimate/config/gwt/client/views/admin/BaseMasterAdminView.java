/*
 * Provides a generic admin grid keyed only by an object type string. The type is wrapped in a
 * StimateRuntimeContext, and grid metadata is fetched for that type through WorkplaceRpc. Record
 * operations go through BaseAdminRpc, which targets the "config" module's "HandleRecords" handler.
 * Subclasses only pass a different type code.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.admin;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.HashMap;

import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.RecordSetRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.WorkplaceRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.BaseRecordSetView;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc.LazyLoadRecordSetRpc;

public class BaseMasterAdminView extends BaseRecordSetView {

    public static class BaseAdminRpc extends LazyLoadRecordSetRpc {

        public BaseAdminRpc(StimateRuntimeContext context) {
            super("config", "HandleRecords", context);
        }

        /**
         * The empty-data request asks the server for the record's fields with the "GetFields"
         * command, carrying only the ObjType parameter; the parentId and targetKey arguments are
         * not sent.
         */
        @Override
        protected RpcRequest createGetEmptyDataRequest(String parentId, String targetKey) {
            RpcRequest request = new RpcRequest(module, token);
            request.getParameters().putAll(getParameters(context));
            request.setCommand(new RpcCommand("GetFields"));
            return request;
        }

        /**
         * Returns a new map on every call, so a caller that adds entries does not affect later
         * requests.
         */
        protected HashMap<String, Object> getParameters(StimateRuntimeContext context) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("ObjType", context.getObjType());
            return map;
        }

    }

    public BaseMasterAdminView(String objType) {
        super(new StimateRuntimeContext(null, objType));
    }

    @Override
    protected void getGridMetadata(StimateRuntimeContext context, AsyncCallback<SimpleTableMetadata> asyncCallback) {
        WorkplaceRpc.Async.getGridMetadata(context.getObjType(), asyncCallback);
    }

    @Override
    protected RecordSetRpc createRpc(StimateRuntimeContext context) {
        return new BaseAdminRpc(context);
    }

}
