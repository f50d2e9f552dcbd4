/*
 * Shows a status-bar icon that signals unread errors and records each unhandled exception
 * published on the event bus. Extensions first add to the exception info. In classic dev mode the
 * error goes straight to the workspace error display. In other modes it is wrapped in an ErrorItem
 * and stored in the shared ErrorsStorage singleton, and then either its details dialog opens at
 * once or a clickable tooltip appears over the icon. Clicking the icon toggles a popup holding
 * ErrorsView. The icon's CSS class switches between the error and errorEmpty styles according to
 * whether storage still holds unread items.
 */
package ru.ralvotec.abi.modules.error.gwt.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.shared.SerializableThrowable;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Event;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.dom.XDOM;
import com.sencha.gxt.core.client.util.Region;
import com.sencha.gxt.widget.core.client.button.IconButton;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.tips.ToolTipConfig;

import javax.inject.Inject;

import ru.ralvotec.abi.common.gwt.client.widgets.tips.AbiToolTip;
import ru.ralvotec.abi.modules.error.gwt.client.extensions.ErrorExtensions;
import ru.ralvotec.abi.modules.error.gwt.client.resources.ErrorResources;
import ru.ralvotec.abi.workspace.extensions.Extensions;
import ru.ralvotec.abi.workspace.gwt.client.AppProperties;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.ComponentSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.abi.widgets.ComponentMenu;
import ru.ralvotec.abi.workspace.gwt.client.events.UnhandledExceptionEvent;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.EventBusHandler;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;
import ru.ralvotec.abi.workspace.gwt.client.services.ExceptionInfo;
import ru.ralvotec.abi.workspace.gwt.client.settings.WorkspaceClientSettings;
import ru.ralvotec.common.gwt.client.util.GwtUtils;

/**
 * The site item for error notifications.
 */
@Service
public class ErrorsNotificationSiteItem extends ComponentSiteItem {

  /**
   * ErrorsView uses this ID to look the item up in the Status site and reset its icon.
   */
  public static final String SITE_ITEM_ID = "errorNotifications";

  private static final String TOOLTIP_DEBUG_ID = "ErrorsNotificationToolTip";

  private IconButton iconButton;
  private AbiToolTip toolTip;
  private ErrorsView errorsView;
  private ComponentMenu<ErrorsView> menu;
  @Inject
  private Extensions extensions;
  private ToolTipConfig ttConfig;

  public ErrorsNotificationSiteItem() {
    super(SITE_ITEM_ID, "Уведомления");
    setOrder(Integer.MAX_VALUE);
    IconButton.IconConfig config = new IconButton.IconConfig(ErrorResources.CSS.errorEmpty());
    iconButton = new IconButton(config);
    iconButton.addSelectHandler(e -> onErrorIconClick(e));

    // The list lives in local storage, so unread errors left from an earlier page load flag the
    // icon as soon as it is built.
    if (ErrorsStorage.get().hasUnreadedErrors())
      markHasUnreadedError();

    this.setComponent(iconButton);
  }

  public void clear() {
    markHasNoUnreadedError();
  }

  /**
   * The first click builds the view and menu, and later clicks reuse them. A click while the menu
   * is shown only hides it, so the icon works as a toggle.
   */
  private void onErrorIconClick(SelectEvent e) {
    if (toolTip != null && toolTip.isAttached())
      toolTip.hide();
    if (menu != null && menu.isAttached()) {
      menu.hide();
      return;
    }
    if (errorsView == null) {
      errorsView = new ErrorsView();
      errorsView.setWidth(650);
      errorsView.setHeight(222);
      menu = new ComponentMenu<ErrorsView>(errorsView) {
        @Override
        protected void onPreviewEvent(Event.NativePreviewEvent pe) {
          // A mouse-down on the icon itself skips the menu's own preview handling, so the select
          // handler decides whether to hide or show the menu.
          Element eventTarget = pe.getNativeEvent().getEventTarget().cast();
          if (Event.ONMOUSEDOWN == pe.getTypeInt() && iconButton.getElement().isOrHasChild(eventTarget))
            return;
          super.onPreviewEvent(pe);
        }
      };
      menu.setMaxHeight(222);
      menu.setMinWidth(650);
    }
    // The menu's bottom-left corner is pinned to the icon's top-left corner, so the popup opens
    // above the icon.
    menu.show(iconButton.getElement(), new Style.AnchorAlignment(Style.Anchor.BOTTOM_LEFT, Style.Anchor.TOP_LEFT));
  }

