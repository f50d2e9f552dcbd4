package ru.ralvotec.abi.modules.error.gwt.client;

import com.google.common.base.Preconditions;
import com.google.gwt.core.shared.SerializableThrowable;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.box.MessageBox;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;

import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;
import ru.ralvotec.abi.workspace.gwt.client.abi.widgets.ErrorMessageBox;
import ru.ralvotec.common.gwt.client.js.Browser;
import ru.ralvotec.common.gwt.client.util.GwtUtils;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.common.util.Exceptions;

class ErrorItemDetailsDialog extends Dialog {
    /**
     * Reuses the error message box's style classes, so the icon, label and details markup match
     * that box.
     */
    private static final ErrorMessageBox.Resources.Styles css = ErrorMessageBox.Resources.INSTANCE.css();
    private ContentPanel detailsPanel;
    private String message;
    private VerticalLayoutContainer container;
    private ErrorItem errorItem;
    private Label messageLabel;

    /**
     * Builds a fresh dialog on every call; nothing is cached between calls.
     */
    public static void show(ErrorItem errorItem) {
        ErrorItemDetailsDialog messageBox = new ErrorItemDetailsDialog(errorItem);
        messageBox.show();
    }

    private ErrorItemDetailsDialog(ErrorItem errorItem)
    {
        // Fails fast on a null item; the exception info must be non-null too, since its message is
        // read just below.
        Preconditions.checkNotNull(errorItem);
        this.errorItem = errorItem;

        this.message = errorItem.getExceptionInfo().getMessage();

        setHeadingHtml("Ошибка");
        setModal(true);
        setClosable(true);
        setWidth(800);
        setResizable(true);
        setPredefinedButtons(Dialog.PredefinedButton.CLOSE);

        ensureDebugId("errorItemDetailsDialog");

        container = new VerticalLayoutContainer();

        HorizontalLayoutContainer hlc = new HorizontalLayoutContainer();
        Image icon = new Image(MessageBox.ICONS.error());
        icon.setStyleName(css.icon());
        hlc.add(icon);
        messageLabel = new Label(message);
        messageLabel.setStyleName(css.messageLabel());
        hlc.add(messageLabel, new HorizontalLayoutContainer.HorizontalLayoutData(1, 1, new Margins(5)));
        container.add(hlc, new VerticalLayoutContainer.VerticalLayoutData(1, 50));

        Throwable throwable = errorItem.getException();
        String details = errorItem.getExceptionInfo().getDetails();

        // The details panel and its four extra buttons exist only in this branch. An item with
        // neither a throwable nor details gets just the message and Close, and updateView then
        // never touches the panel.
        if ((throwable != null) || (details != null))
        {
            detailsPanel = new ContentPanel();
            detailsPanel.setHeight(400);
            detailsPanel.setHeadingHtml("Подробная информация");
            detailsPanel.getBody().getStyle().setOverflow(Style.Overflow.AUTO);

            container.add(detailsPanel, new VerticalLayoutContainer.VerticalLayoutData(1, 1));

            addButton(new TextButton("Выделить текст", new SelectEvent.SelectHandler() {
                @Override
                public void onSelect(SelectEvent event) {
                    // Both buttons act on the pre element that setMessage writes into the panel
                    // body.
                    XElement el = detailsPanel.getBody().selectNode("pre");
                    markText(el);
                }
            }));

            addButton(new TextButton("Скопировать в буфер", new SelectEvent.SelectHandler() {
                @Override
                public void onSelect(SelectEvent event) {
                    XElement el = detailsPanel.getBody().selectNode("pre");
                    Browser.copyToClipboard(el.getInnerText());
                    Application.hints().title("Содежимое ошибки скопировано в буфер обмена").show();
                }
            }));


            // These buttons reuse this dialog instance for other stored items; see
            // onNextPrevError.
            addButton(new TextButton("< Предыдущая ошибка", this::onPrevError));
            addButton(new TextButton("Следующая ошибка >", this::onNextError));
        }

        add(container);

        // Fills the panel with escaped details right away. Once shown, updateView rebuilds it when
        // a throwable is present.
        if (details != null)
        {
            setMessage(message, SafeHtmlUtils.htmlEscape(details));
        }

    }

    /**
     * Closes the dialog on Escape.
     */
    protected void onKeyPress(Event event) {
        if (event.getKeyCode() == KeyCodes.KEY_ESCAPE)
            hide();
    }

    @Override
    protected void notifyShow() {
        // Content is refreshed only after the base show handling has run, and again on every step
        // through setErrorItem.
        super.notifyShow();
        updateView();
    }

    private void setErrorItem(ErrorItem errorItem)
    {
        this.errorItem = errorItem;
        updateView();
    }


    /**
     * Next uses a step of -1 and previous uses +1, so next moves toward the start of the storage
     * list.
     */
    private void onNextError(SelectEvent event)
    {
        onNextPrevError(-1);
    }

    private void onPrevError(SelectEvent event)
    {
        onNextPrevError(1);
    }

