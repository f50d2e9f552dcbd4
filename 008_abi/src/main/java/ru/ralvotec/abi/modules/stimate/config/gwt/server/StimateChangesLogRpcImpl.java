/*
 * Serves read-only access to the Stimate changes log through the repository. The class-level
 * annotation asks for the "r" operation on resource class "stimate.changelog", which covers both
 * methods.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.server;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.modules.security.authz.annotations.RequiresPermission;
import ru.ralvotec.abi.modules.stimate.config.dao.StimateChangesLogRepository;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.StimateChangesLogRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.log.filter.StimateChangesLogFilterPanelSearchCriteria;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.StimateChangesLog;

@Service
@Lazy
@RequiresPermission(resourceClass = "stimate.changelog", operation = "r")
public class StimateChangesLogRpcImpl implements StimateChangesLogRpc {

  @Autowired
  private StimateChangesLogRepository stimateChangesLogRepository;

  @Override
  public ArrayList<StimateChangesLog> getRecordsByIds(ArrayList<Integer> ids) {
    // The repository result is cast to ArrayList to match the RPC signature, so this works only
    // while findAll returns an ArrayList.
    return (ArrayList<StimateChangesLog>) stimateChangesLogRepository.findAll(ids);
  }

  @Override
  public List<StimateChangesLog> getEmptyRecords(StimateChangesLogFilterPanelSearchCriteria searchCriteria) {
    return stimateChangesLogRepository.selectEmptyRecords(searchCriteria);
  }

}
