/*
 * Manages a borderless status bar whose cells are addressed by string ids kept in each cell's "id"
 * data. The show methods find a cell by id or create it with the given alignment, then set its
 * text. remove deletes cells by id. Layout is deferred after the status bar changes.
 */
package ru.ralvotec.abi.modules.defaults.gwt.client.sites;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.widget.core.client.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.util.WidgetUtils;
import ru.ralvotec.abi.workspace.gwt.client.ComponentSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.impl.WorkspaceStatusBar;

public class StatusesSiteItem extends ComponentSiteItem {

    private WorkspaceStatusBar statusBar = new WorkspaceStatusBar();

    public StatusesSiteItem() {
        super("states", "Статусы");
        statusBar.setBorders(false);
        statusBar.setEnableOverflow(false); 
        setComponent(statusBar);
    }

    public WorkspaceStatusBar getStatusBar() {
        return statusBar;
    }

    private Status findOrCreateStatus(String id, Style.HorizontalAlignment align) {
        return findOrCreateStatus(id, null, align);
    }

    /**
     * Returns the first cell whose stored id equals the given id. Otherwise it creates a cell with
     * the appearance (default when null), tags it, and appends it with the alignment. Appearance
     * and alignment take effect only on creation; an existing cell keeps both.
     */
    private Status findOrCreateStatus(String id, Status.StatusAppearance appearance, Style.HorizontalAlignment align) {
        for (Widget widget : getStatusBar()) {
            if (widget instanceof Status) {
                Status c = (Status) widget;
                if (id.equals(c.getData("id"))) {
                    return c;
                }
            }
        }
        Status result = appearance == null ? new Status() : new Status(appearance);
        result.setData("id", id);
        getStatusBar().add(result, align);
        return result;
    }

    public void showText(String id, String text) {
        Status status = findOrCreateStatus(id, Style.HorizontalAlignment.LEFT);
        status.setText(text);
        // Deferred layout lets the bar resize to the new text after the current event.
        WidgetUtils.deferredLayout(getStatusBar());
    }

    public void showText(String id, String text, Style.HorizontalAlignment align) {
        Status status = findOrCreateStatus(id, align);
        status.setText(text);
        WidgetUtils.deferredLayout(getStatusBar());
    }

    public void showBoxedText(String id, String text) {
        // A width of -1 means no fixed width; any value of zero or less leaves the width
        // unchanged.
        showBoxedText(id, text, -1, Style.HorizontalAlignment.LEFT);
    }

    public void showBoxedText(String id, String text, int width) {
        showBoxedText(id, text, width, Style.HorizontalAlignment.LEFT);
    }

    public void showBoxedText(String id, String text, int width, Style.HorizontalAlignment align) {
        // A new boxed appearance is created on each call, but it is used only when no cell with
        // this id exists yet.
        Status status = findOrCreateStatus(id, GWT.<Status.StatusAppearance>create(Status.BoxStatusAppearance.class), align);
        if (width > 0) status.setWidth(width);
        status.setText(text);
    }

    /**
     * Ids are matched by equals against each cell's stored id. Duplicate ids are harmless, and a
     * null or empty argument does nothing.
     */
    public void remove(String... ids) {
        if (ids == null || ids.length == 0) return;
        List<Widget> toRemove = new ArrayList<Widget>();
        List<String> idsList = Arrays.asList(ids);
        for (Widget widget : getStatusBar()) {
            if (widget instanceof Status) {
                Status c = (Status) widget;
                if (idsList.contains(c.getData("id"))) {
                    toRemove.add(widget);
                }
            }
        }
        // Removal happens after the scan so the status bar is not changed while it is being
        // iterated.
        for (Widget widget : toRemove) {
            widget.removeFromParent();
        }
        // Layout is requested only when at least one cell was actually removed.
        if (!toRemove.isEmpty()) WidgetUtils.deferredLayout(getStatusBar());
    }


}
