/*
 * Shows the same key-to-caption mapping as SimpleRefBookStatusBarBinding, but through a
 * StatusBarService.MessagesGroup and gated by an enabled flag. Every event's info map is cached,
 * even while the binding is disabled, so enabling it replays the last one. Disabling clears the
 * whole group. An event marked as clear empties the group before its entries are applied.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sencha.gxt.core.client.Style;

import java.util.Map;

import ru.ralvotec.abi.modules.defaults.gwt.client.services.StatusBarService;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.UpdateStatusBarEvent;

public class SimpleStatusBarBinding implements UpdateStatusBarEvent.UpdateStatusBarEventHandler {


    public static final String TOTAL = "total";
    public static final String SELECTED = "selected";
    public static final String RANGE_MULTU = "rangeM";
    public static final String RANGE_SINGLE = "rangeS";
    public static final String INFO = "info";
	/**
	 * enabled starts false, so nothing is shown until setEnabled(true) is called. lastInfo starts
	 * null.
	 */
	private final StatusBarService.MessagesGroup messagesGroup;
	private boolean enabled;
	private Map<String, String> lastInfo;

    public SimpleStatusBarBinding(StatusBarService.MessagesGroup messagesGroup) {
		// A null group fails here with NullPointerException rather than on the first update.
		Preconditions.checkNotNull(messagesGroup);
		this.messagesGroup = messagesGroup;
    }

    /**
     * Only a real change triggers refresh, so repeating the current value does nothing.
     */
    public void setEnabled(boolean enabled) {
    	if (this.enabled != enabled) {
    		this.enabled = enabled;
    		refresh();
    	}
	}
    
    /**
     * When enabled, this re-applies the cached map without clearing first; a null cache shows
     * nothing.
     */
    public void refresh() {
    	if (!enabled) {
    		messagesGroup.removeAll();
    		return;
    	}
    	upadate(lastInfo);
    }
    
    @Override
    public void onUpdateStatusBarEvent(UpdateStatusBarEvent event) {
    	// The map is cached before the enabled check, so updates that arrive while disabled still
    	// appear on re-enable. The clear flag is not cached.
    	lastInfo = event.getInfo();
    	if (!enabled) return;
        if (event.isClear()) {
        	messagesGroup.removeAll();
        }
        upadate(event.getInfo());
    }

    /**
     * A null map is ignored, and keys absent from the map leave their messages untouched. The
     * default branch turns a key "foo" into a caption message "fooCaption" and a 40-wide box
     * "foo".
     */
    private void upadate(Map<String, String> info) {
        if (info != null) {
            for (Map.Entry<String, String> e : info.entrySet()) {
                switch (e.getKey()) {
                case TOTAL:
                    messagesGroup.showText("totalCaption", "Записей всего: ");
                    messagesGroup.showBoxedText("total", e.getValue(), -1, Style.HorizontalAlignment.CENTER);
                    break;
                case SELECTED:
                    messagesGroup.showText("selectedCaption", "Выбрано: ");
                    messagesGroup.showBoxedText("selected", e.getValue(), 40, Style.HorizontalAlignment.CENTER);
                    break;
                case RANGE_MULTU:
                    messagesGroup.showText("rangeCaption", "   Показано: ");
                    messagesGroup.showBoxedText("range", e.getValue(), -1, Style.HorizontalAlignment.CENTER);
                    break;
                case RANGE_SINGLE:
                    messagesGroup.showText("rangeCaption", "Показана запись: ");
                    messagesGroup.showBoxedText("range", e.getValue(), 40, Style.HorizontalAlignment.CENTER);
                    break;
                case INFO:
                    if (Strings.isNullOrEmpty(e.getValue())) {
                    	messagesGroup.remove("infoCaption", "info");
                    } else {
                    	messagesGroup.showText("infoCaption", "Текущий: ");
                    	messagesGroup.showBoxedText("info", e.getValue(), -1, Style.HorizontalAlignment.CENTER);
                    }
                    break;
                default:
                	messagesGroup.showText(e.getKey() + "Caption", e.getKey());
                	messagesGroup.showBoxedText(e.getKey(), e.getValue(), 40, Style.HorizontalAlignment.CENTER);
                    break;
                }
            }
        }
    }

}
