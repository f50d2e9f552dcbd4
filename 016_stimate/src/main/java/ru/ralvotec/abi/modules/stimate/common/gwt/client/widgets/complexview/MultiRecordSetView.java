/*
 * Holds several RecordSetViews under string keys in a CardLayoutContainer and shows one at a time,
 * the one named by currentMode. Most RecordSetView calls are delegated to the current view.
 * Settings such as editable state, menu loader, cell decorator, edit checker and actions are
 * stored here and pushed to every registered view, including views added later. One inner Handler
 * catches events from each view and re-fires them through this object's HandlerManager only when
 * they come from the current view. showAs switches the active card and carries the active record
 * over.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.shared.FastMap;
import com.sencha.gxt.core.shared.event.GroupingHandlerRegistration;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.container.CardLayoutContainer;
import com.sencha.gxt.widget.core.client.selection.AbstractStoreSelectionModel;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.widgets.LoadableAbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.SimpleKeyNav;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadataChange;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.AfterUpdateRecordEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.DataLoadedAndDrewEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.EditableStateChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordCellDecorator;

/**
 * Can contains several RecordSetViews
 * Based on common CardLayoutContainer
 */
public class MultiRecordSetView implements RecordSetView {

    /**
     * Card container returned by asWidget; each registered view is added to it, and showAs makes
     * the chosen one its active widget.
     */
    protected final CardLayoutContainer container;

    /**
     * FORWARDS EVENTS OF THE ACTIVE VIEW
     */
    private class Handler implements
            SelectionChangedEvent.SelectionChangedHandler<Record>,
            SelectionHandler<Record>,
            AfterUpdateRecordEvent.AfterUpdateRecordEventHandler,
            DataLoadedAndDrewEvent.DataLoadedAndDrewEventHandler,
            EditableStateChangedEvent.EditableStateChangedEventHandler
    {

        /**
         * Forwards a selection only when it comes from the current view's selection model, so
         * selections in hidden views reach no outside listener.
         */
        @Override
        public void onSelection(SelectionEvent<Record> event) {
            if (viewsMap.get(currentMode).getSelectionModel() == event.getSource())
            SelectionEvent.fire(MultiRecordSetView.this, event.getSelectedItem());
        }

        @Override
        public void onSelectionChanged(SelectionChangedEvent<Record> event) {
            if (viewsMap.get(currentMode).getSelectionModel() == event.getSource())
            MultiRecordSetView.this.fireEvent(event);
        }

        @Override
        public void onAfterUpdateRecordEvent(AfterUpdateRecordEvent event) {
            if (viewsMap.get(currentMode) == event.getSource()) MultiRecordSetView.this.fireEvent(event);
        }

        @Override
        public void onDataLoadedAndDrewEvent(DataLoadedAndDrewEvent event) {
            if (viewsMap.get(currentMode) == event.getSource()) MultiRecordSetView.this.fireEvent(event);
        }

        @Override
        public void onEditableStateChangedEvent(EditableStateChangedEvent event) {
            // Besides forwarding, stores the new state and pushes it to every other view so all
            // views agree; the source view is skipped because it already has that state.
            if (viewsMap.get(currentMode) == event.getSource()) {
                MultiRecordSetView.this.fireEvent(event);
                editable = event.isEditable();
                for (RecordSetView view : viewsMap.values()) {
                    if (view != event.getSource()) view.setEditable(event.isEditable());
                }
            }
        }
    }

    /*
     * current configuration
     */
    private final FastMap<RecordSetView> viewsMap = new FastMap();
    /**
     * Handler registrations per key, kept so removeRecordSetView can detach all five handlers of a
     * view at once.
     */
    private final FastMap<GroupingHandlerRegistration> handlersMap = new FastMap();
    private final LogicSelectionModel selectionModel = new LogicSelectionModel();
    /**
     * Because the manager is built with selectionModel as its source, events fired here reach
     * listeners with that model as source; a containing MultiRecordSetView compares that source to
     * this view's getSelectionModel, so forwarding also works for nested views.
     */
    private final HandlerManager handlerManager = new HandlerManager(selectionModel);
    private final Handler handler = new Handler();
    private final SimpleKeyNav skn;

    /*
     * current mode
     */
    protected String currentMode;
    private LoadableAbiMenu.MenuLoader menuLoader;
    /**
     * The default decorator is an empty anonymous implementation, so views get a non-null
     * decorator unless null is set later.
     */
    private RecordCellDecorator cellDecorator = new RecordCellDecorator() { };
    /**
     * Defaults copied into each view as it is added: editing and record creation start enabled.
     */
    private boolean editable = true;
    private boolean canCreateRecords = true;
    private EditCellChecker editCellChecker;
    private ActionsList actions;

    public MultiRecordSetView() {
        // create container
        container = createCardLayoutContainer();
        skn = new SimpleKeyNav(container);
    }

