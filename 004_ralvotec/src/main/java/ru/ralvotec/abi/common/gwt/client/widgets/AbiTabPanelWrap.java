/*
 * Wraps a GXT TabPanel so that each content widget sits inside its own placeholder
 * VerticalLayoutContainer, and the tab panel holds only the placeholders. fakeComponents maps each
 * content widget to its placeholder. fifo orders the attached content widgets from least to most
 * recently shown. When keepTabs is positive and a widget not currently attached is shown, it goes
 * back into its placeholder, and once the count passes keepTabs the oldest one is detached, while
 * its tab stays in the strip. Before-selection events from the inner panel are fired again on this
 * wrapper with the content widget in place of the placeholder, and cancelling them cancels the tab
 * switch.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.common.base.Objects;
import com.google.gwt.event.logical.shared.BeforeSelectionEvent;
import com.google.gwt.event.logical.shared.BeforeSelectionHandler;
import com.google.gwt.event.logical.shared.HasBeforeSelectionHandlers;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.TabPanel;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.BeforeShowEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbiTabPanelWrap implements IsWidget, HasBeforeSelectionHandlers<Widget>, BeforeSelectionHandler<Widget> {
    /**
     * Zero or below means no limit: addToFifo then never detaches anything.
     */
    private int keepTabs = 0;
    /**
     * Maps each content widget to its placeholder tab; an entry stays while the tab exists, even
     * after its content widget has been detached.
     */
    private final HashMap<Widget, VerticalLayoutContainer> fakeComponents;
    /**
     * Holds the content widgets currently inside their placeholders, the oldest shown first and
     * the most recently shown last.
     */
    private final List<Widget> fifo;
    private final TabPanel tabPanel;

    /**
     * Created lazily by ensureHandlers when the first handler is added, so it stays null until
     * then.
     */
    private HandlerManager handlerManager;
    /**
     * The wrapper's single registration on the inner TabPanel, dropped once the last outside
     * handler is removed.
     */
    private HandlerRegistration tabPanelRegistration;


    public AbiTabPanelWrap() {
        this(0);
    }

    public AbiTabPanelWrap(int keepTabs) {
        // The constructors without an appearance use AbiTabPanel; the appearance constructors use
        // a bare TabPanel instead.
        tabPanel = new AbiTabPanel();
        this.keepTabs = keepTabs;
        fakeComponents = new HashMap<>();
        fifo = new ArrayList<>();
    }

    /**
     * Creates a tab panel with the provided appearance.
     * 
     * @param appearance
     *            the appearance
     */
    public AbiTabPanelWrap(TabPanel.TabPanelAppearance appearance) {
        this(appearance, 0);
    }


    /**
     * Creates a tab panel with the provided appearance.
     * 
     * @param appearance
     *            the appearance
     */
    public AbiTabPanelWrap(TabPanel.TabPanelAppearance appearance, int keepTabs) {
        
        tabPanel = new TabPanel(appearance) {};
        this.keepTabs = keepTabs;
        fakeComponents = new HashMap<>();
        fifo = new ArrayList<>();
    }

    private void addToFifo(final Widget item) {
        // An attached widget is only moved to the end as the most recently shown; it is not
        // reattached and nothing is evicted.
        if (fifo.contains(item)){
            //уже добавляли, это зы переинициализация или переключение с вкладки на вклалдку 
            fifo.remove(item);
            fifo.add(item);
            return;
        }
            
        fifo.add(item);
        // Needs the placeholder in fakeComponents already, which is why insert puts it there
        // before calling this method.
        fakeComponents.get(item).add(item, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
        if (keepTabs > 0) {
            // Example with keepTabs 2: inserting A, B and C gives [A, B, C], so A is detached and
            // fifo becomes [B, C]; selecting A's tab reattaches A and detaches B, leaving [C, A].
            // Only one widget is removed per call, so after keepTabs is lowered the list shrinks
            // by at most one for each new attachment.
            if (fifo.size() > keepTabs) {
                Widget removedItem = fifo.remove(0);
                fakeComponents.get(removedItem).remove(removedItem);
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.sencha.gxt.widget.core.client.TabPanel#add(com.google.gwt.user.client.ui.Widget, java.lang.String)
     */
    public void add(Widget widget, String text) {
        // Appends after the last tab and, through insert, makes the new tab active.
        insert(widget, tabPanel.getWidgetCount(), new AbiTabItemConfig(text));
    }

    /* (non-Javadoc)
     * @see com.google.gwt.user.client.ui.IsWidget#asWidget()
     */
    @Override
    public Widget asWidget() {
        return tabPanel;
    }

    /* (non-Javadoc)
     * @see com.sencha.gxt.widget.core.client.TabPanel#getActiveWidget()
     */
    public Widget getActiveWidget() {
        Widget widget = tabPanel.getActiveWidget();
        if (widget == null) 
            return null;
        
        // Searches the map for the entry whose placeholder is the active tab, which takes time
        // linear in the number of tabs; returns null if none matches.
        for(Map.Entry<Widget, VerticalLayoutContainer> e: fakeComponents.entrySet())
            if(Objects.equal(e.getValue(), widget))
                return e.getKey();

        return null;
    }
    
    public Widget getNativeWidget(Widget fakeWidget) {
        // Reverse lookup by identity; onBeforeSelection uses it to turn inner-panel event items
        // back into content widgets. Returns null for an unknown placeholder.
        for(Map.Entry<Widget, VerticalLayoutContainer> e: fakeComponents.entrySet())
            if(e.getValue() == fakeWidget)
                return e.getKey();
            
        return null;
    }

    /* (non-Javadoc)
     * @see com.sencha.gxt.widget.core.client.TabPanel#insert(com.google.gwt.user.client.ui.Widget, int, com.sencha.gxt.widget.core.client.TabItemConfig)
     */
    public void insert(final Widget widget, int index, AbiTabItemConfig config) {
        VerticalLayoutContainer vLayoutContainer = new VerticalLayoutContainer();
        // Each time the placeholder is about to be shown, its content widget is reattached if it
        // had been evicted, and it becomes the most recently shown.
        vLayoutContainer.addBeforeShowHandler(new BeforeShowEvent.BeforeShowHandler() {
            @Override
            public void onBeforeShow(final BeforeShowEvent event) {
                addToFifo(widget);
            }
        });
        fakeComponents.put(widget, vLayoutContainer);
        // Attaches the widget at once, so a newly inserted tab counts against keepTabs and can
        // evict the oldest widget.
        addToFifo(widget);
        tabPanel.insert(vLayoutContainer, index, config);
        // Activating the new tab shows its placeholder; the before-show handler then only moves
        // the already attached widget to the end of fifo.
        tabPanel.setActiveWidget(fakeComponents.get(widget));
    }

    /* (non-Javadoc)
     * @see com.sencha.gxt.widget.core.client.TabPanel#remove(com.google.gwt.user.client.ui.Widget)
     */
    public boolean remove(Widget child) {
        // Drops the widget from the eviction order and from the map, then removes its placeholder
        // tab; the result comes from the inner panel.
        fifo.remove(child);
        return tabPanel.remove(fakeComponents.remove(child));
    }

    /* (non-Javadoc)
     * @see com.sencha.gxt.widget.core.client.TabPanel#setActiveWidget(com.google.gwt.user.client.ui.Widget, boolean)
     */
    public void setActiveWidget(Widget item, boolean fireEvents) {
        // Content widgets are translated to their placeholders, because the inner panel knows only
        // the placeholders.
        tabPanel.setActiveWidget(fakeComponents.get(item), fireEvents);
    }

    public void setActiveWidget(Widget item) {
        // Same as the two-argument form with events fired.
        tabPanel.setActiveWidget(fakeComponents.get(item), true);
    }

    /**
     * Количество одновременно отображаемых форм на вкладках. 
     * @return
     */
    public int getKeepTabs() {
        return keepTabs;
    }

    /**
     * Количество одновременно отображаемых форм на вкладках. 
     * @param keepTabs
     */
    public void setKeepTabs(int keepTabs) {
        // A new limit takes effect only on the next attachment; widgets already attached are not
        // detached right away.
        this.keepTabs = keepTabs;
    }

    public boolean getBodyBorder() {
        return tabPanel.getBodyBorder();
    }

    public void setBorders(boolean show) {
        tabPanel.setBorders(show);
    }

    public void setBodyBorder(boolean bodyBorder) {
        tabPanel.setBodyBorder(bodyBorder);
    }

    public void fireEvent(GwtEvent<?> event) {
        // Until a handler has been added there is no manager, and the event is dropped.
        if (handlerManager != null) {
            handlerManager.fireEvent(event);
        }
    }

    @Override
    public HandlerRegistration addBeforeSelectionHandler(BeforeSelectionHandler<Widget> handler) {
        // This wrapper is registered on the TabPanel only once, so each native selection fires
        // the wrapped event once.
        final HandlerRegistration registration = addHandler(handler, BeforeSelectionEvent.getType());
        if (tabPanelRegistration == null) {
            tabPanelRegistration = tabPanel.addBeforeSelectionHandler(this);
        }
        // Removing a handler through this registration also drops the inner panel subscription
        // when it was the last before-selection handler.
        return new HandlerRegistration() {
            @Override
            public void removeHandler() {
                registration.removeHandler();
                releaseTabPanelRegistration();
            }
        };
    }

    private void releaseTabPanelRegistration() {
        // handlerManager is not null here, because a tabPanelRegistration exists only after
        // addHandler has created the manager.
        if (tabPanelRegistration != null && handlerManager.getHandlerCount(BeforeSelectionEvent.getType()) == 0) {
            tabPanelRegistration.removeHandler();
            tabPanelRegistration = null;
        }
    }

    HandlerManager ensureHandlers() {
        // Creates the manager on first use through createHandlerManager, so subclasses can supply
        // their own.
        return handlerManager == null ? (handlerManager = createHandlerManager()) : handlerManager;
    }

    protected HandlerManager createHandlerManager() {
        return new HandlerManager(this) {
            @Override
            public <H extends EventHandler> void removeHandler(GwtEvent.Type<H> type, H handler) {
                // The last removed handler takes the TabPanel registration with it.
                super.removeHandler(type, handler);
                releaseTabPanelRegistration();
            }
        };
    }

    protected final <H extends EventHandler> HandlerRegistration addHandler(final H handler, GwtEvent.Type<H> type) {
        return ensureHandlers().addHandler(type, handler);
    }

    @Override
    public void onBeforeSelection(BeforeSelectionEvent<Widget> event) {
        //Wrap the original event
        BeforeSelectionEvent<Widget> wrapped = BeforeSelectionEvent.fire(this, getNativeWidget(event.getItem()));
        if (wrapped != null && wrapped.isCanceled()) {
            // A cancel from any wrapper handler cancels the native event, so the inner panel keeps
            // its current tab.
            event.cancel();
        }
    }
}
