/*
 * Record-set tab for one table of the selected report, either tools or public resources. The grid
 * name fixes the object type and chooses the metadata to fetch. Records go through the reports
 * HandleRecords RPC. Create and update requests carry the master report id as "Group", and
 * empty-data requests use it as the parent.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.reports;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.HashMap;

import ru.ralvotec.abi.common.gwt.client.AsyncCallbackComposite;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.reports.model.ReportsGridName;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.RecordSetRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.ReportsRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.BaseRecordSetView;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc.LazyLoadRecordSetRpc;

public class ReportSettingsRecordSetView extends BaseRecordSetView implements ReportSettingsView.ReportSettingsTab {

  /**
   * Carries the grid name so that getGridMetadata can recover it from the context the base class
   * passes back.
   */
  private static class ReportSettingsGridContext extends StimateRuntimeContext {

    private static final long serialVersionUID = 1L;
    private final ReportsGridName gridName;

    ReportSettingsGridContext(ReportsGridName gridName, StimateRuntimeContext masterContext) {
      super(calcObjType(gridName), masterContext);
      this.gridName = gridName;
    }

    public ReportsGridName getGridName() {
      return gridName;
    }
  }

  /**
   * Tools maps to "1" and PublicResources to "2". Any other grid name throws
   * IllegalArgumentException while the view is being built.
   */
  private static String calcObjType(ReportsGridName gridName) {
    switch (gridName) {
      case Tools:
        return "1";
      case PublicResources:
        return "2";
      default:
        throw new IllegalArgumentException("Неподдерживаемая таблица " + gridName.name() + " интерфейса \"Настройка отчетов\"");
    }
  }

  public ReportSettingsRecordSetView(ReportsGridName gridName, ReportsConfigView.ReportContext reportContext) {
    super(new ReportSettingsGridContext(gridName, reportContext));
  }

  @Override
  public void refreshEditor() {
    reloadAll();
  }

  @Override
  protected void getGridMetadata(StimateRuntimeContext context, AsyncCallback<SimpleTableMetadata> callback) {
    // The cast holds because the constructor always builds a ReportSettingsGridContext.
    ReportsRpc.Async.getReportGridMetadata(((ReportSettingsGridContext) context).getGridName(), new AsyncCallbackComposite(callback));
  }

  @Override
  protected RecordSetRpc createRpc(StimateRuntimeContext context) {
    return new LazyLoadRecordSetRpc("reports", "HandleRecords", context) {

      // Ignores the given parentId and uses the master's active id, that is, the selected report.
      @Override
      protected RpcRequest createGetEmptyDataRequest(String parentId, String targetKey) {
        return super.createGetEmptyDataRequest(this.context.getMasterActiveId(), targetKey);
      }

      @Override
      protected RpcRequest createCreateRecordRequest(String siblingId, boolean isChild) {
        // Adds the selected report's id as "Group" to the create command.
        RpcRequest r = super.createCreateRecordRequest(siblingId, isChild);
        r.getCommand().addContent("Group", this.context.getMasterActiveId());
        return r;
      }

      @Override
      protected RpcRequest createUpdateRecordRequest(RecordSet recordSet, String id) {
        // Adds the selected report's id as "Group" to the update command as well.
        RpcRequest r = super.createUpdateRecordRequest(recordSet, id);
        r.getCommand().addContent("Group", this.context.getMasterActiveId());
        return r;
      }

      // The only parameter sent is ObjType, which is "1" or "2" from calcObjType.
      protected HashMap<String, Object> getParameters(StimateRuntimeContext context) {
        HashMap<String, Object> params = new HashMap<>(1);
        params.put("ObjType", context.getObjType());
        return params;
      }
    };
  }
}
