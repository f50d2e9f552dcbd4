/*
 * Gives StimateGrid an appearance whose styles come from StimateGrid.css read together with the
 * shared AbiGrid.css, with the AbiGrid and GridView style classes imported so their names can be
 * used. styles() returns the narrowed StimateGridStyle instead of the base style type.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.grid;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.sencha.gxt.widget.core.client.grid.GridView;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.grid.AbiGridDefaultAppearance;

public class StimateGridDefaultAppearance extends AbiGridDefaultAppearance implements StimateGridAppearance {


	public interface StimateGridResources extends AbiGridResources {

		@Override
		@ClientBundle.Source({"StimateGrid.css", "ru/ralvotec/abi/ui/gwt/theme/abi/client/grid/AbiGrid.css"})
		@CssResource.Import({AbiGrid.AbiGridAppearance.AbiGridStyle.class, GridView.GridStateStyles.class, GridView.GridStyles.class})
		StimateGridStyle css();

	}

	public StimateGridDefaultAppearance() {
		// The default constructor builds the resource bundle through GWT deferred binding.
		this(GWT.<StimateGridResources> create(StimateGridResources.class));
	}

	public StimateGridDefaultAppearance(StimateGridResources resources) {
		super(resources);
	}


	@Override
	public StimateGridStyle styles() {
		// Both constructors pass a StimateGridResources to the base class, so this cast holds for
		// instances built here.
		return ((StimateGridResources) resources).css();
	}
}
