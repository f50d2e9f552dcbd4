/*
 * Edits one report's settings as a property grid, with a parameter-values panel below it. The
 * constructor only requests grid metadata; initGrid builds both widgets when that metadata
 * arrives, so refreshEditor does nothing before then. Loading fills each grid property from the
 * server's settings, matched by field name. Settings that match no property are kept and sent back
 * with every save. Changing the parameter-set field points the shared paramSetContext at the
 * chosen set, then reloads or clears the values panel.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.reports;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.programs.model.ProgramFieldContext;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.reports.model.ReportSetting;
import ru.ralvotec.abi.gateway.reports.model.ReportsGridName;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.SelectRecordValueDialog;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.PropertyFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.DocumentsConfigRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.ReportsRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.params.ParamValuesView;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.params.ParamsView;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.ProgramEditor;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValuesRpcProxy;

public class ReportSettingsEditor extends CompositeLayout implements ReportSettingsView.ReportSettingsTab {

  /**
   * Fields whose cells get the program editor dialog and a value list of programs.
   */
  private final static List<String> PROGRAM_SELECT_FIELDS = Arrays.asList("OnInitialize", "OnExecute");

  /**
   * A non-static inner class, so it can call the outer updateParamValuesView whenever the
   * parameter-set value changes.
   */
  private class ReportSettingsGrid extends SimpleStimatePropertiesGrid<StimateFieldProperty> {

    private final static String VIEW_CLSID_REF_FIELD = "ViewCLSIDRef";
    private final static String PARAM_SET_ID_FIELD = "ParamSetID";

    /**
     * Settings from the last load that matched no grid property. Null until the first load
     * completes; afterwards updateStore replaces it on each load.
     */
    private Collection<ReportSetting> unvisibleReportSettings;
    private final ReportsConfigView.ReportContext reportContext;

    ReportSettingsGrid(ReportsConfigView.ReportContext reportContext) {
      super(PropertyGridHelper.createPropertyStore(), null);
      this.reportContext = reportContext;
    }

    /**
     * Fetches the settings of the active report, applies them through updateStore and only then
     * reports success to the callback.
     */
    protected void loadPropertyStore(BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid, final AsyncCallback<Void> callback) {
      ReportsRpc.Async.getReportSettings(reportContext.getActiveId(), new BaseAsyncCallback<ReportSetting[]>() {
        @Override
        public void success(ReportSetting[] result) {
          updateStore(result);
          callback.onSuccess(null);
        }
      });
    }

    /**
     * Builds the full settings list: the hidden settings first, then one entry per grid property
     * with its field name and current value. The callback is answered at once with the new id and
     * text. It is answered again with the same object once the save succeeds.
     */
    protected void setPropertyValue(StimateFieldProperty fp, String id, String text, Integer checkState, Integer listIndex,
        boolean textChanged, final AsyncCallback<RecordValueFiltered> callback) {
      List<ReportSetting> settings = new ArrayList<>();
      // Null until the first load finishes, so there is nothing extra to send before then.
      if (unvisibleReportSettings != null)
        settings.addAll(unvisibleReportSettings);
      for (StimateFieldProperty sfp : getTreeStore().getAll()) {
        ReportSetting rs = new ReportSetting();
        rs.setPropertyId(sfp.getMetadata().getFieldName());
        rs.setRecordValue(sfp.getValue());
        settings.add(rs);
      }
      final RecordValueFiltered rvf = new RecordValueFiltered();
      rvf.setId(fp.getMetadata().getId());
      rvf.setObjRef(id);
      rvf.setText(text);
      callback.onSuccess(rvf);
      ReportsRpc.Async.saveReportSettings(reportContext.getActiveId(), settings.toArray(new ReportSetting[0]), new BaseAsyncCallback<Void>() {
        @Override
        public void success(Void result) {
          callback.onSuccess(rvf);
        }
      });
      // The values panel follows the new parameter set right away, without waiting for the save.
      if (PARAM_SET_ID_FIELD.equals(fp.getMetadata().getFieldName()))
        updateParamValuesView(id);
    }

    /**
     * Each special field gets its own cell setup. The parameter-set field gets a dialog listing
     * parameter sets. OnInitialize and OnExecute get a program editor dialog plus a value list of
     * programs. ViewCLSIDRef gets a value list of parameter modules, and every other field keeps
     * the default cell.
     */
    @Override
    protected PropertyFieldCell createFieldCell(StimateFieldProperty property) {
      PropertyFieldCell cell = super.createFieldCell(property);
      String fieldName = property.getMetadata().getFieldName();
      if (fieldName.equals(PARAM_SET_ID_FIELD)) {
        cell.setCustomDialog(new SelectRecordValueDialog(() -> new ParamsView(false), "Наборы параметров", 1000, 800));
      } else if(PROGRAM_SELECT_FIELDS.contains(fieldName)) {
        cell.setCustomDialog(new SelectRecordValueDialog(
            () -> new ProgramEditor(new ProgramFieldContext("reports", "GetDocInitialScript", fieldName)
                .addParameter("ID", reportContext.getActiveId())
                .addParameter("FieldName", fieldName)), "Редактор программ", 1000, 800));
        cell.setValuesRpcProxy(new RecordValuesRpcProxy() {
          protected void doLoad(RecordSetPageInfo pageInfo, String query,
              final AsyncCallback<RecordValue[]> callback) {
            // Page info is ignored; only the typed query is sent along with the fixed ObjType
            // parameter.
            RpcRequest request = new RpcRequest("programs", "GetObjectValues");
            request.addParameter("ObjType", 2001);
            DocumentsConfigRpc.Async.getRecordValuesFromAttributes(request, query, callback);
          }
        });
      } else if (VIEW_CLSID_REF_FIELD.equals(fieldName)) {
        cell.setValuesRpcProxy(new RecordValuesRpcProxy() {
          protected void doLoad(RecordSetPageInfo pageInfo, String query, AsyncCallback<RecordValue[]> callback) {
            // Throws NullPointerException if no report is active, even though the module list
            // request itself takes no report id.
            Preconditions.checkNotNull(reportContext.getActiveId());
            ReportsRpc.Async.getParamModules(callback);
          }
        });
      }
      return cell;
    }

    /**
     * Example: the server returns ParamSetID=x and Foo=y, and the grid has ParamSetID and Bar.
     * ParamSetID gets x and the values panel loads x's id. Bar is set to null. Foo stays in the
     * map and becomes the hidden settings. When two results share a property id, the later one
     * wins.
     */
    private void updateStore(ReportSetting[] result) {
      Map<String, ReportSetting> map = new HashMap<>();
      for (ReportSetting p : result)
        map.put(p.getPropertyId(), p);
      for (StimateFieldProperty sfp : getTreeStore().getAll()) {
        String fieldName = sfp.getMetadata().getFieldName();
        if (map.containsKey(fieldName)) {
          sfp.setValue(map.get(fieldName).getRecordValue());
          map.remove(fieldName);
          if (fieldName.equals(PARAM_SET_ID_FIELD))
            updateParamValuesView(sfp.getValue().getId());
        } else {
          sfp.setValue(null);
          if (fieldName.equals(PARAM_SET_ID_FIELD))
            updateParamValuesView(null);
        }
      }
      // Values were changed in place on the store items, so the view must be redrawn to show them.
      getView().refresh(false);
      unvisibleReportSettings = map.values();
    }

  }

  private ReportSettingsGrid grid;
  private ReportsConfigView.ReportContext reportContext;
  private GroupsContext paramSetContext;
  private ParamValuesView paramValuesView;

  /**
   * Installs an empty vertical container at once; the grid and the values panel are added to it
   * when the metadata arrives.
   */
  public ReportSettingsEditor(ReportsConfigView.ReportContext reportContext) {
    this.reportContext = reportContext;

    ReportsRpc.Async.getReportGridMetadata(ReportsGridName.Settings, new BaseAsyncCallback<SimpleTableMetadata>() {
      @Override
      public void success(SimpleTableMetadata result) {
        initGrid(result.getGrid());
      }
    });
    initWidget(new VerticalLayoutContainer());
  }

  /**
   * Narrows the return type so callers get the container without casting.
   */
  @Override
  protected VerticalLayoutContainer getWidget() {
    return (VerticalLayoutContainer) super.getWidget();
  }

  /**
   * The grid has full width and its own height (-1), and the values panel fills the remaining
   * height. paramSetContext takes the report's section id. The values panel reads that context
   * through its runtime context, so updateParamValuesView can retarget the panel. The final
   * refreshEditor performs the first settings load.
   */
  protected void initGrid(GridMetadata metadata) {
    grid = new ReportSettingsGrid(reportContext);
    // The grid's height follows its content, so collapsing or expanding a group must trigger a
    // relayout to resize the panel below.
    grid.addCollapseHandler((event) -> {
      getWidget().forceLayout();
    });
    grid.addExpandHandler((event) -> {
      getWidget().forceLayout();
    });
    grid.setHideHeaders(true);
    PropertyGridHelper.fillProperyStore(grid, metadata.getColumns(), true, false);
    getWidget().add(grid, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
    paramSetContext = new GroupsContext(reportContext.getSectionId(), "0");
    StimateRuntimeContext paramValuesContext = new StimateRuntimeContext("0", paramSetContext);
    paramValuesView = new ParamValuesView(paramValuesContext, false);
    getWidget().add(paramValuesView, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
    refreshEditor();
  }

  /**
   * The null check covers calls made before the metadata has arrived and initGrid has run.
   */
  @Override
  public void refreshEditor() {
    if (grid != null)
      grid.reload();
  }

  /**
   * Sets the active id before reloading, because the values view loads the set named in that
   * context. A null or empty id clears and disables the panel.
   */
  private void updateParamValuesView(String paramSetId) {
    paramSetContext.setActiveId(paramSetId);
    if (Strings.isNullOrEmpty(paramSetId)) {
      paramValuesView.clear();
      paramValuesView.setEnabled(false);
    } else {
      paramValuesView.reloadAll();
      paramValuesView.setEnabled(true);
    }
    getWidget().forceLayout();
  }
}
