/*
 * Shows one employee record at a time for the "persons" module, as a view driven by a
 * RecordSetControl: a west column holds a create/prev/next/delete button bar above a PersonalInfo
 * form, and the center holds a tab panel with one BlockView per block metadata entry fetched
 * asynchronously. activate hands the view to the control, and refresh copies the context's active
 * record into a one-record ListStore, pushes it into PersonalInfo and the active tab, and sets the
 * buttons to match the position. Field edits in PersonalInfo become changes on that store record
 * and are saved through the control. Handlers the control registers are spread over a private
 * HandlerManager, the selection model and the store, according to the interfaces each handler
 * implements.
 */
package ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.views;

import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.logical.shared.BeforeSelectionEvent;
import com.google.gwt.event.logical.shared.BeforeSelectionHandler;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.GwtEvent.Type;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.data.shared.event.StoreRecordChangeEvent;
import com.sencha.gxt.data.shared.event.StoreRecordChangeEvent.StoreRecordChangeHandler;
import com.sencha.gxt.widget.core.client.TabItemConfig;
import com.sencha.gxt.widget.core.client.button.ButtonBar;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer.BorderLayoutData;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer.BoxLayoutData;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer.BoxLayoutPack;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer.VerticalLayoutData;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.selection.AbstractStoreSelectionModel;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent.SelectionChangedHandler;
import com.sencha.gxt.widget.core.client.toolbar.SeparatorToolItem;

import java.util.Collections;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.core.model.BlockMetadata;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordValueValueProvider;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.BeforeStartEditRecordEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.BeforeStartEditRecordEvent.BeforeStartEditRecordEventHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.BeforeStateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.BeforeStateValueChangedEvent.BeforeStateValueChangedEventHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.FieldCompletedEditEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.FieldCompletedEditEvent.FieldCompletedEditEventHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StateValueChangedEvent.StateValueChangedEventHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.UpdateStatusBarEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.UpdateStatusBarEvent.UpdateStatusBarEventHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.LogicSelectionModel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetView2.RecordSetViewHandler;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.rpc.SalaryRpc;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.widgets.BlockView;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.widgets.PersonalInfo;

public class IndividualView extends AbiBorderLayoutContainer implements RecordSetView2{
 	/**
 	 * Module key passed to PersonalInfo, BlockView and the block metadata request, so all three
 	 * work on the same module.
 	 */
 	private static final String MODULE= "persons";
    /**
     * Holds the handlers added through addHandlers for the edit, state-value and status-bar event
     * types.
     */
    private final HandlerManager handlerManager = new HandlerManager(this);
    /**
     * Used only as a registration target for selection and before-selection handlers.
     */
    private final LogicSelectionModel selectionModel = new LogicSelectionModel();
    private TextButton createPerson;

	private TextButton deletePerson;

	private TextButton prevPerson;

