/*
 * Adds on-demand loading to a menu: a MenuLoader supplies items asynchronously each time the menu
 * is about to open. The first show request is cancelled, its position is remembered in nextShowAt,
 * and the loader is called. On success, the earlier loaded items are swapped for the new ones and
 * a deferred show repeats the request at the saved position. The loaded and loading flags keep one
 * request in flight, and loaded is reset after each display so the next opening loads again.
 * Loaded items are tagged so they can be removed without touching the menu's fixed items.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.common.collect.Lists;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.util.WidgetUtils;

public class LoadableAbiMenu extends AbiMenu {
    
    /**
     * Data key that marks widgets added by the loader, so removeLoadableItems can tell them apart
     * from fixed items.
     */
    private static final String LOADED_ITEM = "_abiLoadedItem";
    
    /**
     * The element is null for a point-based show, and the re-show uses that to choose between
     * showAt and show.
     */
    private static class NextShowAt {        
        private final int x;
        private final int y;
        private final Style.AnchorAlignment alignment;
        private final Element element;
        
        NextShowAt(int x, int y, Style.AnchorAlignment alignment, Element element){
            this.x = x;
            this.y = y;
            this.alignment = alignment;
            this.element = element;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public Style.AnchorAlignment getAlignment() {
            return alignment;
        }

        public Element getElement() {
            return element;
        }
    }
    
    public interface MenuLoader {
        void loadMenuItems(AsyncCallback<List<Item>> callback);
    }
    
    private boolean loaded = false;    
    private boolean loading = false;    
    private NextShowAt nextShowAt = null;    
    private int insertPosition = 0;
    private boolean checkSeparator = true;
    
    private MenuLoader loader;
    
    private AsyncCallback<List<Item>> defaultCallback = new AsyncCallback<List<Item>>() {
        @Override
        public void onFailure(Throwable caught) {
            // On failure the cancelled show is not repeated, and the next show request starts a
            // new load.
            loaded = false;
            loading = false;
        }

        @Override
        public void onSuccess(List<Item> result) {
            removeLoadableItems();
            addLoadedItems(result, checkSeparator);
            loaded = true;
            loading = false;
            // If the load produced no items at all, the menu is not shown.
            if (nextShowAt!=null && getChildren().size()!=0) {
                Scheduler.get().scheduleDeferred(() -> {
                    if (nextShowAt.getElement() == null) {
                        showAt(nextShowAt.getX(), nextShowAt.getY());
                    }else{
                        show(nextShowAt.getElement(), nextShowAt.getAlignment(), nextShowAt.getX(), nextShowAt.getY());
                    }
                });
            }
        }
    };

    public LoadableAbiMenu(){
        addBeforeShowHandler(event -> {
            // Clears any inline width so a width set for an earlier item list does not carry over.
            getElement().getStyle().clearWidth();
            if (loader != null) {
                if (loaded) {
                    // This is the re-show after a successful load: the flag is reset and the show
                    // goes ahead, so the next opening loads again.
                    loaded = false;
                } else {
                    event.setCancelled(true);            
                    // While a load is running, further show requests are only cancelled and do not
                    // start a second request.
                    if (loading) {
                        return;
                    }
                    loading = true;
                    loader.loadMenuItems(defaultCallback);
                }
            } else {
                // Without a loader, leftover loaded items are dropped, and an empty menu is not
                // shown.
                removeLoadableItems();
                if (getChildren().size()==0) {
                    event.setCancelled(true);
                } else {
                    // для установки корректных размеров окна
                    getElement().repaint();
                }                   
            }
        });
    }
    
    @Override
    protected void onShow() {
        super.onShow(); 
        // Resetting here as well makes sure any display, however it was started, leads to a fresh
        // load next time.
        loaded = false;
    }
    
    @Override
    public void showAt(int x, int y) {
        // The position is remembered only for the request that starts a load, so calls made during
        // loading do not replace it.
        if (!loaded && !loading) {
            nextShowAt = new NextShowAt(x, y, null, null);
        }
        super.showAt(x, y);
    }
    
    @Override
    public void show(Element elem, Style.AnchorAlignment alignment, int offsetX, int offsetY) {
        if (!loaded && !loading) {
            nextShowAt = new NextShowAt(offsetX, offsetY, alignment, elem);
        }
        super.show(elem, alignment, offsetX, offsetY);
    }

    public MenuLoader getLoader() {
        return loader;
    }

    public void setLoader(MenuLoader loader) {
        this.loader = loader;
    }

    private void addLoadedItems(List<Item> items, boolean checkSeparator) {
        if (items != null && !items.isEmpty()) {
            // A position beyond the current widget count falls back to 0.
            int checkedInsertPosition = insertPosition<=getWidgetCount() ? insertPosition : 0;
            // A separator is added only when the last loaded item is not already one, so the
            // loaded block ends with exactly one separator before the following items.
            if (checkSeparator && !isSeparator(items.get(items.size()-1))) {
                Item item = new SeparatorMenuItem();
                WidgetUtils.setData(item, LOADED_ITEM, "true");
                insert(item, checkedInsertPosition);
            }
            // Inserting in reverse at one index leaves the items in their original order; with
            // position 0 and items A, B, the menu becomes A, B, separator, then the existing
            // items.
            for (int i = items.size() - 1; i >= 0; i--) {
                Item item = items.get(i);
                WidgetUtils.setData(item, LOADED_ITEM, "true");
                insert(item, checkedInsertPosition);
            }
        }
    }
    
    private boolean isSeparator(Item item) {
        return item instanceof SeparatorMenuItem;
    }
    
    private void removeLoadableItems(){
        // The child list is copied first because removing widgets while iterating the live
        // children would skip entries.
        for (Widget child:Lists.newArrayList(getChildren())) {
            if (WidgetUtils.getData(child, LOADED_ITEM)!=null){
                remove(child);
            }
        }
    }

    public int getInsertPosition() {
        return insertPosition;
    }

    public void setInsertPosition(int insertPosition) {
        this.insertPosition = insertPosition;
    }
    
    public boolean isCheckSeparator() {
        return checkSeparator;
    }

    public void setCheckSeparator(boolean checkSeparator) {
        this.checkSeparator = checkSeparator;
    }
    
}
