/*
 * Handles documents/ExposeDocument by opening a modal documents dialog for one document type with
 * one document preselected, then resumes once the dialog closes. handle reads docCfgId, docId and
 * Options, and a bit in the Options mask picks card or grid mode. The hide listener always resumes
 * with an empty parameter, so which button closed the dialog is not reported.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.RootPanel;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;

import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentViewSettingsBuilder;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentsView;

/**
 * <p>Обработчик интермедиат-ответа ExposeDocument: открывает диалог со списком документов
 * и по его закрытию продолжает выполнение.</p>
 */
class ExposeDocumentHandler implements StimateIntermadiateResponseHandler {
	/**
	 * Bit flags carried in the Options parameter; the view mode depends on SHOWDOC_SINGLE.
	 */
	private static final int SHOWDOC_MODAL = 0x01;
	private static final int SHOWDOC_SINGLE = 0x02;
	@SuppressWarnings("unused")
	private static final int SHOWDOC_CHANGED = 0x04;
	@SuppressWarnings("unused")
	private static final int SHOWDOC_SELECTING = 0x08;
	@SuppressWarnings("unused")
	private static final int SHOWDOC_ONLYDOC = 0x10;
	@SuppressWarnings("unused")
	private static final int SHOWDOC_LOCKUSERS = 0x20;
	
	private static final String OPTIONS_PARAM = "Options";

	/**
	 * Диалог со списком документов.<br/>
	 */
	private static class DocumentsDialog extends Dialog {
		private DocumentsView documentsView;
		
		DocumentsDialog(String docCfgId, String docId, int options) {
			setHeadingText(messages.documents());
			setModal(true);
			setWidth(900);
			// Width is fixed at 900, while height is capped at 700 and shrinks to the page. For
			// example, a page 600 pixels tall gives 600.
			setHeight(Math.min(700, RootPanel.get().getOffsetHeight()));
			setMinWidth(800);
			setMinHeight(400);
			setOnEsc(true);
			// OK and Cancel both hide the dialog, and Esc closes it as well.
			setHideOnButtonClick(true);
			setPredefinedButtons(PredefinedButton.OK, PredefinedButton.CANCEL);
			setMaximizable(true);
			// The section is fixed at "100", docId is preselected and the filter is hidden. Card
			// view is used when bit 0x02 is set, grid otherwise: Options 3 gives 3 & 2 = 2, so
			// Card, and Options 1 gives 0, so Grid.
			documentsView = new DocumentsView(
					new DocumentViewSettingsBuilder()
							.objType(docCfgId)
							.sectionId("100")
							.select(docId)
							.viewMode((options & SHOWDOC_SINGLE) != 0 ? DocumentViewSettingsBuilder.ViewMode.Card : DocumentViewSettingsBuilder.ViewMode.Grid)
							.showFilter(false)
							.build());
			documentsView.onActivated();
			setWidget(documentsView);
		}
	}
	
	public static interface I18n extends Messages {
		@DefaultMessage("Документы")
		String documents();
	}
	private static final I18n messages = GWT.create(I18n.class);
	
	public ExposeDocumentHandler() {
		
	}
	@Override
	public StimateIntermediateResponseHandlerKey getKey() {
		return new StimateIntermediateResponseHandlerKey("documents", "ExposeDocument");
	}

	@Override
	public void handle(final String dispatchSessionId, final StimateIntermediateResponse callbackResponse, final StimateIntermediateResponseHandlerCallback callback) {
		Map<String, StimateIntermediateResponseParameter> params = callbackResponse.getParams();
		// docCfgId, docId and Options must all be present, and Options is read as an integer bit
		// mask.
		DocumentsDialog dlg = new DocumentsDialog(
						params.get("docCfgId").asString(),
						params.get("docId").asString(),
						params.get(OPTIONS_PARAM).asInt());
		dlg.addDialogHideHandler(event -> callback.onComplete(StimateIntermediateResponseParameter.EMPTY));
		dlg.show();
	}

}