	private TextButton nextPerson;
	private AbiTabPanel abiTabPanel;
	private final PersonalInfo personalInfo;
	private final RecordSetControl recordsetControl;
    private final RecordSetContext<RefBookMetadata> recordSetContext;
    /**
     * Holds at most one record: refresh and setNewRecord both replace its contents with the active
     * record or with nothing. The saveValue override looks the active record up here, so it must
     * be loaded before an edit arrives.
     */
    private ListStore<Record> listStore;
    /**
     * Checked by the store's fireEvent override; other event types pass through whatever its
     * value.
     */
    private boolean disableStoreRecordChangeEvent;
    public IndividualView(final Section section, RecordSetContext<RefBookMetadata> recordSetContext, final RecordSetControl recordsetControl) {
        this.recordsetControl = recordsetControl;
        this.recordSetContext = recordSetContext;

        // A ListStore keyed by recordsetControl.MKP, with fireEvent overridden so record change
        // events can be suppressed.
        listStore = new ListStore<Record>(recordsetControl.MKP) {
            @Override
            public void fireEvent(GwtEvent<?> event) {
                // record change events are swallowed while the flag is set
                if (event instanceof StoreRecordChangeEvent) {
                    if (disableStoreRecordChangeEvent) {
                        return;
                    }
                }
                super.fireEvent(event);
            }

        };

        abiTabPanel = new AbiTabPanel();
        this.setCenterWidget(abiTabPanel);
        // Each tab is filled lazily: selecting a tab loads the control's selected item into that
        // BlockView. The cast holds because only BlockViews are added to this panel.
        abiTabPanel.addSelectionHandler(e->
           ((BlockView)e.getSelectedItem()).loadData(recordsetControl.getSelectedItem()));
        VerticalLayoutContainer westWidgetContainer = new VerticalLayoutContainer();
        // Width 1.0 spans the column; height -1 lets the bar keep its own height, and the form
        // below with height 1.0 takes the rest.
        westWidgetContainer.add(createButtonBar(),  new VerticalLayoutData(1.0, -1.0));
        westWidgetContainer.add(personalInfo = new PersonalInfo(MODULE, this.recordSetContext) {
            @Override
            public void saveValue(RecordValue value, StimateFieldMetadata fm) {
            	// The value is recorded as a pending change on the store's Record for the active
            	// record, keyed by field name and id, and only then is saveRecord called, so the
            	// change already sits in the store when the save runs.
            	listStore.getRecord(recordSetContext.getActiveRecord()).addChange(new RecordValueValueProvider(fm.getFieldName(), fm.getId()), value);
            	recordsetControl.saveRecord();
            }
        }, new VerticalLayoutData(1.0, 1.0));
        
        // The west column is as wide as PersonalInfo's minimum size, with a 3 px gap on its right
        // side next to the tabs.
        BorderLayoutData westBorderLayoutData = new BorderLayoutData(personalInfo.getMinSize());
        westBorderLayoutData.setMargins(new Margins(0, 3, 0, 0));
        this.setWestWidget(westWidgetContainer, westBorderLayoutData);
        
        // Tabs appear only when this reply arrives, one non-closable tab per block with its
        // caption. Until then the panel is empty, isEditing returns false and
        // setMasterRecordInternal has no active widget to fill.
        SalaryRpc.Async.getBlocksMetadata(MODULE, new ClientAsyncCallback<BlockMetadata[]>() {
        	@Override
        	protected void success(BlockMetadata[] result) {
        		for(BlockMetadata bmd: result) {
        			TabItemConfig config=new TabItemConfig(bmd.getCaption());
        			config.setClosable(false);
        			abiTabPanel.add(new BlockView(MODULE, section, bmd), config);
        		}
        		// A refresh may have run before the tabs existed, leaving the active tab empty, so
        		// the selected item is loaded here once the loader is initialized and an item is
        		// selected.
        		if(recordsetControl.getStimateLoader().initialized() && recordsetControl.getSelectedItem()!=null) {
        			((BlockView)abiTabPanel.getActiveWidget()).loadData(recordsetControl.getSelectedItem());
        		}
        	}
        });
    }
    
    /**
     * Registers this view with recordsetControl through setView.
     */
    public void activate() {
        recordsetControl.setView(this);
    }
    @Override
    public void addHandlers(RecordSetViewHandler handler) {
        // The checks are independent ifs, not else-ifs, so one handler implementing several
        // interfaces is registered with every matching target; a handler matching none is ignored.
        if (handler instanceof BeforeStartEditRecordEventHandler) {
            handlerManager.addHandler(BeforeStartEditRecordEvent.TYPE, (BeforeStartEditRecordEventHandler) handler);
        }
        if (handler instanceof BeforeStateValueChangedEventHandler) {
            handlerManager.addHandler(BeforeStateValueChangedEvent.TYPE, (BeforeStateValueChangedEventHandler) handler);
        }
        if (handler instanceof FieldCompletedEditEventHandler) {
            handlerManager.addHandler(FieldCompletedEditEvent.TYPE, (FieldCompletedEditEventHandler) handler);
        }
        if (handler instanceof StateValueChangedEventHandler) {
            handlerManager.addHandler(StateValueChangedEvent.TYPE, (StateValueChangedEventHandler) handler);
        }
        if (handler instanceof UpdateStatusBarEventHandler) {
            handlerManager.addHandler(UpdateStatusBarEvent.TYPE, (UpdateStatusBarEventHandler) handler);
        }
        if (handler instanceof SelectionChangedHandler) {
            selectionModel.addSelectionChangedHandler((SelectionChangedHandler) handler);
        }
        if (handler instanceof BeforeSelectionHandler) {
            selectionModel.addBeforeSelectionHandler((BeforeSelectionHandler) handler);
        }
        // Store record change handlers see nothing while disableStoreRecordChangeEvent is true.
        if (handler instanceof StoreRecordChangeHandler) {
            listStore.addStoreRecordChangeHandler((StoreRecordChangeHandler) handler);
        }
    }

   /**
    * Reads the context's active record, not recordsetControl.getSelectedItem, which checkControls
    * and the tab loading use.
    */
   @Override
    public Record getSelectedItem() {
        return recordSetContext.getActiveRecord();
    }

    @Override
    public List<Record> getSelectedItems() {
    	// Returns a list of zero or one elements, never null.
    	return recordSetContext.getActiveRecord() !=null? Collections.<Record>singletonList(recordSetContext.getActiveRecord()): Collections.<Record>emptyList();
    }

