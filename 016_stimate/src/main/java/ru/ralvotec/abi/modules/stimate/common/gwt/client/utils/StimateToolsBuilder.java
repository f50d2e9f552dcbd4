/*
 * Turns an array of BaseToolMetadata into GXT toolbar components or menu items, recursing into
 * each entry's child items to build submenus. Callers set options through the chained methods,
 * then call buildAsButtons or buildAsMenuItems, and selectHandler is required. With an ActionsList
 * each widget is driven by an Action registered in that list, otherwise the widget is set up
 * directly. In both modes the source metadata is stored under one key, so one lazily created
 * handler per kind can recover the chosen tool and pass it to selectHandler.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;
import com.sencha.gxt.widget.core.client.toolbar.SeparatorToolItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import ru.ralvotec.abi.common.gwt.client.ui.actions.Action;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionCommand;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.ui.actions.MenuItemAdapter;
import ru.ralvotec.abi.common.gwt.client.ui.actions.TextButtonAdapter;
import ru.ralvotec.abi.gateway.core.model.BaseToolMetadata;
import ru.ralvotec.common.shared.util.Lists;

public class StimateToolsBuilder {

	/**
	 * Data key under which each action or widget keeps its BaseToolMetadata, so the shared
	 * handlers can read it back.
	 */
	private static final String TOOL_METADATA = "__toolMetadata";

	private ActionsList actionsList;

	/**
	 * Created on first use by getActionCommand and shared by every action. The two handler fields
	 * below follow the same pattern.
	 */
	private ActionCommand actionCommand;

	private BaseToolMetadata[] toolMetadatas;

	/**
	 * Stays null until excludeItems gets a non-empty array, and later calls add to the same set.
	 */
	private Set<String> excludeItemsCaption;

	private Consumer<BaseToolMetadata> selectHandler;

	private SelectionHandler<Item> menuSelectionHandler;

	/**
	 * Receives a tool id, and a null checker permits every tool. Its Boolean result is unboxed, so
	 * it must not return null.
	 */
	private Function<String, Boolean> permitSecurityChecker;

	/**
	 * When true, a non-empty result that does not already start with a separator gets one inserted
	 * at the front.
	 */
	private boolean forceStartSeparator;

	private SelectEvent.SelectHandler buttonSelectHandler;

	public StimateToolsBuilder() {

	}

	public StimateToolsBuilder actionsList(ActionsList actionsList) {
		this.actionsList = actionsList;
		return this;
	}

	public List<Component> buildAsButtons() {
		// The handlers read selectHandler when clicked, not here, so a later selectHandler call
		// changes where already-built widgets report.
		Preconditions.checkNotNull(selectHandler);
		return checkButtonSeparator(buildIternal(toolMetadatas, this::createButton));
	}

	public List<Item> buildAsMenuItems() {
		Preconditions.checkNotNull(selectHandler);
		return checkMenuSeparator(buildIternal(toolMetadatas, this::createMenuItem));
	}

	public StimateToolsBuilder excludeItems(String... captions) {
		if (!Lists.isNullOrEmpty(captions)) {
			if (excludeItemsCaption == null) {
				excludeItemsCaption = new HashSet<>();
			}
			for (String caption : captions) {
				excludeItemsCaption.add(caption);
			}
		}
		return this;
	}

	public StimateToolsBuilder forceStartSeparator(boolean forceStartSeparator) {
		this.forceStartSeparator = forceStartSeparator;
		return this;
	}

	public StimateToolsBuilder metadatas(BaseToolMetadata[] menuMetadatas) {
		this.toolMetadatas = menuMetadatas;
		return this;
	}

	public StimateToolsBuilder permitSecurityChecker(Function<String, Boolean> permitSecurityChecker) {
		this.permitSecurityChecker = permitSecurityChecker;
		return this;
	}

	public StimateToolsBuilder selectHandler(Consumer<BaseToolMetadata> selectHandler) {
		this.selectHandler = selectHandler;
		return this;
	}

	/**
	 * Null or empty input yields a new empty list. Otherwise an entry is kept only if the checker
	 * permits its id and its caption is not excluded. createButton and createMenuItem call back
	 * here for child items, so the same filters apply at every depth.
	 */
	private <T> List<T> buildIternal(BaseToolMetadata[] toolMetadatas, Function<BaseToolMetadata, T> creator) {
		if (Lists.isNullOrEmpty(toolMetadatas)) {
			return new ArrayList<>(0);
		}
		List<T> resultList = new ArrayList<T>();
		for (BaseToolMetadata toolMetadata : toolMetadatas) {
			if ((permitSecurityChecker == null || permitSecurityChecker.apply(toolMetadata.getId()))
					&& (excludeItemsCaption == null || !excludeItemsCaption.contains(toolMetadata.getCaption()))) {
				resultList.add(creator.apply(toolMetadata));
			}
		}
		return resultList;
	}

	/**
	 * Relies on buildIternal returning a mutable ArrayList for the insert at index 0.
	 */
	private List<Component> checkButtonSeparator(List<Component> buttons) {
		if (forceStartSeparator && !buttons.isEmpty() && !(buttons.get(0) instanceof SeparatorToolItem)) {
			buttons.add(0, new SeparatorToolItem());
		}
		return buttons;
	}

	private List<Item> checkMenuSeparator(List<Item> menuItems) {
		if (forceStartSeparator && !menuItems.isEmpty() && !(menuItems.get(0) instanceof SeparatorMenuItem)) {
			menuItems.add(0, new SeparatorMenuItem());
		}
		return menuItems;
	}

	private Component createButton(BaseToolMetadata toolMetadata) {

		// Separator entries become a plain separator and skip the child-item step below.
		if (toolMetadata.isSeparator()) {
			return new SeparatorToolItem();
		}

		TextButton textButton = new TextButton();
		if (this.actionsList != null) {
			// The action gets the shared command only when the entry has no child items, so an
			// entry with a submenu does not call selectHandler itself. An image string that
			// extractIcon cannot parse makes it throw out of the build.
			Action action = new Action(toolMetadata.getId(), toolMetadata.getCaption(), hasImage(toolMetadata) ? StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon(toolMetadata.getImage())) : null,
					Lists.isNullOrEmpty(toolMetadata.getItems()) ? getActionCommand() : null);
			action.setHint(toolMetadata.getHint());
			action.setEnabled(!toolMetadata.isDisabled());
			if (toolMetadata.isDisabled()) {
				action.setPermanentDisabled();
			}
			action.setData(TOOL_METADATA, toolMetadata);
			action.bind(new TextButtonAdapter(textButton));
			this.actionsList.add(action);
		} else {
			textButton.setEnabled(!toolMetadata.isDisabled());
			textButton.setData(TOOL_METADATA, toolMetadata);
			if (Lists.isNullOrEmpty(toolMetadata.getItems())) {
				textButton.addSelectHandler(getSelectHandler());
			}
			boolean captionNotNull = !Strings.isNullOrEmpty(toolMetadata.getCaption());
			if (captionNotNull) {
				textButton.setText(toolMetadata.getCaption());
			}
			if (!Strings.isNullOrEmpty(toolMetadata.getHint())) {
				textButton.setToolTip(toolMetadata.getHint());
				if (!captionNotNull) {
					textButton.setData("gxt-menutext", toolMetadata.getHint());
				}
			}
			if (hasImage(toolMetadata)) {
				textButton.setIcon(StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon(toolMetadata.getImage())));
			}
		}
		// Child items are always built as menu items and filtered like the top level. A submenu is
		// attached only when at least one child survives.
		List<Item> menuItems = buildIternal(toolMetadata.getItems(), this::createMenuItem);
		if (!Lists.isNullOrEmpty(menuItems)) {
			Menu subMenu = new Menu();
			for (Item mi : menuItems) {
				subMenu.add(mi);
			}
			textButton.setMenu(subMenu);
		}
		return textButton;
	}

	private Item createMenuItem(BaseToolMetadata toolMetadata) {

		if (toolMetadata.isSeparator()) {
			return new SeparatorMenuItem();
		}

		MenuItem menuItem = new MenuItem();

		if (this.actionsList != null) {
			Action action = new Action(toolMetadata.getId(), toolMetadata.getCaption(), hasImage(toolMetadata) ? StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon(toolMetadata.getImage())) : null
					, Lists.isNullOrEmpty(toolMetadata.getItems()) ? getActionCommand() : null);
			action.setData(TOOL_METADATA, toolMetadata);
			action.setEnabled(!toolMetadata.isDisabled());
			if (toolMetadata.isDisabled()) {
				action.setPermanentDisabled();
			}
			action.bind(new MenuItemAdapter(menuItem));
			this.actionsList.add(action);
		} else {
			menuItem.setEnabled(!toolMetadata.isDisabled());
			menuItem.setData(TOOL_METADATA, toolMetadata);
			if (Lists.isNullOrEmpty(toolMetadata.getItems())) {
				// Only leaf items get the shared selection handler, matching the action-mode rule
				// that parents carry no command.
				menuItem.addSelectionHandler(getMenuSelectionHandler());
			}
			menuItem.setText(toolMetadata.getCaption());
			if (hasImage(toolMetadata)) {
				menuItem.setIcon(StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon(toolMetadata.getImage())));
			}
		}
		// Checked entries are shown underlined in both modes.
		if (toolMetadata.isChecked()) {
			menuItem.getElement().getStyle().setTextDecoration(Style.TextDecoration.UNDERLINE);
		}
		List<Item> menuItems = buildIternal(toolMetadata.getItems(), this::createMenuItem);
		if (!Lists.isNullOrEmpty(menuItems)) {
			Menu subMenu = new Menu();
			for (Item mi : menuItems) {
				subMenu.add(mi);
			}
			menuItem.setSubMenu(subMenu);
		}
		return menuItem;
	}

	private ActionCommand getActionCommand() {
		if (actionCommand == null) {
			actionCommand = context -> {
				// Actions without stored metadata are ignored rather than passed to selectHandler
				// as null.
				BaseToolMetadata metadata = (BaseToolMetadata) context.getAction().getData(TOOL_METADATA);
				if (metadata != null) {
					selectHandler.accept(metadata);
				}
			};
		}
		return actionCommand;
	}

	private SelectionHandler<Item> getMenuSelectionHandler() {
		if (menuSelectionHandler == null) {
			menuSelectionHandler = event -> {
				BaseToolMetadata metadata = (BaseToolMetadata) event.getSelectedItem().getData(TOOL_METADATA);
				if (metadata != null) {
					selectHandler.accept(metadata);
				}
			};
		}
		return menuSelectionHandler;
	}

	private SelectEvent.SelectHandler getSelectHandler() {
		if (buttonSelectHandler == null) {
			buttonSelectHandler = event -> {
				// The event source is the button itself, whose data holds the metadata set in
				// createButton.
				BaseToolMetadata metadata = (BaseToolMetadata) ((Component) event.getSource()).getData(TOOL_METADATA);
				if (metadata != null) {
					selectHandler.accept(metadata);
				}
			};
		}
		return buttonSelectHandler;
	}

	private boolean hasImage(BaseToolMetadata metadata) {
		String imagePath = metadata.getImage();
		// Null, empty or the string -1 all count as having no image.
		return !Strings.isNullOrEmpty(imagePath) && !"-1".equals(imagePath);
	}

}