    /**
     * Finds the current item in ErrorsStorage by id and moves by step. For example, with three
     * items and the current one at index 0, step -1 gives -1 and the call returns without change,
     * while step 1 shows index 1. A current item missing from storage throws.
     */
    private void onNextPrevError(int step)
    {
        List<ErrorItem> errors = ErrorsStorage.get().getErrors();

        int idx = Lists.indexOf(errors, item -> (item.getId().equals(errorItem.getId())));

        if (idx == -1)
        {
            throw new IllegalStateException("Error item with id ["+errorItem.getId()+"] not found in storage");
        }

        int nextIdx = idx + step;
        if ((nextIdx < 0) || (nextIdx >= errors.size()))
        {
            return;
        }

        setErrorItem(errors.get(nextIdx));
    }

    /**
     * Selects the element's text for manual copying. It uses a text range when the document body
     * offers createTextRange; otherwise it adds a DOM range over the element's contents to the
     * window selection.
     */
    private native void markText(Element element)/*-{
		var doc = $doc;
		if (doc.body.createTextRange)
		{ // ms
			var range = doc.body.createTextRange();
			range.moveToElementText(element);
			range.select();
		} else if (window.getSelection)
		{ // moz, opera, webkit
			var selection = window.getSelection();
			var range = doc.createRange();
			range.selectNodeContents(element);
			selection.addRange(range);
		}
    }-*/;

    /**
     * Only the second argument is read, and it must already be escaped because it becomes inner
     * HTML inside a pre wrapped in the throwable style divs; null leaves the panel as it was.
     */
    private void setMessage(String messageHtml, String message)
    {
        if (message != null)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("<div class='"+css.throwable()+"'>");
            sb.append("<div class='"+css.throwableDetails()+"'>");
            sb.append("<pre>");
            sb.append(message);
            sb.append("</pre></div></div>");

            detailsPanel.getBody().setInnerHTML(sb.toString());
        }
    }


    private void updateView()
    {
        // Refreshed here because one dialog instance is reused when stepping to another item.
        messageLabel.setText(errorItem.getExceptionInfo().getMessage());
        // Without a throwable the details panel shows only the item's details, if any.
        if (errorItem.getException() != null)
        {
            // Each throwable goes to the server until one round trip succeeds; after that the flag
            // routes straight to buildDetails.
            if (!errorItem.isDeobfuscate())
            {
                Mask.mask(detailsPanel, "Загрузка сведений об ошибке...");

                String codeserver = GwtUtils.getCodeServerUrl();
                ErrorDeobfuscationRequest request = new ErrorDeobfuscationRequest(errorItem.getException(), codeserver);
                ErrorsRpc.Async.deobfuscate(request, new BaseAsyncCallback<SerializableThrowable>(detailsPanel) {

                    @Override
                    protected void success(SerializableThrowable result)
                    {
                        // A null result leaves the item untouched and builds no details.
                        if (result != null)
                        {
                            errorItem.setException(result);
                            errorItem.setDeobfuscate(true);
                            // помечаем как прочитанное
                            errorItem.setReaded(true);
                            ErrorsStorage.get().update(errorItem);
                            mayBeClearNotificationSiteItem();
                            buildDetails();
                        }
                    }

                    @Override
                    public void onFailure(Throwable caught)
                    {
                        buildDetails();
                    }
                });
            }
            else
            {
                buildDetails();
            }
        }
        else if (detailsPanel != null)
        {
            // An empty string, unlike null, still reaches setMessage and overwrites content left
            // by the previously shown item.
            String details = errorItem.getExceptionInfo().getDetails();
            setMessage(null, details != null ? SafeHtmlUtils.htmlEscape(details) : "");
        }

    }

    /**
     * Assembles the HTML report in order: timestamp in medium date-time format, escaped stack
     * trace, escaped details, then each context entry as key: value with the value escaped. Plain
     * newlines work as line breaks because setMessage places the text in a pre element.
     */
    private void buildDetails()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("<b>Дата:</b> " + DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_MEDIUM).format(errorItem.getTimestamp()) + "\n");

        sb.append("<b>Техническая информация:</b>\n");
        sb.append(SafeHtmlUtils.htmlEscape(Exceptions.stackTraceToString(errorItem.getException())) + "\n");

        sb.append(SafeHtmlUtils.htmlEscape(errorItem.getExceptionInfo().getDetails()));

        sb.append("\n\n<b>Контекст:</b>\n");
        for (Map.Entry<String, String> entry : errorItem.getExceptionInfo().getContext().entrySet())
        {
            sb.append(entry.getKey() + ": " + SafeHtmlUtils.htmlEscape(entry.getValue()) + "\n");
        }

        setMessage(null, sb.toString());
    }


    /**
     * Looks up the notification item by the Status site and the errorNotifications id, and clears
     * it only when storage reports no unread errors; a missing item is skipped.
     */
    private void mayBeClearNotificationSiteItem()
    {
        if (!ErrorsStorage.get().hasUnreadedErrors())
        {
            ErrorsNotificationSiteItem notificationsSiteItem = (ErrorsNotificationSiteItem) Application.getWorkspace().getSiteItemById(Workspace.Sites.Status.name(), "errorNotifications");

            if (notificationsSiteItem != null)
                notificationsSiteItem.clear();
        }
    }


}
