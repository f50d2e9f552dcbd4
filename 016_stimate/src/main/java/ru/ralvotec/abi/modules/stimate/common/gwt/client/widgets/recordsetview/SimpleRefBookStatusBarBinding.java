/*
 * Renders status-bar updates into a WorkspaceStatusBar. Each entry of an UpdateStatusBarEvent's
 * info map becomes a caption widget plus a boxed value widget. Widgets are Status instances tagged
 * with an "id" data value: findOrCreateStatus reuses the first widget with a matching id and
 * otherwise appends a new one. Known keys get fixed captions; any other key is shown with the key
 * itself as its caption. The remove method drops widgets by id, and a layout pass is deferred
 * through WidgetUtils after captions change or widgets are removed.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.widget.core.client.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.util.WidgetUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.UpdateStatusBarEvent;
import ru.ralvotec.abi.workspace.gwt.client.impl.WorkspaceStatusBar;

public class SimpleRefBookStatusBarBinding implements UpdateStatusBarEvent.UpdateStatusBarEventHandler {

    /**
     * Keys recognised in the info map. RANGE_MULTU and RANGE_SINGLE both write to the same "range"
     * and "rangeCaption" widgets, so whichever entry is processed later wins.
     */
    public static final String TOTAL = "total";
    public static final String SELECTED = "selected";
    public static final String RANGE_MULTU = "rangeM";
    public static final String RANGE_SINGLE = "rangeS";
    public static final String INFO = "info";
    WorkspaceStatusBar statusBar;

    public SimpleRefBookStatusBarBinding(WorkspaceStatusBar statusBar) {
        this.statusBar = statusBar;
    }

    public WorkspaceStatusBar getStatusBar() {
        return statusBar;
    }

    @Override
    public void onUpdateStatusBarEvent(UpdateStatusBarEvent event) {
        upadate(event.getInfo());
    }

    /**
     * A null map is ignored. Keys absent from the map leave their widgets as they were, because
     * nothing is cleared beforehand. Entries are applied in the map's iteration order.
     */
    private void upadate(Map<String, String> info) {
        if (info != null) {
            for (Map.Entry<String, String> e : info.entrySet()) {
                switch (e.getKey()) {
                case TOTAL:
                    showText("totalCaption", "Записей всего: ");
                    showBoxedText("total", e.getValue(), -1, Style.HorizontalAlignment.CENTER);
                    break;
                case SELECTED:
                    showText("selectedCaption", "Выбрано: ");
                    showBoxedText("selected", e.getValue(), 40, Style.HorizontalAlignment.CENTER);
                    break;
                case RANGE_MULTU:
                    showText("rangeCaption", "Показано: ");
                    showBoxedText("range", e.getValue(), -1, Style.HorizontalAlignment.CENTER);
                    break;
                case RANGE_SINGLE:
                    showText("rangeCaption", "Показана запись: ");
                    showBoxedText("range", e.getValue(), 40, Style.HorizontalAlignment.CENTER);
                    break;
                // A null or empty value removes both info widgets instead of showing an empty box.
                case INFO:
                    if (Strings.isNullOrEmpty(e.getValue())) {
                        remove("infoCaption", "info");
                    } else {
                        showText("infoCaption", "Текущий: ");
                        showBoxedText("info", e.getValue(), -1, Style.HorizontalAlignment.CENTER);
                    }
                    break;
                default:
                    // An unknown key "foo" creates a caption widget "fooCaption" with the text
                    // "foo" and a 40-pixel value box "foo".
                    showText(e.getKey() + "Caption", e.getKey());
                    showBoxedText(e.getKey(), e.getValue(), 40, Style.HorizontalAlignment.CENTER);
                    break;
                }
            }
        }
    }

    private Status findOrCreateStatus(String id, Style.HorizontalAlignment align) {
        return findOrCreateStatus(id, null, align);
    }

    /**
     * Matching is a linear scan over the bar's children. The appearance and alignment are used
     * only when a new widget is created, so an existing widget keeps its original alignment.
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
        WidgetUtils.deferredLayout(getStatusBar());
    }

    public void showText(String id, String text, Style.HorizontalAlignment align) {
        Status status = findOrCreateStatus(id, align);
        status.setText(text);
        WidgetUtils.deferredLayout(getStatusBar());
    }

    public void showBoxedText(String id, String text) {
        showBoxedText(id, text, -1, Style.HorizontalAlignment.LEFT);
    }

    public void showBoxedText(String id, String text, int width) {
        showBoxedText(id, text, width, Style.HorizontalAlignment.LEFT);
    }

    /**
     * The box appearance is created on every call but used only if a new widget is needed. The
     * width is set only when positive, so -1 keeps the current width. Unlike showText, this method
     * schedules no layout itself.
     */
    public void showBoxedText(String id, String text, int width, Style.HorizontalAlignment align) {
        Status status = findOrCreateStatus(id, GWT.<Status.BoxStatusAppearance> create(Status.BoxStatusAppearance.class), align);

        if (width > 0) {
            status.setWidth(width);
        }
        status.setText(text);
    }

    /**
     * A null or empty id list is a no-op.
     */
    public void remove(String... ids) {
        if (ids == null || ids.length == 0)
            return;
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
        // Widgets are collected first and removed afterwards, so the bar is not changed while it
        // is being iterated. Layout runs only if something was actually removed.
        for (Widget widget : toRemove) {
            widget.removeFromParent();
        }
        if (!toRemove.isEmpty()) {
            WidgetUtils.deferredLayout(getStatusBar());
        }
    }

}
