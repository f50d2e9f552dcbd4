/*
 * Lays out a toolbar with right-aligned items above a properties grid inside a content panel. It
 * exposes the grid's reload, store filling and editing state. Every constructor funnels into the
 * four-argument one, which defaults the appearance through GWT.create and
 * loadingFilterMetadataOnConstruct to true. Ctrl+Enter anywhere in the panel goes to the
 * onCtrlEnter hook for subclasses. The toolbar is built once; callers can lock it or get it
 * through getButtonsPanel.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.shared.GwtEvent;
import com.sencha.gxt.core.client.resources.ThemeStyles;
import com.sencha.gxt.core.client.util.KeyNav;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.DisableEvent;
import com.sencha.gxt.widget.core.client.event.EnableEvent;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class StimatePropertiesPanel<M extends StimateFieldProperty> extends AbiContentPanel {
	/**
	 * Supplied by the caller and placed under the toolbar; reload, store filling and the editing
	 * check all act on this grid.
	 */
	protected final SimpleStimatePropertiesGrid<M> propertiesGrid;
	private final ToolBar buttonsPanel;

	public StimatePropertiesPanel(SimpleStimatePropertiesGrid<M> propertiesGrid) {
		this(GWT.<AbiContentPanelAppearance>create(AbiContentPanelAppearance.class), propertiesGrid, true);
	}

	public StimatePropertiesPanel(AbiContentPanelAppearance appearance, SimpleStimatePropertiesGrid<M> propertiesGrid) {
		this(appearance, propertiesGrid, true);
	}

	public StimatePropertiesPanel(SimpleStimatePropertiesGrid<M> propertiesGrid, boolean loadingFilterMetadataOnConstruct) {
		this(GWT.<AbiContentPanelAppearance>create(AbiContentPanelAppearance.class), propertiesGrid, loadingFilterMetadataOnConstruct);
	}

	public StimatePropertiesPanel(AbiContentPanelAppearance appearance, SimpleStimatePropertiesGrid<M> propertiesGrid, boolean loadingFilterMetadataOnConstruct) {
		super(appearance);
		this.propertiesGrid = propertiesGrid;
		// The KeyNav listens on this panel. Plain Enter passes through untouched. Ctrl+Enter calls
		// the hook and is kept from bubbling and from its default browser action.
		new KeyNav(this) {
			@Override
			public void onEnter(NativeEvent evt) {
				if (evt.getCtrlKey()) {
					onCtrlEnter();
					evt.stopPropagation();
					evt.preventDefault();
				}
			}
		};

		VerticalLayoutContainer vlc = new VerticalLayoutContainer();
		// Width 1 fills the panel. Height -1 lets the toolbar keep its own height, and the grid's
		// height 1 takes all the remaining space.
		vlc.add(buttonsPanel = createButtonsPanel(), new VerticalLayoutContainer.VerticalLayoutData(1, -1));
		vlc.add(propertiesGrid, new VerticalLayoutContainer.VerticalLayoutData(1, 1));


		setWidget(vlc);

		// The reload is deferred until the current browser event finishes, so it runs only after
		// the whole constructor chain, subclass constructors included, has returned.
		if (loadingFilterMetadataOnConstruct) {
			Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
				@Override
				public void execute() {
					propertiesGrid.reload();
				}
			});
		}

	}

	private ToolBar createButtonsPanel() {
		// The override calls onDisable or onEnable directly, keeps the disabled flag in step and
		// fires the matching Disable or Enable event.
		ToolBar toolBar = new ToolBar() {
			@Override
			public void setEnabled(boolean enabled) {
				if (!enabled) {
					onDisable();
					disabled = true;
					fireEvent(new DisableEvent());
				} else {
					onEnable();
					disabled = false;
					fireEvent(new EnableEvent());
				}
			}
		};
		toolBar.addStyleName(ThemeStyles.get().style().borderBottom());
		toolBar.addStyleName(AbiCommonResources.CSS.toolbarBackground());
		// END packing puts the toolbar items against the right edge.
		toolBar.setPack(BoxLayoutContainer.BoxLayoutPack.END);
		return toolBar;
	}

	public ToolBar getButtonsPanel() {
		return buttonsPanel;
	}

	/**
	 * Passing true disables the toolbar and passing false enables it.
	 */
	public void setButtonsPanelLocked(boolean locked) {
		buttonsPanel.setEnabled(!locked);
	}

	public boolean isEditing() {
		return propertiesGrid.getGridEditing().isEditing();
	}

	protected void onCtrlEnter() {
		// function is intended to override
	}

	public void fillPropertiesGridStore(ParamMetadata[] paramMetadatas) {
		PropertyGridHelper.fillProperyStore(propertiesGrid, paramMetadatas, true);
	}

	public void reload() {
		propertiesGrid.reload();
	}
}
