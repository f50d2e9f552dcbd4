/*
 * Overlays a text field on one grid column header so the user can type a search term; each delayed
 * validation of that field fires FastSearchEvent with the column's config, the value and whether
 * it changed. initPlugin binds an "attach" action (Ctrl+Shift+F, also reachable through
 * getMenuItem) and a "detach" action (Esc) to the grid's keyboard events. attachSearchField picks
 * the column, hides its head, places the field over it and starts an event preview.
 * detachSearchField undoes each step. The steps share activated, ignoreNextBlur, lastSearchValue
 * and colByMenu, and focus and blur handling depends on the order in which the browser fires those
 * events.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid;

import com.google.common.base.Strings;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.BaseEventPreview;
import com.sencha.gxt.widget.core.client.ComponentHelper;
import com.sencha.gxt.widget.core.client.ComponentPlugin;
import com.sencha.gxt.widget.core.client.form.TextField;
import com.sencha.gxt.widget.core.client.grid.CellSelectionModel;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnHeader;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.menu.MenuItem;
import com.sencha.gxt.widget.core.client.selection.CellSelection;

import java.util.Objects;

import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.ui.actions.MenuItemAdapter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.FastSearchEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.FastSearchStateChangedEvent;

/**
 * Поле быстрого поиска по колонке в заголовке грида; сам поиск выполняется обработчиками FastSearchEvent
 */
public class FastSearchGridPlugin implements ComponentPlugin<Grid<?>> {

    private Grid<?> grid;
    private ColumnModel<?> columnModel;
    private ColumnHeader<?> header;
    private TextField searchField;
    private HandlerRegistration focusHandlerRegistration;
    private ColumnHeader.Head head;
    private ColumnConfig<?, ?> columnConfig;
    private boolean activated = false;
    private String lastSearchValue = null;
    private boolean ignoreNextBlur;
    private ActionsList actions;
    private BaseEventPreview eventPreview;

    private MenuItem menuItem;
    private int colByMenu = -1;

    /**
     * Creates the menu item on first use and binds it to the attach action. It also remembers col,
     * so that attachSearchField searches that column instead of the selected cell. Returns null
     * until initPlugin has received a grid.
     */
    public MenuItem getMenuItem(int col) {
        if (grid != null) {
            if (menuItem == null) {
                actions.get("attach").bind(new MenuItemAdapter(menuItem = new MenuItem()));
            }
            colByMenu = col;
            return menuItem;
        }
        return null;
    }

    @Override
    public void initPlugin(Grid<?> gridComponent) {
        // Re-initialising first unbinds the previous grid: it removes its focus handler, drops the
        // menu item and clears the actions.
        if (grid != null) {
            columnModel = null;
            grid = null;
            focusHandlerRegistration.removeHandler();
            menuItem = null;
            actions.clear();
        }
        if (gridComponent != null) {
            grid = gridComponent;
            columnModel = grid.getColumnModel();
            actions = ActionsBuilder.create()
                    .action("attach", (Runnable) this::attachSearchField)
                    .hotkey("Ctrl+Shift+F")
                    .hint("\u041f\u043e\u0438\u0441\u043a \u043f\u043e \u043a\u043e\u043b\u043e\u043d\u043a\u0435")
                    .action("detach", (Runnable) this::detachSearchField)
                    .hotkey("Esc")
                    .buildActionsList();
            // Hotkeys are handled only for key events on the grid widget.
            actions.setKeyboardEventsTargets(new Widget[]{grid});
            // A grid focus arms ignoreNextBlur, so the blur that comes just before it, when focus
            // moves from the field back to the grid, does not close the search.
            focusHandlerRegistration = grid.addFocusHandler(e -> {
                ignoreNextBlur = true;
                if (activated) {
                    // в режиме поиска все фокусные нажатия на гриде будут перенаправляться на поле поиска
                    Scheduler.get().scheduleDeferred(searchField::focus);
                }
            });
        }
    }

    /**
     * Only a CellSelectionModel exposes a column. Any other model, or no selected cell, gives -1,
     * and attachSearchField then does nothing.
     */
    protected int getSelectedCol() {
        if (grid.getSelectionModel() instanceof CellSelectionModel) {
            final CellSelection<?> selectedCell = ((CellSelectionModel) grid.getSelectionModel()).getSelectCell();
            if (selectedCell != null) {
                return selectedCell.getCell();
            }
        }
        return -1;
    }


    /**
     * Called by the event preview for each native event while the search is open. A mouse down,
     * key press, scroll or wheel whose target lies outside the field closes the search. Every
     * other event type falls through the switch untouched.
     */
    protected void onPreviewEvent(Event.NativePreviewEvent pe) {
        int type = pe.getTypeInt();
        XElement target = pe.getNativeEvent().getEventTarget().cast();

        switch (type) {
            case Event.ONMOUSEDOWN:
            case Event.ONKEYPRESS:
            case Event.ONSCROLL:
            case Event.ONMOUSEWHEEL:
                if (!searchField.getElement().isOrHasChild(target)) {
                    // событие вне поля поиска, закрываем поиск
                    ignoreNextBlur = false;
                    detachSearchField();
                    return;
                }
        }
    }