    /**
     * Registers a view under a key, wires its five event kinds to the shared handler, copies in
     * the stored settings and adds it to the container. A key already present is ignored and the
     * existing view stays. The method returns this for chaining and does not change currentMode.
     */
    public MultiRecordSetView addRecordSetView(String key, RecordSetView view) {
        if (!viewsMap.containsKey(key)) {
            viewsMap.put(key, view);
            // add link to all views events to me
            GroupingHandlerRegistration ghr = new GroupingHandlerRegistration();
            ghr.add(view.addSelectionChangedHandler(handler));
            ghr.add(view.addSelectionHandler(handler));
            ghr.add(view.addAfterUpdateRecordEventHandler(handler));
            ghr.add(view.addDataLoadedAndDrewEventHandler(handler));
            ghr.add(view.addEditableStateChangedEventHandler(handler));
            handlersMap.put(key, ghr);
            // pass my menuLoader to the view
            view.setMenuLoader(menuLoader);
            // new view takes over my editable state
            view.setEditable(editable);
            view.setCanCreateRecords(canCreateRecords);
            view.setRecordCellDecorator(cellDecorator);
            view.setEditCellChecker(editCellChecker);
            // Устанавливаем Actions новой View.
            view.setActions(actions);
            container.add(view);
        }
        return this;
    }

    /**
     * Detaches all handlers of the view and takes it out of both maps and the container; an
     * unknown key does nothing, and currentMode is left as it is.
     */
    public void removeRecordSetView(String key){
        if (viewsMap.containsKey(key)) {
            GroupingHandlerRegistration ghr = handlersMap.remove(key);
            ghr.removeHandler();
            RecordSetView rsv = viewsMap.remove(key);
            container.remove(rsv);
        }
    }

    /**
     * Switches to a registered mode that differs from the current one; otherwise nothing happens.
     * The old view's active record is read before the switch and selected in the new view, e.g.
     * going from grid to card selects in the card the record that was active in the grid.
     * currentMode is updated only after select, so Handler does not forward events that the new
     * view fires synchronously during select.
     */
    protected void showAs(String viewMode) {
        if (!Objects.equals(currentMode, viewMode) && viewsMap.containsKey(viewMode)) {
            // get active record
            RecordSetView currentView = currentMode != null ? viewsMap.get(currentMode) : null;
            Record activeRecord = currentView != null ? currentView.getActiveRecord() : null;
            // activate card
            RecordSetView nextView = viewsMap.get(viewMode);
            container.setActiveWidget(nextView);
            // select current active record
            if (currentView != null) nextView.select(activeRecord);
            // fix current mode
            currentMode = viewMode;
            // The action list's keyboard events target moves to the newly shown view.
            actions.setKeyboardEventsTargets(nextView.asWidget());
        }
    }

    /**
     * Container that keeps focus on the shown view: focus goes to the active widget when it is a
     * Component, and switching the active widget focuses the new one.
     */
    private CardLayoutContainer createCardLayoutContainer() {
        return new CardLayoutContainer() {
            @Override
            public void focus() {
                if (getActiveWidget() != null && getActiveWidget() instanceof Component)
                    ((Component) getActiveWidget()).focus();
                else
                    super.focus();
            }

            @Override
            public void setActiveWidget(Widget widget) {
                super.setActiveWidget(widget);
                if (widget != null && widget instanceof Component)
                    ((Component) widget).focus();
            }
        };
    }

    /**
     * Registered on the SimpleKeyNav created over the container in the constructor.
     */
    public void addHotKey(final SimpleKeyNav.HotKey hotKey, final SimpleKeyNav.HotKeyAction action) {
        skn.addHotKey(hotKey, action);
    }

    @Override
    public HandlerRegistration addSelectionHandler(SelectionHandler<Record> handler) {
        return handlerManager.addHandler(SelectionEvent.getType(), handler);
    }

    /**
     * This method and the other delegating methods call viewsMap.get(currentMode), so they need
     * currentMode to name a registered view.
     */
    @Override
    public void select(String recordId) {
        viewsMap.get(currentMode).select(recordId);
    }

    @Override
    public void handleToolButtonAction(String buttonId) {
        viewsMap.get(currentMode).handleToolButtonAction(buttonId);
    }

    @Override
    public HandlerRegistration addSelectionChangedHandler(SelectionChangedEvent.SelectionChangedHandler<Record> handler) {
        return handlerManager.addHandler(SelectionChangedEvent.getType(), handler);
    }

    @Override
    public Widget asWidget() {
        return container;
    }

    @Override
    public void commitChanges() {
        viewsMap.get(currentMode).commitChanges();
    }

    @Override
    public void rejectChanges(boolean withConfirm) {
        viewsMap.get(currentMode).rejectChanges(withConfirm);
    }

    @Override
    public void reloadSelectedRecords() {
        viewsMap.get(currentMode).reloadSelectedRecords();
    }

    @Override
    public void select(Record record) {
        viewsMap.get(currentMode).select(record);
    }

