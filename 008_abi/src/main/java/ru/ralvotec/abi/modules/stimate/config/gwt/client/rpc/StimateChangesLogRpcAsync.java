package ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.log.filter.StimateChangesLogFilterPanelSearchCriteria;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.StimateChangesLog;

/**
 * Callback twin of StimateChangesLogRpc: both calls return at once and deliver the list of log
 * entries, or the failure, to the trailing AsyncCallback.
 */
public interface StimateChangesLogRpcAsync {
    void getEmptyRecords(StimateChangesLogFilterPanelSearchCriteria stimateChangesLogFilterPanelSearchCriteria, AsyncCallback<List<StimateChangesLog>> async);

    void getRecordsByIds(ArrayList<Integer> ids, AsyncCallback<List<StimateChangesLog>> async);
}
