/*
 * Shows the documents of one document configuration as a read-only card, one record at a time,
 * with buttons to move between records and a link to the selected document. The constructor asks
 * DocumentsService for the document metadata. When the reply arrives, createCardPanel builds the
 * record-set context, the control and the card view, and then starts loading. The header's
 * navigation buttons and its link are set up once in createHeaderPanel and updated in
 * rebuildHeaderPanel. Until the metadata reply arrives, the record-set fields stay null and reload
 * does nothing.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.document;

import com.google.gwt.user.client.ui.Anchor;
import com.sencha.gxt.widget.core.client.toolbar.SeparatorToolItem;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.DocumentColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.CardRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.BaseWidget;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.DocumentCardWidgetMetadata;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.DocumentsService;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.utils.StimateDocumentUrlBuilder;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentsRpcRequestBuilder;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class DocumentsCardWidget extends BaseWidget<DocumentCardWidgetMetadata> {
    /**
     * Assigned only in createCardPanel, so it is null until the metadata request succeeds.
     */
    private RecordSetContext<DocumentMetadata> recordSetContext;
    private RecordSetControl recordSetControl;
    private CardRecordSetView2 cardRecordSetView2;

    /**
     * Created inside the view's createHeaderPanel and updated by rebuildHeaderPanel, so the header
     * must be built before it is first updated.
     */
    private Anchor documentAnchorLink;

    public DocumentsCardWidget(DocumentCardWidgetMetadata metadata) {
        super(metadata);
        // Only starts the asynchronous metadata request, and the widget content is set later in
        // its callback.
        init();
    }

    @Override
    protected void reload() {
        // Guards against a reload that comes before the metadata callback has created the control.
        if (recordSetControl != null) {
            // Passes the selected record's id so the refresh can keep that record in focus, or
            // passes null when nothing is selected.
            recordSetControl.refresh(recordSetControl.getSelectedItem() != null
                    ? new String[] {recordSetControl.getRecordId(recordSetControl.getSelectedItem())} : null);
        }
    }

    /**
     * The four action keys are looked up again by the actions updater and by the header panel, so
     * a key renamed here must be renamed there too.
     */
    private ActionsList createActions(final RecordSetControl recordSetControl) {
        return ActionsBuilder.create()
                .action("selectFirst", "<<", () -> {recordSetControl.selectFirst();})
                    .hint("Первая запись")
                .action("selectLast", ">>", () ->  {recordSetControl.selectLast();})
                    .hint("Последняя запись")
                .action("selectNext", ">", () -> {recordSetControl.selectNext();})
                    .hint("Следующая запись")
                .action("selectPrev", "<", () -> {recordSetControl.selectPrev();})
                    .hint("Предыдущая запись")
                .buildActionsList();
    }

    private void createCardPanel(DocumentMetadata documentMetadata, final String objType, String sectionId) {
        // The document configuration id is used as the object type both on the metadata and in the
        // master DocumentContext.
        documentMetadata.setObjType(objType);
        final DocumentContext dc = DocumentContext.forMaster(objType, sectionId);
        recordSetContext = new RecordSetContext<>(documentMetadata);
        recordSetContext.setEditable(false);
        recordSetControl = new RecordSetControl(new DocumentsRpcRequestBuilder(dc), recordSetContext);
        // The actions are attached to the context before the view is created, and the header code
        // reads them back from the context.
        recordSetContext.setActions(createActions(recordSetControl));
        // Backward moves are enabled only if a record is selected and it is not the first one, and
        // forward moves only if it is not the last. For example, on the first of three records,
        // First and Prev are disabled while Next and Last stay enabled.
        recordSetContext.setActionsUpdater(actions -> {
            final boolean recordNotNull = recordSetControl.getSelectedItem() != null;
            boolean isNotFirstRecord = !recordSetControl.isFirstSelected();
            boolean isNotLastRecord = !recordSetControl.isLastSelected();
            actions.get("selectFirst").setEnabled(recordNotNull && isNotFirstRecord);
            actions.get("selectPrev").setEnabled(recordNotNull && isNotFirstRecord);
            actions.get("selectNext").setEnabled(recordNotNull && isNotLastRecord);
            actions.get("selectLast").setEnabled(recordNotNull && isNotLastRecord);
        });

        this.cardRecordSetView2 = new CardRecordSetView2(recordSetControl.getStimateLoader(), recordSetContext,
                new DocumentColumnConfigsFactory(dc, recordSetControl)) {
            @Override
            protected void createHeaderPanel() {
                super.createHeaderPanel();
                // The order of these calls sets the button order in the toolbar: <<, <, >, >>.
                recordSetContext.getActions().get("selectFirst").addTo(headerToolBar);
                recordSetContext.getActions().get("selectPrev").addTo(headerToolBar);
                recordSetContext.getActions().get("selectNext").addTo(headerToolBar);
                recordSetContext.getActions().get("selectLast").addTo(headerToolBar);
                headerToolBar.add(new SeparatorToolItem());
                headerToolBar.add(documentAnchorLink = new Anchor());
                // Copies the theme's font family and size onto the link so it matches the toolbar,
                // and nowrap keeps a long title on one line.
                documentAnchorLink.getElement().getStyle().setProperty("fontFamily",
                        AbiCommonResources.CSS.fontFamily());
                documentAnchorLink.getElement().getStyle().setProperty("fontSize",
                        AbiCommonResources.CSS.fontSize());
                documentAnchorLink.getElement().getStyle().setProperty("whiteSpace", "nowrap");
            }

            protected void rebuildHeaderPanel(Record record) {
                // The record argument is not read: the enabled state and the link both come from
                // the control's current selection.
                recordSetContext.updateActions();
                if (recordSetControl.getSelectedItem() != null) {
                    // The href is the document URL for the selected record's id, and the text
                    // quotes the record title.
                    documentAnchorLink.setHref(createDocumentLink(recordSetControl.getRecordId(
                            recordSetControl.getSelectedItem())));
                    documentAnchorLink.setText("перейти к документу \""
                            + recordSetControl.getSelectedItem().getTitle() + '\"');
                    documentAnchorLink.setVisible(true);
                }
                else {
                    documentAnchorLink.setVisible(false);
                }
                // Lays the toolbar out again because the link text and its visibility change its
                // width.
                headerToolBar.forceLayout();
            }

        };

        // The view is attached before reload so that the loaded data reaches it.
        recordSetControl.setView(cardRecordSetView2);
        recordSetControl.reload();
    }

    /**
     * Builds the URL from the widget's own section id and document configuration id, plus the
     * given document id.
     */
    private String createDocumentLink(String docId) {
        return new StimateDocumentUrlBuilder().document(getMetadata().getSectionId(), getMetadata().getDocCfgId())
                .docId(docId).build();
    }


    private void init() {
        final String sectionId = "-1"; //todo: исправить
        // The callback is bound to this widget, and only a successful reply builds the card.
        DocumentsService.Async.getDocumentsMetadata(sectionId, getMetadata().getDocCfgId(),
                new BaseAsyncCallback<DocumentMetadata>(this) {
                    @Override
                    protected void success(DocumentMetadata documentMetadata) {
                        createCardPanel(documentMetadata, getMetadata().getDocCfgId(), sectionId);
                        // Must come after createCardPanel, which assigns cardRecordSetView2.
                        setContent(DocumentsCardWidget.this.cardRecordSetView2.asWidget());
                    }
                });
    }
}
