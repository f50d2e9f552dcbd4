/*
 * Form for editing one LinkItem: name, link text and an external-link flag bound through the GWT
 * editor driver, plus an image preview, an upload form and a button that opens the link. edit
 * hands an item to the driver and shows its image, and flush returns the driver's result. An
 * upload masks the widget before it starts and unmasks it when the submit completes. When the
 * upload completes, the uploaded file's id is sent over RPC and the returned string is shown as
 * the image and written straight onto the item held from edit, so edit must be called before any
 * upload finishes.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.linkitem;

import com.google.gwt.core.client.GWT;
import com.google.gwt.editor.client.Editor;
import com.google.gwt.editor.client.SimpleBeanEditorDriver;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Image;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SubmitCompleteEvent;
import com.sencha.gxt.widget.core.client.form.CheckBox;
import com.sencha.gxt.widget.core.client.form.FieldLabel;
import com.sencha.gxt.widget.core.client.form.TextField;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.form.AbiUploadForm;
import ru.ralvotec.abi.common.gwt.client.widgets.form.events.BeforeUploadEvent;
import ru.ralvotec.abi.common.gwt.client.widgets.form.events.UploadCompleteEvent;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.rpc.DashboardRpc;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.LinkItem;

public class LinkItemEditor extends CompositeLayout implements Editor<LinkItem>,
                                                               UploadCompleteEvent.UploadCompleteEventHandler,
                                                               BeforeUploadEvent.BeforeUploadEventHandler,
                                                               SubmitCompleteEvent.SubmitCompleteHandler {
   private static final LinkItemEditor.I18n messages = GWT.create(LinkItemEditor.I18n.class);
   /**
    * One driver per instance; the constructor calls initialize on it with this editor.
    */
   private final LinkItemEditor.LinkItemDriver driver = GWT.create(LinkItemEditor.LinkItemDriver.class);

   /**
    * The editor driver binds these fields to LinkItem properties by field name, so renaming one
    * breaks the binding.
    */
   @UiField
   final
   TextField name = new TextField();
   @UiField
   final
   TextField link = new TextField();
   @UiField
   final
   CheckBox externalLink = new CheckBox();

   private final Image image = new Image();
   private final AbiUploadForm panel = new AbiUploadForm();
   private final TextButton testButton = new TextButton("Тест ссылки", e -> {
      String url;
      if (externalLink.getValue()) {
         url = UriUtils.sanitizeUri(link.getValue());
      } else {
         url = Window.Location.createUrlBuilder().setHash(link.getValue()).buildString();
      }
      Window.open(url, "_blank", null);
   });

   /**
    * Item last passed to edit; the upload callback sets its image, so it is null until edit has
    * been called.
    */
   private LinkItem linkItem;

   public LinkItemEditor() {
      panel.addUploadCompleteEventHandler(this);
      panel.addBeforeUploadEventHandler(this);
      panel.addSubmitCompleteHandler(this);
      // The driver must be initialized with this editor before edit or flush can be used.
      driver.initialize(this);
      initWidget(createContent());
   }

   private HorizontalLayoutContainer createContent() {
      VerticalLayoutContainer vlc = new VerticalLayoutContainer();

      // Width 1.0 fills the column; height -1 lets the field keep its own height.
      vlc.add(new FieldLabel(name, "Имя"), new VerticalLayoutContainer.VerticalLayoutData(1.0, -1));
      vlc.add(new FieldLabel(externalLink, "Внешняя ссылка"));
      vlc.add(new FieldLabel(link, "Ссылка"), new VerticalLayoutContainer.VerticalLayoutData(1.0, -1));
      vlc.add(panel, new VerticalLayoutContainer.VerticalLayoutData(1.0, -1));
      vlc.add(testButton);

      HorizontalLayoutContainer hlc = new HorizontalLayoutContainer();
      HorizontalLayoutContainer.HorizontalLayoutData layoutData = new HorizontalLayoutContainer.HorizontalLayoutData();
      layoutData.setMargins(new Margins(5));

      // The preview sits left with a 5px margin, and the form column takes the remaining width.
      hlc.add(image, layoutData);
      hlc.add(vlc, new HorizontalLayoutContainer.HorizontalLayoutData(1.0, -1));
      return hlc;

   }

   public void edit(LinkItem linkItem) {
      this.linkItem = linkItem;
      driver.edit(linkItem);
      // With no image on the item the preview keeps its current URL, which for a fresh editor is
      // empty.
      if (linkItem.getImage() != null) {
         image.setUrl(UriUtils.fromTrustedString(linkItem.getImage()));
      }
   }

   /**
    * Writes the field values back into the item given to edit and returns it; an image set by an
    * upload is already on that object.
    */
   public LinkItem flush() {
      return driver.flush();
   }

   @Override
   public void onUploadCompleteEvent(UploadCompleteEvent event) {
      // Only the first uploaded file is used; an empty file list throws here.
      final String deferredId = event.getFiles().get(0).getId();
      DashboardRpc.Async.getBase64Image(deferredId, new BaseAsyncCallback<String>(this) {
         @Override
         protected void success(String result) {
            super.success(result);
            image.setUrl(UriUtils.fromTrustedString(result));
            linkItem.setImage(result);
         }
      });
   }

   @Override
   public void onBeforeUploadEvent(BeforeUploadEvent event) {
      // Paired with the unmask in onSubmitComplete.
      Mask.mask(this, messages.uploading());
   }

   @Override
   public void onSubmitComplete(SubmitCompleteEvent event) {
      Mask.unmask(this);
   }

   interface LinkItemDriver extends SimpleBeanEditorDriver<LinkItem, LinkItemEditor> {

   }

   /**
    * Default texts are Russian and apply when no localized version is supplied.
    */
   public static interface I18n extends Messages {
      @DefaultMessage("Выбор файла")
      String header();

      @DefaultMessage("Выбрать")
      String selectButton();

      @DefaultMessage("Отмена")
      String cancelButton();

      @DefaultMessage("Загрузка файла на сервер...")
      String uploading();
   }
}