    @Override
    public boolean isEditing() {
    	// Editing state is that of the active tab only; with no tabs yet it is false.
    	BlockView blockView=( BlockView) abiTabPanel.getActiveWidget();		
    	return blockView!=null? blockView.isEditing(): false;
    }
    
    @Override
    public boolean isReady() {
        return true;
    }

    public void onSelectButton(SelectEvent e) {
        // All four buttons share this handler, so the source is compared by identity; an event
        // from any other source does nothing.
        TextButton b = (TextButton) e.getSource();
        if(b==createPerson) {
        	recordsetControl.createRecord();
        }else if(b==deletePerson) {
        	recordsetControl.deleteRecords();
        }else if(b==nextPerson) {
        	recordsetControl.selectNext();
        }else if(b==prevPerson) {
        	recordsetControl.selectPrev();
        }
    }
    @Override
    public void rebuild() {
    }

    @Override
    public void refresh() {
    	// The store is filled first so that saveValue can find the active record, then the form,
    	// the tabs and the buttons follow.
    	listStore.replaceAll(recordSetContext.getActiveRecord() !=null? Collections.<Record>singletonList(recordSetContext.getActiveRecord()): Collections.<Record>emptyList());	
    	personalInfo.updateData(recordSetContext.getActiveRecord());
    	// Also updates the tab panel's enabled state and the buttons through checkControls.
    	setMasterRecordInternal(recordSetContext.getActiveRecord());
        Mask.forceUnmask(this);
    }

    /**
     * Mirrors addHandlers check for check, so a handler removed here leaves every target it was
     * added to.
     */
    @Override
    public void removeHandlers(RecordSetViewHandler handler) {
        if (handler instanceof BeforeStartEditRecordEventHandler) {
            handlerManager.removeHandler(BeforeStartEditRecordEvent.TYPE, (BeforeStartEditRecordEventHandler) handler);
        }
        if (handler instanceof BeforeStateValueChangedEventHandler) {
            handlerManager.removeHandler(BeforeStateValueChangedEvent.TYPE, (BeforeStateValueChangedEventHandler) handler);
        }
        if (handler instanceof FieldCompletedEditEventHandler) {
            handlerManager.removeHandler(FieldCompletedEditEvent.TYPE, (FieldCompletedEditEventHandler) handler);
        }
        if (handler instanceof StateValueChangedEventHandler) {
            handlerManager.removeHandler(StateValueChangedEvent.TYPE, (StateValueChangedEventHandler) handler);
        }
        if (handler instanceof UpdateStatusBarEventHandler) {
            handlerManager.removeHandler(UpdateStatusBarEvent.TYPE, (UpdateStatusBarEventHandler) handler);
        }
        if (handler instanceof SelectionChangedHandler) {
            // The removal goes through JSNI to reach the model's own HandlerManager (ensureHandlers),
            // the counterpart of the add calls made in addHandlers.
            removeHandlerSelectionModel(selectionModel, SelectionChangedEvent.getType(),
                (SelectionChangedHandler) handler);
        }
        if (handler instanceof BeforeSelectionHandler) {
            removeHandlerSelectionModel(selectionModel, BeforeSelectionEvent.getType(),
                (BeforeSelectionHandler) handler);
        }
        if (handler instanceof StoreRecordChangeHandler) {
            // Same JSNI route as the selection model, here through the store's ensureHandlers
            // manager, where addStoreRecordChangeHandler put the handler.
            removeHandlerStore(listStore, StoreRecordChangeEvent.getType(), (StoreRecordChangeHandler) handler);
        }
    }

    @Override
    public void setNewRecord(Record newRecord) {
    	// Only the context's active record is put into the store, not the newRecord argument
    	// itself; RecordSetControl.createRecord saves the record right after this call (a save
    	// here too made a second person).
    	listStore.replaceAll(recordSetContext.getActiveRecord() !=null? Collections.<Record>singletonList(recordSetContext.getActiveRecord()): Collections.<Record>emptyList());	
    }

    @Override
    public void startEditingAfterRefresh(ColumnMetadata columnMetadata) {
    }

    @Override
    public void updateEditable() {
        // Enables or disables the whole container, buttons, form and tabs together, from the
        // context's editability.
        this.setEnabled(recordSetContext.isEditable());
    }

