/*
 * Adds an apply button to the button toolbar inherited from the properties panel and forwards its
 * clicks to the FilterHandler given at construction. The properties grid and whether filter
 * metadata loads on construction are passed straight to the superclass.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views;

import com.sencha.gxt.cell.core.client.ButtonCell;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.StimatePropertiesPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.resources.DocumentFilterPanelImages;

public class SimpleStimateFilterPanel<M extends StimateFieldProperty> extends StimatePropertiesPanel<M> implements SelectEvent.SelectHandler {

	protected final FilterHandler filterHandler;
	protected final TextButton applyButton;

	public SimpleStimateFilterPanel(FilterHandler handler, SimpleStimatePropertiesGrid<M> propertiesGrid, boolean loadingFilterMetadataOnConstruct) {
	    super(propertiesGrid, loadingFilterMetadataOnConstruct);
		filterHandler = handler;

		// The panel itself is the button's select handler; the toolbar is packed to END, so the
		// button sits at its right edge.
		applyButton = new TextButton("", this);
		// Gives the button a fixed debug id, which GWT applies only when debug ids are enabled.
		applyButton.ensureDebugId("applyFilterButton");
		applyButton.setIconAlign(ButtonCell.IconAlign.LEFT);
		applyButton.setIcon(DocumentFilterPanelImages.INSTANCE.applySavedFilter());
		applyButton.setToolTip("Принять Ctrl+Enter");
		ToolBar toolBar = getButtonsPanel();
		toolBar.setPack(BoxLayoutContainer.BoxLayoutPack.END);
		toolBar.add(applyButton);
	}
	
	@Override
	public void onSelect(SelectEvent event) {
		if (applyButton == event.getSource()) {
			applyFilter();
		}
	}

	/**
	 * Protected so a subclass can run its own steps around the handler call.
	 */
	protected void applyFilter() {
	    filterHandler.applyFilter();
	}

	/**
	 * Receives the apply request; the panel passes no filter values with it.
	 */
	public static interface FilterHandler {
		void applyFilter();
	}
}
