/*
 * Button bar with left and right groups separated by a single filler. An add with LEFT inserts the
 * widget before the filler, and an add with RIGHT inserts it right after the filler. Overflow is
 * left at the ToolBar default.
 */
package ru.ralvotec.abi.workspace.gwt.client.impl;

import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.toolbar.FillToolItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

/**
 * Панели кнопок слева и справа
 */
public class WorkspaceToolBar extends ToolBar {

    /**
     * All positions are computed from this filler's index, so it must be present at all times.
     */
    private final FillToolItem fillToolItem;

    public WorkspaceToolBar() {
        this.fillToolItem = new FillToolItem();
        super.add(fillToolItem);
    }

    public WorkspaceToolBar(ToolBarAppearance appearance) {
        super(appearance);
        this.fillToolItem = new FillToolItem();
        super.add(fillToolItem);
    }

    @Override
    public void add(Widget child) {
        add(child, Style.HorizontalAlignment.LEFT);
    }

    public void add(Widget child, Style.HorizontalAlignment alignment) {
        add(child, (BoxLayoutContainer.BoxLayoutData) null, alignment);
    }

    @Override
    public void clear() {
        // The filler is removed along with everything else and re-added, so later adds still find
        // their split point.
        super.clear();
        super.add(fillToolItem);
    }

    /**
     * The public overloads always pass a null layout, so layout data is never set through them.
     */
    private void add(Widget child, BoxLayoutContainer.BoxLayoutData layout, Style.HorizontalAlignment align) {
        if (child != null && layout != null) {
            child.asWidget().setLayoutData(layout);
        }
        // Example: [fill, X] plus RIGHT Y gives [fill, Y, X], because each new right item goes
        // directly after the filler.
        if (align == Style.HorizontalAlignment.RIGHT) {
            insert(child, getFillToolItemIndex() + 1);
        } else {
            insert(child, getFillToolItemIndex());
        }
    }

    private int getFillToolItemIndex() {
        return getWidgetIndex(fillToolItem);
    }
}
