/*
 * Shows the notifications held by NotificationsClientStorage in a GXT list view, under a toolbar
 * that can mark all notifications read or remove them all. The ListStore is filled from the
 * storage's items each time the widget is attached and emptied when it is detached.
 * NotificationRenderer turns each notification into HTML with a header row (expand icon, date and
 * title, close icon), a content block that may be wrapped in an action link, and a line of dates.
 * Mouse-down handling in the list view does three things: it toggles expansion and marks the item
 * read, removes the item, or fires a NotificationActionEvent. Removals update both the storage and
 * the store, then announce a NotificationsRemovedEvent through Application.
 */
package ru.ralvotec.workspace.notifications.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.GwtCreateResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.google.gwt.user.client.Event;
import com.sencha.gxt.cell.core.client.SimpleSafeHtmlCell;
import com.sencha.gxt.core.client.IdentityValueProvider;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.theme.base.client.listview.ListViewCustomAppearance;
import com.sencha.gxt.theme.base.client.listview.ListViewDefaultAppearance;
import com.sencha.gxt.widget.core.client.ListView;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.tools.AbiTools;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.workspace.notifications.model.Notification;
import ru.ralvotec.workspace.notifications.model.NotificationStatus;

public class NotificationsPopupView extends CompositeLayout {
  static public interface NotificationsPopupViewResources extends ListViewDefaultAppearance.ListViewDefaultResources {
    NotificationsPopupViewResources INSTANCE = GWT.create(NotificationsPopupViewResources.class);
    NotificationsPopupViewStyles CSS = NotificationsPopupViewResources.INSTANCE.css();
    /**
     * The array initializer runs ensureInjected once, when the interface is first initialized, so
     * the stylesheet is in the page before any row renders.
     */
    boolean[] _injected = {NotificationsPopupViewResources.INSTANCE.css().ensureInjected()};

    GwtCreateResource<AbiTools> tools();

    @Override
    @ClientBundle.Source({"com/sencha/gxt/theme/base/client/listview/ListView.css", "NotificationsPopupView.css"})
    NotificationsPopupViewStyles css();

    static public interface NotificationsPopupViewStyles extends ListViewDefaultAppearance.ListViewDefaultStyle {
      String title();

      String rigthTools();

      String header();

      String content();

      String expanded();

      String expandCollapseIcon();

      String closeIcon();

      String unread();

      String properties();
    }
  }

  static private final class NotificationRenderer extends AbstractSafeHtmlRenderer<Notification> {
    @Override
    public SafeHtml render(Notification object) {
      SafeHtmlBuilder sb = new SafeHtmlBuilder();

      // Stays empty for read notifications; the unread class sits on the outer div and is removed
      // from the DOM directly when an item is read.
      String cls = "";
      if (object.getStatus() == NotificationStatus.New) {
        cls += css.unread();
      }

      sb.appendHtmlConstant("<div class='" + cls + "'>");

      sb.appendHtmlConstant("<div class='" + css.header() + "'>");
      sb.appendHtmlConstant("<span class='" + css.expandCollapseIcon() + "' title='Развернуть/свернуть текст уведомления'></span>");

      sb.appendHtmlConstant("<span class='" + css.title() + "'>");
      if (object.getCreated() != null) {
        // The formatted date is passed as a safe constant, while the title, which is text, is
        // escaped by fromString.
        sb.append(SafeHtmlUtils.fromSafeConstant(DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_SHORT).format(object.getCreated()) + ": "));
      }
      sb.append(SafeHtmlUtils.fromString(object.getTitle() != null ? object.getTitle() : ""));
      sb.appendHtmlConstant("</span>");

      sb.appendHtmlConstant("<span class='" + css.rigthTools() + "'>");
      sb.appendHtmlConstant("<span class='" + css.closeIcon() + "' title='Удалить уведомление из списка'></span>");
      sb.appendHtmlConstant("</span>");

      sb.appendHtmlConstant("<div style='clear:both'></div>");
      sb.appendHtmlConstant("</div>");

      sb.appendHtmlConstant("<div class='" + css.content() + "'>");
      String content = object.getContent();
      if (object.getAction() != null) {
        // The literal class 'action' is what onBrowserEvent looks for with findParent. The action
        // string is escaped into the attribute here, and the DOM returns it unescaped when read
        // back through getAttribute.
        sb.appendHtmlConstant("<a class='action' data-action='" + SafeHtmlUtils.htmlEscape(object.getAction()) + "' href='#'>");
        // A null content is rendered as an empty link text.
        sb.append(SimpleHtmlSanitizer.sanitizeHtml(content != null ? content : ""));
        sb.appendHtmlConstant("</a>");
      } else {
        // SimpleHtmlSanitizer keeps only a small set of simple formatting tags and escapes all
        // other markup in the content.
        sb.append(SimpleHtmlSanitizer.sanitizeHtml(content != null ? content : ""));
      }

