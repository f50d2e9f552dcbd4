/*
 * Test grid for key navigation and inline editing. A `TestModelGrid` is set up with cell
 * selection, striped rows, column lines, mouse-over tracking, column reordering and a highlighter
 * plugin. Double-clicking edits the Name or Age cells. A `KeyNav` bound to the grid logs every key
 * press and handles Ctrl+S. Ctrl+S closes the open editor before committing the store, so the
 * edited value is part of the commit.
 */
package ru.ralvotec.abi.modules.sandbox.gwt.client.views;

import com.allen_sauer.gwt.log.client.Log;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.sencha.gxt.core.client.util.KeyNav;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.NumberField;
import com.sencha.gxt.widget.core.client.form.NumberPropertyEditor;
import com.sencha.gxt.widget.core.client.form.TextField;
import com.sencha.gxt.widget.core.client.grid.CellSelectionModel;
import com.sencha.gxt.widget.core.client.grid.editing.ClicksToEdit;
import com.sencha.gxt.widget.core.client.grid.editing.GridInlineEditing;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.GridHighliterPlugin;
import ru.ralvotec.abi.common.sandbox.client.common.TestModel;
import ru.ralvotec.abi.common.sandbox.client.common.TestModelGrid;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

/**
 * Test standard and custom key navigation for Grid
 *
 */
@TestView
public class TestGridKeyNav extends Composite {

	private VerticalLayoutContainer container = new VerticalLayoutContainer();
	private TestModelGrid grid;
	
	public TestGridKeyNav() {
		initWidget(container);
		this.grid  = new TestModelGrid();
		grid.setWidth(800);
		grid.setHeight(400);
		// Cell selection lets the keyboard move between single cells rather than whole rows.
		grid.setSelectionModel(new CellSelectionModel<TestModel>());
		grid.getView().setStripeRows(true);
		grid.getView().setColumnLines(true);
	    grid.getView().setTrackMouseOver(true);
		grid.setColumnReordering(true);
		grid.setBorders(true);
		// Created only to attach itself to the grid; no reference is kept.
		new GridHighliterPlugin(grid);
		
		// Declared final so the anonymous `KeyNav` below can use it.
		final GridInlineEditing<TestModel> editing = new GridInlineEditing<TestModel>(grid);
		// Ctrl+S completes editing and commits the store
		KeyNav keyNav = new KeyNav() {
			@Override
			public void onKeyPress(NativeEvent evt) {
				// Logs every key press, including those it does not handle.
				Log.debug("Grid.keyPressed: keyCode="+evt.getKeyCode()+", ctrlKey="+evt.getCtrlKey()+", asString="+evt.getString());
				// Ctrl+S: stops the browser's save-page action.
				if (evt.getKeyCode() == KeyCodes.KEY_S && evt.getCtrlKey()) {
					evt.stopPropagation();
					evt.preventDefault();
					// Finishing the edit first writes the editor's value into the store, so
					// `commitChanges` includes it.
					editing.completeEditing();
					grid.getStore().commitChanges();
				}
			}
		};
		keyNav.bind(grid);
		// Column 0 is Name, a String, and column 1 is Age, an Integer, matching the order in
		// `TestModelGrid`; each editor must produce its column's value type.
		editing.addEditor(grid.getColumn(0), new TextField());
		editing.addEditor(grid.getColumn(1), new NumberField(new NumberPropertyEditor.IntegerPropertyEditor() ));
		// Editing starts on a double click.
		editing.setClicksToEdit(ClicksToEdit.TWO);
		container.add(grid);
		
	}

}