    private void checkControls(){
    	// With nothing selected only creation makes sense, so the navigation and delete buttons
    	// are turned off.
    	if(recordsetControl.getSelectedItem() == null){
    		createPerson.setEnabled(true);
    		deletePerson.setEnabled(false);
    		nextPerson.setEnabled(false);
    		prevPerson.setEnabled(false);
    	}else{
    		// createPerson is left as it is in this branch. Navigation follows position: with a
    		// single record it is both first and last, so prev and next are both disabled.
    		deletePerson.setEnabled(true);
    		nextPerson.setEnabled(!recordsetControl.isLastSelected());
			prevPerson.setEnabled(!recordsetControl.isFirstSelected());
    	}
    }
    
    
    private ButtonBar createButtonBar() {
        // The buttons are created here, from the constructor, so checkControls and onSelectButton
        // can rely on these fields being non-null.
        deletePerson=new TextButton();
        deletePerson.setIcon(DefaultResources.INSTANCE.remove());
        deletePerson.setToolTip("Удалить текущего сотрудника");
        deletePerson.addSelectHandler(this::onSelectButton);
        createPerson=new TextButton();
        createPerson.setIcon(DefaultResources.INSTANCE.newDocument());
        createPerson.setToolTip("Создать нового сотрудника");
        createPerson.addSelectHandler(this::onSelectButton);
        prevPerson=new TextButton("<", this::onSelectButton);
        prevPerson.setToolTip("Предыдущий сотрудник");
        nextPerson=new TextButton(">", this::onSelectButton);
        nextPerson.setToolTip("Следующий сотрудник");
        
        ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPack(BoxLayoutPack.CENTER);
        buttonBar.setAdjustForFlexRemainder(true);
        // A 20 px minimum keeps the one-character "<" and ">" buttons narrow.
        buttonBar.setMinButtonWidth(20);
        buttonBar.setSpacing(2);
        // Order is create, separator, prev, next, separator, delete.
        buttonBar.add(createPerson, createButtonBoxLayoutData());
        buttonBar.add(createSeparatorToolItem());
        buttonBar.add(prevPerson, createButtonBoxLayoutData());
        buttonBar.add(nextPerson, createButtonBoxLayoutData());
        buttonBar.add(createSeparatorToolItem());
        buttonBar.add(deletePerson, createButtonBoxLayoutData());
        return buttonBar;
    }

    private BoxLayoutData createButtonBoxLayoutData() {
        BoxLayoutData boxLayoutData = new BoxLayoutData();
        // Flex 1.0 splits spare width evenly among the buttons, but each stops growing at 40 px;
        // with the bar packed CENTER the group stays centered.
        boxLayoutData.setFlex(1.0);
        boxLayoutData.setMaxSize(40);
        return boxLayoutData;
    }

    private SeparatorToolItem createSeparatorToolItem() {
        SeparatorToolItem separatorToolItem = new SeparatorToolItem();
        // Default padding is cleared first, then 1 px restored on the left only.
        separatorToolItem.getElement().getStyle().setPadding(0, Unit.PX);
        separatorToolItem.getElement().getStyle().setPaddingLeft(1, Unit.PX);
        return separatorToolItem;
    }

    private native <H extends EventHandler> void removeHandlerSelectionModel(
    		AbstractStoreSelectionModel<?> model, Type<H> type, H handler) /*-{
        model.@com.sencha.gxt.widget.core.client.selection.AbstractStoreSelectionModel::ensureHandlers()().@com.google.gwt.event.shared.HandlerManager::removeHandler(Lcom/google/gwt/event/shared/GwtEvent$Type;Lcom/google/gwt/event/shared/EventHandler;)(type, handler);
    }-*/;

    /**
     * Counterpart of removeHandlerSelectionModel for a Store.
     */
    private native <H extends EventHandler> void removeHandlerStore(Store<?> store, Type<H> type,
        H handler) /*-{
        store.@com.sencha.gxt.data.shared.Store::ensureHandlers()().@com.google.gwt.event.shared.HandlerManager::removeHandler(Lcom/google/gwt/event/shared/GwtEvent$Type;Lcom/google/gwt/event/shared/EventHandler;)(type, handler);
    }-*/;

    /**
     * Without a record the tab panel is disabled and the active block cleared; with one, only the
     * active block is loaded, the others load on selection through the handler in the constructor.
     * checkControls runs in both cases.
     */
    private void setMasterRecordInternal(Record masterRecord) {
        if (masterRecord == null) {
        	Widget widget=abiTabPanel.getActiveWidget();
        	abiTabPanel.disable();
        	// Clearing happens after disabling, so the panel is already inactive while the block
        	// is emptied.
        	if(widget!=null) ((BlockView)abiTabPanel.getActiveWidget()).clearData();
        } else {
        	Widget widget=abiTabPanel.getActiveWidget();
        	// Data is loaded before the panel is enabled.
        	if(widget!=null) ((BlockView)widget).loadData(masterRecord);
        	abiTabPanel.enable();
        }
        checkControls();
    }
    

}
