/*
 * Shows the parameter records of the group picked in a master view, as an editable grid. Grid
 * metadata comes from ParamsRpc. Every record request (create, post new, update, key listing,
 * fetch by keys) is built by an anonymous LazyLoadRecordSetRpc subclass, and each one carries the
 * master's active id as "Group". The sort fields last passed to get are kept per group and sent
 * back as "IndexFields" when keys are requested. Columns bound to the listed events get script
 * editors, and the "DataType" column loads its choices from ParamsRpc.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.params;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.programs.model.ProgramContext;
import ru.ralvotec.abi.gateway.programs.model.ProgramFieldContext;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetConfig;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.RecordSetRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.ParamsRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.BaseRecordSetView;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.CustomColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc.LazyLoadRecordSetRpc;

public class ParamValuesView extends BaseRecordSetView
{
    /**
     * Returned by getParameters, so each putAll of it adds no entries to a request.
     */
    private static final HashMap<String, Object> EMPTY_HASH_MAP = new HashMap<String, Object>(0);

    public ParamValuesView(StimateRuntimeContext context)
    {
        // By default the data loads once the view has rendered.
        this(context, true);
    }

    public ParamValuesView(StimateRuntimeContext context, boolean loadAfterRenderView)
    {
        super(context, loadAfterRenderView);
    }

    @Override
    protected void getGridMetadata(StimateRuntimeContext context, AsyncCallback<SimpleTableMetadata> callback)
    {
        ParamsRpc.Async.getGridMetadata(callback);
    }

    @Override
    protected RecordSetRpc createRpc(StimateRuntimeContext context)
    {
        return new LazyLoadRecordSetRpc("params", "HandleRecords", context)
        {
            // Maps a group id to the sort-field string last seen for that group. get fills it and
            // createGetEmptyDataRequest reads it. It lives as long as this rpc object, so
            // returning to a group reuses that group's sort order.
            private final Map<String, String> sortFieldsByGroup = new HashMap<String, String>();

            @Override
            protected RpcRequest createCreateRecordRequest(String siblingId, boolean isChild)
            {
                // Each request has the same layout: module and token, then the extra parameters,
                // then the command and its content.
                RpcRequest rpcRequest = new RpcRequest(module, token);
                rpcRequest.getParameters().putAll(getParameters(this.context));
                rpcRequest.setCommand(new RpcCommand("CreateRecord"));
                // The new record is placed relative to siblingId; isChild is not added to the
                // request.
                rpcRequest.getCommand().addContent("Key", siblingId);
                // Ties the new record to the group currently active in the master view.
                rpcRequest.getCommand().addContent("Group", this.context.getMasterActiveId());

                return rpcRequest;
            }

            @Override
            protected RpcRequest createPostNewRecordRequest(RecordSet recordSet)
            {
                RpcRequest rpcRequest = new RpcRequest(module, token);
                rpcRequest.getParameters().putAll(getParameters(this.context));
                rpcRequest.setCommand(new RpcCommand("PostRecord"));
                rpcRequest.getCommand().addContent("recordSet", recordSet);
                // Marks this PostRecord as an insert, while createUpdateRecordRequest sends the
                // record's "Key" with the same command.
                rpcRequest.getCommand().addContent("newRecord", 1);
                rpcRequest.getCommand().addContent("Group", this.context.getMasterActiveId());
                return rpcRequest;
            }

            @Override
            protected RpcRequest createUpdateRecordRequest(RecordSet recordSet, String id)
            {
                RpcRequest rpcRequest = new RpcRequest(module, token);
                rpcRequest.getParameters().putAll(getParameters(this.context));
                rpcRequest.setCommand(new RpcCommand("PostRecord"));
                rpcRequest.getCommand().addContent("recordSet", recordSet);
                rpcRequest.getCommand().addContent("Key", id);
                rpcRequest.getCommand().addContent("Group", this.context.getMasterActiveId());
                return rpcRequest;
            }

            // Supplies extra request parameters; here it adds none.
            protected HashMap<String, Object> getParameters(StimateRuntimeContext context)
            {
                return EMPTY_HASH_MAP;
            }

            @Override
            protected RpcRequest createGetEmptyDataRequest(String parentId, String targetKey)
            {
                RpcRequest request = new RpcRequest(module, token);
                // GetKeys carries no extra parameters, only the group and, when known, its sort
                // fields.
                request.setCommand(new RpcCommand("GetKeys"));
                String groupId = this.context.getMasterActiveId();
                request.getCommand().addContent("Group", groupId);
                // IndexFields is sent only for a group that has already had a sorted get. Example:
                // a get for group "5" with sort fields stores them, so a later GetKeys for "5"
                // sends them and one for "7" does not.
                if (sortFieldsByGroup.containsKey(groupId))
                {
                    request.getCommand().addContent("IndexFields", sortFieldsByGroup.get(groupId));
                }
                return request;
            }

            @Override
            protected RpcRequest createGetByIdsRequest(String[] ids)
            {
                RpcRequest request = new RpcRequest(module, token);
                request.getParameters().putAll(getParameters(this.context));
                request.setCommand(new RpcCommand("GetRecords"));
                // The whole id array goes under "Keys", with the group alongside.
                request.getCommand().addContent("Keys", ids);
                request.getCommand().addContent("Group", this.context.getMasterActiveId());
                return request;
            }

            @Override
            public void get(RecordSetPageInfo pageInfo, RecordSetConfig config, AsyncCallback<RecordSet> callback)
            {
                // The sort fields are stored before delegating, so any later GetKeys for this
                // group uses them. A null config or null sort fields keeps the earlier entry.
                if (config != null && config.getSortFields() != null)
                {
                    sortFieldsByGroup.put(this.context.getMasterActiveId(), config.getSortFields());
                }
                super.get(pageInfo, config, callback);
            }
        };
    }

    @Override
    protected RecordSetGridColumnConfigsFactory createColumnConfigsFactory(SimpleTableMetadata metadata, StimateRuntimeContext context)
    {
        return new CustomColumnConfigsFactory(metadata,
                new CustomColumnConfigsFactory.ProgramFieldInitializer(context, Arrays.asList("OnChange", "OnEdit", "OnGetText", "OnDropDown", "OnCloseUpList", "OnInitialize"))
                {
                    @Override
                    protected ProgramContext createEditorContext(StimateRuntimeContext context, ColumnMetadata columnMetadata, Record record)
                    {
                        // Editor scripts come from "GetDocInitialScript" in the params module,
                        // keyed by the column's field name. The context's active id, not the
                        // master id, is passed as "ID".
                        ProgramFieldContext programFieldContext = new ProgramFieldContext("params", "GetDocInitialScript", columnMetadata.getFieldName());
                        programFieldContext.addParameter("ID", context.getActiveId());

                        return programFieldContext;
                    }
                },
                new CustomColumnConfigsFactory.ComboBoxFieldInitializer(context, Arrays.asList("DataType"))
                {
                    @Override
                    protected void doLoadComboBoxValues(StimateRuntimeContext context, String fieldName, RecordSetPageInfo pageInfo, String query, AsyncCallback<RecordValue[]> callback)
                    {
                        // Only the typed query is sent; the field name and page info are not used.
                        ParamsRpc.Async.getDataTypes(query, callback);
                    }
                }
        );
    }

    /**
     * Empties the grid's tree store. If the grid has not been created yet, it changes nothing and
     * returns false.
     */
    public boolean clear()
    {
        if (getGrid() != null)
        {
            getGrid().getTreeStore().clear();
        }
        return getGrid() != null;
    }

    @Override
    protected void initGrid(SimpleTableMetadata metadata, boolean loadAfterRenderView)
    {
        super.initGrid(metadata, loadAfterRenderView);
        // Set after super.initGrid, since getGrid is only relied on to exist once the grid has
        // been initialised.
        getGrid().ensureDebugId("paramValuesViewGrid");
    }
}
