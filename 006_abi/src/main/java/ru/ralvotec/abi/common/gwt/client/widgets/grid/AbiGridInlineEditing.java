/*
 * Extends GXT inline grid editing so that a printable key or Backspace pressed on a cell chosen
 * through a CellSelectionModel opens that cell's editor and types the key into it. Editors
 * implementing SupportsExternalContext get a GridCellContext with the row, column, grid and model
 * while they are open, and it is set back to null when editing completes. In a TreeGrid, the
 * editor of the tree column is moved right past the tree images. Clicks on state-box elements do
 * not reach the base editing handlers, and Esc and Tab are consumed when an edit was open.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.KeyNav;
import com.sencha.gxt.widget.core.client.cell.HandlerManagerContext;
import com.sencha.gxt.widget.core.client.form.Field;
import com.sencha.gxt.widget.core.client.form.IsField;
import com.sencha.gxt.widget.core.client.form.ValueBaseField;
import com.sencha.gxt.widget.core.client.grid.CellSelectionModel;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridSelectionModel;
import com.sencha.gxt.widget.core.client.grid.editing.ClicksToEdit;
import com.sencha.gxt.widget.core.client.grid.editing.GridInlineEditing;
import com.sencha.gxt.widget.core.client.selection.CellSelection;
import com.sencha.gxt.widget.core.client.treegrid.TreeGrid;

import elemental2.core.JsString;
import elemental2.dom.KeyboardEvent;
import elemental2.dom.KeyboardEventInit;

import java.util.Objects;

import jsinterop.base.Js;

import ru.ralvotec.abi.common.gwt.client.util.WidgetUtils;
import ru.ralvotec.abi.common.gwt.client.widgets.StateBoxCell;
import ru.ralvotec.abi.common.gwt.client.widgets.plugins.MaskedInput;

public class AbiGridInlineEditing<M> extends GridInlineEditing<M> {
  /**
   * Handles only key presses: it starts editing when the flag is on, no cell is active and
   * isKeyAllowedToStartEditing accepts the key; otherwise it does nothing with the press.
   */
  protected class AbiGridEditingKeyNav extends GridEditingKeyNav {
    protected AbiGridEditingKeyNav() {
      super();
    }

    @SuppressWarnings("javadoc")
    @Override
    public void onKeyPress(NativeEvent evt) {
      if (startEditingByKeyboardEventsEnabled && (activeCell == null) && isKeyAllowedToStartEditing(evt)) {
        startEditingByKeyPress(evt);
        return;
      }
    }
  }

  /**
   * Read by AbiGridEditingKeyNav on every key press; true by default, so typing starts editing
   * unless it is switched off.
   */
  private boolean startEditingByKeyboardEventsEnabled = true;

  /**
   * Refreshed in setEditableGrid and null for grids that are not a TreeGrid; doStartEditing
   * compares it by identity with the edited column.
   */
  private ColumnConfig<M, ?> treeColumn;
  /**
   * Supplies the state-box class name that onClick and onMouseUp test the event target against.
   */
  private final StateBoxCell.StateBoxAppearance stateBoxAppearance;

  public AbiGridInlineEditing(Grid<M> editableGrid) {
    super(editableGrid);
    stateBoxAppearance = GWT.create(StateBoxCell.StateBoxAppearance.class);
    // Mouse editing needs a double click; a single click on a CellSelectionModel grid can still
    // start editing by typing.
    setClicksToEdit(ClicksToEdit.TWO);
  }

  public AbiGridInlineEditing(CompositeGrid<M> compositeGrid) {
    this(compositeGrid.getGrid());
  }

  @Override
  public void setEditableGrid(Grid<M> editableGrid){
    super.setEditableGrid(editableGrid);
    // Recomputed on every grid change so a tree column from an earlier grid is never kept.
    if (editableGrid instanceof TreeGrid){
      TreeGrid<M> treeGrid = (TreeGrid<M>) editableGrid;
      treeColumn = treeGrid.getTreeColumn();
    } else {
      treeColumn = null;
    }
  }

  public boolean isStartEditingByKeyboardEventsEnabled() {
    return startEditingByKeyboardEventsEnabled;
  }

  public void setStartEditingByKeyboardEventsEnabled(boolean startEditingByKeyboardEventsEnabled) {
    this.startEditingByKeyboardEventsEnabled = startEditingByKeyboardEventsEnabled;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  protected <N, O> void doStartEditing(Grid.GridCell cell) {
    ColumnConfig<M, N> c = columnModel.getColumn(cell.getCol());
    Field<O> field = (Field<O>) getEditor(c);

    // The context is set before super.doStartEditing runs, so the editor already holds it when the
    // base class starts the edit.
    if (field instanceof SupportsExternalContext) {
      Grid<M> grid = getEditableGrid();
      // The key comes from the field's default cell context; the handler manager is passed on only
      // when that context is a HandlerManagerContext, otherwise it stays null.
      Cell.Context defaultContext = WidgetUtils.createCellComponentContext(field);

      Object key = defaultContext.getKey();

      M model = getEditableGrid().getStore().get(cell.getRow());

      HandlerManager handlerManager = null;
      if (defaultContext instanceof HandlerManagerContext) {
        handlerManager = ((HandlerManagerContext) defaultContext).getHandlerManager();
      }

      GridCellContext<M> context = new GridCellContext<M>(cell.getRow(), cell.getCol(), key, grid, model, handlerManager);

      SupportsExternalContext supportsExternalContext = (SupportsExternalContext) field;
      supportsExternalContext.setExternalContext(context);
    }

    super.doStartEditing(cell);

    // shift the editor of the tree column right past the tree images
    if ((field != null) && field.isVisible() && (c == treeColumn)) {
      XElement cellElement = getEditableGrid().getView().getCell(cell.getRow(), cell.getCol()).cast();
      NodeList<Element> imgs = cellElement.select("img");
      int indent = 0;
      for (int i = 0; i < imgs.getLength(); i++) {
        indent += imgs.getItem(i).cast().<XElement>cast().getWidth(false);
      }
      field.getElement().setLeft(field.getElement().getLeft() + indent);
      field.setWidth(field.getElement().getWidth(false) - indent);
      cellElement.getFirstChildElement().getStyle().setVisibility(Style.Visibility.VISIBLE);
    }
  }

  @Override
  protected <N, O> void doCompleteEditing() {
    // Forces the base class's private focusOnComplete flag to true before each completion.
    setFocusOnComplete(true);
    super.doCompleteEditing();

    // With no active cell after completion, no column can be looked up, so no context is cleared.
    if (activeCell == null) {
      return;
    }

    ColumnConfig<M, N> c = columnModel.getColumn(activeCell.getCol());
    IsField<N> editor = getEditor(c);

    if (editor instanceof SupportsExternalContext) {
      SupportsExternalContext supportsExternalContext = (SupportsExternalContext) editor;
      supportsExternalContext.setExternalContext(null);
    }
  }

  /**
   * Writes the private GXT field directly through JSNI, so it depends on that field keeping this
   * exact name.
   */
  private native void setFocusOnComplete(boolean focus) /*-{
    this.@com.sencha.gxt.widget.core.client.grid.editing.GridInlineEditing::focusOnComplete = focus;
  }-*/;

  @Override
  protected void onMouseDown(final MouseDownEvent event) {
    super.onMouseDown(event);
    // Runs after the base handler, so activeEdit is always false once a mouse-down has been
    // handled.
    activeEdit = false;
  }

  @Override
  protected void onClick(ClickEvent event) {
    EventTarget eventTarget = event.getNativeEvent().getEventTarget();
    // Targets carrying the state-box class return early and never reach the base click handling.
    if (Element.is(eventTarget) && eventTarget.<XElement>cast().hasClassName(stateBoxAppearance.styles().stateBox())){
      return;
    }
    super.onClick(event);
  }

  @Override
  protected void onMouseUp(MouseUpEvent event) {
    EventTarget eventTarget = event.getNativeEvent().getEventTarget();
    if (Element.is(eventTarget) && eventTarget.<XElement>cast().hasClassName(stateBoxAppearance.styles().stateBox())){
      return;
    }
    super.onMouseUp(event);
  }

  @Override
  protected void onEsc(NativeEvent evt) {
    // activeCell is read before super runs, which may end the edit; the event is consumed only if
    // an editor was open when Esc was pressed.
    boolean cancelEvent = activeCell != null;
    super.onEsc(evt);
    if (cancelEvent){
      evt.stopPropagation();
      evt.preventDefault();
    }
  }

  @Override
  protected void onTab(NativeEvent evt) {
    // Same pattern as onEsc: Tab is consumed only when an edit was active before the base handler
    // ran.
    boolean cancelEvent = activeCell != null;
    super.onTab(evt);
    if (cancelEvent){
      evt.stopPropagation();
      evt.preventDefault();
    }
  }

  /**
   * Created lazily once and reused, so the base class's key handling is replaced by
   * AbiGridEditingKeyNav.
   */
  protected KeyNav ensureInternalKeyNav() {
    if (keyNav == null) {
      keyNav = new AbiGridEditingKeyNav();
    }
    return keyNav;
  }

  @SuppressWarnings("unchecked")
  protected Grid.GridCell getSelectedCell() {
    GridSelectionModel<M> sm = getEditableGrid().getSelectionModel();
    // Only a CellSelectionModel has a selected cell; any other model yields null, and key-started
    // editing then does nothing.
    if (sm instanceof CellSelectionModel) {
      CellSelection<M> cell = ((CellSelectionModel<M>) sm).getSelectCell();
      return (cell != null ? new Grid.GridCell(cell.getRow(), cell.getCell()) : null);
    }
    return null;
  }

  protected void startEditingByKeyPress(NativeEvent evt) {
    // startEditing may leave no editor open; typeKeyIntoEditor checks activeCell itself before
    // typing.
    Grid.GridCell cell = getSelectedCell();
    if (cell != null) {
      startEditing(cell);
    }
    typeKeyIntoEditor(cell, evt);
  }

  /** Types the key that started editing the cell into its editor, if one is open. */
  protected void typeKeyIntoEditor(Grid.GridCell cell, NativeEvent evt) {
    if (cell != null) {
      Field<?> field = (Field<?>) getEditor(columnModel.getColumn(cell.getCol()));
      // With no editor opened the key is not replayed: the replayed keydown would start this again.
      if (activeCell != null && field instanceof ValueBaseField) {
        // Deferred until the current browser event has been handled, which is after startEditing
        // has returned.
        Scheduler.get().scheduleDeferred(() -> {
          @SuppressWarnings("unchecked")
          ValueBaseField<Object> valueBaseField = (ValueBaseField<Object>) field;

          KeyboardEvent srcEvent = Js.uncheckedCast(evt);
          String insertion = srcEvent.key;
          // Keys whose name is longer than one character, such as "Enter", and Backspace insert
          // nothing, so Backspace only removes the selected text.
          if ((insertion.length() != 1) || (evt.getKeyCode() == KeyCodes.KEY_BACKSPACE)) {
            insertion = "";
          }
          String fieldText = valueBaseField.getText();
          String changedText;
          int newCursorPos;

          int selectionLength = valueBaseField.getSelectionLength();
          // Empty or fully selected text is replaced outright; e.g. "abc" fully selected with key
          // "z" gives "z" with cursor 1, and Backspace gives "" with cursor 0.
          if (Strings.isNullOrEmpty(fieldText) || (fieldText.length() == selectionLength)) {
            changedText = insertion;
            newCursorPos = Math.min(1, changedText.length());
          } else {
            int cursorPos = valueBaseField.getCursorPos();

            // Otherwise the selection at the cursor is replaced; e.g. text "abcd", cursor 1,
            // selection 2, key "x" gives "axd" with the cursor placed after the "x", at 2.
            changedText = fieldText.substring(0, cursorPos) + insertion
                + fieldText.substring(cursorPos + selectionLength, fieldText.length());
            newCursorPos = Math.min(cursorPos + insertion.length(), changedText.length());
          }
          // The text is written only when it changes and no MaskedInput is installed on the field;
          // otherwise only the replayed key events reach it.
          if (!Objects.equals(changedText, fieldText)
              && MaskedInput.getIfInstalledFor(valueBaseField) == null) {
            valueBaseField.setText(changedText);
          }

          // replay the key events on the editor's input element
          InputElement inputElement = valueBaseField.getCell().getInputElement(valueBaseField.getElement());
          // Replays keydown, then keypress using the character code of the key's first character,
          // then keyup, each built from the original event's flags.
          inputElement.dispatchEvent(Js.<NativeEvent>uncheckedCast(new KeyboardEvent("keydown", (KeyboardEventInit) Js.uncheckedCast(evt))));
          inputElement.dispatchEvent(Document.get().createKeyPressEvent(evt.getCtrlKey(), evt.getAltKey(), evt.getShiftKey(),
                  evt.getMetaKey(),
                  new JsString(srcEvent.key).charCodeAt()));
          inputElement.dispatchEvent(Js.<NativeEvent>uncheckedCast(new KeyboardEvent("keyup", (KeyboardEventInit) Js.uncheckedCast(evt))));

          // A second deferral moves the cursor only after the replayed events have been handled.
          Scheduler.get().scheduleDeferred(() -> valueBaseField.setCursorPos(newCursorPos));
        });
      }
    }
  }

  /**
   * Combinations with Alt, Ctrl or Meta never start editing. Otherwise key code 8 (Backspace) is
   * accepted, as is any key whose name is a single character, e.g. "a" or "5", but not
   * "ArrowLeft".
   */
  private boolean isKeyAllowedToStartEditing(NativeEvent evt) {
    if (!evt.getAltKey() && !evt.getCtrlKey() && !evt.getMetaKey()) {
      int code = evt.getKeyCode();

      if (code == 8) { //BACKSPACE
        return true;
      }

      String key = Js.<KeyboardEvent>uncheckedCast(evt).key;
      if ((key != null) && (key.length() == 1)) {
        return true;
      }
    }
    return false;
  }

}
