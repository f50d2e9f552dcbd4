/*
 * Shows a modal dialog for finding and merging duplicate organization records of one object type,
 * and every server call it makes carries that type as ObjType. The constructor builds the button
 * bar and requests the join metadata. Only when that metadata arrives does onMetadataLoaded build
 * the grid, its request builder and the recordSetControl that the Find and Merge handlers use.
 * Find sends FindDuplicates and reloads the grid on each intermediate response. Merge sends
 * JoinDuplicates, drives the progress bar from StepProgress responses and reloads on success.
 * Double-clicking a row sends JoinChangeOrg for that row and refreshes the grid.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import com.google.gwt.cell.client.Cell;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.ProgressBar;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.RowDoubleClickEvent;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.toolbar.FillToolItem;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordSetGridCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.OrganizationsRpc;
import ru.ralvotec.common.shared.util.SafeUtils;

abstract class AbstractOrganizationsJoinDialog extends Dialog {

  /**
   * Sent as ObjType with the metadata request and with every command and record request that
   * follows.
   */
  private final int objType;

  /**
   * Assigned only inside the metadata callback, so it stays null until the metadata has loaded.
   */
  private RecordSetControl recordSetControl;
  private VerticalLayoutContainer container;

  /**
   * The Merge handler reuses the bar's increment as the step count of the running merge.
   */
  private ProgressBar progressBar;

  /**
   * Names the field whose text becomes the title of a grouped record that has none when it is
   * expanded.
   */
  protected abstract String getRecordTitleSourceFieldName();

  /**
   * Called with the FindDuplicates request just before it is sent, so a subclass can add
   * parameters to it; it does nothing here.
   */
  protected void prepProcessFindRequest(RpcRequest findRequest) {

  }

  AbstractOrganizationsJoinDialog(int objType, String title) {
    this.objType = objType;
    this.setHeadingText(title);
    this.setWidth(900);
    this.setHeight(600);
    // Called with no arguments so the dialog has none of its predefined buttons, leaving only the
    // three added below.
    setPredefinedButtons();
    setModal(true);
    setOnEsc(true);
    setHideOnButtonClick(true);
    setMaximizable(true);
    
    // Packing from the start puts the progress bar on the left, and the FillToolItem then pushes
    // the three buttons to the right.
    getButtonBar().setPack(BoxLayoutContainer.BoxLayoutPack.START);
    getButtonBar().add(progressBar = new ProgressBar());
    progressBar.setWidth(200);
    getButtonBar().add(new FillToolItem());
    getButtonBar().add(new TextButton("Найти", (SelectEvent.SelectHandler)this::onFindButtonClicked));
    getButtonBar().add(new TextButton("Объединить", (SelectEvent.SelectHandler)this::onMergeButtonClicked));
    getButtonBar().add(new TextButton("Закрыть", (SelectEvent.SelectHandler)this::onCloseButtonClicked));
    
    container = new VerticalLayoutContainer();
    setWidget(container);
    
    // The grid can't be built until its column metadata arrives, so the rest of the setup
    // continues in onMetadataLoaded.
    OrganizationsRpc.Async.getJoinOrganizationsMetadata(objType, new BaseAsyncCallback<SimpleTableMetadata>() {
      @Override
      protected void success(SimpleTableMetadata result) {
        onMetadataLoaded(result);
      }
    });
  }

  private void onMetadataLoaded(SimpleTableMetadata tableMetadata) {
    RecordSetContext<SimpleTableMetadata> recordSetContext = new RecordSetContext(tableMetadata);
    // Returns icon ids for a record from its ExternalKey and Main values. An ExternalKey of -1 and
    // one above 0 each add a different id, while 0 adds none. Main equal to "1" adds a further id,
    // so a record can get two.
    recordSetContext.setExternalIconProvider((record) -> {
      List<String> embeddedIconIds = new ArrayList<>();
      if (record != null) {
        if (record.hasAttribute("ExternalKey")) {
          int extKey = SafeUtils.toInteger(record.getId("ExternalKey"), 0);
          if (-1 == extKey) {
            embeddedIconIds.add("3");
          } else if (extKey > 0) {
            embeddedIconIds.add("54");
          }
        }
        if ("1".equals(record.getId("Main"))) {
          embeddedIconIds.add("84");
        }
      }
      // Returns null rather than an empty array when no icon applies.
      return (embeddedIconIds.isEmpty() ? null : embeddedIconIds.toArray(new String[0]));
    });


    // Every request to the organizations module's HandleJoined token gets ObjType added, and save
    // requests also carry the record's index as RecordIndex.
    RpcRequestBuilder requestBuilder = new RpcRequestBuilder("organizations", "HandleJoined") {
      @Override
      protected RpcRequest addCommonParameters(RpcRequest request) {
        return super.addCommonParameters(request).addParameter("ObjType", objType);
      }

      @Override
      public RpcRequest createSaveRecordRequest(RecordSet recordSet, Record record) {
        RpcRequest request = super.createSaveRecordRequest(recordSet, record);
        request.addCommandContent("RecordIndex", record.getIndex());
        return request;
      }

    };

    recordSetControl = new RecordSetControl(requestBuilder, recordSetContext) {
      @Override
      protected void expand(Record item, boolean expand) {
        // A grouped record without a title takes one from the subclass-chosen field before it
        // expands; a record that already has a title keeps it.
        if (item.isGrouped() && item.getRecordTitle() == null) {
          item.setRecordTitle(item.getText(getRecordTitleSourceFieldName()));
        }
        super.expand(item, expand);
      }
    };

    GridRecordSetView2 gridRecordSetView = new GridRecordSetView2(recordSetControl.getStimateLoader(), recordSetContext, new RecordSetGridColumnConfigsFactory() {
      @Override
      public RecordSetGridCell createRenderingCell(ColumnMetadata metadata) {
        // Only the None column gets this custom cell; all other columns use the factory's default
        // cell.
        if ("None".equals(metadata.getFieldName())) {
          return new RecordSetGridCell(metadata) {
            @Override
            public Integer getState(Cell.Context context, Object model, ColumnMetadata metadata) {
              Integer state = super.getState(context, model, metadata);
              // The None column shows state 1 as a Reject box; a null state, a row with no
              // record, is passed on as it is.
              if (state != null && state == 1) {
                return StateBoxState.Reject.ordinal();
              }
              return state;
            }
          };
        }
        return super.createRenderingCell(metadata);
      }
    });
    gridRecordSetView.getGrid().addRowDoubleClickHandler(new RowDoubleClickEvent.RowDoubleClickHandler() {
      @Override
      public void onRowDoubleClick(RowDoubleClickEvent event) {
        Grid<Record> grid = (Grid<Record>) event.getSource();
        Record record = grid.getStore().get(event.getRowIndex());
        // Ignores rows with no record or no ID, so no command is sent for them.
        if (record == null || record.getText("ID") == null) {
          return;
        }
        StimateCommonRpc.Async.sendCommand(
            new RpcRequest("organizations", "JoinChangeOrg")
                .addParameter("ObjType", objType)
                .addParameter("ID", record.getText("ID")),
            new BaseAsyncCallback<Void>() {
              @Override
              protected void success(Void result) {
                recordSetControl.refresh(null);
              }
            }
        );
      }
    });
    recordSetControl.setView(gridRecordSetView);
    // VerticalLayoutData(1, 1) makes the grid fill the container's full width and height;
    // forceLayout is called because the grid is added after the dialog has been built.
    container.add(gridRecordSetView, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
    container.forceLayout();
    
  }

  private void onFindButtonClicked(SelectEvent e) {
    RpcRequest findRequest = new RpcRequest("organizations", "FindDuplicates").addParameter("ObjType", objType);
    prepProcessFindRequest(findRequest);
    
    StimateAsyncResponseCallback<Void> callback = new StimateAsyncResponseCallback<>();
    // Each intermediate FindDuplicates response reloads the grid, so duplicates show up while the
    // search is still running.
    callback.registerIntermediateResponseHandler("organizations", "FindDuplicates", (response) -> {
      recordSetControl.reload();
      return null;
    });    
    StimateCommonRpc.Async.sendCommandAsync(findRequest, callback);
  }
  
  private void onMergeButtonClicked(SelectEvent e) {
    StimateAsyncResponseCallback<Void> callback = new StimateAsyncResponseCallback<Void>() {
      @Override
      protected void success(StimateAsyncResponse<Void> result) {
        recordSetControl.reload();
      }      
    };
    callback.registerIntermediateResponseHandler("organizations", "StepProgress", (response) -> {
      // MaxNumber sets the step count, kept at 1 or more so the division below never divides by
      // zero. The bar is reset only when the count changes. For example, MaxNumber 4 with Value 3
      // fills 3 / 4.0 = 0.75 of the bar.
      if (response.hasParam("MaxNumber")) {
        int maxNumber = response.getParamAsInt("MaxNumber");
        if (maxNumber < 1) { maxNumber = 1; }
        if (progressBar.getIncrement() != maxNumber) {
          progressBar.reset();
          progressBar.setIncrement(maxNumber);
        }
      }
      // A response without a Value counts as 0.
      int value = response.getParamAsInt("Value", 0);
      progressBar.updateProgress(value / (double) progressBar.getIncrement(), "");
      
      return null;
    });
    StimateCommonRpc.Async.sendCommandAsync(new RpcRequest("organizations", "JoinDuplicates").addParameter("ObjType", objType), callback);

  }

  private void onCloseButtonClicked(SelectEvent e) {
    hide();
  }
  
}
