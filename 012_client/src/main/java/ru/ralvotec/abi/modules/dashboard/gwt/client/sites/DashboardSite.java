/*
 * Builds a GXT composite that shows fixed HTML text inside a simple container. The constructor
 * builds this UI first, then calls an empty subscription method.
 */
package ru.ralvotec.abi.modules.dashboard.gwt.client.sites;

import com.google.gwt.user.client.ui.HTML;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;

public class DashboardSite  extends Composite {
	
	@SuppressWarnings("unused")
	private SimpleContainer container;
	
	public DashboardSite() {
		initUi();
		subscripe();
	}

	private void subscripe() {
		
	}


	private void initUi() {
		container = new SimpleContainer();
		container.add(new HTML("Содержимое рабочего стола"));
		
		// Makes the container this composite's root widget.
		initWidget(container);
	}


}
