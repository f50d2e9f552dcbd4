/*
 * Dashboard widget that shows the link items from its metadata as a list of tiles, each an image
 * and name rendered by an XTemplate as a link. A context menu adds, edits and removes items. Add
 * and edit open a dialog with a LinkItemEditor; on OK the flushed item goes to the server, and the
 * returned item replaces the stored one with the same id or is appended. Remove calls the server
 * and drops the item from the store only on success. The store is filled once from the metadata in
 * the constructor; reload does nothing.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.linkitem;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.google.gwt.user.client.Window;
import com.sencha.gxt.cell.core.client.SimpleSafeHtmlCell;
import com.sencha.gxt.core.client.IdentityValueProvider;
import com.sencha.gxt.core.client.XTemplates;
import com.sencha.gxt.core.client.resources.CommonStyles;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.theme.base.client.listview.ListViewCustomAppearance;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.ListView;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.rpc.DashboardRpc;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.BaseWidget;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.LinkItem;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.LinkItemsWidgetMetadata;

public class LinkItemsWidget extends BaseWidget<LinkItemsWidgetMetadata> {

   private final ListView<LinkItem, LinkItem> listView;
   private ListStore<LinkItem> store;

   /**
    * Shared by all instances; the bundle supplies the CSS class names and default image, the
    * renderer the tile markup.
    */
   static final Resources resources = GWT.create(Resources.class);
   static final Renderer renderer = GWT.create(Renderer.class);

   public LinkItemsWidget(LinkItemsWidgetMetadata metadata) {
      super(metadata);
      final Style style = resources.css();
      // Injects the stylesheet into the page so the class names used below take effect.
      resources.css().ensureInjected();

      // Items are keyed by the string form of their id; saveLinkItem relies on this key to tell
      // updates from additions.
      this.store = new ListStore<>(l -> String.valueOf(l.getId()));

      ListViewCustomAppearance<LinkItem> appearance =
         new ListViewCustomAppearance<LinkItem>("." + style.itemWrap(), style.over(), style.select()) {

            // Appends one empty div with the common clear class after all items.
            public void renderEnd(SafeHtmlBuilder builder) {
               String html = new StringBuilder("<div class=\"").append(CommonStyles.get().clear()).append("\"></div>").toString();
               builder.appendHtmlConstant(html);
            }

            @Override
            public void renderItem(SafeHtmlBuilder builder, SafeHtml content) {
               // Every tile is wrapped in an itemWrap div so it matches the selector passed above.
               builder.appendHtmlConstant("<div class='" + style.itemWrap() + "' style='border: 1px solid white'>");
               builder.append(content);
               builder.appendHtmlConstant("</div>");

            }
         };

      // The cell receives the item itself; setValue is empty, so the view never writes values
      // back.
      this.listView = new ListView<>(this.store, new IdentityValueProvider<LinkItem>() {
         @Override
         public void setValue(LinkItem object, LinkItem value) {
         }
      }, appearance);

      this.listView.setCell(new SimpleSafeHtmlCell<LinkItem>(new AbstractSafeHtmlRenderer<LinkItem>() {
         @Override
         public SafeHtml render(LinkItem l) {
            // Items without an image fall back to the bundled default image.
            return renderer.renderItem(getLink(l), l.getName(), UriUtils.fromTrustedString(l.getImage() != null ? l.getImage() : resources.defaultImage().getSafeUri().asString()), style);
         }
      }));

      this.listView.setContextMenu(createMenu());

      rebuildLinks(metadata.getLinkItems());

      setContent(listView);
   }

   /**
    * Same rule as the editor's test button: sanitized external URL, or the current page URL with
    * the link as hash.
    */
   protected String getLink(LinkItem linkItem) {
      if (linkItem.isExternalLink()) {
         return UriUtils.sanitizeUri(linkItem.getLink());
      } else {
         return Window.Location.createUrlBuilder().setHash(linkItem.getLink()).buildString();
      }

   }

   private Menu createMenu() {
      Menu menu = new Menu();
      // A new item starts with the default image so the editor preview shows it; it has no server
      // id until saved.
      MenuItem addMenuItem = new MenuItem("Добавить", (SelectionHandler<MenuItem>) event -> {
         LinkItem item = new LinkItem();
         item.setImage(resources.defaultImage().getSafeUri().asString());
         editLinkItem(item);
      });

      MenuItem editMenuItem = new MenuItem("Редактировать", (SelectionHandler<MenuItem>) event -> {
         LinkItem item = listView.getSelectionModel().getSelectedItem();
         editLinkItem(item);
      });

      // Enabled state is recomputed each time the menu item attaches, so it follows the selection
      // when the menu opens.
      editMenuItem.addAttachHandler(event -> {
         editMenuItem.setEnabled(listView.getSelectionModel().getSelectedItem() != null);
      });

      MenuItem removeMenuItem = new MenuItem("Удалить", (SelectionHandler<MenuItem>) event -> {
         LinkItem item = listView.getSelectionModel().getSelectedItem();
         removeLinkItem(item);
      });

      removeMenuItem.addAttachHandler(event -> {
         removeMenuItem.setEnabled(listView.getSelectionModel().getSelectedItem() != null);
      });

      menu.add(addMenuItem);
      menu.add(editMenuItem);
      menu.add(removeMenuItem);

      return menu;
   }

   private void removeLinkItem(final LinkItem item) {
      // The store changes only after the server confirms; a failed call leaves the item listed.
      DashboardRpc.Async.removeLinkItem(item.getId(), new BaseAsyncCallback<Void>(this) {
         @Override
         protected void success(Void result) {
            store.remove(item);
         }
      });
   }

   private void editLinkItem(LinkItem item) {
      final Dialog d = new Dialog();
      final LinkItemEditor editor = new LinkItemEditor();
      // For an existing item the editor works on the store's own object, which flush updates.
      editor.edit(item);

      d.add(editor);
      d.setPixelSize(500, 250);
      d.setHeadingText("Редактирование ярлыка");
      d.setPredefinedButtons(Dialog.PredefinedButton.OK, Dialog.PredefinedButton.CANCEL);
      d.setHideOnButtonClick(true);

      // Only an OK close saves; Cancel discards.
      d.addDialogHideHandler(e -> {
         // the hide button is absent when the dialog is closed without a button
         if (Dialog.PredefinedButton.OK.equals(e.getHideButton())) {
            saveLinkItem(editor.flush());
         }
      });
      d.show();
   }

   private void saveLinkItem(LinkItem item) {
      DashboardRpc.Async.saveCurrentUserLinkItems(item, new BaseAsyncCallback<LinkItem>() {
         @Override
         protected void success(LinkItem result) {
            // The server's id decides the case: a key already present is updated in place, e.g. a
            // saved new item returned with id 12 absent from the store is appended.
            if (store.findModelWithKey(result.getId()) != null) {
               store.update(result);
            } else {
               store.add(result);
            }
         }
      });

   }

   @Override
   protected void reload() {

   }

   /**
    * Replaces the store's contents with the given array, keeping its order.
    */
   protected void rebuildLinks(LinkItem[] linkItems) {
      List<LinkItem> links = Arrays.asList(linkItems);
      store.clear();
      store.addAll(links);
   }

   /**
    * Markup comes from LinkItemsWidget.html; the style parameter gives the template the CSS class
    * names.
    */
   interface Renderer extends XTemplates {

      @XTemplate(source = "LinkItemsWidget.html")
      public SafeHtml renderItem(String link, String name, SafeUri image, LinkItemsWidget.Style style);
   }

   /**
    * Class names from LinkItemsWidget.css; over, select and itemWrap are used by the list
    * appearance above.
    */
   interface Style extends CssResource {
      String over();

      String select();

      String item();

      String itemWrap();

      String itemName();

      String itemNameWrap();
   }

   interface Resources extends ClientBundle {
      @Source("LinkItemsWidget.css")
      Style css();

      ImageResource defaultImage();
   }
}
