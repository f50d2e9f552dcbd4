/*
 * Sandbox test view that stacks three icon demos in one vertical column: a button that opens the
 * icon selection dialog, a button that shows an icon image, and a row with a label and a list of
 * icon cells. The constructor builds the children in that order, and the two private builders each
 * return a finished widget. The view keeps no state between clicks.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox;

import com.google.gwt.user.cellview.client.CellList;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.model.StimateIcon;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.StimateIconsDialog;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.StimateIconCell;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestStimateIconSelectDialog extends CompositeLayout {

	/**
	 * Children are added before initWidget, and their order sets the column order from top to
	 * bottom; initWidget hands the finished container to CompositeLayout as this view's widget.
	 */
	public TestStimateIconSelectDialog() {
		VerticalLayoutContainer container = new VerticalLayoutContainer();
		container.add(new TextButton("Select Icon", new SelectEvent.SelectHandler() {
			
			@Override
			public void onSelect(SelectEvent event) {
				onSelectIconButtonSelected();
			}
		}));
		
		container.add(createButton());
		container.add(createImageResourceCellDemo());
		initWidget(container);
	}
	

	/**
	 * Five StimateIcon values that share the arguments 16, 16 are given to the CellList in one
	 * setRowData call, and each one is drawn by StimateIconCell.
	 */
	private HorizontalLayoutContainer createImageResourceCellDemo() {
		HorizontalLayoutContainer container = new HorizontalLayoutContainer();
		container.add(new Label("Пример ячейки:"));
		CellList<StimateIcon> iconsList = new CellList<StimateIcon>(new StimateIconCell());
		List<StimateIcon> values = new ArrayList<StimateIcon>();
		// The counter runs from 1 to 5 inclusive, so the list gets five rows numbered 1, 2, 3, 4
		// and 5.
		for(int i = 1; i <= 5; i++) {
			values.add(new StimateIcon(16, 16, i));
		}
		iconsList.setRowData(values);
		container.add(iconsList);
		return container;
	}


	private TextButton createButton() {
		// The image comes from StimateIconsHelper with the same arguments, 16, 16, 1, as the first
		// cell of the demo list.
		return new TextButton("Button", StimateIconsHelper.getImageResource(16, 16, 1));
	}


	private void onSelectIconButtonSelected() {
		// Each click builds a new dialog rather than reusing an earlier one.
		new StimateIconsDialog().show();
	}
	
	
}
