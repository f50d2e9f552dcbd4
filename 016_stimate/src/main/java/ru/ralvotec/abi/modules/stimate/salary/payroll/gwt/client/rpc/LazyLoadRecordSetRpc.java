/*
 * Loads a record set in two steps: the server first returns only ids, and each id becomes an
 * unloaded record that is filled in later. get passes the page's node to getEmptyData, which sends
 * optional refresh, sort and filter requests together with a GetKeys request in one call and reads
 * back a comma-separated id string. generateRecodSet turns that string into a RecordSet, using
 * generateRecordSet to rebuild the tree from marker characters in the ids.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc;

import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetConfig;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;

public abstract class LazyLoadRecordSetRpc extends BaseRecordSetRpc {

	public LazyLoadRecordSetRpc(String module, String token, StimateRuntimeContext context) {
		super(module, token, context);
	}

	@Override
	public void get(RecordSetPageInfo pageInfo, RecordSetConfig config, final AsyncCallback<RecordSet> callback) {
		getEmptyData(pageInfo.getNode(), config, callback);
	}

	@Override
	public void handleToolButton(String documentId, String[] multiDocumentsId, String buttonId, AsyncCallback<StimateAsyncResponse<Void>> callback) {

	}

	/**
	 * With a null config only GetKeys is sent. Otherwise refresh, sort and filter requests are
	 * added in that order, each only when its setting is present, and GetKeys is always appended
	 * last so it follows them in the batch.
	 */
	protected void getEmptyData(String parentId, RecordSetConfig config, final AsyncCallback<RecordSet> callback) {
	    List<RpcRequest> requests = new ArrayList<RpcRequest>();

        if (config != null) {
            if (config.isCallRefresh()) {
                requests.add(createRefreshRequest());
            }

            if (config.getSortFields() != null) {
                requests.add(createSortRequest(config));
            }

            if (config.getColumnFilters() != null) {
                requests.add(createApplyFilterRequest(config));
            }
        }

        requests.add(createGetEmptyDataRequest(parentId, context.getActiveId()));

        // The reply string is read from the "Keys" attribute. A failure goes straight to the
        // caller's callback, and a success is converted with generateRecodSet.
        StimateCommonRpc.Async.sendCommandsReturnStringFromAttribute(requests.toArray(new RpcRequest[]{}), "Keys", new AsyncCallback<String>() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(generateRecodSet(result));
            }

            @Override
            public void onFailure(Throwable caught) {
                callback.onFailure(caught);
            }
        });
	}

	protected RpcRequest createGetEmptyDataRequest(String parentId, String targetKey) {
		final RpcRequest request = new RpcRequest(module, token);
        request.getParameters().putAll(getParameters(context));
        request.setCommand(new RpcCommand("GetKeys"));

        // A non-null parent id asks for the children of that group. With no parent id, the request
        // uses the target key, which getEmptyData takes from the context's active id.
        if (parentId != null) {
            request.getCommand().addContent("Group", parentId);
        } else {
            request.getCommand().addContent("Key", targetKey);
        }
		return request;
	}

    public static RecordSet generateRecodSet(final String source) {
        // Null or empty input gives a record set with no records and an empty attribute array, not
        // the single "ID" attribute used otherwise.
        if(Strings.isNullOrEmpty(source)) {
            RecordSet rs = new RecordSet();
            rs.setRecords(new Record[]{});
            rs.setAttributes(new String[]{});
            return rs;
        } else {
            String[] ids = source.split(",");
            return LazyLoadRecordSetRpc.generateRecordSet(ids);
        }
    }

	/**
	 * Builds a record tree from ids: "*" marks a non-leaf record, "[" opens its children, each "]" closes a level.
	 */
	protected static RecordSet generateRecordSet(String[] ids) {
		List<Record> records = new ArrayList<Record>();
		String[] attributes = new String[]{"ID"};
		Record r;
		Stack<List<Record>> stack = new Stack<List<Record>>();
		for (int i = 0; i < ids.length; i++) {
			String id = ids[i];
			String realId = id.replaceAll("\\*|\\[|\\]", "");

			r = new Record();
			r.setLoaded(false);
			if (id.contains("*")) {
				r.setLeaf(false);
			}

			// The "[" sits on the first child's id, so the current list is saved and this record
			// starts a new child list: with "A*", "[B", "C]", "D", B begins A's children.
			if (id.contains("[")) {
				stack.push(records);
				records = new ArrayList<Record>();
			}

			r.setData(new RecordValue[] { new RecordValue(realId, realId) });
			r.setAttributes(attributes);
			records.add(r);

			// Each trailing "]" closes one level: the child list is copied, the parent list is
			// restored, and its last record receives the children and is marked non-leaf, so "C]"
			// hands [B, C] to A. Each "]" needs a matching earlier "[" or the pop finds an empty
			// stack.
			while (id.endsWith("]")) {
				id = id.substring(0, id.length() - 1);
				List<Record> tempRecords = new ArrayList<Record>(records);

				records = stack.pop();
				Record pr = records.get(records.size() - 1);
				pr.setItems(tempRecords.toArray(new Record[]{}));
				pr.setLeaf(false);
			}
			
		}

		RecordSet result = new RecordSet();
		result.setRecords(records.toArray(new Record[]{}));
		result.setAttributes(attributes);

		return result;
	}
}
