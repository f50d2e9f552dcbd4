/*
 * Shows a section's personal data either as a common list or per person, switched by a two-button
 * toggle bar above the content. The common list is built in the constructor. The individual view
 * is built on the first switch and reuses the list's record set context and control, so both views
 * work on the same records. Activation is forwarded to the common list. On deactivation the
 * current rendering id, if any, is sent to the "persons" service.
 */
package ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.views;

import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.ToggleButtonBar;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.stimate.salary.common.gwt.client.PersonContext;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.rpc.SalaryRpc;
import ru.ralvotec.abi.workspace.gwt.client.IsComponent;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;

public class PersonalDataView extends CompositeLayout implements IsComponent.IsActivationAware {
	
	private enum ViewMode {
		commonList, individual
	}

	private final Section section;
	
	private VerticalLayoutContainer mainLayout;
	private ToggleButtonBar<ViewMode> toggleButtonBar;
	private IndividualView individualView;
	private CommonListView commonListView;
	
	public PersonalDataView(Section section) {
		this.section = section;
		this.toggleButtonBar = new ToggleButtonBar<>();
		this.toggleButtonBar.addToggleButton("Общий список", ViewMode.commonList, true);
		this.toggleButtonBar.addToggleButton("Индивидуально", ViewMode.individual);
		// Each switch removes the other view from the layout, adds the chosen one below the bar
		// and activates it.
		this.toggleButtonBar.addValueChangeHandler(event -> {
			ViewMode eValue = event.getValue();
			if (ViewMode.commonList == eValue) {
				replaceWidget(individualView, commonListView);
				commonListView.activate();
			} else if (ViewMode.individual == eValue) {
				// Relies on commonListView, which the constructor always sets before any switch
				// can happen.
				if (individualView == null) {
					individualView = new IndividualView(
							this.section, commonListView.getRecordSetContext(), commonListView.getRecordSetControl());
				}
				replaceWidget(commonListView, individualView);
				individualView.activate();
			}
		});
		this.mainLayout = new VerticalLayoutContainer();
		this.mainLayout.add(toggleButtonBar, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
		this.mainLayout.add(this.commonListView = new CommonListView(section), new VerticalLayoutContainer.VerticalLayoutData(1, 1));
		initWidget(this.mainLayout);
	}
	
	@Override
	protected Widget getWidget() {
		return mainLayout;
	}

	/**
	 * lastWidget is null when switching back to the list before the individual view exists.
	 * forceLayout makes the container size the newly added view.
	 */
	private void replaceWidget(Widget lastWidget, Widget widget) {
		if (lastWidget != null) {
			lastWidget.removeFromParent();
		}
		mainLayout.add(widget, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
		forceLayout();
	}

	@Override
	public void onActivated(SiteHost siteHost) {
		if (this.commonListView != null)
			commonListView.onActivated(siteHost);
	}

	@Override
	public void onDeactivated(SiteHost siteHost) {
		if (this.commonListView != null)
			commonListView.onDeactivated(siteHost);

		// Sent only when a rendering id is set, and the RPC result is ignored.
		String renderingId = PersonContext.get().getRenderingId();
		if (!Strings.isNullOrEmpty(renderingId)) {
			SalaryRpc.Async.setCurrentRendering(
					"persons", section.getId(), renderingId, BaseAsyncCallback.noOp());
		}
	}
}
