/*
 * Shows content site items as tabs, but turns the user's tab clicks and closes into navigation and
 * close requests instead of letting the panel act on them directly. Marker data stored on tab
 * widgets tells these code-driven actions apart from user actions. activate marks a tab before
 * selecting it so the selection check lets it through. Clearing the site marks each tab it closes
 * so that emptying the panel does not navigate to an empty token. A close removes the item only
 * after the item's closeRequest calls back.
 */
package ru.ralvotec.abi.workspace.gwt.client.impl;

import com.google.gwt.event.logical.shared.BeforeSelectionEvent;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.event.BeforeCloseEvent;

import ru.ralvotec.abi.common.gwt.client.util.WidgetUtils;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.events.ContentSiteItemSelectedEvent;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;

public class ContentSite extends TabPanelSite {

  /**
   * A marker is set when widget data under its key is non-null, and cleared by setting it to null.
   */
  private static final String MARKER_DO_NOT_CHECK_ON_CLOSE = "doNotCheckOnClose";

  private static final String MARKER_DO_NOT_CANCEL_ON_BEFORE_SELECTION =
      "doNotCancelOnBeforeSelection";

  public ContentSite(AbiTabPanel tabPanel) {
    super(tabPanel, 5);
  }

  @Override
  public void activate(SiteItem item) {
    final SiteItem lastItem = getActiveSiteItem();
    // Re-activating the current item is a no-op: no deactivation, activation or selection events.
    if (item == lastItem) {
      return;
    }

    if (lastItem != null) {
      lastItem.onDeactivated(this);
    }

    if (item != null) {
      Widget w = fakeComponents.get(item.getId());
      // Without this mark, onBeforeTabSelection would cancel the selection and redirect through
      // navigation.
      markWidget(w, MARKER_DO_NOT_CANCEL_ON_BEFORE_SELECTION);

      tabPanel.setActiveWidget(
          w); // как-нибудь по другому подумать надо, слишком жёсткая привязка получается

      super.activate(item);
      item.onActivated(this);
      fireSiteItemSelectedEvent(item);
    }
    // гашение последнего нашего узла в TabPanel: закрываем все вкладки, что мы открыли.
    else {
      // Closes every tab except the active one. index only advances past the active tab or when a
      // close did not shrink the count at once. Example: with tabs A, B, C and B active, A closes
      // and B moves to index 0, so index goes to 1; then C closes and the loop stops with one tab
      // left.
      int index = 0;
      if (tabPanel.getWidgetCount() > 1) {
        while (tabPanel.getWidgetCount() != 1 && index < tabPanel.getWidgetCount()) // пока не останется одна вкладка
        {
          if (tabPanel.getWidgetIndex(tabPanel.getActiveWidget()) != index) {
            Widget cw = tabPanel.getWidget(index);
            markWidget(cw, MARKER_DO_NOT_CHECK_ON_CLOSE);
            int count = tabPanel.getWidgetCount();
            closeTabPanelWidget(tabPanel, cw);
            if (tabPanel.getWidgetCount() == count) {
              index++; // the close completes later, so move on to the next tab
            }
          } else {
            index++; // активная вкладка, закрываем следующие за ней
          }
        }
      }

      // The last tab is marked as well, so emptying the panel here does not fire a null selection
      // or navigate.
      if (tabPanel.getWidgetCount() == 1) {
        Widget cw = tabPanel.getWidget(0);
        markWidget(cw, MARKER_DO_NOT_CHECK_ON_CLOSE);
        closeTabPanelWidget(tabPanel, cw);
      }
    }
  }

  @Override
  protected void fireSiteItemSelectedEvent(SiteItem item) {
    super.fireSiteItemSelectedEvent(item);
    Application.fire(new ContentSiteItemSelectedEvent(item, this));
  }

  @Override
  protected void onBeforeCloseItem(BeforeCloseEvent<Widget> event) {
    // The panel's own close is always cancelled, and the item is removed only if its closeRequest
    // calls back.
    event.setCancelled(true);
    SiteItem item =
        (SiteItem) WidgetUtils.getData(event.getItem(), "siteItem");
    item.closeRequest(
        () -> {
          remove(item);
          // When the panel becomes empty, a marked tab means activate(null) caused the close, so
          // the mark is only cleared. Otherwise the user closed the last tab, and the site reports
          // no selection and navigates to a null token.
          if (tabPanel.getWidgetCount() == 0) {
            if (isWidgetMarked(event.getItem(), MARKER_DO_NOT_CHECK_ON_CLOSE)) {
              unmarkWidget(event.getItem(), MARKER_DO_NOT_CHECK_ON_CLOSE);
            } else {
              fireSiteItemSelectedEvent(null);
              Navigation.goToToken((Token) null);
            }
          }
        });
  }

  @Override
  protected void onBeforeTabSelection(BeforeSelectionEvent<Widget> event) {
    // A marked selection passes once and loses its mark. Any other selection is cancelled and
    // turned into navigation to the item's token.
    if (isWidgetMarked(event.getItem(), MARKER_DO_NOT_CANCEL_ON_BEFORE_SELECTION)) {
      unmarkWidget(event.getItem(), MARKER_DO_NOT_CANCEL_ON_BEFORE_SELECTION);
    } else {
      event.cancel();
      SiteItem si =
          (SiteItem) WidgetUtils.getData(event.getItem(), "siteItem");
      // A tab whose content is being replaced has no item until the swap.
      if (si != null) {
        Navigation.goToToken(si.getNavigationItem().getToken());
      }
    }
  }

  /**
   * Runs the panel's close request for the widget with no native event, then forces the close only
   * when the returned event was not cancelled.
   */
  private native void closeTabPanelWidget(AbiTabPanel tabPanel, Widget widget); /*-{
        var options = {
            force : true
        };
        var event = tabPanel.@com.sencha.gxt.widget.core.client.TabPanel::handleCloseRequest(Lcom/google/gwt/user/client/ui/Widget;Lcom/google/gwt/event/dom/client/NativeEvent;)(widget, null);

        if (!event.@com.google.gwt.event.shared.GwtEvent::isCanceled()()) {
            tabPanel.@com.sencha.gxt.widget.core.client.TabPanel::doClose(Lcom/google/gwt/user/client/ui/Widget;Z)(widget, options.force);
        }

        return;
    }-*/;

  private boolean isWidgetMarked(Widget w, String mark) {
    return WidgetUtils.getData(w, mark) != null;
  }

  private void markWidget(Widget w, String mark) {
    WidgetUtils.setData(w, mark, mark);
  }

  private void unmarkWidget(Widget w, String mark) {
    WidgetUtils.setData(w, mark, null);
  }
}
