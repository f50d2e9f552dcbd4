/*
 * Supplies a PayrollView for any section whose clsid matches one fixed identifier.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.services.impl;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.services.SectionViewProvider;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.view.PayrollView;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;

@Service
public class PayrollSectionViewProvider implements SectionViewProvider {
	@Override
	public boolean accepts(Section section) {
		// equals is called on the constant, so a null clsid simply returns false, and the match is
		// exact and case-sensitive.
		return "{2700EC50-32E1-11D4-A4A3-0000E8D9CBDB}".equals(section.getClsid());
	}

	@Override
	public Widget getView(Section section, String siteItemId) {
		return new PayrollView(section, siteItemId);
	}
}
