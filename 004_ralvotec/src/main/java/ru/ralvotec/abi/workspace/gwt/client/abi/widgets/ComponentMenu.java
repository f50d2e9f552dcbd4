/*
 * A GXT menu that hosts a single component instead of menu items, drawn plain with no separator
 * and no scrolling. When ignoreSourceWidget is set, show records the anchor element and adds it to
 * the event preview's ignore list, and onHide removes it again, so the list does not keep elements
 * from earlier showings.
 */
package ru.ralvotec.abi.workspace.gwt.client.abi.widgets;

import com.google.gwt.dom.client.Element;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.menu.Menu;

import ru.ralvotec.abi.workspace.gwt.client.resources.WorkspaceResources;

public class ComponentMenu<C extends Component> extends Menu {
    private boolean ignoreSourceWidget;
    private Element sourceElement;
    private C component;

    public ComponentMenu() {
        this(null);
    }

    public ComponentMenu(C component) {
        addStyleName(WorkspaceResources.CSS.componentMenu());
        this.component = component;
        getAppearance().applyDateMenu(getElement());
        plain = true;
        showSeparator = false;
        setEnableScrolling(false);
        // With a null component the menu starts empty until setComponent supplies one.
        if (component != null) {
            add(component);
        }
    }

    @Override
    protected void onHide() {
        super.onHide();
        // sourceElement is only set when show ran with ignoreSourceWidget on, so hiding without
        // that skips the cleanup.
        if (sourceElement != null) {
            eventPreview.getIgnoreList().remove(sourceElement);
            sourceElement = null;
        }
    }

    public void setIgnoreSourceWidget(boolean ignoreSourceWidget) {
        this.ignoreSourceWidget = ignoreSourceWidget;
    }

    @Override
    public void show(Element elem, Style.AnchorAlignment alignment, int offsetX, int offsetY) {
        super.show(elem, alignment, offsetX, offsetY);
        // The flag is read at show time; turning it off while the menu is open still lets onHide
        // remove the recorded element.
        if (ignoreSourceWidget) {
            sourceElement = elem;
            eventPreview.getIgnoreList().add(elem);
        }
    }

    public C getComponent() {
        return component;
    }

    public void setComponent(C component) {
        // The old component is removed before the new one is added, so this setter keeps at most
        // one hosted component.
        if (this.component != null) {
            remove(this.component);
        }
        this.component = component;
        // A null component only clears the menu.
        if (component != null) {
            add(component);
        }
    }
}
