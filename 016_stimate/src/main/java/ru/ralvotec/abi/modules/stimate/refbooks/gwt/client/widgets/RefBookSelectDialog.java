/*
 * Builds a dialog for picking records, configured entirely by the server. The constructor sends a
 * GetDialogParams request, and the reply passes through customizeDialogParameters.
 * createSelectableView then picks a view class from the reply's CLSID, its DlgType or the module.
 * onDialogParametersLoaded installs that view, sizes the dialog and wires the OK-button and
 * force-complete hooks. A show() that comes before the reply only masks the workspace and puts the
 * real show off until loading ends. A static counter hands out descending section ids to views and
 * takes the newest one back on hide. SelectionResult carries one record or, in multi-select mode,
 * an array of them.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.RootPanel;
import com.sencha.gxt.core.client.util.Size;

import java.util.Arrays;

import ru.ralvotec.abi.common.gwt.client.widgets.dialog.AbiSelectDialogAsync;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.ValidStateChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.preferences.StimateDialogsPreferencesManager;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.StandartAddressPanel;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentNotExistView;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentViewSettingsBuilder;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentsView;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.ForceCompleteDialogCallback;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.ClassifierView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.DepartmentsView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.NFARefBooksView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.ObjectGroupsSelectableView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.OrganizationRefBooksView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.PersonRefBooksView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.RefBooksView;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.view.CalculationRangeView;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.view.RangesView;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets.AmountDocumentsView;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets.WorkTimeView;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.views.DateRangeView;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.views.MonthRangeView;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.views.WorkPeriodsView;
import ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.widgets.AppointmentView;
import ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.widgets.WorkScheduleDeviationView;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.shared.util.Lists;

public class RefBookSelectDialog extends AbiSelectDialogAsync<RefBookSelectDialog.SelectionResult>{
	
	public static class SelectionResult {
		final RecordValue selectedItem;
		final RecordValue[] selectedItems;
		public SelectionResult(RecordValue selectedItem) {
			this(selectedItem, null);
		}
		public SelectionResult(RecordValue selectedItem, RecordValue[] selectedItems) {
			super();
			this.selectedItem = selectedItem;
			this.selectedItems = selectedItems;
		}
		public RecordValue getSelectedItem() {
			return selectedItem;
		}
		public RecordValue[] getSelectedItems() {
			return selectedItems;
		}
		
		/**
		 * Multi-select is decided only by a non-null array; the one-argument constructor leaves it
		 * null.
		 */
		public boolean isMultiSelect(){
			return selectedItems!=null;
		}
		
		/**
		 * Joins the ids with commas, so records with ids "5" and "7" give "5,7"; in single mode
		 * the result is null.
		 */
		public String getSelectedItemsAsString(){
			if (isMultiSelect()) {
				return Lists.join(Arrays.asList(selectedItems), ',', i-> i.getId());
			}
			return null;
		}
	}
	
	/**
	 * Next free section id, shared by every dialog instance; it counts down from 100.
	 */
	private static int SECTION_ID = 100;
	
	public static int getSectionId(){
		// Returns the current value and then decrements it: the first call gives 100 and leaves
		// 99, the next gives 99.
		return SECTION_ID--;
	}

	public static void releaseSectionId(){
		// The cap keeps extra releases from pushing the counter past its starting value of 100.
		SECTION_ID++;
		if (SECTION_ID>100) {
			SECTION_ID = 100;
		}
	}

	public static final String DIALOG_TYPE_TREE = "tree";
	public static final String DIALOG_TYPE_COMPLEX = "complex";
	public static final String DIALOG_TYPE_GRID = "grid";
	
	private static final int DEFAULT_MIN_WIDTH = 250;
	private static final int DEFAULT_MIN_HEIGHT = 100;
	

	/**
	 * Null until the parameters reply has been handled; getSelection(callback) needs it to be set.
	 */
	private SelectableView selectableView;
	private final String module;
	private final String masterObjType;
	private final String masterId;
	private boolean supportMultiSelect;
	private String selection; 	
	private final StimateDialogsPreferencesManager preferencesManager;
	
	/**
	 * Becomes true only after a successful, non-empty reply has installed the view.
	 */
	private boolean initialized;
	/**
	 * Records a show() request made while loading; it is consumed once, in success().
	 */
	private boolean showAfterInitialize;
	private boolean parametersRequestDone;
	/**
	 * Id taken by createSelectableView, kept so the hide handler can tell whether it is the newest
	 * id.
	 */
	private Integer takenSectionId;

	
	public RefBookSelectDialog(String module, String objtype, String objRef, boolean supportMultiSelect, boolean selectionEnabled, String selection) {
		super(selectionEnabled);
		this.module = module;
		this.masterObjType = objtype;
		this.masterId = objRef;
		this.supportMultiSelect = supportMultiSelect;
		this.selection = selection;
		
		this.preferencesManager = StimateDialogsPreferencesManager.get();
		
		setMinHeight(DEFAULT_MIN_HEIGHT);
		setMinWidth(DEFAULT_MIN_WIDTH);
		
		// OnlyView is "1" when selection is disabled, and MultiSel is "1" when multi-select is on.
		// The current selection travels as command content rather than as a parameter.
		final RpcRequest request = new RpcRequest(module, "GetDialogParams")
				.addParameter("ObjType", masterObjType)
				.addParameter("ObjRef", masterId)
				.addParameter("OnlyView", selectionEnabled?"0":"1")
				.addParameter("MultiSel", supportMultiSelect?"1":"0")
				.addCommandContent("Selection", selection);
		
		StimateCommonRpc.Async.sendCommandsReturnStimateIntermediateResponseParameter(new RpcRequest[]{request}, null, new ClientAsyncCallback<StimateIntermediateResponseParameter>() {
			@Override
			protected void success(StimateIntermediateResponseParameter dialogParameters) {
				// An empty reply means the server gave no dialog setup, so the dialog hides and
				// initialized stays false.
				if (dialogParameters.asMap().isEmpty()) {
					hide();
					return;
				}
				onDialogParametersLoaded(customizeDialogParameters(dialogParameters));
				initialized = true;
				// Completes a show() that was asked for during loading; the dialog is centred
				// through the preferences proxy only after it is shown.
				if (showAfterInitialize){
					showAfterInitialize = false;
					show();
					preferencesManager.proxyOf(RefBookSelectDialog.this).center();
				}
			}
			@Override
			protected void onAny(StimateIntermediateResponseParameter result, Throwable caught) {
				// Runs on both success and failure and clears the mask set in show(). On failure
				// initialized stays false, and later show() calls do nothing.
				parametersRequestDone = true;
				Application.getWorkspace().unmask();
			}
			
		});
		
		// A hide gives back the id this dialog took, when it is the last one handed out.
		addDialogHideHandler(e -> {
			// Example: dialog A takes 100 and dialog B takes 99, leaving the counter at 98. Hiding
			// A tests 100 == 99 and releases nothing. Hiding B tests 99 == 98 + 1 and puts the
			// counter back to 99.
			if (takenSectionId != null && takenSectionId == SECTION_ID + 1) {
				releaseSectionId();
			}
			takenSectionId = null;
		});
		
		// Stored preferences are keyed per module and object type, for example
		// "refBook.persons.<objtype>".
		preferencesManager.setupPreferencesSupport(this, "refBook."+ module + '.' + objtype);
	}
	
	
	@Override
	public SelectionResult getSelection() {
		return super.getSelection();
	}

	protected StimateIntermediateResponseParameter customizeDialogParameters(StimateIntermediateResponseParameter dialogParameters){
		// Edits the reply map in place. ObjRef is added only when the server omitted it and a
		// master id exists.
		if (!dialogParameters.asMap().containsKey("ObjRef") && masterId!=null){
			dialogParameters.asMap().put("ObjRef", new StimateIntermediateResponseParameter(masterId));
		}
		// In multi-select mode the constructor's selection always replaces whatever Selection the
		// server sent, even when it is null.
		if (supportMultiSelect){
			dialogParameters.asMap().put("Selection", new StimateIntermediateResponseParameter(selection));
		}
		return dialogParameters;
	}
		
	protected void getSelection(AsyncCallback<SelectionResult> callback) {
		// Async views deliver their result themselves; for sync views the value is passed to the
		// callback at once.
		if (selectableView.isAsync()) {
			selectableView.getSelection(callback);
		}else {
			callback.onSuccess(selectableView.getSelection());
		}
	}
	
	@Override
	protected void onKeyPress(Event we) {
		int keyCode = we.getKeyCode();
		Node targetNode = we.getEventTarget().cast();
		boolean isOrHasChild = getElement().isOrHasChild(targetNode);
		// Ctrl+Enter, keyCode 13, on an element inside the dialog forces the selection while
		// selection is enabled. Other keys, or keys from outside the dialog, go to the base
		// handler.
		if (selectionEnabled && keyCode == 13 && isOrHasChild && we.getCtrlKey()) {
			forceSelection();
			we.stopPropagation();
			we.preventDefault();
		} else {
			super.onKeyPress(we);
		}
	}
	
	/**
	 * The order of the branches matters: the first match wins. The DlgType "tree" test comes
	 * before the NFA and document CLSID tests, so a tree-type reply with either of those CLSIDs
	 * still gets ObjectGroupsSelectableView.
	 */
	private SelectableView createSelectableView(StimateIntermediateResponseParameter dialogParameters) {
		SelectableView result = null;
		String clsId = dialogParameters.asString("CLSID");
		// An id is taken on every call, even in branches whose view never receives sectionId.
		takenSectionId = getSectionId();
		String sectionId = String.valueOf(takenSectionId);
		if("{5FEE058E-8083-453F-B31E-FB8DD7ED5174}".equals(clsId)) {
			result = new MonthRangeView().createSelectableView(dialogParameters);
		}else if("{DE3EDCEB-F7A0-4B02-92B6-03A070B7BEA8}".equals(clsId)) {
			result = new RangesView(sectionId).createSelectableView(dialogParameters);
		}else if("{3748C5C5-C0E9-4D45-8E05-17A046FD5C56}".equals(clsId)) {
			result = new CalculationRangeView().createSelectableView(dialogParameters);
		}else if("{37912C20-59B2-415F-8F59-DE7F85AABB00}".equals(clsId)) {        // Классификаторы
			result = new ClassifierView(module, masterObjType).createSelectableView(dialogParameters);
		}else if("{C525B0F8-232B-4136-A5F2-AB22C77F55F0}".equals(clsId)) {
			result = new WorkPeriodsView().createSelectableView(dialogParameters);
		}else if("{7D4264B1-7DA7-4009-A7BF-830D17590A4F}".equals(clsId)) {
			result = new AppointmentView(sectionId).createSelectableView(dialogParameters);
		}else if("{231F49EB-85F0-4226-9AC6-E3BD853CD7DA}".equals(clsId)) {
			result = new WorkTimeView(sectionId).createSelectableView(dialogParameters);
		}else if("{14D42154-88F2-45F0-A8FF-DC191EEEC659}".equals(clsId)) {
			result = new WorkScheduleDeviationView(sectionId).createSelectableView(dialogParameters);
		}else if("{3D16C8B0-9C78-474C-9D3D-10112A3F96A6}".equals(clsId)) {
			result = new DateRangeView().createSelectableView(dialogParameters);
		}else if("{AE5A67E0-EBEB-11D5-900D-000021E6A31F}".equals(clsId)) {
			result = new StandartAddressPanel().createSelectableView(dialogParameters);
		}else if("{03338F11-FC1E-11D4-A605-0000E8D9CBDB}".equals(clsId)) {
			// This CLSID leads to three views. With selection enabled it is AmountDocumentsView.
			// When view-only and the reply has SelectDocument, it is DocumentNotExistView.
			// Otherwise it is a documents view in card mode.
			if (selectionEnabled) {
				result = new AmountDocumentsView(sectionId, null).createSelectableView(dialogParameters);
			} else if(dialogParameters.asMap().containsKey("SelectDocument")){
				result = new DocumentNotExistView().createSelectableView(dialogParameters);
			}else {
				// The reply's ObjType wins; masterObjType is used only when the server sent none.
				String objType = dialogParameters.asString("ObjType");
				result = new DocumentsView(new DocumentViewSettingsBuilder()
						.objType(objType != null?objType:masterObjType)
						.sectionId(sectionId)
						.viewMode(DocumentViewSettingsBuilder.ViewMode.Card)
						.dialogMetadata(dialogParameters).build()).createSelectableView(null);
			}
		}else if("{010C6A4E-4954-4380-9E9F-40712B45D0DE}".equals(clsId)) {				// Операции
			result = new OperationView(module, sectionId).createSelectableView(dialogParameters);
		}else if("{C79B4449-B9CE-41C2-A28F-FB40EBA7E9DA}".equals(clsId)) {		// Структурные подразделения
			result = new DepartmentsView(sectionId).createSelectableView(dialogParameters);
		}else if(DIALOG_TYPE_TREE.equals(dialogParameters.asString("DlgType"))) {
			result = new ObjectGroupsSelectableView(sectionId, module, masterObjType, supportMultiSelect).createSelectableView(dialogParameters);
		}else if("{E39CC90D-5F17-4FDF-883E-E75DEA69BE60}".equals(clsId)){
			// With a Selector key the view gets no object type in its constructor. Instead the
			// master object type is passed as DetailObjType in the parameters further below.
			NFARefBooksView nfaRefBooksView = new NFARefBooksView(null, module, 
					!dialogParameters.asMap().containsKey("Selector")?masterObjType:null, sectionId);
			// A grid dialog type, compared case-insensitively, sets the master object type on the
			// view after construction.
			if(dialogParameters!=null && DIALOG_TYPE_GRID.equalsIgnoreCase(dialogParameters.asString("DlgType"))){
				nfaRefBooksView.setMasterObjType(masterObjType);
			}

			if (dialogParameters.asMap().containsKey("Selector")){
				dialogParameters.asMap().put("DetailObjType", new StimateIntermediateResponseParameter(masterObjType));
			}
			
			result = nfaRefBooksView.createSelectableView(dialogParameters);
		}else if("documents".equals(module) || "{48C155C0-1336-11D6-9CF2-DB1D5BC3046D}".equals(clsId)) {

			String objType = dialogParameters.asString("ObjType");
			result = new DocumentsView(new DocumentViewSettingsBuilder()
					.objType(objType != null?objType:masterObjType)
					.sectionId(sectionId)
					.dialogMetadata(dialogParameters).build()).createSelectableView(null);
		}else{
			// Final fallback: the RefBooksView subclass is chosen by module name, with the same
			// Selector and grid handling as the NFA branch.
			RefBooksView refBookView;
			if("organizations".equals(module)){
				refBookView = new OrganizationRefBooksView(null, module, 
						!dialogParameters.asMap().containsKey("Selector")?masterObjType:null, sectionId);
			}else if("persons".equals(module)){
				refBookView = new PersonRefBooksView(null, module, 
						!dialogParameters.asMap().containsKey("Selector")?masterObjType:null, sectionId);
			} else{
				refBookView = new RefBooksView(module, 
						!dialogParameters.asMap().containsKey("Selector")?masterObjType:null, sectionId);
			}
			if(dialogParameters!=null && "grid".equalsIgnoreCase(dialogParameters.asString("DlgType"))){
				refBookView.setMasterObjType(masterObjType);
			}

			if (dialogParameters.asMap().containsKey("Selector")){
				dialogParameters.asMap().put("DetailObjType", new StimateIntermediateResponseParameter(masterObjType));
			}
			result = refBookView.createSelectableView(dialogParameters);
		}
		
		return result;
	}
	
	private void onDialogParametersLoaded(StimateIntermediateResponseParameter dialogParameters) {
		// The title is optional; without it the heading is left as it was.
		if (dialogParameters.asMap().containsKey("Title")) {
			setHeadingText(dialogParameters.asMap().get("Title").asString());
		}
		this.selectableView = createSelectableView(dialogParameters);
		if (selectionEnabled) {
			// Views that report validity start with OK disabled, and the button then follows each
			// validity change.
			if(selectableView instanceof ValidStateChangedEvent.HasValidStateChangedEventHandlers) {
				setEnabledOkButton(false);
				((ValidStateChangedEvent.HasValidStateChangedEventHandlers)selectableView).addValidStateChangedEventHandler(e->setEnabledOkButton(e.isValid()));
			}
			// Lets the view finish the dialog itself through forceSelection.
			if(selectableView instanceof ForceCompleteDialogCallback.HasForceCompleteDialogCallback) {
				((ForceCompleteDialogCallback.HasForceCompleteDialogCallback)selectableView).setForceCompleteDialogCallback(()->{forceSelection();});
			}
		}
		Size size = selectableView.getSize();
		// The view's size is clamped to the page: a 1200x900 view on a 1024x768 root panel becomes
		// 1024px by 768px. With no size, the dialog keeps its current size.
		if (size!=null){
			preferencesManager.proxyOf(RefBookSelectDialog.this).setSize(
					Math.min(size.getWidth(), RootPanel.get().getOffsetWidth()) + "px", 
					Math.min(size.getHeight(), RootPanel.get().getOffsetHeight()) + "px");
		}
		
		
		setWidget(selectableView);
		setFocusWidget(selectableView.getFocusWidget());
		
		// Layout and focus are put off until the current browser event ends, after setWidget has
		// added the view.
		Scheduler.get().scheduleDeferred(() ->{
			forceLayout();
			focus();
		});
	}
	
	@Override
	public void show() {
		// Three states: once loaded it shows normally; while loading it masks the workspace and
		// shows later; after a failed or empty load it does nothing.
		if(initialized){
			super.show();
		}else if(!parametersRequestDone){
			Application.getWorkspace().mask("Загрузка параметров диалога...");
			showAfterInitialize = true;
		}
	};
	
}
