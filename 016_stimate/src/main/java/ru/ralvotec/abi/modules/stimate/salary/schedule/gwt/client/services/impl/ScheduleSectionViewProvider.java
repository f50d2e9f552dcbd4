/*
 * Plugs the schedule screen into the section framework: it claims a section only when the
 * section's class id equals one fixed GUID string, and then builds a ScheduleView for it.
 */
package ru.ralvotec.abi.modules.stimate.salary.schedule.gwt.client.services.impl;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.services.SectionViewProvider;
import ru.ralvotec.abi.modules.stimate.salary.schedule.gwt.client.views.ScheduleView;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;

@Service
public class ScheduleSectionViewProvider implements SectionViewProvider {
	
	@Override
	public boolean accepts(Section section) {
		// Calling equals on the literal makes a section with a null class id return false instead
		// of throwing.
		return "{B6F6D3C0-6159-11D4-91A4-000021670179}".equals(section.getClsid());
	}

	@Override
	public Widget getView(Section section, String siteItemId) {
		// Module name "schedule" and object type "2004" are fixed here; ScheduleView places them
		// in its groups context and in the tree's RPC calls.
		return new ScheduleView(siteItemId, "schedule", "2004", section);
	}

}
