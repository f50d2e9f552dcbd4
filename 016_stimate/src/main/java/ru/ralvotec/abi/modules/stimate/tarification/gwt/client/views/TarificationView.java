/*
 * Builds a master-detail editor: a west grid of master records and a center grid of their details,
 * both shaped by metadata fetched once per section over RPC. The constructor starts the async
 * metadata request, and only its callback creates, places and lays out the grids and marks the
 * view initialized, so a loadData call made earlier is remembered and replayed there. Neither grid
 * loads on render. The master loads through loadData, and each master selection or saved master
 * record sets the shared master context's active id and reloads the detail grid, or masks and
 * empties it when no saved record is selected.
 */
package ru.ralvotec.abi.modules.stimate.tarification.gwt.client.views;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.MarginData;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.HashMap;

import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RefBookDetailMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc.BaseRecordSetRpc;
import ru.ralvotec.abi.modules.stimate.tarification.gwt.client.rpc.TarificationRpc;

public class TarificationView extends AbiBorderLayoutContainer {
	/**
	 * Holds the section id and the active master record id; the details context is built over it,
	 * and the master grid handlers update its active id before each detail reload.
	 */
	private StimateRuntimeContext masterContext;
	private StimateRuntimeContext detailsContext;
	private RecordSetGrid masterGrid;
	private RecordSetGrid detailGrid;
	private VerticalLayoutContainer detailGridWrapper;
	/**
	 * initialized becomes true only inside the metadata callback after both grids exist;
	 * needLoadData records a loadData call that arrived before then.
	 */
	private boolean initialized = false;
	private boolean needLoadData = false;

	public TarificationView(String sectionId) {
		this.masterContext = new StimateRuntimeContext(sectionId, "0");
		this.createView();

	}

	public void loadData() {
		// Before the metadata arrives masterGrid is still null, so the reload is deferred to the
		// callback instead of being run here.
		if (this.initialized) {
			this.masterGrid.reloadAll();
		} else {
			this.needLoadData = true;
		}
	}

	// PRIVATE

	// CREATE GRID FROM METADATA
	private void createDetailGrid(RefBookDetailMetadata detailMetadata) {
		// CREATE DETAILS CONTEXT
		this.detailsContext = new StimateRuntimeContext(detailMetadata.getObjType(), this.masterContext);

		// The module and token come from the detail metadata, and GroupId is read through the
		// details context, so every detail load is scoped to the master record made active just
		// before reloadAll.
		BaseRecordSetRpc rpc = new BaseRecordSetRpc(detailMetadata.getModule(), detailMetadata.getToken(),
				this.detailsContext) {

			@Override
			protected HashMap<String, Object> getParameters(StimateRuntimeContext context) {
				HashMap<String, Object> params = new HashMap<String, Object>();

				params.put("SectionID", context.getSectionId());
				params.put("ObjType", context.getObjType());
				params.put("GroupId", context.getMasterActiveId());

				return params;
			}
		};

		detailGrid = new RecordSetGrid(detailMetadata.getGrid(), rpc, detailMetadata.getFields(), true, false, null);

		detailGrid.setBorders(true);
		// The detail grid fetches only on explicit reloadAll from the master handlers, so it never
		// queries before a master record is chosen.
		detailGrid.asAbiGrid().setLoadAfterRenderView(false);
	}

	private void createMasterGrid(final RefBookMetadata metadata) {
		BaseRecordSetRpc rpc = new BaseRecordSetRpc("tariff", "HandleTable", this.masterContext) {

			@Override
			protected HashMap<String, Object> getParameters(StimateRuntimeContext context) {
				HashMap<String, Object> params = new HashMap<String, Object>();

				params.put("SectionID", context.getSectionId());
				params.put("ObjType", context.getObjType());

				return params;
			}
		};

		this.masterGrid = new RecordSetGrid(metadata.getGrid(), rpc, metadata.getFields(), true, false, null);

		// Once a master record is saved it becomes the active master and its details are reloaded,
		// which also lifts the mask set while that record was still new.
		this.masterGrid.addAfterUpdateRecordEventHandler(e -> {
			Mask.forceUnmask(this.detailGridWrapper);
			this.masterContext.setActiveId(this.masterGrid.getActiveRecord().getRecordId());
			this.detailGrid.reloadAll();
		});

		// The master loads only through loadData or the deferred reload in the metadata callback.
		this.masterGrid.asAbiGrid().setLoadAfterRenderView(false);

		// MASTER GRID LISTENER

		this.masterGrid.getSelectionModel().addSelectionHandler(new SelectionHandler<Record>() {
			@Override
			public void onSelection(SelectionEvent<Record> event) {
				Record masterRecord = event.getSelectedItem();

				// IF MASTER SLECTED
				if (masterRecord != null && !masterRecord.isNewRecord()) {

					// UNMASK DETAILGRID AND RELOAD
					detailGridWrapper.unmask();
					TarificationView.this.masterContext.setActiveId(masterRecord.getRecordId());
					TarificationView.this.detailGrid.reloadAll();

				} else {

					// MASK DETAIL GRID AND CLEAR

					detailGridWrapper.mask(null);
					TarificationView.this.masterContext.setActiveId(null);
					TarificationView.this.detailGrid.getTreeStore().clear();

				}
			}
		});

	}

	private void createView() {
		// MASK VIEW AND LOAD ROWS
		Mask.mask(this, "Загрузка...");

		// RPC
		TarificationRpc.Async.getTableMetadata(this.masterContext.getSectionId(),
				new ClientAsyncCallback<RefBookMetadata>(this) {

					@Override
					protected void success(RefBookMetadata result) {
						// GENERATE METADATA
						createMasterGrid(result);

						// ONLY THE FIRST DETAIL IS USED
						createDetailGrid(result.getDetails()[0]);

						// SET GRIDS
						setMasterGrid();
						setDetailsGrid();
						// the view was laid out before its grids came: it is laid out with them
						forceLayout();

						// RELOAD IF REQUIRED
						initialized = true;
						if (needLoadData) {
							masterGrid.reloadAll();
						}

						masterGrid.setSelectFirstCell(true);
					}
				});

	}

	/**
	 * Set details grid
	 */
	private void setDetailsGrid() {
		detailGridWrapper = new VerticalLayoutContainer();
		detailGridWrapper.add(detailGrid, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
		setCenterWidget(detailGridWrapper, new MarginData(0, 0, 1, 0));
		// Starts masked and stays so until the master selection handler sees a saved record.
		detailGridWrapper.mask(null);
	}

	/**
	 * Sets up master grid
	 */
	private void setMasterGrid() {
		AbiContentPanel westContentPanel = new AbiContentPanel();
		westContentPanel.setHeadingHtml(new SafeHtml() {

			private static final long serialVersionUID = 3265197422896827711L;

			@Override
			public String asString() {
				return "<i>Ставки разрядов</i>";
			}
		});

		westContentPanel.add(masterGrid);
		// The west panel starts 250 px wide and can be dragged with the splitter between 200 and
		// 400 px, with a 5 px gap on its right.
		BorderLayoutContainer.BorderLayoutData westBLD = new BorderLayoutContainer.BorderLayoutData(250);
		westBLD.setCollapsible(false);
		westBLD.setMinSize(200);
		westBLD.setMaxSize(400);
		westBLD.setSplit(true);
		westBLD.setMargins(new Margins(0, 5, 0, 0));
		this.setWestWidget(westContentPanel, westBLD);
	}
}
