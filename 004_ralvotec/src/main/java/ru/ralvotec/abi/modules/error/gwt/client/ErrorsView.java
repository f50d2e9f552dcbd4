/*
 * Lists the stored errors in a grid inside the notification popup. A toolbar clears them, marks
 * them all read and toggles immediate display, and a property grid below shows the context map of
 * the selected error. The grid is filled from ErrorsStorage each time the view is attached and
 * emptied on detach. Every read-state change is written back to storage, and once no unread errors
 * remain the notification site item's icon is reset through a workspace lookup.
 */
package ru.ralvotec.abi.modules.error.gwt.client;

import com.google.common.base.Strings;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.shared.UmbrellaException;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.event.CellDoubleClickEvent;
import com.sencha.gxt.widget.core.client.form.CheckBox;
import com.sencha.gxt.widget.core.client.grid.GridViewConfig;

import java.util.Map;
import java.util.function.Function;

import ru.ralvotec.abi.common.gwt.client.data.PropertyStore;
import ru.ralvotec.abi.common.gwt.client.data.SimpleProperty;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CompositeGrid;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.PropertyGrid;
import ru.ralvotec.abi.modules.error.gwt.client.resources.ErrorResources;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;
import ru.ralvotec.abi.workspace.gwt.client.services.ExceptionInfo;
import ru.ralvotec.abi.workspace.gwt.client.settings.WorkspaceClientSettings;

/**
 * The errors view, representing the list of the registered errors.
 */
class ErrorsView extends CompositeLayout {

  private CompositeGrid<ErrorItem> grid;
  private PropertyStore<SimpleProperty> contextStore;
  private CheckBox errorShowImmediately;

  ErrorsView() {
    initWidget(UI.containers().vertical()
        .add(UI.toolbar()
            .button("Очистить", () -> clear())
            .button("Пометить все как прочитанные", () -> markAllRead())
            .widget(errorShowImmediately = new CheckBox()).onValueChanged(this::onImmediateShowErrorChanged)
            .build(), 1, 30)
        .add(grid = UI.grid(ErrorItem.class)
            .key(v -> v)
            .noColumnMenu()
            .dateColumn("Дата и время", ErrorItem::getTimestamp, 155)
            .column("Сообщение об ошибке", Function.identity()).renderer(new ErrorMessageRenderer()).expanded()
            .onCellDoubleClick(this::onCellDoubleClick)
            .onSelected(this::onErrorSelected)
            .build(), 1d, 1d)
        .add(createContextPanel(), 1, 100)
        .build());

    errorShowImmediately.setBoxLabel("Сразу показывать подробности при возникновении ошибки");
    // With sorting off, grid rows keep the storage order (newest first), and row indexes match
    // store indexes, which onCellDoubleClick depends on.
    grid.getView().setSortingEnabled(false);
    grid.getView().setViewConfig(new GridViewConfig<ErrorItem>() {

      @Override
      public String getRowStyle(ErrorItem model, int rowIndex) {
        if (!model.isReaded())
          return ErrorResources.CSS.unreadedErrorRow();

        return "";
      }

      @Override
      public String getColStyle(ErrorItem model, ValueProvider<? super ErrorItem, ?> valueProvider, int rowIndex, int colIndex) {
        return "";
      }
    });
  }

  @Override
  protected void onLoad() {
    // The checkbox shows the same setting that ErrorsNotificationSiteItem reads when deciding
    // whether to open details at once.
    errorShowImmediately.setValue("true".equals(WorkspaceClientSettings.get().getString("error.show.immediately")));
    // This is a snapshot, so errors recorded while the view is open appear only after reopening it
    // or pressing mark-all-read.
    grid.getStore().addAll(ErrorsStorage.get().getErrors());
    super.onLoad();
    // redraw the grid after loading
    Scheduler.get().scheduleDeferred(() -> grid.getView().refresh(false));
  }

  @Override
  protected void onUnload() {
    // Emptying the store here keeps the next onLoad from adding the same items twice.
    grid.getStore().clear();
    super.onUnload();
  }

  private Widget createContextPanel() {
    ContentPanel cp = new ContentPanel();
    cp.setBorders(false);
    cp.setBodyBorder(false);
    cp.setHeadingText("Контекст");

    contextStore = new PropertyStore<SimpleProperty>();
    PropertyGrid<SimpleProperty> propertyGrid = new ErrorContextPropertyGrid(contextStore);
    propertyGrid.getTreeView().setAdjustForHScroll(false);

    cp.add(propertyGrid);
    return cp;
  }

