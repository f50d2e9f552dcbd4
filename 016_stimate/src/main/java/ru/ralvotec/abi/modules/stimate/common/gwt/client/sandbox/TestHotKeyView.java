/*
 * Lists keyboard shortcuts for table work under one group heading, built through a HotKeyFactory
 * call chain, and shows the resulting widget in a container that scrolls vertically. In the chain,
 * keyCodes and text describe one entry and createHotKey follows each text call, the last one
 * included. The key constants are the browser's numeric key codes.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox;

import com.sencha.gxt.core.client.dom.ScrollSupport;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.HotKeyFactory;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestHotKeyView extends Composite {
    // Key codes used in the hot key list
    private static final int tab = 9;
    /**
     * Shift and Ctrl are modifiers; here they are always listed together with another key.
     */
    private static final int shift = 16;
    private static final int ctrl = 17;
    private static final int escape = 27;
    private static final int end = 35;
    private static final int home = 36;
    private static final int left = 37;
    private static final int up = 38;
    private static final int right = 39;
    private static final int down = 40;
    private static final int insert = 45;
    private static final int delete = 46;
    /**
     * 83 is the code of the S key, equal to the ASCII code of uppercase 'S'.
     */
    private static final int keyS = 83;
    /**
     * 107 and 109 are the numeric keypad plus and minus keys, not the main-row ones.
     */
    private static final int add = 107;
    private static final int subtract = 109;

    public TestHotKeyView() {

        VerticalLayoutContainer mainLayoutContainer = new VerticalLayoutContainer();

        HotKeyFactory fact = new HotKeyFactory()
                .hotKeyGroup("Таблица")
                .keyCodes("/", right, left, down, up)
                    .text("Навигация по ячейкам")

                .createHotKey()

                .keyCodes(tab)
                .separator("/")
                .keyCodes(tab, shift)
                    .text("Следующая/предыдущая ячейка в строке")

                .createHotKey()

                .keyCodes(home)
                    .text("Выбрать первую ячейку в строке")

                .createHotKey()
                .keyCodes(end)
                    .text("Выбрать последнюю ячейку в строке")

                .createHotKey()
                .keyCodes(ctrl, home)
                    .text("Выбрать первую строку")

                .createHotKey()
                .keyCodes(ctrl, end)
                    .text("Выбрать последнюю строку")

                .createHotKey()
                .keyCodes(add)
                    .text("Показать дочерние строки")

                .createHotKey()
                .keyCodes(subtract)
                    .text("Скрыть дочерние строки")

                .createHotKey(). keyCodes(ctrl, delete)
                    .text("Удалить выбранные строки")

                .createHotKey()
                .keyCodes(insert)
                    .text("Добавить новую строку")
                .createHotKey()
                .keyCodes(escape)
                    .text("Отменить несохраненные изменения в строке")
                .createHotKey()
                .keyCodes(ctrl, keyS)
                    .text("Сохранить изменения в строке")
                .createHotKey()
        ;

        // createWidget is called only once the whole chain is finished, so the widget includes all
        // entries.
        mainLayoutContainer.add(fact.createWidget());

        // AUTOY adds a vertical scrollbar only when the list is taller than the view.
        mainLayoutContainer.setScrollMode(ScrollSupport.ScrollMode.AUTOY);

        initWidget(mainLayoutContainer);
    }
}
