/*
 * Base for views that show a record set in a grid whose layout comes from server metadata. The
 * constructor only creates the container and asks the subclass for metadata. When the metadata
 * arrives, initGrid calls the subclass hooks for the RPC, column factory, support object and grid,
 * then adds the grid to the container and fires GridInitializedEvent. Until then getGrid and rsvs
 * are null, so code that needs the grid should listen for that event. The grid's selection is
 * written back into the shared context as its active id.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets;

import com.google.common.base.Preconditions;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.util.DelayedTask;
import com.sencha.gxt.widget.core.client.grid.CellSelectionModel;

import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiMultiCellSelectionModel;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CompositeGrid;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.GridHighliterPlugin;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.ModelLoader;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.RecordSetRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.RecordSetViewSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;

public abstract class BaseRecordSetView extends CompositeLayout {

  /**
   * Listener for the moment the grid has been built and added to the view.
   */
  public interface GridInitializedEventHandler extends EventHandler {
    void afterGridInitialized(GridInitializedEvent e);
  }
  
  /**
   * Fired by fireGridInitialized, which initGrid calls after the grid has been added to the
   * container. It carries the new grid, and its source is the view.
   */
  public static class GridInitializedEvent extends GwtEvent<GridInitializedEventHandler> {
    private static final GwtEvent.Type<GridInitializedEventHandler> TYPE = new GwtEvent.Type<GridInitializedEventHandler>();
    private final RecordSetGrid grid;
    
    public GridInitializedEvent(BaseRecordSetView source, RecordSetGrid grid) {
      setSource(source);
      this.grid = grid;
    }
    
    public BaseRecordSetView getSource() {      
      return (BaseRecordSetView) super.getSource();
    }
    
    public RecordSetGrid getGrid() {
      return grid;
    }

    @Override
    public com.google.gwt.event.shared.GwtEvent.Type<GridInitializedEventHandler> getAssociatedType() {
      return TYPE;
    }

    @Override
    protected void dispatch(GridInitializedEventHandler handler) {
      handler.afterGridInitialized(this);
    }
  }
  
  /**
   * Model loader for the grid. It reloads the given records through RecordSetViewSupport without
   * touching the grid store. It offers no model ids and no merge, since both return null.
   */
  public static class RecordModelLoader  implements ModelLoader<Record> {
    
    private final RecordSetViewSupport rsvs;

    public RecordModelLoader(RecordSetViewSupport rsvs) {
      this.rsvs = rsvs;
    }

    @Override
    public String getModelId(Record model) {      
      return null;
    }

    @Override
    public void loadModels(List<Record> models, final AsyncCallback<List<Record>> callback) {
      // Unwraps the RecordSet returned by the reload into a list of its records; a failure is
      // passed straight to the caller's callback.
      rsvs.reloadRecordsWithoutUpdateStore(models, new AsyncCallback<RecordSet>() {
        
        @Override
        public void onFailure(Throwable caught) {
          callback.onFailure(caught);          
        }

        @Override
        public void onSuccess(RecordSet result) {
          callback.onSuccess(Arrays.asList(result.getRecords()));
        }
      });
    }

    @Override
    public boolean isModelLoaded(Record model) {
      return model.isLoaded();
    }

    @Override
    public Record merge(Record to, Record from) {
      return null;
    }    
  };
  
  
  /**
   * Deferred full reload. DelayedTask.delay restarts the timer on each call, so several reloadAll
   * calls within 100 ms produce a single grid.reloadAll. The null check covers calls made before
   * the metadata has arrived.
   */
  private final DelayedTask reloadAllTask = new DelayedTask() {
    @Override
    public void onExecute() {
      if (grid != null) {
        grid.reloadAll();
      }
    }
  };
  
  /**
   * Delay in milliseconds used by reloadAll.
   */
  private static final int RELOAD_ALL_DELAY = 100;
  
  private final StimateRuntimeContext context;
  
  private RecordSetGrid grid;

  protected RecordSetViewSupport rsvs;
  
  public BaseRecordSetView(StimateRuntimeContext context) {
    this(context, true);
  }

  /**
   * The context and its object type must be non-null; a null one throws NullPointerException here.
   * loadAfterRenderView is kept only for the grid that is built once the metadata arrives.
   */
  public BaseRecordSetView(StimateRuntimeContext context, boolean loadAfterRenderView) {
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(context.getObjType());
    
    this.context = context;
    // The container exists from the start, so getContainer works even before the grid is built.
    initWidget(new AbiBorderLayoutContainer());
    getGridMetadata(context, new BaseAsyncCallback<SimpleTableMetadata>() {
      @Override
      public void onSuccess(SimpleTableMetadata result) {
        initGrid(result, loadAfterRenderView);
      }
    });
  }
  
  public void reloadAll() {
    reloadAllTask.delay(RELOAD_ALL_DELAY);
  }
  
  public RecordSetGrid getGrid() {
    return grid;
  }
  
  public AbiBorderLayoutContainer getContainer() {
    return (AbiBorderLayoutContainer) getWidget();
  }
  
  public StimateRuntimeContext getContext() {
    return context;
  }
  
  public HandlerRegistration addGridInitializedEventHandler(GridInitializedEventHandler handler) {
    return addHandler(handler, GridInitializedEvent.TYPE);
  }
  
  protected abstract void getGridMetadata(StimateRuntimeContext context, AsyncCallback<SimpleTableMetadata> callback);

  /**
   * The order of steps matters: rsvs must exist before createGrid, because both the grid and its
   * model loader are built on it.
   */
  protected void initGrid(SimpleTableMetadata metadata, boolean loadAfterRenderView) {
    RecordSetRpc rpc = createRpc(context);
    RecordSetGridColumnConfigsFactory columnConfigsFactory = createColumnConfigsFactory(metadata, context);
    rsvs = createRecordSetViewSupport(rpc, metadata);
    grid = createGrid(rsvs, new RecordModelLoader(rsvs), metadata.getGrid(), columnConfigsFactory);
    grid.addSelectionChangedHandler(e -> {
    	// When the selection is cleared, the context's active id becomes null.
    	context.setActiveId(grid.getSelectedItem() != null ? grid.getSelectedItem().getRecordId() : null);
    });
    // The cast needs createGrid, including any override, to return a RecordSetGrid that is also a
    // CompositeGrid.
    new GridHighliterPlugin((CompositeGrid)grid);
    grid.setSelectFirstCell(true);
    grid.asAbiGrid().setLoadAfterRenderView(loadAfterRenderView);
    addGridToContainer(grid);
    // Fired last, so handlers find the grid fully set up and already in the container.
    fireGridInitialized();
  }
  
  protected RecordSetViewSupport createRecordSetViewSupport(RecordSetRpc rpc, SimpleTableMetadata metadata) {
    return new RecordSetViewSupport(null, rpc, metadata.getGrid(), metadata.getFields());
  }
  
  protected void fireGridInitialized() {
    fireEvent(new GridInitializedEvent(this, grid));
  }

  protected abstract RecordSetRpc createRpc(StimateRuntimeContext context);

  protected RecordSetGrid createGrid(RecordSetViewSupport rsvs, RecordModelLoader recordModelLoader, 
      GridMetadata metadata, RecordSetGridColumnConfigsFactory columnConfigsFactory) {
    // The grid uses a multi-cell selection model restricted to single selection.
    return new RecordSetGrid(rsvs, new RecordModelLoader(rsvs), metadata, columnConfigsFactory, true, false, false) {
      @Override
      protected CellSelectionModel<Record> createSelectionModel() {
        AbiMultiCellSelectionModel<Record> sm = new AbiMultiCellSelectionModel<>();
        sm.setSelectionMode(Style.SelectionMode.SINGLE);
        return sm;
      }
    };
  }
  
  /**
   * Default factory with no custom editors; subclasses override it to add per-column editors.
   */
  protected RecordSetGridColumnConfigsFactory createColumnConfigsFactory(SimpleTableMetadata metadata, StimateRuntimeContext context) {
    return new RecordSetGridColumnConfigsFactory();    
  }

  protected void addGridToContainer(RecordSetGrid grid) {
    getContainer().add(grid);
    // Forces layout, because the grid arrives after the metadata callback, when the container may
    // already be rendered.
    getContainer().forceLayout();
  }
  
}
