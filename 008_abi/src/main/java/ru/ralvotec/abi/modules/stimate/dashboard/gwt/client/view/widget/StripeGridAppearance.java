/*
 * Grid appearance that keeps the base grid styling but builds its CSS from the base stylesheet
 * plus StripeGrid.css, adding a cellInner class. The default constructor gets the resource bundle
 * through GWT.create.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.sencha.gxt.widget.core.client.grid.GridView;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.grid.AbiGridDefaultAppearance;

public class StripeGridAppearance extends AbiGridDefaultAppearance {
	/**
	 * Adds the cellInner class name to the base grid style.
	 */
	public interface StripeGridStyle extends AbiGrid.AbiGridAppearance.AbiGridStyle {
		String cellInner();
	}

	public interface StripeGridResources extends AbiGridDefaultAppearance.AbiGridResources {
		/**
		 * Both stylesheets are compiled into one resource, in the order listed.
		 */
		@ClientBundle.Source({
			"ru/ralvotec/abi/ui/gwt/theme/abi/client/grid/AbiGrid.css",
			"StripeGrid.css" })
		@Override
		@CssResource.Import({
			// Lets this stylesheet refer to the grid view's state and style classes.
			GridView.GridStateStyles.class,
			GridView.GridStyles.class })
		StripeGridStyle css();
	}

	public StripeGridAppearance() {
		this(GWT.<StripeGridResources> create(StripeGridResources.class));
	}

	public StripeGridAppearance(StripeGridResources resources) {
		super(resources);
	}
}
