/*
 * Bundles a sprite image and the row status cell stylesheet with four class names; as with the
 * other bundles, the _injected field injects the stylesheet once the static fields are
 * initialised.
 */
package ru.ralvotec.abi.common.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.widget.core.client.grid.GridView;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;

public interface RowStatusCellResources extends ClientBundle {
	public static final RowStatusCellResources INSTANCE = GWT.create(RowStatusCellResources.class);
	public static final boolean[] _injected = {INSTANCE.css().ensureInjected()};

	@Source("row-status-cell-sprite.gif")
	public ImageResource statusCellBackgroundImage();

  public static interface RowStatusCellStyle extends CssResource {

		String cell();

		String statusCell();

		String statusEdit();

		String statusSelected();
	}

	/**
	 * Lets RowStatusCellPlugin.css refer to class names from the GXT grid state styles and the
	 * AbiGrid styles in its own selectors.
	 */
	@CssResource.Import({GridView.GridStateStyles.class, AbiGrid.AbiGridAppearance.AbiGridStyle.class})
	@Source("RowStatusCellPlugin.css")
	public RowStatusCellStyle css();
}
