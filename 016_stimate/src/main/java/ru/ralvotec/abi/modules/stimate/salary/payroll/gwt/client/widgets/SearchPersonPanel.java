/*
 * Builds a search panel whose property grid gets its fields from SalaryRpc filter metadata, and
 * resolves the filled-in filter to one person id that it passes to the SearchPersonHandler. Grid
 * rows are read by position: row 0 supplies the Number parameter, row 1 the full-name record and
 * row 2 the only-working check state. The Apply button and Ctrl+Enter both call callSearchPerson.
 * It uses the chosen name's id directly, or else sends a SearchPerson request and shows a notice
 * when no id comes back. The same request builder also feeds the dropdown query of the name field.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.cell.core.client.form.ComboBoxCell;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.button.ToolButton;
import com.sencha.gxt.widget.core.client.event.SelectEvent;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.StimatePropertiesPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.PropertyFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValuesRpcProxy;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.rpc.SalaryRpc;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.workspace.notifications.model.NotificationType;

public class SearchPersonPanel extends AbiContentPanel {

	private final SearchPersonHandler handler;
	private final String module;

	public interface SearchPersonHandler {
		void handleSearchPersonResult(String personId);
	}

	/**
	 * The grid loads its rows from server metadata, but field edits are turned into values
	 * locally, without a server call.
	 */
	private final SimpleStimatePropertiesGrid<StimateFieldProperty> propertiesGrid = new SimpleStimatePropertiesGrid<StimateFieldProperty>(
			PropertyGridHelper.createPropertyStore(), null) {
		@Override
		protected void loadPropertyStore(BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid,
				AsyncCallback<Void> callback) {

			SalaryRpc.Async.getFilterMetadata(new ClientAsyncCallback<ParamsMetadata>() {

				@Override
				public void onSuccess(ParamsMetadata result) {
					// The grid's callback is completed only after the store is filled, so the grid
					// sees the rows once they exist.
					PropertyGridHelper.fillProperyStore(propertiesGrid, result.getItems(), false);
					callback.onSuccess(null);
				}
			});
		}

		@Override
		protected void setPropertyValue(StimateFieldProperty fp, String id, String text, Integer checkState,
				Integer listIndex, boolean textChanged, AsyncCallback<RecordValueFiltered> callback) {

			// Each edit is answered at once with a RecordValueFiltered, and the check state is
			// copied only when one was given.
			RecordValueFiltered rvf = new RecordValueFiltered();
			if (checkState != null) {
				rvf.setCheckState(checkState);
			}
			// The value's id is the field's metadata id, while the picked record id goes into
			// objRef.
			rvf.setId(fp.getMetadata().getId());
			rvf.setText(text);
			rvf.setObjRef(id);

			callback.onSuccess(rvf);
		}

		@Override
		protected PropertyFieldCell createFieldCell(StimateFieldProperty prop) {
			PropertyFieldCell cell;
			// Only the FIO field gets the searchable dropdown; every other field keeps the default
			// cell.
			if ("FIO".equals(prop.getMetadata().getFieldName())) {
				cell = new PropertyFieldCell(prop.getMetadata()) {
					@Override
					protected void onTriggerClick(Cell.Context context, XElement parent, NativeEvent event, RecordValue value,
							ValueUpdater<RecordValue> updater) {
						// QUERY makes each trigger click load the list for the current typed text,
						// rather than showing every entry.
						setTriggerAction(ComboBoxCell.TriggerAction.QUERY);
						super.onTriggerClick(context, parent, event, value, updater);
					}
				};
				cell.setValuesRpcProxy(new RecordValuesRpcProxy() {
					@Override
					protected void doLoad(RecordSetPageInfo recordSetPageInfo, String query, AsyncCallback<RecordValue[]> callback) {
						
						// The dropdown query reuses the whole filter request, so the number and
						// the only-working flag also narrow the name list, and the typed text is
						// added as Text.
						RpcRequest request = createSearchPersonRequest();
						request.addParameter("Text", query);
						
						StimateCommonRpc.Async.sendCommandReturnRecordValuesFromRawAttribute(request, null, callback);
					}
				});
				cell.setMaxListWidth(900);
			}
			else {
				cell = super.createFieldCell(prop);
			}
			return cell;
		}

	};

	public SearchPersonPanel(SearchPersonHandler searchPersonHandler, String module) {
		// Ctrl+Enter inside the filter starts the same search as the Apply button.
		StimatePropertiesPanel<StimateFieldProperty> filterPanel = new StimatePropertiesPanel<StimateFieldProperty>(
				createAppearance(), propertiesGrid) {
			@Override
			protected void onCtrlEnter() {
				callSearchPerson();
			}
		};

		// These fields are read only when a search runs, which happens after construction ends.
		this.handler = searchPersonHandler;
		this.module = module;

		filterPanel.getButtonsPanel().add(new TextButton("Применить", (SelectEvent.SelectHandler) event -> callSearchPerson()));
		filterPanel.getButtonsPanel().add(new TextButton("Очистить", (SelectEvent.SelectHandler) event -> propertiesGrid.reload()));

		setHeadingText("Поиск сотрудника"); 
		setCollapsible(false);
		setAnimCollapse(false);
		setWidget(filterPanel);
	}
	
	private static AbiContentPanelAppearance createAppearance() {
		 AbiContentPanel.AbiContentPanelAppearance appearance = GWT.create(AbiContentPanel.AbiContentPanelAppearance.class);
		 appearance.setExpandIcon(ToolButton.DOUBLEDOWN);
		 appearance.setCollapseIcon(ToolButton.DOUBLEUP);
		 return appearance;
	}



	protected RpcRequest createSearchPersonRequest() {
		TreeStore<StimateFieldProperty> treeStore = propertiesGrid.getTreeStore();
		// Empty texts become null, so blank fields are sent as null parameters.
		String tabNum = getText(treeStore.getChild(0).getValue());
		String fullName = getText(treeStore.getChild(1).getValue());
		
		// Example: number "123", an empty name and only-working checked give Number=123, Check=1
		// and Text=null.
		return new RpcRequest(module, "SearchPerson").addParameter("Number", tabNum)
				.addParameter("Check", (isOnlyWorking() ? 1 : 0)).addParameter("Text", fullName);
	}
	
	protected boolean isOnlyWorking() {
		// Only state ordinal 1 counts as checked, and any other state searches everyone.
		return propertiesGrid.getTreeStore().getChild(2).getStateValue().ordinal() == 1;
	}

	private void callSearchPerson() {
		RecordValue person = propertiesGrid.getTreeStore().getChild(1).getValue();
		// Если выбрано ФИО - ищем сначала по нему
		if (!"0".equals(person.getId())) {
			handler.handleSearchPersonResult(person.getId());
		} else {
			SalaryRpc.Async.searchPerson(createSearchPersonRequest(), new BaseAsyncCallback<String>() {
				@Override
				protected void onAny(String result, Throwable caught) {

					// A null result, whatever its cause, leads to the not-found notice rather than
					// a handler call.
					if (result != null) {
						SearchPersonPanel.this.handler.handleSearchPersonResult(result);
					} else {
						showNotFoundInfo();
					}
				}
			});
		}
	}

	private String getText(RecordValue rv) {
		// A missing record and an empty text both give null, so callers need only one check.
		if (rv == null) {
			return null;
		}
		if (Strings.isNullOrEmpty(rv.getText())) {
			return null;
		}
		return rv.getText();
	}

	private void showNotFoundInfo() {
		// The info hint hides itself after 3000 ms.
		Application.hints().type(NotificationType.Info)
				.title("Результат поиска").text("Сотрудник с заданными параметрами не найден")
				.autohideAfter(3000).show();
	}

}
