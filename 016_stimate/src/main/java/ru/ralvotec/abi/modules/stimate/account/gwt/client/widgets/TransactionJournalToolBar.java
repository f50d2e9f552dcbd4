/*
 * Toolbar with four icon buttons (create, save, cancel and remove), each with a localized tooltip
 * and one shared select handler. Each button's id is one of the public constants. The add override
 * keeps a map from id to button, so callers can enable or disable a button by that constant.
 */
package ru.ralvotec.abi.modules.stimate.account.gwt.client.widgets;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;

public class TransactionJournalToolBar extends ToolBar {

	/**
	 * These ids serve both as button ids and as the keys setButtonEnabled looks up.
	 */
	public static final String CREATE = "create";
	public static final String SAVE = "save";
	public static final String CANCEL = "cancel";
	public static final String REMOVE = "remove";

	/**
	 * I18N messages.
	 */
	public interface I18n extends Messages {
		I18n MESSAGES = GWT.create(I18n.class);

		@Messages.DefaultMessage("Создать Ctrl+Alt+N") String createBtnToolTip();
		@Messages.DefaultMessage("Сохранить Ctrl+S") String saveBtnToolTip();
		@Messages.DefaultMessage("Отменить изменения") String cancelBtnToolTip();
		@Messages.DefaultMessage("Удалить Ctrl+Del") String removeBtnToolTip();
	}

	private class Button extends TextButton {
		Button(String id, String toolTip, ImageResource icon, SelectEvent.SelectHandler selectHandler) {
			setToolTip(toolTip);
			setIcon(icon);
			addSelectHandler(selectHandler);
			setId(id);
		}
	}

	private Map<String, Button> buttons = new HashMap<String, Button>();
	/**
	 * One handler receives the select events of all four buttons.
	 */
	private final SelectEvent.SelectHandler selectHandler;

	public TransactionJournalToolBar(SelectEvent.SelectHandler selectHandler) {
	    super();

	    // Must be set before addButtons runs, because each button is given this handler.
	    this.selectHandler = selectHandler;
		
		setBorders(false);
		ensureDebugId("transactionJournalToolbar");
		addButtons();
	}

	private void addButtons() {
		add(new Button(CREATE, I18n.MESSAGES.createBtnToolTip(), DefaultResources.INSTANCE.newDocument(), selectHandler));
		add(new Button(SAVE, I18n.MESSAGES.saveBtnToolTip(), DefaultResources.INSTANCE.iconSave(), selectHandler));
		add(new Button(CANCEL, I18n.MESSAGES.cancelBtnToolTip(), DefaultResources.INSTANCE.iconCancel(), selectHandler));
		add(new Button(REMOVE, I18n.MESSAGES.removeBtnToolTip(), DefaultResources.INSTANCE.remove(), selectHandler));
	}

	@Override
	public void add(Widget child) {
	    if (!(child instanceof Button))
	        throw new IllegalArgumentException("You may add only " + Button.class.getCanonicalName() + " widget");

	    super.add(child);
	    // A second button with the same id would replace the first in the map.
	    buttons.put(((Button)child).getId(), (Button)child);
	}

	public void setButtonEnabled(String id, boolean enabled) {
		// An id not in the map yields null here, and the call then throws NullPointerException.
		buttons.get(id).setEnabled(enabled);
	}

}
