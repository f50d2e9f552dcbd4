/*
 * Shows the items of an outside ListStore as a list of checkboxes and reports which items are
 * checked. The view keeps its own store of Wrapper objects, each pairing an outside item with a
 * checked flag, and keys them with the outside store's key provider. Events from the outside store
 * add, remove, clear or rebuild the wrappers. Update events on the inner store keep the
 * checkedItems set in step and fire a SelectionEvent carrying the checked items. The fireEvent
 * flag stops those events during bulk changes made by clear and setChecked.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.cell.core.client.form.CheckBoxCell;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.event.StoreAddEvent;
import com.sencha.gxt.data.shared.event.StoreClearEvent;
import com.sencha.gxt.data.shared.event.StoreDataChangeEvent;
import com.sencha.gxt.data.shared.event.StoreFilterEvent;
import com.sencha.gxt.data.shared.event.StoreHandlers;
import com.sencha.gxt.data.shared.event.StoreRecordChangeEvent;
import com.sencha.gxt.data.shared.event.StoreRemoveEvent;
import com.sencha.gxt.data.shared.event.StoreSortEvent;
import com.sencha.gxt.data.shared.event.StoreUpdateEvent;
import com.sencha.gxt.widget.core.client.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CheckBoxListView <T> extends ListView<CheckBoxListView.Wrapper<T>, Boolean> implements HasSelectionHandlers<List<T>> {
    
    /**
     * Pairs one outside item with its checkbox state; the checked value may be null, which check()
     * treats as unchecked.
     */
    public static class Wrapper <T> {
        private Boolean checked;
        private T object;
        
        public Wrapper(Boolean checked, T object){
            setChecked(checked);
            setObject(object);            
        }
        
        public Boolean getChecked() {
            return checked;
        }

        public void setChecked(Boolean checked) {
            this.checked = checked;
        }

        public T getObject() {
            return object;
        }

        public void setObject(T object) {
            this.object = object;
        }        
    }
    final ValueProvider<Wrapper<T>, Boolean> valueProvider = new ValueProvider<Wrapper<T>, Boolean>() {
        @Override
        public Boolean getValue(Wrapper<T> object) {
            return object.getChecked();
        }

        @Override
        public void setValue(Wrapper<T> object, Boolean value) {
            object.setChecked(value);
        }

        @Override
        public String getPath() {
            return null;
        }
    };
    
    private ListStore<T> extListStore;
    private Wrapper<T> lastSelectedValue = null;
    /**
     * Wrapper does not override equals or hashCode, so the set matches wrapper instances by
     * identity; a rebuilt wrapper for the same item is a different entry.
     */
    private HashSet<Wrapper<T>> checkedItems = new HashSet<>();
    private StoreHandlers<T> extStoreHandlers;
    private HandlerRegistration extStoreHandlerRegistration;
    /**
     * When false, inner update events still adjust checkedItems but no SelectionEvent is fired.
     */
    private boolean fireEvent = true;
    
    public CheckBoxListView(final ListStore<T> extListStore,final LabelProvider<? super T> extLabelProvider) {
        // Wrapper keys delegate to the outside store's key provider, so findModelWithKey with an
        // outside item's key finds its wrapper; setCheck, select and the outside remove handler
        // all depend on this.
        super(new ListStore<CheckBoxListView.Wrapper<T>>(new ModelKeyProvider<Wrapper<T>>() {
            @Override
            public String getKey(Wrapper<T> item) {
                return extListStore.getKeyProvider().getKey(item.getObject());
            }
        }), new ValueProvider<Wrapper<T>, Boolean>() {
            @Override
            public Boolean getValue(Wrapper<T> object) {
                return object.getChecked();
            }

            @Override
            public void setValue(Wrapper<T> object, Boolean value) {
                object.setChecked(value);
            }

            @Override
            public String getPath() {
                return null;
            }
        });
        setCell(new CheckBoxCell() {
            // Holds the key of the row most recently passed to render, so a label lookup made
            // during super.render finds that row's wrapper.
            private Object key = null;
            @Override
            public String getBoxLabel() {
                // Before any row has been rendered there is no key, so the label is empty.
                if (key==null) return "";                
                Wrapper<T> model = store.findModelWithKey(key.toString());
                return extLabelProvider.getLabel(model.getObject());
            }
            
            @Override
            public void render(Cell.Context context, Boolean value, SafeHtmlBuilder sb) {               
                key = context.getKey();  
                super.render(context, value, sb); 
            }
            
            
        });
        extStoreHandlers = new StoreHandlers<T>() {
            @Override
            public void onAdd(StoreAddEvent<T> event) {
                // New wrappers go in at the same index the outside store reported, with the index
                // advancing per item so order is kept; for index 2 and items a, b, the wrappers
                // land at 2 and 3, both unchecked.
                int index = event.getIndex();
                for (T item:event.getItems()){
                    store.add(index++, new Wrapper<T>(false,item));
                }
            }
            @Override
            public void onRemove(StoreRemoveEvent<T> event) {                
                // The wrapper is found by the removed item's key; the inner remove handler then
                // drops it from checkedItems.
                store.remove(store.findModelWithKey(extListStore.getKeyProvider().getKey(event.getItem())));
            }
            @Override
            public void onFilter(StoreFilterEvent<T> event) {

            }
            @Override
            public void onClear(StoreClearEvent<T> event) {
                store.clear();
            }
            @Override
            public void onUpdate(StoreUpdateEvent<T> event) {

            }
            @Override
            public void onDataChange(StoreDataChangeEvent<T> event) {
                // A data change rebuilds every wrapper, so all checks are lost.
                refill();
            }
            @Override
            public void onRecordChange(StoreRecordChangeEvent<T> event) {

            }
            @Override
            public void onSort(StoreSortEvent<T> event) {}
        };
        
        // This has to come after extStoreHandlers is assigned, because bindStore registers those
        // handlers on the outside store.
        bindStore(extListStore);
        getSelectionModel().setSelectionMode(Style.SelectionMode.SINGLE);
        getSelectionModel().addSelectionHandler(new SelectionHandler<Wrapper<T>>() {
            @Override
            public void onSelection(SelectionEvent<Wrapper<T>> event) {
                // The last selected wrapper is the starting point for selectNext and selectPrev.
                lastSelectedValue = event.getSelectedItem();
            }
        }); 
        store.addStoreHandlers(new StoreHandlers<Wrapper<T>>() {
            @Override
            public void onAdd(StoreAddEvent<Wrapper<T>> event) {}
            @Override
            public void onRemove(StoreRemoveEvent<Wrapper<T>> event) {
                checkedItems.remove(event.getItem());
            }
            @Override
            public void onFilter(StoreFilterEvent<Wrapper<T>> event) {
                // After a filter the remembered row may be gone, so navigation starts again from
                // the first row.
                lastSelectedValue = null;
            }
            @Override
            public void onClear(StoreClearEvent<Wrapper<T>> event) {
                checkedItems.clear();
            }
            @Override
            public void onUpdate(StoreUpdateEvent<Wrapper<T>> event) {
                // Each update brings the set in line with the wrapper's current flag, whether the
                // change came from a click, check(), setCheck or clear.
                for (Wrapper<T> item:event.getItems()) {
                    if (item.getChecked()) {
                        checkedItems.add(item);
                    }else{
                        checkedItems.remove(item);
                    }
                }
                if (fireEvent) {
                    SelectionEvent.fire(CheckBoxListView.this, getChecked());
                }
            }

            @Override
            public void onDataChange(StoreDataChangeEvent<Wrapper<T>> event) {                
            }

            @Override
            public void onRecordChange(StoreRecordChangeEvent<Wrapper<T>> event) {                
            }

            @Override
            public void onSort(StoreSortEvent<Wrapper<T>> event) {               
            }
        });
    }
    
    /**
     * The order of the result follows HashSet iteration, not the row order in the list.
     */
    public List<T> getChecked() {
        ArrayList<T> result = new ArrayList<>();
        for (Wrapper<T> item:checkedItems){
            result.add(item.getObject());
        }
        return result;
    }
    
    /**
     * All checks are cleared first, so the list given becomes the whole checked set; no
     * SelectionEvent is fired for this bulk change. Each item has to be present in the store under
     * its key.
     */
    public void setChecked(List<T> checkList) {
        clear();
        fireEvent = false;
        for (T item:checkList){
            setCheck(item, true);
        }
        fireEvent = true;
    }
    
    public void setCheck(T item, boolean checked) {        
        Wrapper<T> model = store.findModelWithKey(extListStore.getKeyProvider().getKey(item));
        model.setChecked(checked);
        store.update(model);
    }

    @Override
    public HandlerRegistration addSelectionHandler(SelectionHandler<List<T>> handler) {
        return addHandler(handler, SelectionEvent.getType());
    }
    
    public void select (T item){        
        // Passing true keeps any existing selection in the selection model's call.
        getSelectionModel().select(store.findModelWithKey(extListStore.getKeyProvider().getKey(item)), true);
    }
    
    private void select(int i){
        getSelectionModel().select(i, true);
        // The row element may not exist yet, for example before rendering, so scrolling is skipped
        // in that case.
        XElement xElement = getElement(i);
        if (xElement!=null){
            xElement.scrollIntoView();
        }
    }

    /**
     * With nothing remembered, the first row is selected; on the last row nothing changes. For
     * three rows with the remembered row at index 1, index 2 is selected.
     */
    public void selectNext(){
        int count = getStore().size();
        if (count > 0) {
            int selectedIndex = getStore().indexOf(lastSelectedValue);
            if (selectedIndex == -1) {
                select(0);
            } else if (selectedIndex < (count - 1)) {
                select(selectedIndex + 1);
            }
        }
    }
    
    /**
     * With nothing remembered, the first row is selected; on the first row nothing changes, so
     * there is no wrap-around.
     */
    public void selectPrev(){
        int count = store.size();
        if (count > 0) {
            int selectedIndex = store.indexOf(lastSelectedValue);
            if (selectedIndex == -1) {
                select(0);
            } else if (selectedIndex != 0) {
                select(selectedIndex - 1);
            }
        }
    }
    
    public void selectZero(){
        select(0);
    }

    /**
     * Toggles the selected row's checkbox, treating a null flag as unchecked. The store update
     * then records the change and fires a SelectionEvent.
     */
    public void check(){
        Wrapper<T> selectedItem = getSelectionModel().getSelectedItem();
        if (selectedItem!=null){
            selectedItem.setChecked(selectedItem.getChecked()!=null? !selectedItem.getChecked() : true);
            store.update(selectedItem);
        }
    }
    
    /**
     * Removing the earlier registration stops a previously bound store from still feeding this
     * view.
     */
    private void bindStore(ListStore<T> extStore) {
        if (this.extStoreHandlerRegistration!=null){
            this.extStoreHandlerRegistration.removeHandler();            
        }
        this.extStoreHandlerRegistration = extStore.addStoreHandlers(extStoreHandlers);
        this.extListStore = extStore;
        refill();
    }

    /**
     * Wraps every item of the external store again, all unchecked.
     */
    private void refill() {
        this.store.setAutoCommit(false);
        this.store.clear();
        for (T item:this.extListStore.getAll()) {
            this.store.add(new Wrapper<T>(false,item));
        }
        this.store.setAutoCommit(true);
    }

    public void setExtStore(ListStore<T> extStore) {
        bindStore(extStore);
    }
    
    /**
     * Every wrapper is unchecked through a store update, so checkedItems ends up empty, while the
     * suppressed flag keeps one SelectionEvent per row from firing.
     */
    public void clear(){
        fireEvent = false;
        for (Wrapper<T> item:store.getAll()){
            item.setChecked(false);
            store.update(item);
        }
        fireEvent = true;
    }

}
