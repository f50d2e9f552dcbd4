/*
 * A modal, resizable error dialog that shows an error icon beside the message. When a throwable or
 * details text is given, it adds a collapsible details panel and a select-all button. Every public
 * constructor delegates to the private one, which rejects a null message and checks details before
 * throwable. A throwable is flattened into text by walking its cause chain, with stack frames only
 * if showStackTrace is set. Either kind of details ends up as HTML-escaped text inside a pre block
 * in the panel body, and the select-all button highlights that block through the browser selection
 * API.
 */
package ru.ralvotec.abi.workspace.gwt.client.abi.widgets;

import com.google.common.base.Preconditions;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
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
import com.sencha.gxt.widget.core.client.event.CollapseEvent;
import com.sencha.gxt.widget.core.client.event.ExpandEvent;
import com.sencha.gxt.widget.core.client.event.SelectEvent;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class ErrorMessageBox extends Dialog {

	public interface Resources extends AbiCommonResources {
		Resources INSTANCE = GWT.create(Resources.class);

		Styles CSS = INSTANCE.css();

		/**
		 * Evaluating this field during the interface's initialization calls ensureInjected, so the
		 * stylesheet is in the page before the class names from css are used.
		 */
		boolean[] _injected = { INSTANCE.css().ensureInjected() };

		@ClientBundle.Source("ErrorMessageBox.css")
		Styles css();

		interface Styles extends CssResource {
			String messageLabel();

			String icon();

			String throwable();

			String throwableDetails();
		}
	}

	public interface I18n extends Messages {
		@DefaultMessage("Подробная информация")
		String detailsHeding();

		@DefaultMessage("Выделить текст")
		String selectAll();

		@DefaultMessage("Ошибка")
		String errorHeading();
	}

	private static final I18n messages = GWT.create(I18n.class);

	private static final Resources.Styles css = Resources.INSTANCE.css();

	private ContentPanel detailsPanel;

	private String message;

	private VerticalLayoutContainer container;

	/**
	 * Off by default, in which case the details list only each throwable's toString line.
	 */
	private boolean showStackTrace = false;

	private ErrorMessageBox(String heading, String message, Throwable throwable, String details) {
		super();

		// A null message fails here with NullPointerException before any widget is built.
		Preconditions.checkNotNull(message);

		this.message = message;
		// A null heading falls back to the localized default error heading.
		setHeadingHtml((heading != null) ? heading : messages.errorHeading());
		setModal(true);
		setClosable(true);
		setWidth(600);
		setResizable(true);
		setPredefinedButtons(PredefinedButton.CLOSE);

		container = new VerticalLayoutContainer();
		HorizontalLayoutContainer hlc = new HorizontalLayoutContainer();

		Image icon = new Image(MessageBox.ICONS.error());
		icon.setStyleName(css.icon());
		hlc.add(icon);

		Label messageLabel = new Label(message);
		messageLabel.setStyleName(css.messageLabel());
		// A width and height of 1 make the label take all remaining width and the full row height,
		// with 5-pixel margins.
		hlc.add(messageLabel, new HorizontalLayoutContainer.HorizontalLayoutData(1, 1, new Margins(5)));

		// The icon-and-message row spans the full width at a fixed 50-pixel height.
		container.add(hlc, new VerticalLayoutContainer.VerticalLayoutData(1, 50));

		if (throwable != null || details != null) {
			detailsPanel = new ContentPanel();
			detailsPanel.setCollapsible(true);
			// Without animation, collapse and expand take effect at once, before the handlers
			// below call sync.
			detailsPanel.setAnimCollapse(false);
			detailsPanel.setHeight(300);
			detailsPanel.setHeadingHtml(messages.detailsHeding());
			detailsPanel.getBody().getStyle().setOverflow(Style.Overflow.AUTO);
			detailsPanel.addCollapseHandler(new CollapseEvent.CollapseHandler() {
				@Override
				public void onCollapse(CollapseEvent event) {
					// Collapse and expand both call sync(true) on the dialog after the details
					// panel changes size.
					ErrorMessageBox.this.sync(true);
				}
			});
			detailsPanel.addExpandHandler(new ExpandEvent.ExpandHandler() {
				@Override
				public void onExpand(ExpandEvent event) {
					ErrorMessageBox.this.sync(true);
				}
			});

			// The details panel fills whatever height is left below the message row.
			container.add(detailsPanel, new VerticalLayoutContainer.VerticalLayoutData(1, 1));

			// The button only exists together with detailsPanel, so the handler can use the panel
			// without a null check.
			addButton(new TextButton(messages.selectAll(), new SelectEvent.SelectHandler() {
				@Override
				public void onSelect(SelectEvent event) {
					// Selects the first pre element in the body, which the setMessage methods
					// write.
					XElement el = detailsPanel.getBody().selectNode("pre");
					markText(el);
				}
			}));
		}

		add(container);
		// Runs last because both setMessage methods write into detailsPanel, which exists exactly
		// when details or throwable is non-null.
		if (details != null) {
			setMessage(message, details);
		} else if (throwable != null) {
			setMessage(message, throwable);
		}
	}

	public ErrorMessageBox(String message) {
		this(null, message, null, null);
	}

	public ErrorMessageBox(String heading, String message) {
		this(heading, message, null, null);
	}

	public ErrorMessageBox(String heading, String message, String details) {
		this(heading, message, null, details);
	}

	public ErrorMessageBox(String message, Throwable throwable) {
		this(null, message, throwable, null);
	}

	public ErrorMessageBox(String heading, String message, Throwable throwable) {
		this(heading, message, throwable, null);
	}

	/**
	 * Uses the older body text-range API when it exists, otherwise the standard window selection,
	 * which has its existing ranges cleared first; with neither API present nothing is selected.
	 */
	private native void markText(Element element)
	/*-{
		if ($doc.body.createTextRange) {
			var range = $doc.body.createTextRange();
			range.moveToElementText(element);
			range.select();
		} else if ($wnd.getSelection) {
			var selection = $wnd.getSelection();
			var range = $doc.createRange();
			range.selectNodeContents(element);
			selection.removeAllRanges();
			selection.addRange(range);
		}
	}-*/;

	@Override
	protected void onKeyPress(Event event) {
		// Only Escape is handled here, and it hides the dialog.
		if (event.getKeyCode() == KeyCodes.KEY_ESCAPE) {
			hide();
		}
	}

	/**
	 * Replaces the panel body with the text escaped and wrapped in two styled divs and a pre, so
	 * markup shows literally and line breaks stay. A null text leaves the body unchanged.
	 * detailsPanel must already exist.
	 */
	protected void setMessage(String messageHtml, String message) {
		if (message != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("<div class='" + css.throwable() + "'>");
			sb.append("<div class='" + css.throwableDetails() + "'>");
			sb.append("<pre>");
			sb.append(SafeHtmlUtils.htmlEscape(message));
			sb.append("</pre></div></div>");
			detailsPanel.getBody().setInnerHTML(sb.toString());
		}
	}

	protected void setMessage(String messageHtml, Throwable throwable) {
		if (throwable == null) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		// Walks the cause chain. A RuntimeException "a" caused by an IOException "b" gives
		// "java.lang.RuntimeException: a\nПричина: java.io.IOException: b\n".
		while (throwable != null) {
			sb.append(throwable.toString() + "\n");

			if (showStackTrace) {
				StackTraceElement[] stackTraceElements = throwable.getStackTrace();
				for (StackTraceElement element : stackTraceElements) {
					String entryText = element.toString();
					// Frames whose text matches any of these three patterns are skipped; all other
					// frames are appended on their own lines, indented by four spaces.
					if (entryText.contains(".$collect(JsArrayString") || entryText.contains("StackTraceCreator") || entryText.contains(".fillInStackTrace")) {
						continue;
					}
					sb.append("    " + element + "\n");
				}
			}

			throwable = throwable.getCause();
			if (throwable != null) {
				sb.append("Причина: ");
			}
		}

		setMessage(messageHtml, sb.toString());
	}

	public boolean isShowStackTrace() {
		return showStackTrace;
	}

	/**
	 * The flag is read when setMessage runs, which the constructor already did, so changing it
	 * later does not alter the text already shown.
	 */
	public void setShowStackTrace(boolean showStackTrace) {
		this.showStackTrace = showStackTrace;
	}
}
