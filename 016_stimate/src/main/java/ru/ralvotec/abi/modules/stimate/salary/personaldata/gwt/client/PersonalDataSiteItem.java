/*
 * Workspace site item that wraps a PersonalDataView built from the given section and returns it
 * with its concrete type; activation does nothing.
 */
package ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.views.PersonalDataView;
import ru.ralvotec.abi.workspace.gwt.client.ComponentSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;

public class PersonalDataSiteItem extends ComponentSiteItem {

	public PersonalDataSiteItem(String id, String title, Section section) {
		super(id, new PersonalDataView(section), title);
	}

	@Override
	public PersonalDataView getComponent() {
		return (PersonalDataView) super.getComponent();
	}

	public void onActivated(SiteHost siteHost) {
		
	}

}