      sb.appendHtmlConstant("<div class='" + css.properties() + "'>");
      if (object.getCreated() != null) {
        sb.append(SafeHtmlUtils.fromSafeConstant("Уведомление от: " + DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_MEDIUM).format(object.getCreated())));
      }
      if (object.getRecieved() != null) {
        sb.append(SafeHtmlUtils.fromSafeConstant(", Получено: " + DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_MEDIUM).format(object.getRecieved())));
      }
      sb.appendHtmlConstant("</div>");

      sb.appendHtmlConstant("</div>");
      sb.appendHtmlConstant("</div>");

      return sb.toSafeHtml();
    }
  }

  /**
   * Shared by the renderer, the appearance and the event handling, so generated class names match
   * across rendering and lookup.
   */
  private static final NotificationsPopupViewResources.NotificationsPopupViewStyles css = NotificationsPopupViewResources.INSTANCE.css();
  private final NotificationsClientStorage storage;
  private ListStore<Notification> store;
  private ListView<Notification, Notification> listView;

  public NotificationsPopupView(NotificationsClientStorage storage) {
    this.storage = storage;
    // Rows are keyed by notification id.
    store = new ListStore<Notification>(item -> item.getId());

    // renderItem wraps each row in a div with the item class, which is the selector given here, so
    // appearance.findElement can walk from a clicked node up to its row.
    final ListViewCustomAppearance<Notification> appearance = new ListViewCustomAppearance<Notification>("." + css.item(),
        css.over(), css.sel()) {
      @Override
      public void renderItem(SafeHtmlBuilder builder, SafeHtml content) {
        builder.appendHtmlConstant("<div class='" + css.item() + "'>");
        builder.append(content);
        builder.appendHtmlConstant("</div>");
      }
    };

    listView = new ListView<Notification, Notification>(store, new IdentityValueProvider<>(), appearance) {
      @Override
      public void onBrowserEvent(Event event) {
        switch (event.getTypeInt()) {
          // A click inside an action link is swallowed so the '#' href does not change the
          // location; the action itself is handled on mouse-down.
          case Event.ONCLICK:
            XElement target = event.getEventTarget().cast();
            if (target.findParent(".action", -1) != null) {
              event.stopPropagation();
              event.preventDefault();
              return;
            }
            break;
          case Event.ONMOUSEDOWN:
            target = event.getEventTarget().cast();
            // Resolves the row index from the row element that contains the pressed node;
            // store.get(index) relies on the store order matching the rendered rows.
            int index = this.findElementIndex(appearance.findElement(target));
            XElement el = this.getElement(index);
            XElement action = target.findParent(".action", -1);
            // Expanding a New item marks it Readed and saves it through storage.update. The unread
            // class is then stripped from the DOM instead of re-rendering the row, which would
            // lose the expanded class.
            if (target.is("." + css.expandCollapseIcon())) {
              el.toggleClassName(css.expanded());
              final Notification model = store.get(index);
              if (model.getStatus() == NotificationStatus.New) {
                model.setStatus(NotificationStatus.Readed);
                storage.update(model);

                XElement unreadEl = el.selectNode("." + css.unread());
                unreadEl.removeClassName(css.unread());
              }
            } else if (target.is("." + css.closeIcon())) {
              Notification notification = store.get(index);

              // Storage is updated before the store. The early return skips the list view's
              // default handling, so the pressed row is not selected.
              storage.remove(notification);
              store.remove(index);

              Application.fire(new NotificationsRemovedEvent(Arrays.asList(new Notification[]{notification})));
              return;
            } else if (action != null) {
              event.stopPropagation();
              event.preventDefault();
              // Reads back the action string written by the renderer and hands it, with the row's
              // notification, to the application event bus.
              final String actionData = action.getAttribute("data-action");
              Application.fire(new NotificationActionEvent(store.get(index), actionData));
              return;
            }
            break;
          default:
        }
        // Mouse-downs elsewhere and all other events keep the list view's default hover and
        // selection handling.
        super.onBrowserEvent(event);
      }
    };

    listView.setCell(new SimpleSafeHtmlCell<>(new NotificationRenderer()));
    listView.setBorders(false);
    // Lets users select and copy notification text, which list views normally block.
    listView.setAllowTextSelection(true);

    VerticalLayoutContainer container = new VerticalLayoutContainer();
    ToolBar toolBar = UI.toolbar()
        .button("Пометить все как прочитанные", this::markAllRead)
        .button("Удалить все", this::removeAll)
        .build();
    // The toolbar keeps its natural height and the list fills the remaining space.
    container.add(toolBar, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
    container.add(listView, new VerticalLayoutContainer.VerticalLayoutData(1, 1));

    initWidget(container);
  }

  private void removeAll() {
    // The copy is needed because storage.clear() empties the cached list in place; without it the
    // event would carry an empty list.
    List<Notification> notifications = new ArrayList<>(storage.getItems());
    store.clear();
    storage.clear();
    Application.fire(new NotificationsRemovedEvent(notifications));
  }

  private void markAllRead() {
    // The store holds the same Notification instances as the storage cache, so setting the status
    // here changes the cache at once. refresh re-renders the rows without the unread class, and
    // update persists the change and fires one event, even when nothing was unread.
    List<Notification> unread = store.getAll().stream().filter(e -> e.getStatus() == NotificationStatus.New).collect(Collectors.toList());
    unread.forEach(e -> e.setStatus(NotificationStatus.Readed));
    listView.refresh();
    storage.update(unread);
  }

  @Override
  protected void onLoad() {
    super.onLoad();
    // The store is emptied in onUnload, so re-attaching the widget does not duplicate rows.
    for (Notification notification : storage.getItems()) {
      store.add(notification);
    }
  }

  @Override
  protected void onUnload() {
    store.clear();
    super.onUnload();
  }
}