  /**
   * For example, an info message "Save failed" and an exception message "timeout" render as "Save
   * failed: timeout". Both parts are HTML-escaped.
   */
  private static final class ErrorMessageRenderer extends AbstractSafeHtmlRenderer<ErrorItem> {
    @Override
    public SafeHtml render(ErrorItem object) {
      SafeHtmlBuilder sb = new SafeHtmlBuilder();
      if (object.getExceptionInfo().getMessage() != null)
        sb.append(SafeHtmlUtils.fromString(object.getExceptionInfo().getMessage()));

      if (object.getException() != null && !Strings.isNullOrEmpty(object.getException().getMessage())) {
        Throwable t = object.getException();
        // Show the wrapped cause of an UmbrellaException
        if (UmbrellaException.class.getName().equals(object.getException().getDesignatedType()))
          t = object.getException().getCause();

        sb.append(SafeHtmlUtils.fromString(": " + t.getMessage()));
      }
      return sb.toSafeHtml();
    }
  }

  private SimpleProperty contextEntryToProperty(Map.Entry<String, String> entry) {
    return new SimpleProperty(entry.getKey(), entry.getValue());
  }

  /**
   * The value column expands to fill whatever width is left after the name column.
   */
  private static final class ErrorContextPropertyGrid extends PropertyGrid<SimpleProperty> {
    private ErrorContextPropertyGrid(PropertyStore<SimpleProperty> store) {
      super(store);

      nameColumn.setWidth(155);
      valueColumn.setWidth(300);

      getView().setAutoExpandColumn(valueColumn);
    }
  }

  /**
   * The setting is stored as the string "true" or "false".
   */
  private void onImmediateShowErrorChanged(Boolean value) {
    WorkspaceClientSettings.get().set("error.show.immediately", String.valueOf(value));
  }

  /**
   * The context grid is emptied first, so a null selection leaves it blank.
   */
  private void onErrorSelected(ErrorItem selected) {
    contextStore.clear();
    if (selected == null)
      return;

    for (Map.Entry<String, String> entry : selected.getExceptionInfo().getContext().entrySet()) {
      SimpleProperty property = contextEntryToProperty(entry);
      contextStore.add(property);
    }
  }

  private void onCellDoubleClick(CellDoubleClickEvent e) {
    int rowIndex = e.getRowIndex();
    // The row index can be used as a store index because sorting is disabled.
    ErrorItem errorItem = grid.getStore().get(rowIndex);

    // The item is marked read and saved before the ignore check, which mirrors
    // ErrorsNotificationSiteItem.showLastError.
    if (!errorItem.isReaded()) {
      errorItem.setReaded(true);
      ErrorsStorage.get().update(errorItem);
      grid.getView().refresh(false);
      mayBeClearNotificationSiteItem();
    }

    ExceptionInfo info = errorItem.getExceptionInfo();
    if (info != null && info.isIgnore())
      return;

    ErrorItemDetailsDialog.show(errorItem);
  }

  private void markAllRead() {
    // The grid is reloaded from storage first so errors stored while the view was open are kept.
    grid.getStore().clear();
    grid.getStore().addAll(ErrorsStorage.get().getErrors());
    // Only the freshly reloaded items are marked, and setItems then replaces the stored list with
    // them.
    grid.getStore().getAll().forEach(e -> e.setReaded(true));
    // Overwrites storage with the grid's contents.
    ErrorsStorage.get().setItems(grid.getStore().getAll());
    grid.getView().refresh(false);
    mayBeClearNotificationSiteItem();
  }

  private void clear() {
    grid.getStore().clear();
    contextStore.clear();
    // Once the key is removed, hasUnreadedErrors returns false, so the icon is reset below.
    ErrorsStorage.get().clear();
    mayBeClearNotificationSiteItem();
  }

  private void mayBeClearNotificationSiteItem() {
    if (!ErrorsStorage.get().hasUnreadedErrors()) {
      // The cast works only because the site item with this ID is an ErrorsNotificationSiteItem,
      // and the null check covers a workspace that has no such item.
      ErrorsNotificationSiteItem notificationsSiteItem = (ErrorsNotificationSiteItem) Application.getWorkspace().
          getSiteItemById(Workspace.Sites.Status.name(), ErrorsNotificationSiteItem.SITE_ITEM_ID);
      if (notificationsSiteItem != null)
        notificationsSiteItem.clear();
    }
  }
}
