/*
 * Binds four hotkeys on the target widget to a StimateGridHotkeyAction: S saves, Escape cancels,
 * Delete deletes and Insert creates. The first addHotKey flag is set for S and Delete and clear
 * for Escape and Insert. Escape alone also supplies conditionCall, taken from
 * cancelActionCallCondition.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.common.gwt.client.widgets.SimpleKeyNav;

public class StimateGridKeyNav extends SimpleKeyNav {
	
	private StimateGridHotkeyAction stimateGridHotkeyAction;

	/**
	 * Callbacks a grid supplies for the hotkeys bound in the constructor.
	 */
	public interface StimateGridHotkeyAction {

		void saveAction();

		void deleteAction();

		void cancelAction();

		/**
		 * Feeds Escape's conditionCall and is false unless an implementation overrides it.
		 */
		default boolean cancelActionCallCondition() {
			return false;
		}

		void createAction();

	}

	public StimateGridKeyNav(Widget gridTarget,
			StimateGridHotkeyAction stimateGridHotkeyAction) {
		super(gridTarget);
		this.stimateGridHotkeyAction = stimateGridHotkeyAction;
		addHotKey(true, false, false, KeyCodes.KEY_S, new HotKeyAction() {
			@Override
			public void doAction() {
				StimateGridKeyNav.this.stimateGridHotkeyAction.saveAction();
			}
		});
		addHotKey(false, false, false, KeyCodes.KEY_ESCAPE, new HotKeyAction() {
			@Override
			public void doAction() {
				StimateGridKeyNav.this.stimateGridHotkeyAction.cancelAction();
			}

			public boolean conditionCall() {
				return StimateGridKeyNav.this.stimateGridHotkeyAction.cancelActionCallCondition();
			}
		});
		addHotKey(true, false, false, KeyCodes.KEY_DELETE, new HotKeyAction() {
			@Override
			public void doAction() {
				StimateGridKeyNav.this.stimateGridHotkeyAction.deleteAction();
			}
		});
		addHotKey(false, false, false, KeyCodes.KEY_INSERT,
				new HotKeyAction() {
					@Override
					public void doAction() {
						StimateGridKeyNav.this.stimateGridHotkeyAction.createAction();
					}
				});
	}

}