    @Override
    public void createRecord() {
        viewsMap.get(currentMode).createRecord();
    }

    @Override
    public void createChildRecord() {
        viewsMap.get(currentMode).createChildRecord();
    }

    @Override
    public List<Record> getSelectedRecords() {
        return viewsMap.get(currentMode).getSelectedRecords();
    }

    @Override
    public void delete(boolean withConfirm) {
        viewsMap.get(currentMode).delete(withConfirm);
    }

    /**
     * Public so that Handler and helpers such as SelectionEvent.fire can reach the manager through
     * this object.
     */
    public void fireEvent(GwtEvent<?> event) {
        handlerManager.fireEvent(event);
    }

    /**
     * Stored and pushed to every current view; views added later receive it in addRecordSetView.
     * The setters below follow the same pattern.
     */
    @Override
    public void setMenuLoader(LoadableAbiMenu.MenuLoader menuLoader) {
        this.menuLoader = menuLoader;
        for (RecordSetView view : viewsMap.values()) {
            view.setMenuLoader(menuLoader);
        }
    }

    @Override
    public Record getActiveRecord() {
        return viewsMap.get(currentMode).getActiveRecord();
    }

    /**
     * Returns the shared LogicSelectionModel, not the selection model of the current view.
     */
    @Override
    public AbstractStoreSelectionModel<Record> getSelectionModel() {
        return selectionModel;
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
        for (RecordSetView view : viewsMap.values()) {
            view.setEditable(editable);
        }
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void reloadAll() {
        viewsMap.get(currentMode).reloadAll();
    }

    @Override
    public HandlerRegistration addAfterUpdateRecordEventHandler(AfterUpdateRecordEvent.AfterUpdateRecordEventHandler handler) {
        return handlerManager.addHandler(AfterUpdateRecordEvent.TYPE, handler);
    }

    public boolean hasView(String key) {
        return viewsMap.containsKey(key);
    }

    public RecordSetView getView(String key) {
        return viewsMap.get(key);
    }

    @Override
    public HandlerRegistration addDataLoadedAndDrewEventHandler(DataLoadedAndDrewEvent.DataLoadedAndDrewEventHandler handler) {
        return handlerManager.addHandler(DataLoadedAndDrewEvent.TYPE, handler);
    }

    @Override
    public boolean canDeleteRecords(List<Record> records) {
        return viewsMap.get(currentMode).canDeleteRecords(records);
    }

    @Override
    public RecordCellDecorator getRecordCellDecorator() {
        return cellDecorator;
    }

    @Override
    public void setRecordCellDecorator(RecordCellDecorator cellDecorator) {
        this.cellDecorator = cellDecorator;
        for (RecordSetView view : viewsMap.values()) {
            view.setRecordCellDecorator(cellDecorator);
        }
    }

    public String getCurrentMode() {
        return currentMode;
    }

    @Override
    public void setCanCreateRecords(boolean canCreateRecords) {
        this.canCreateRecords = canCreateRecords;
        for (RecordSetView view : viewsMap.values()) {
            view.setCanCreateRecords(canCreateRecords);
        }
    }

    @Override
    public boolean getCanCreateRecords() {
        return canCreateRecords;
    }

    @Override
    public void setEditCellChecker(EditCellChecker checker) {
        editCellChecker = checker;
        for (RecordSetView view : viewsMap.values()) {
            view.setEditCellChecker(checker);
        }
    }

    @Override
    public void setActions(ActionsList actions) {
        this.actions = actions;
        for (RecordSetView view : viewsMap.values()) {
            view.setActions(actions);
        }
        if (currentMode != null) {
            // Текущий режим может быть null, пока ни один вид не выбран.
            this.actions.setKeyboardEventsTargets(viewsMap.get(currentMode).asWidget());
        }
    }

    @Override
    public ActionsList getActions() {
        return actions;
    }

    @Override
    public HandlerRegistration addEditableStateChangedEventHandler(EditableStateChangedEvent.EditableStateChangedEventHandler handler) {
        return handlerManager.addHandler(EditableStateChangedEvent.TYPE, handler);
    }

    /**
     * Null or empty changes are ignored. Otherwise every view except the current one is removed,
     * and only the current view receives the changes; e.g. with grid current and a card
     * registered, the card is dropped, and a subclass can build a fresh one when that mode is
     * shown again.
     */
    @Override
    public void applyColumnMetadataChanges(ColumnMetadataChange[] columnMetadataChanges) {

        if (columnMetadataChanges != null && columnMetadataChanges.length > 0){

            String mode = getCurrentMode();
            // Copied into a new set so that removing views does not change the key set being
            // iterated.
            HashSet<String> keysToRemove = new HashSet<String>(viewsMap.keySet());
            keysToRemove.remove(mode);

            for (String key : keysToRemove) {
                removeRecordSetView(key);
            }

            viewsMap.get(mode).applyColumnMetadataChanges(columnMetadataChanges);

        }
    }
}
