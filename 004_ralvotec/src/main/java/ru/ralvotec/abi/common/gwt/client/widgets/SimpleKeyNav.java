/*
 * Intercepts keyboard events on a widget and runs the actions registered for exact
 * modifier-and-key combinations. Actions sit in a map keyed by HotKey, whose equality compares all
 * four parts. On each key event of the type KeyNav listens for, the handler builds a HotKey from
 * the event and looks it up. A match whose condition holds cancels the browser default and
 * propagation, runs the action and skips the base handling. Every other event falls through to
 * KeyNav.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.KeyNav;

import java.util.HashMap;
import java.util.Map;

/**
 * Горячие клавиши виджета: сочетание (Ctrl, Alt, Shift и код клавиши) вызывает назначенное действие, если
 * выполнено его условие; событие клавиатуры при этом дальше не передается.
 */
public class SimpleKeyNav extends KeyNav {

    /**
     * Действие горячей клавиши.
     */
    public interface HotKeyAction {

        void doAction();

        /**
         * Условие, при котором действие выполняется.
         */
        default boolean conditionCall() {
            return true;
        }
    }

    /**
     * Сочетание клавиш; Ctrl включает и Cmd на Mac.
     */
    public static final class HotKey {

        private final boolean ctrl;

        private final boolean alt;

        private final boolean shift;

        private final int keyCode;

        public HotKey(boolean ctrl, boolean alt, boolean shift, int keyCode) {
            this.ctrl = ctrl;
            this.alt = alt;
            this.shift = shift;
            this.keyCode = keyCode;
        }

        @Override
        public int hashCode() {
            // Packs the three flags into the low three bits below the key code, so equal keys hash
            // equally. For example, Ctrl+Shift with key code 83 gives 83*8+4+1 = 669.
            return keyCode * 8 + (ctrl ? 4 : 0) + (alt ? 2 : 0) + (shift ? 1 : 0);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof HotKey)) {
                return false;
            }
            HotKey other = (HotKey) obj;
            return ctrl == other.ctrl && alt == other.alt && shift == other.shift && keyCode == other.keyCode;
        }
    }

    private final Map<HotKey, HotKeyAction> hotKeys = new HashMap<>();

    public SimpleKeyNav(Widget target) {
        super(target);
    }

    public void addHotKey(boolean ctrl, boolean alt, boolean shift, int keyCode, HotKeyAction action) {
        addHotKey(new HotKey(ctrl, alt, shift, keyCode), action);
    }

    public void addHotKey(HotKey hotKey, HotKeyAction action) {
        // Registering the same combination again replaces the earlier action.
        hotKeys.put(hotKey, action);
    }

    @Override
    public void handleEvent(NativeEvent event) {
        if (Event.as(event).getTypeInt() == KeyNav.getKeyEvent()) {
            // The Meta key counts as Ctrl, so one Ctrl registration also matches Cmd. All four
            // parts must equal a registered key exactly, so Ctrl+S does not match a key registered
            // as Ctrl+Shift+S.
            HotKey key = new HotKey(event.getCtrlKey() || event.getMetaKey(), event.getAltKey(), event.getShiftKey(),
                    event.getKeyCode());
            HotKeyAction action = hotKeys.get(key);
            // When the condition returns false, the event is left untouched and goes to KeyNav as
            // if no hotkey matched.
            if (action != null && action.conditionCall()) {
                event.preventDefault();
                event.stopPropagation();
                action.doAction();
                // Returning here keeps KeyNav from handling the same key as well.
                return;
            }
        }
        super.handleEvent(event);
    }
}
