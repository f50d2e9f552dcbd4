/*
 * Remote service for the changes log: one call turns the filter panel's search criteria into a
 * list of log entries, and the other fetches entries for a list of integer ids.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.log.filter.StimateChangesLogFilterPanelSearchCriteria;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.StimateChangesLog;

@RemoteServiceRelativePath("StimateChangesLogRpc.rpc")
public interface StimateChangesLogRpc extends RemoteService {
    StimateChangesLogRpcAsync Async = GWT.isClient() ? GWT.create(StimateChangesLogRpc.class) : null;

    List<StimateChangesLog> getEmptyRecords(StimateChangesLogFilterPanelSearchCriteria stimateChangesLogFilterPanelSearchCriteria);

    /**
     * Declaring ArrayList instead of List fixes the concrete collection type that GWT must
     * serialize for this argument.
     */
    List<StimateChangesLog> getRecordsByIds(ArrayList<Integer> ids);
}
