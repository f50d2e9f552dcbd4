/*
 * Builds and refreshes the tree store behind a property grid from a flat array of field metadata.
 * fillProperyStore remembers the current selection and each row's collapsed state, then clears the
 * store under locked rendering and rebuilds the tree from each item's depth. After unlocking it
 * calls restoreState, either directly or once the view is ready, to expand rows and reselect a
 * row. The other methods create a store keyed by metadata id and reset row values.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.widget.core.client.ComponentHelper;
import com.sencha.gxt.widget.core.client.event.ViewReadyEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.function.Function;

import ru.ralvotec.abi.common.gwt.client.data.PropertyStore;
import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;

public class PropertyGridHelper {
  
  private PropertyGridHelper() {}
  
  public static <T extends StimateFieldProperty> PropertyStore<T> createPropertyStore() {
    return createPropertyStore(true);
  }
  
  public static <T extends StimateFieldProperty> PropertyStore<T> createPropertyStore(boolean autoCommit) {
    PropertyStore<T> propertyModel = new PropertyStore<T>(new ModelKeyProvider<T>() {
      @Override
      public String getKey(T prop) {
        // Rows are keyed by metadata id, so ids must be unique; fillProperyStore fills in missing
        // ids from the array index.
        return prop != null ? prop.getMetadata().getId() : null;
      }
    });
    propertyModel.setAutoCommit(autoCommit);
    return propertyModel;
  }
  
  public static <M extends StimateFieldProperty> void fillProperyStore(BaseStimatePropertiesGrid<M> propertiesGrid, final StimateFieldMetadata[] paramMetadatas, boolean forceSelectRow) {
    fillProperyStore(propertiesGrid, paramMetadatas, forceSelectRow, true);
  }
  
  public static <M extends StimateFieldProperty> void fillProperyStore(BaseStimatePropertiesGrid<M> propertiesGrid, final StimateFieldMetadata[] paramMetadatas, boolean forceSelectRow, boolean expandAllByProperty) {
    fillProperyStore(propertiesGrid, paramMetadatas, PropertyGridHelper::createStimateFieldProperty, forceSelectRow, expandAllByProperty);
  }
  
  @SuppressWarnings("unchecked")
  public static <M extends StimateFieldProperty> void fillProperyStore(BaseStimatePropertiesGrid<M> propertiesGrid, final StimateFieldMetadata[] paramMetadatas, Function<StimateFieldMetadata, M> modelSupplier, boolean forceSelectRow, boolean expandAllByProperty) {
    
    TreeStore<M> store = propertiesGrid.getTreeStore();

    Stack<M> deep = new Stack<M>();
    M selected = propertiesGrid.getSelectionModel().getSelectedItem();
    final String lastSelectedShortName = selected != null ? selected.getMetadata().getShortName() : null;
    final String lastSelectedFieldName = selected != null ? selected.getMetadata().getFieldName() : null;
    // Collapsed state is saved per short name, so a rebuilt row with the same short name keeps it.
    Map<String, Boolean> collapseProp = new HashMap<>(); 
    for (M m : store.getAll()) {
      collapseProp.put(m.getMetadata().getShortName(), m.isCollapsed());
    }
    // Rendering stays locked during the rebuild. If paramMetadatas is null, the method unlocks
    // rendering and returns.
    propertiesGrid.lockRendering(true);
    store.clear();

    if (paramMetadatas == null) {
      propertiesGrid.unlockRendering(() -> {});
      return;
    }
    for (int i = 0; i < paramMetadatas.length; i++) {
      StimateFieldMetadata paramMetadata = paramMetadatas[i];
      if (paramMetadata.isHidden())
        continue;
      // A missing id becomes the array index, counted over hidden items too, so the item at index
      // 3 gets id "3".
      if (paramMetadata.getId() == null) {
        paramMetadata.setId(String.valueOf(i));
      }
      M prop = modelSupplier.apply(paramMetadata);
      Boolean collapsed = collapseProp.get(paramMetadata.getShortName());
      if (collapsed != null) {
        prop.getMetadata().setCollapsed(collapsed);
      }
      
      // An item whose key is already in the store is skipped, so with a duplicate id only the
      // first item is kept.
      if (store.findModel(prop) != null) {
        continue;
      }

      // The stack holds the chain of ancestors. With depths 0,1,2,1 for A,B,C,D: A becomes a root
      // and the stack is [A]; B goes under A, giving [A,B]; C goes under B, giving [A,B,C]; D pops
      // C and B, goes under A, giving [A,D].
      if (paramMetadata.getDeep() == 0) {
        store.add(prop);
        deep.clear();
        deep.push(prop);
      } else {
        while (deep.size() > 0 && prop.getMetadata().getDeep() <= deep.lastElement().getMetadata().getDeep()) {
          deep.pop();
        }
        // If no shallower item is left on the stack, for example when the array starts with depth
        // 1, the item is not added.
        if (deep.size() > 0) {
          store.add(deep.lastElement(), prop);
          if (prop.getMetadata().getDeep() > deep.lastElement().getMetadata().getDeep()) {
            deep.push(prop);
          } else if (prop.getMetadata().getDeep() == deep.lastElement().getMetadata().getDeep()) {
            deep.pop();
            deep.push(prop);
          }
        }
      }
    }
    
    propertiesGrid.unlockRendering(() -> {
      if (propertiesGrid.isViewReady()) {
        restoreState(propertiesGrid, forceSelectRow, expandAllByProperty, lastSelectedShortName, lastSelectedFieldName);
      } else {
        // для первоначальной инициализации требуется ожидать rowselectionmodel подготовится к работе
        propertiesGrid.addViewReadyHandler(new ViewReadyEvent.ViewReadyHandler() {
          @Override
          public void onViewReady(ViewReadyEvent event) {
            restoreState(propertiesGrid, forceSelectRow, expandAllByProperty, lastSelectedShortName, lastSelectedFieldName);
            // The handler removes itself after its first run, so later view-ready events do not
            // reselect rows.
            ComponentHelper.removeHandler(propertiesGrid, ViewReadyEvent.getType(), this);
          }
        });
      }
    });
    
  }

  private static <M extends StimateFieldProperty> void restoreState(BaseStimatePropertiesGrid<M> propertiesGrid,
      boolean forceSelectRow, boolean expandAllByProperty, final String lastSelectedShortName,
      final String lastSelectedFieldName) {
    if (expandAllByProperty) {
      propertiesGrid.expandAllByProperty();
    }
    // Selection is forced only when no cell is being edited and no row is selected. The row is
    // found by the old short name, else by the old field name, else row 0 is used; if a short name
    // was saved but no row matches it, row 0 is chosen without trying the field name.
    if (forceSelectRow && propertiesGrid.getGridEditing().getActiveCell() == null && propertiesGrid.getSelectionModel().getSelectedItem() == null) { 
      // первое значение
      int index = 0;
      if (lastSelectedShortName != null) {
        for (M m : propertiesGrid.getTreeStore().getAll()) {
          if (Objects.equals(lastSelectedShortName, m.getMetadata().getShortName())) {
            index = propertiesGrid.getView().findRowIndex(propertiesGrid.getView().getRow(m));
            break;
          }
        }
      } else if (lastSelectedFieldName != null) {
        for (M m : propertiesGrid.getTreeStore().getAll()) {
          if (Objects.equals(lastSelectedFieldName, m.getMetadata().getFieldName())) {
            index = propertiesGrid.getView().findRowIndex(propertiesGrid.getView().getRow(m));
            break;
          }
        }
      }
      propertiesGrid.getSelectionModel().select(index, false); 
    }
  }
  
  /**
   * Resets every row's value to null and its state to Unknown; update tells the store each row
   * changed so the grid redraws it.
   */
  public static void clearPropertiesValues(BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid) {
    TreeStore<StimateFieldProperty> treeStore = propertiesGrid.getTreeStore();
    for (StimateFieldProperty sfp : treeStore.getAll()) {
      sfp.setValue(null);
      sfp.setStateValue(StateBoxState.Unknown);
      treeStore.update(sfp);  
    }
  } 
  
  @SuppressWarnings("unchecked")
  private static <M extends StimateFieldProperty> M createStimateFieldProperty(StimateFieldMetadata metadata) {
    return (M) new StimateFieldProperty(metadata);
  }
  
}
