/*
 * Shows items of any type as a horizontal strip of tabs, with captions from a supplied function
 * and the DOM built and located through a TabBarAppearance. The items list and the elements
 * matched by the appearance's item selector are kept in the same order, so an index means the same
 * tab in both. Activation goes through setActive, which fires a cancellable BeforeSelectionEvent,
 * switches the selected look, records the item in an access stack and then fires a SelectionEvent.
 * That stack supplies the tab to activate when the active one is removed. Clicks, mouse wheel and
 * scroll buttons move the strip's scroll position, and on resize the bar installs a context menu
 * listing every tab whenever the tabs overflow.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.tabbar;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.event.logical.shared.BeforeSelectionEvent;
import com.google.gwt.event.logical.shared.BeforeSelectionHandler;
import com.google.gwt.event.logical.shared.HasBeforeSelectionHandlers;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.dom.XDOM;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.AccessStack;
import com.sencha.gxt.core.client.util.Size;
import com.sencha.gxt.fx.client.FxElement;
import com.sencha.gxt.fx.client.animation.AfterAnimateEvent;
import com.sencha.gxt.fx.client.animation.Fx;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import java.util.ArrayList;
import java.util.function.Function;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;

public class TabBar<T> extends Component  implements HasBeforeSelectionHandlers<T>, HasSelectionHandlers<T> {
    private final TabBarAppearance appearance;

    private boolean animScroll = true;
    /**
     * Compared by reference in setActive; null means no tab is active.
     */
    private T activeTabItem = null;
    /**
     * Order in which tabs were activated; created on the first setActive call.
     */
    private AccessStack<T> stack;
    private ArrayList<T> items = new ArrayList<>();
    private boolean autoSelect = false;
    /**
     * True only while onClick is handling a click, so selection handlers can ask isMouseClick
     * whether a user click caused the event.
     */
    private boolean mouseClick = false;
    final private Function<T,String> captionProvider;

    public TabBar(Function<T,String> captionProvider) {
        this(
                captionProvider,
                new TabBarBaseAppearance(GWT.<TabBarBaseAppearance.TabBarResources>create(TabBarBaseAppearance.TabBarResources.class),
                        GWT.<TabBarBaseAppearance.Template>create(TabBarBaseAppearance.Template.class), GWT.<TabBarBaseAppearance.ItemTemplate>create(TabBarBaseAppearance.ItemTemplate.class))
        );
    }

    public TabBar(Function<T,String> captionProvider, TabBarAppearance appearance) {
        this.appearance = appearance;
        this.captionProvider = captionProvider;
        SafeHtmlBuilder sb = new SafeHtmlBuilder();
        appearance.render(sb);
        // The root element comes from the appearance's template; every later DOM lookup goes
        // through the appearance with this element.
        setElement(XDOM.create(sb.toSafeHtml()));
        setDeferHeight(true);
        getFocusSupport().setIgnore(true);
    }

    public void add(T item) {
        // Appends at the end, with the caption taken from the caption provider.
        insert(item, items.size(), captionProvider.apply(item));
    }

    /**
     * Adds a before selection handler.
     *
     * @param handler the handler
     * @return the registration for the event
     */
    public HandlerRegistration addBeforeSelectionHandler(BeforeSelectionHandler<T> handler) {
        return addHandler(handler, BeforeSelectionEvent.getType());
    }

    public HandlerRegistration addSelectionHandler(SelectionHandler<T>  handler) {
        return addHandler(handler, SelectionEvent.getType());
    }

    public int indexOf(T item) {
        return items.indexOf(item);
    }

    protected void insert(T item, int index, String caption) {
        // The DOM element and the list entry are inserted at the same index so that the two stay
        // in step.
        appearance.insert(getElement(), caption, index);
        items.add(index, item);

        if (activeTabItem == null && autoSelect) {
            setActive(item, true);
        }

        // The strip is widened to the wrapper's scroll width so that all tabs stay on one row and
        // the wrapper scrolls horizontally.
        appearance.getStrip(getElement()).setWidth(appearance.getStripWrap(getElement()).getScrollWidth());
        if (items.size() == 1) {
            // Sizes are synced once, when the first tab appears.
            syncSize();
        }
    }

    @Override
    public void onBrowserEvent(Event event) {
        XElement target = event.getEventTarget().cast();
        if (target == null) {
            return;
        }
        // For targets outside the bar, context-menu blocking is lifted for the base handling and
        // restored afterwards, and no tab handling follows.
        boolean isbar = getElement().isOrHasChild(target);
        boolean orig = disableContextMenu;
        if (!isbar && disableContextMenu)
            disableContextMenu = false;

        super.onBrowserEvent(event);
        if (!isbar) {
            disableContextMenu = orig;
            return;
        }

        switch(event.getTypeInt()) {
            case Event.ONCLICK:
                onClick(event);
                // Scroll-button clicks are checked after onClick, and propagation is stopped so
                // that the click does not go further.
                if (appearance.getScrollLeft(getElement()) != null && appearance.getScrollLeft(getElement()).isOrHasChild(target)) {
                    event.stopPropagation();
                    onScrollLeft();
                }

                if (appearance.getScrollRight(getElement()) != null && appearance.getScrollRight(getElement()).isOrHasChild(target)) {
                    event.stopPropagation();
                    onScrollRight();
                }
                break;

            case Event.ONMOUSEWHEEL:
                if (appearance.getStrip(getElement()).isOrHasChild(target)) {
                    // A positive vertical wheel velocity scrolls toward later tabs; any other
                    // value scrolls back.
                    if (event.getMouseWheelVelocityY() > 0) {
                        onScrollRight();
                    } else {
                        onScrollLeft();
                    }
                }
                break;
        }
    }

    public void remove(int index) {
        // Computed before removal, since the active tab's index is no longer valid once the list
        // has changed.
        boolean wasActive = index == items.indexOf(activeTabItem);
        Element item = findItem(index);
        item.removeFromParent();

        T removed = items.remove(index);
        if (stack != null) {
            stack.remove(removed);
        }

        // The strip width is recalculated so that the scroll range shrinks with the removed tab.
        appearance.getStrip(getElement()).setWidth(appearance.getStripWrap(getElement()).getScrollWidth());

        if (wasActive) {
            // The fallback is whatever the access stack yields next, then the first remaining tab,
            // and with no tabs left setActive(null) clears the stack and scrolls to the start.
            T next = stack != null ? stack.next() : null;
            if (next != null) {
                setActive(next, true);
            } else if (items.size() > 0) {
                setActive(items.get(0), true);
            } else {
                setActive(null, true);
            }
        }
    }

    public void remove(T item) {
        int index = items.indexOf(item);
        if(index >= 0) {
            remove(index);
        }
    }

    public void scrollToTab(int index, boolean animate) {
        int pos = getScrollPos();
        int area = getScrollArea();
        XElement itemEl = (XElement) findItem(index).cast();
        // Positions are in strip-content coordinates: the offset within the wrapper plus the
        // current scroll, less the left margin.
        int left = itemEl.getOffsetsTo(getStripWrap()).getX() + pos - itemEl.getMargins(Style.Side.LEFT);
        int right = left + itemEl.getOffsetWidth() + itemEl.getMargins(Style.Side.LEFT) + itemEl.getMargins(Style.Side.RIGHT);

        // Example: scroll 100, visible width 300; a tab spanning 60..140 scrolls to 60, one
        // spanning 350..450 scrolls to 150, and one spanning 148..232 does not move the strip.
        if (left < pos) {
            scrollTo(left, animate);
        } else if (right > (pos + area)) {
            scrollTo(right - area, animate);
        }
    }

    public void setActive(T item) {
        setActive(item, true);
    }

    public void setActive(T item, boolean fireEvents) {

        // Activating the tab that is already active does nothing, and no events are fired.
        if (activeTabItem != item) {
            if (fireEvents) {
                BeforeSelectionEvent<T> event = BeforeSelectionEvent.fire(this, item);
                if (event != null) {
                    // preventable
                    if (event.isCanceled()) {
                        return;
                    }
                }
            }

            // The old tab is deselected only while it is still listed; after remove its element is
            // already gone.
            if (activeTabItem != null && items.contains(activeTabItem)) {
                appearance.onDeselect(findItem(items.indexOf(activeTabItem)));
                appearance.updateScrollButtons(getElement());
            }
            activeTabItem = item;
            if (stack == null) {
                stack = new AccessStack<T>();
            }

            if (item != null) {
                appearance.onSelect(findItem(items.indexOf(activeTabItem)));
                stack.add(activeTabItem);
                scrollToTab(items.indexOf(activeTabItem), animScroll);
            } else {
                // With no item, the history is cleared and the strip returns to its start without
                // animation.
                stack.clear();
                scrollTo(0, false);
            }

            if (fireEvents) {
                SelectionEvent.fire(this, activeTabItem);
            }

            // Subclass hook, called after each change of the active tab, whether or not events
            // were fired.
            afterActivate(activeTabItem);
        }
    }

    /**
     * Empty hook that subclasses override to react to a new active tab, which may be null.
     */
    protected void afterActivate(T activeTabItem){}

    public void update(int index, String caption) {
        XElement item = findItem(index);
        if (item != null) {
            appearance.updateItem(item, caption);
        }
    }

    protected Element findItem(Element target) {
        // Finds the tab element that contains the target, or the target itself if it is a tab.
        return target.<XElement>cast().findParentElement(appearance.getItemSelector(), -1);
    }

    /**
     * Index-based lookup among the elements that match the appearance's item selector, which stay
     * in the same order as the items list.
     */
    protected XElement findItem(int index) {
        NodeList<Element> items = getElement().select(appearance.getItemSelector());
        return (XElement) items.getItem(index).cast();
    }

    protected XElement getStripWrap() {
        return appearance.getStripWrap(getElement());
    }

    /**
     * Compares elements by identity against the selector matches and returns -1 when the element
     * is not a tab.
     */
    protected int itemIndex(Element item) {
        NodeList<Element> items = getElement().select(appearance.getItemSelector());
        for (int i=0; i < items.getLength(); i++) {
            if (items.getItem(i) == item) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onAfterFirstAttach() {
        super.onAfterFirstAttach();
        // A tab index of 0 makes the bar focusable, and the events are sunk so that onBrowserEvent
        // receives clicks, keys and the mouse wheel.
        getElement().setTabIndex(0);
        getElement().setAttribute("hideFocus", "true");
        sinkEvents(Event.FOCUSEVENTS | Event.ONCLICK | Event.MOUSEEVENTS | Event.ONKEYUP | Event.ONMOUSEWHEEL);
    }

    @Override
    protected void onAttach() {
        super.onAttach();
        getElement().disableTextSelection(true);
        if (activeTabItem == null && autoSelect && items.size() > 0) {
            setActive(activeTabItem, true);
        }
    }

    protected void onClick(Event event) {
        XElement target = event.getEventTarget().cast();
        Element item = findItem(target);
        if (item != null) {
            event.stopPropagation();

            mouseClick = true;

            int itemIndex = itemIndex(item);
            // A click on another tab activates it with events, while a click on the active tab
            // fires the events again without changing state.
            if (itemIndex != indexOf(activeTabItem)) {
                setActive(items.get(itemIndex), true);
            } else if (itemIndex == indexOf(activeTabItem)) {
                BeforeSelectionEvent<T> bse = BeforeSelectionEvent.<T>fire(this, activeTabItem);
                if (bse != null) {
                    // preventable
                    if (bse.isCanceled()) {
                        // The flag is cleared on this early exit as well, so it never stays set
                        // after a cancelled click.
                        mouseClick = false;
                        return;
                    }
                }
                SelectionEvent.fire(this, activeTabItem);
            }

            mouseClick = false;
        }
    }

    public boolean isMouseClick(){
        return mouseClick;
    }

    @Override
    protected void onDetach() {
        getElement().disableTextSelection(false);
        super.onDetach();
    }

    @Override
    protected void onResize(int width, int height) {
        super.onResize(width, height);

        Size frameWidth = getElement().getFrameSize();
        // The frame size is taken off only when the width is fixed, so that the content fits
        // inside borders and padding.
        if (!isAutoWidth()) {
            width -= frameWidth.getWidth();
        }

        getElement().setWidth(width, true);
        hideScroll(width);

        if (activeTabItem != null) {
            // After a resize the active tab is scrolled back into view, and with no active tab
            // only the scroll buttons are refreshed.
            scrollToTab(items.indexOf(activeTabItem), animScroll);
        } else {
            appearance.updateScrollButtons(getElement());
        }
    }

    private void hideScroll(int width) {
        // Scroll buttons and the overflow menu are hidden exactly when all tabs fit within the
        // given width.
        boolean hide = appearance.getStripWrap(getElement()).getScrollWidth() <= width;
        appearance.hideScroll(getElement(), hide);
        if (hide) {
            setContextMenu(null);
        } else {
            // The menu is rebuilt on each overflowing resize, so it lists the current tabs.
            setContextMenu(createMenu());
        }
    }

    private Menu createMenu() {
        AbiMenu menu = new AbiMenu();
        menu.addBeforeShowHandler(e -> {
            for (Widget widget : menu) {
                // Before showing, the entry for the active tab is underlined; menu positions match
                // item positions because entries are added in list order.
                widget.getElement().getStyle().setTextDecoration(menu.getWidgetIndex(widget) == getActiveTabIndex()
                        ? com.google.gwt.dom.client.Style.TextDecoration.UNDERLINE
                        : com.google.gwt.dom.client.Style.TextDecoration.NONE);
            }
        });
        for (T item : items) {
            menu.add(new MenuItem(captionProvider.apply(item)));
        }

        // The menu index of the chosen entry is mapped straight to the item at the same index, and
        // it is activated with events.
        menu.addSelectionHandler(e -> setActive(items.get(menu.getWidgetIndex((Widget) e.getSelectedItem()))));
        return menu;
    }

    private int getNewScrollPosition(boolean scroolToLeft) {
        int scrollArea = getScrollArea();
        int scrollPosition = getScrollPos();
        NodeList<Node> tabs = appearance.getStripWrap(getElement()).getFirstChildElement().getChildNodes();
        // The last two child nodes of the strip are not examined.
        for (int i = 0; i < tabs.getLength() -2; i++){
            XElement element = tabs.getItem(i).cast();
            int left = element.getOffsetsTo(getStripWrap()).getX() + scrollPosition - element.getMargins(Style.Side.LEFT);
            int right = left + element.getOffsetWidth() + element.getMargins(Style.Side.LEFT) + element.getMargins(Style.Side.RIGHT);
            if (scroolToLeft) {
                // Scrolling left returns the left edge of the first tab that is not wholly left of
                // the view, so that tab is brought fully into view.
                if (right >= scrollPosition - element.getMargins(Style.Side.LEFT)) {
                    return left;
                }
            } else {
                // Scrolling right returns the offset that aligns the right edge of the first tab
                // that ends past the visible area; with no such tab the position stays the same.
                if (right > scrollPosition + scrollArea) {
                    return right - scrollArea;
                }
            }
        }
        return scrollPosition;
    }

    private int getScrollArea() {
        // Clamped so that a collapsed wrapper yields 0 rather than a negative width.
        return Math.max(0, appearance.getStripWrap(getElement()).getClientWidth());
    }

    private int getScrollPos() {
        return appearance.getStripWrap(getElement()).getScrollLeft();
    }

    private void onScrollLeft() {
        int pos = getScrollPos();
        int s = getNewScrollPosition(true);
        if (s != pos) {
            scrollTo(s, animScroll);
        }
    }

    private void onScrollRight() {
        int pos = getScrollPos();
        int s = getNewScrollPosition(false);
        if (s != pos){
            scrollTo(s, animScroll);
        }
    }

    private void scrollTo(int pos, boolean animate) {
        XElement stripWrap = getStripWrap();
        if (animate) {
            Fx fx = new Fx();
            fx.addAfterAnimateHandler(new AfterAnimateEvent.AfterAnimateHandler(){
                public void onAfterAnimate(AfterAnimateEvent event) {
                    // With animation, the scroll buttons are refreshed only after the animation
                    // ends, when the scroll position is final.
                    appearance.updateScrollButtons(getElement());
                }

            });

            stripWrap.<FxElement>cast().scrollTo(Style.ScrollDirection.LEFT, pos, true, fx);
        } else {
            stripWrap.setScrollLeft(pos);
            appearance.updateScrollButtons(getElement());
        }
    }

    public T getActiveTabItem() {
        return activeTabItem;
    }

    public int getActiveTabIndex() {
        // Returns -1 when no tab is active.
        return activeTabItem != null ? items.indexOf(activeTabItem) : -1;
    }

    public int getTabsCount() {
        return items.size();
    }

    public T getTabItem(int index) {
        return items.get(index);
    }

    /**
     * Contract for the tab bar's DOM: rendering, insertion, selection styling and lookup of the
     * strip, wrapper and scroll elements inside the root element.
     */
    public interface TabBarAppearance {
        String getItemSelector();

        XElement getScrollLeft(XElement element);

        XElement getScrollRight(XElement element);

        XElement getStrip(XElement element);

        XElement getStripEdge(XElement element);

        XElement getStripWrap(XElement element);

        void hideScroll(XElement element, boolean hide);

        void insert(XElement element, String caption, int index);

        void onDeselect(Element item);

        void onSelect(Element item);

        void render(SafeHtmlBuilder builder);

        void setItemWidth(XElement item, int width);

        void updateItem(XElement item, String caption);

        void updateScrollButtons(XElement element);
    }
}