  @EventBusHandler(UnhandledExceptionEvent.class)
  private void onUnhandledExceptionEvent(UnhandledExceptionEvent event) {
    // Step 1. Allow extensions to enrich/handle exception
    try {
      // A failing extension is only logged, and the error is still recorded.
      extensions.group(ErrorExtensions.class).extendExceptionInfo(event.getException(), event.getExceptionInfo());
    } catch (Throwable e) {
      GWT.log("Error extending information about unhandled exception", e);
    }

    // Avoid saving errors in debug/development mode
    if (GwtUtils.isClassicDevMode()) {
      // Nothing is written to storage in this mode.
      handleForClassicDev(event);
      return;
    }

    // Step 2. Process exceptions in other modes
    try {
      // The exception is converted to a SerializableThrowable so the ErrorItem can be JSON-encoded
      // by ErrorsStorage.
      ErrorItem errorItem = new ErrorItem(SerializableThrowable.fromThrowable(event.getException()), event.getExceptionInfo());
      ErrorsStorage.get().add(errorItem);
      if (shouldShowErrorImmediately())
        showLastError();
      else
        notifyAboutError();
    } catch (Throwable t) {
      // Any failure while recording is logged and swallowed, so handling one unhandled exception
      // never raises another.
      GWT.log("Error processing unhandled exception", t);
    }
  }

  /**
   * Errors flagged as ignored are dropped. A missing message falls back to a fixed text, and the
   * info's details are shown in place of the raw exception when present.
   */
  private void handleForClassicDev(UnhandledExceptionEvent event) {
    ExceptionInfo info = event.getExceptionInfo();
    if (info != null) {
      if (info.isIgnore())
        return;

      String msg = info.getMessage() != null ? info.getMessage() : "Ошибка в работе приложения";
      if (info.getDetails() != null)
        Application.getWorkspace().error(msg, info.getDetails());
      else
        Application.getWorkspace().error(msg, event.getException());
    } else
      Application.getWorkspace().error("Внутренняя ошибка работы приложения", event.getException());
  }

  private void notifyAboutError() {
    // The tooltip and its config are built once and reused, so later errors only show it again.
    if (toolTip == null) {
      ttConfig = new ToolTipConfig(
          "Ошибка",
          "<span style='cursor:pointer'>Зарегистрирована новая ошибка.<br>Нажмите на этом сообщении, чтобы просмотреть информацию об ошибке.<span>");
      ttConfig.setAnchor(Style.Side.BOTTOM);
      ttConfig.setMouseOffsetY(0);
      Region region = iconButton.getElement().getRegion();
      // For example, with the icon's right edge at 1180, a viewport 1200 wide and a client width
      // of 20, the offset is 1180 - 1200 + 10 - 4 = -14.
      ttConfig.setMouseOffsetX(region.getRight() - XDOM.getViewWidth(false) + iconButton.getElement().getClientWidth() / 2 - 4);
      ttConfig.setAnchorOffset(269);
      ttConfig.setMinWidth(300);
      ttConfig.setMaxWidth(300);

      toolTip = new AbiToolTip(ttConfig);
      toolTip.setTarget(iconButton.getElement());
      // Click events must be sunk on the tooltip element, or the click handler registered below
      // never fires.
      toolTip.sinkEvents(Event.ONCLICK);
      toolTip.setClosable(true);
      toolTip.addHandler((ClickHandler) e -> showLastError(), ClickEvent.getType());
      toolTip.ensureDebugId(TOOLTIP_DEBUG_ID);
    }
    // The icon is flagged even when the tooltip is already visible from an earlier error.
    markHasUnreadedError();
    if (!toolTip.isAttached())
      toolTip.show();
  }

  /**
   * Index 0 is the newest error, because ErrorsStorage.add inserts at the front.
   */
  private void showLastError() {
    if (toolTip != null && toolTip.isAttached())
      toolTip.hide();

    ErrorItem errorItem = ErrorsStorage.get().getErrors().get(0);
    // The item is marked read before the ignore check, so even an ignored error stops counting as
    // unread.
    if (!errorItem.isReaded()) {
      errorItem.setReaded(true);
      ErrorsStorage.get().update(errorItem);
      mayBeClearNotificationSiteItem();
    }

    ExceptionInfo info = errorItem.getExceptionInfo();
    if (info != null && info.isIgnore())
      return;

    ErrorItemDetailsDialog.show(errorItem);
  }

  private void markHasUnreadedError() {
    iconButton.changeStyle(ErrorResources.CSS.error());
  }

  private void markHasNoUnreadedError() {
    iconButton.changeStyle(ErrorResources.CSS.errorEmpty());
  }

  private void mayBeClearNotificationSiteItem() {
    if (!ErrorsStorage.get().hasUnreadedErrors())
      markHasNoUnreadedError();
  }

  /**
   * The second test reads the user setting that the ErrorsView checkbox writes. A missing value
   * compares unequal to "true" and counts as off.
   */
  private boolean shouldShowErrorImmediately() {
    return AppProperties.getBoolean("workspace.errors.show-error-immediately")
        || "true".equals(WorkspaceClientSettings.get().getString("error.show.immediately"));
  }

}
