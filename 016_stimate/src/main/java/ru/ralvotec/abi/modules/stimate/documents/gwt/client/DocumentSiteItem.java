/*
 * Hosts a DocumentsView for one document type in one section as a site item, keeping it in step
 * with the browser history token and with server change notices. The URL parameters showAs and
 * docId pick card or grid mode and the record to select, both at construction and on each
 * activation. Selecting a master record writes docId back into the URL. While attached, the item
 * listens for DocumentsChangedServerEvent. It either notifies an active view at once or holds the
 * change until the next activation. Closing asks for confirmation when the view has unsaved edits.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client;

import com.google.common.base.Strings;
import com.google.gwt.user.client.History;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.box.ConfirmMessageBox;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;

import ru.ralvotec.abi.gateway.core.model.DocumentType;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.events.DocumentsChangedServerEvent;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentViewSettingsBuilder;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentsView;
import ru.ralvotec.abi.modules.stimate.documents.messages.DocumentsChangedMessage;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.ComponentSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;
import ru.ralvotec.common.shared.util.Lists;

public class DocumentSiteItem extends ComponentSiteItem {

	private final DocumentType documentType;
	private final Section section;
	private HandlerRegistration documentsChangedServerEventHandlerRegistration;
	private boolean active;
	/**
	 * Set when a relevant server change arrives while the item is inactive; onActivated clears it
	 * and acts on it.
	 */
	private boolean dataChangedOnServer;
	
	public DocumentSiteItem(String id, String title, DocumentType documentType, Section section) {
		super(id, title);
		this.documentType = documentType;
		this.section = section;
		// Read from the current history token, so opening the item through a link with
		// showAs=modalCard starts it as a modal card.
		final Token token = Token.fromFragment(History.getToken());
		final boolean modalCard = isModalCard(token);
		setComponent(new DocumentsView(new DocumentViewSettingsBuilder().objType(documentType.getDocCfgId()).sectionId(section.getId()).siteItemId(id)
				.viewMode(modalCard ? DocumentViewSettingsBuilder.ViewMode.Card : DocumentViewSettingsBuilder.ViewMode.Grid).modal(modalCard) .select(getSelectIdFromToken(token)).natural().build()) {
			
			@Override
			protected void onMasterRecordSelected(Record record) {
				// Keeps the docId parameter equal to the selected record's id, or removes it when
				// the selection is cleared.
				DocumentSiteItem.this.updateToken(record != null ? record.getRecordId() : null);
			}
		});
	}

	@Override
	public void closeRequest(final SiteItem.CloseCallback callback) {
		if (!getDocumentsView().hasChanges()) {
			callback.closed();
			return;
		}
		final ConfirmMessageBox box = new ConfirmMessageBox("Подтверждение", "Документ [" + getTitle() + "] содержит несохраненные изменения. " +
				"Вы действительно хотите закрыть его (это приведет к потере несохраненных данных)?");
		box.addDialogHideHandler(new DialogHideEvent.DialogHideHandler() {
			@Override
			public void onDialogHide(DialogHideEvent event) {
				// Only YES closes the item. Any other button leaves it open and never invokes the
				// callback.
				if (event.getHideButton() == Dialog.PredefinedButton.YES) {
					callback.closed();
				}
			}
		});
		box.show();
	}

	public DocumentsView getDocumentsView() {
		return (DocumentsView) getComponent();
	}
	
	@Override
	public void onActivated(SiteHost siteHost) {
		getDocumentsView().onActivated();
		// The token sync runs before active is set and before a pending change is flushed. The
		// view is therefore positioned by docId first and notified afterwards.
		syncWithToken(Token.fromFragment(History.getToken()));
		active = true;
		if (dataChangedOnServer) {
			dataChangedOnServer = false;
			getDocumentsView().notifyDataChangedOnServer();
		}
	}

	@Override
	public void onDeactivated(SiteHost siteHost) {
		active = false;
		getDocumentsView().onDeactivated();
	}
	
	@Override
	public void onAttached(SiteHost siteHost) {
		super.onAttached(siteHost);
		documentsChangedServerEventHandlerRegistration = Application.addHandler(DocumentsChangedServerEvent.TYPE, this::onDocumentChangedOnServer);
	}
	
	@Override
	public void onDetached(SiteHost siteHost) {
		// Relies on onAttached having run first, because the registration is assigned there.
		documentsChangedServerEventHandlerRegistration.removeHandler();
		super.onDetached(siteHost);
	}

	private void clearToken(String...paramsName) {
		if (Lists.isNullOrEmpty(paramsName)) {
			return;
		}
		final Token token = getNavigationItem().getToken();
		for(String pn: paramsName) {
			token.removeParam(pn);
		}
		// Passing false replaces the current history entry without firing a history change event,
		// so stripping parameters does not restart navigation handling.
		History.replaceItem(token.toFragment(), false);
	}
	
	private static String getSelectIdFromToken(Token token) {
		return token.getParam("docId");
	}

	private static boolean isModalCard(Token token) {
		String showMode = token.getParam("showAs");
		return  (showMode != null && "modalCard".equals(showMode));
	}

	private void syncWithToken(Token token) {
		final boolean isModalCard = isModalCard(token);
		String sft = getSelectIdFromToken(token);
		// Example: showAs=modalCard&docId=42 strips both parameters and opens record 42 as a modal
		// card, while a token with neither parameter leaves the view alone. Stripping them keeps a
		// later activation from applying them again.
		if (isModalCard || !Strings.isNullOrEmpty(sft)) {
			clearToken("showAs", "docId");
			getDocumentsView().updateByToken(sft, isModalCard ? DocumentViewSettingsBuilder.ViewMode.Card : DocumentViewSettingsBuilder.ViewMode.Grid, isModalCard);
		}
	}

	private void updateToken(String docId) {
		// Works on a Token rebuilt from the navigation item's fragment, not on the object that
		// getToken returns.
		final Token token = Token.fromFragment(getNavigationItem().getToken().toFragment());
		if (docId != null) {
			token.setParam("docId", docId);
		} else {
			token.removeParam("docId");
		}
		History.replaceItem(token.toFragment(), false);
	}

	private void onDocumentChangedOnServer(DocumentsChangedServerEvent event) {
		DocumentsChangedMessage message = event.getMessage();
		if (!message.hasChangeFor(section.getId(), documentType.getDocCfgId())) {
			return; // изменения не касаются документа этого СП
		}
		// An inactive item only records the change, so several notices that arrive while it is
		// hidden produce a single notification on activation.
		if (active) {
			getDocumentsView().notifyDataChangedOnServer();
		} else {
			dataChangedOnServer = true;
		}
	}
}