    private void attachSearchField() {
        // The state event is fired before the checks, so listeners get true even when the method
        // returns early below.
        grid.fireEvent(new FastSearchStateChangedEvent(true));
        // A column chosen through the menu takes priority over the selected cell;
        // detachSearchField resets it to -1.
        int col = colByMenu != -1 ? colByMenu : getSelectedCol();
        // No column, or a search already open, leaves everything as it is, so the field is never
        // overlaid twice.
        if (col == -1 || activated) {
            return;
        }
        activated = true;

        header = grid.getView().getHeader();
        head = header.getHead(col);
        final XElement headElement = head.getElement();
        columnConfig = columnModel.getColumn(col);

        // hide the head
        headElement.getStyle().setVisibility(Style.Visibility.HIDDEN);

        // This call must come before eventPreview.add(), because getSearchField is where the
        // preview is created.
        TextField textField = getSearchField();

        eventPreview.add();

        header.getElement().appendChild(textField.getElement());

        // Giving the field a logical parent and attaching it runs the widget attach lifecycle, so
        // its key and blur handlers work inside the header.
        ComponentHelper.setParent(header, textField);
        ComponentHelper.doAttach(textField);

        textField.setPixelSize(headElement.getOffsetWidth(), headElement.getOffsetHeight());

        // position the input over the existing headElement for this column
        textField.getElement().<XElement>cast().makePositionable(true);
        // One level above the z-index of the head's container, so the field is drawn over the
        // hidden head.
        textField.getElement().setZIndex(headElement.getParentElement().<XElement>cast().getZIndex() + 1);

        // set bounds
        int left = headElement.getParentElement().getOffsetLeft() - headElement.getParentElement().getScrollLeft();
        int top = headElement.getParentElement().getOffsetTop();
        textField.getElement().<XElement>cast().setLeftTop(left, top);

        textField.setVisible(true);

        textField.clear(); // reset the previous search value
        // Focus is deferred until the attach and positioning above have taken effect.
        Scheduler.get().scheduleDeferred(textField::focus);
    }

    private void detachSearchField() {
        grid.fireEvent(new FastSearchStateChangedEvent(false));
        // If the field was never created or is already detached, only the state event is fired.
        if (searchField == null || !searchField.isAttached()) {
            return;
        }
        eventPreview.remove();
        // activated is cleared before grid.focus() below. Otherwise the grid focus handler would
        // schedule focus straight back to the field.
        activated = false;
        searchField.setVisible(false);
        ComponentHelper.setParent(null, searchField);
        ComponentHelper.doDetach(searchField);
        // Shows the head that attachSearchField hid.
        head.getElement().getStyle().setVisibility(Style.Visibility.VISIBLE);
        grid.focus();
        colByMenu = -1;
    }

    private TextField getSearchField() {
        if (searchField == null) {
            searchField = new TextField() {

                @Override
                public void clear() {
                    super.clear();
                    lastSearchValue = null;
                }

                // Closes the search on blur unless the blur was caused by the grid taking focus. The
                // grid's focus handler runs just after this blur, so the check waits for it.
                protected void onBlur(Event event) {
                    if (!isEnabled()) {
                        return;
                    }
                    ignoreNextBlur = false;
                    // dont allow to blur
                    event.stopPropagation();
                    event.preventDefault();
                    Scheduler.get().scheduleDeferred(() -> {
                        if (!ignoreNextBlur) {
                            detachSearchField();
                        }
                    });
                }

                @Override
                protected void onKeyDown(Event event) {
                    super.onKeyDown(event);
                    int key = event.getKeyCode();

                    // Enter restarts the validation timer, so the search runs even if no further
                    // key is typed. Stopping the event keeps the grid from handling the Enter.
                    if (key == KeyCodes.KEY_ENTER) {
                        event.preventDefault();
                        event.stopPropagation();
                        validationTask.delay(getValidationDelay());
                    }
                }

                @Override
                protected void onKeyUp(Event event) {
                    // Escape goes through the blur path with the flag cleared. Since no grid focus
                    // re-arms it, the deferred check then closes the search.
                    if (event.getKeyCode() == KeyCodes.KEY_ESCAPE) {
                        ignoreNextBlur = false;
                        onBlur(event);
                    } else {
                        super.onKeyUp(event);
                    }
                }

                @Override
                protected boolean validateValue(String value) {
                    boolean result = super.validateValue(value);
                    // null and "" both count as empty, and an event is fired unless both the new
                    // and the last value are empty. Example: last "ab", new "" fires ("", changed
                    // = true) and stores "". A second validation of "" then fires nothing.
                    if (!Strings.isNullOrEmpty(value) || !Strings.isNullOrEmpty(lastSearchValue)) {
                        grid.fireEvent(new FastSearchEvent(columnConfig, value, !Objects.equals(value, lastSearchValue)));
                        lastSearchValue = value;
                    }
                    return result;
                }
            };
            // Searching is driven by auto-validation 250 ms after input, not by blur.
            searchField.setValidateOnBlur(false);
            searchField.setAutoValidate(true);
            searchField.setBorders(false);
            searchField.setValidationDelay(250);


            // Sends each previewed native event through onPreviewEvent and then keeps the default
            // preview handling.
            eventPreview = new BaseEventPreview() {
                @Override
                protected boolean onPreview(Event.NativePreviewEvent pe) {
                    onPreviewEvent(pe);
                    return super.onPreview(pe);
                }
            };

            // The field's own element is put on the preview's ignore list and auto-hide is turned
            // off. Closing on outside events is left to onPreviewEvent.
            eventPreview.getIgnoreList().add(searchField.getElement());
            eventPreview.setAutoHide(false);
        }
        return searchField;
    }

}
