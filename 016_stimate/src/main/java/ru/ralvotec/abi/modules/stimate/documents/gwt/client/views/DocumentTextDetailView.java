/*
 * Shows and edits one text field of a document's master record in a text editor, and writes edits
 * back through the parent record set control. doLoadData stores the master record and chooses
 * where the text comes from. If an HTML field holds a MIME message, the server converts it to
 * HTML. If lazy mode is on, the text is fetched by RPC. Otherwise it is read from the record
 * itself. rpcSave builds a change map and passes it to saveChanges, which saves through the parent
 * control and then refreshes the record. A save relies on masterRecord, which doLoadData sets and
 * clearData clears.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.document.model.DocumentDetailMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentTextDetailValue;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.StimateClientInfo;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.BaseTextDetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.DocumentsService;

/**
 * Представление текстовой детальной таблицы документа
 *
 */
public class DocumentTextDetailView extends BaseTextDetailView {

    private final DocumentDetailMetadata detailMetadata;
    private Record masterRecord;
    private RecordSetControl parentRecordSetControl;
    private DocumentContext documentContext;
    
    private boolean needFormatText;

    public DocumentTextDetailView(DocumentDetailMetadata detailMetadata, RecordSetControl parentRecordSetControl, DocumentContext documentContext) {
        // The base view is told whether an HTML field is configured, so it knows whether HTML text
        // is involved.
        super(detailMetadata.getHtmlTextField() != null);
        this.detailMetadata = detailMetadata;
        this.parentRecordSetControl = parentRecordSetControl;
        this.documentContext = documentContext;
    }

    @Override
    public void doLoadData(final Record record) {
        masterRecord = record;
        final String textField = detailMetadata.getTextField();
        final String htmlTextField = detailMetadata.getHtmlTextField();
        
        // Reset on every load so that a previous record's setting does not carry over. The lazy
        // callback reads this field when the response arrives, not when the request is sent.
        needFormatText = false;
        
        if (htmlTextField != null) {
            // Если в html-поле что-то похожее на MIME формат - преобразуем его в html на сервере
            String html = masterRecord.getText(htmlTextField);
            // Only MIME content goes to the server. The converted HTML is shown as is, and the
            // return below also skips the lazy request.
            if (html != null && html.contains("MIME-Version: 1.0")) {
                Mask.mask(this, "Загрузка данных");
                StimateCommonRpc.Async.mimeToHtml(html, new BaseAsyncCallback<String>(this) {
                    @Override
                    protected void success(String result) {
                        afterLoadData(result);
                    }
                });
                return;
            }
            // иначе текст показывается как html, поэтому переносы строк и табуляции нужно преобразовать
            needFormatText = true;
        }
                

        if (StimateClientInfo.getConfiguration().isLazyMemosMode()) {
            // The context object is the one passed to the constructor, so setting the document id
            // here changes it for every holder of that object.
            documentContext.setDocId(record.getRecordId());
            Mask.mask(this, "Загрузка данных");
            DocumentsService.Async.getDocumentTextDetailValue(documentContext, textField, new BaseAsyncCallback<DocumentTextDetailValue>(this) {
                @Override
                protected void success(DocumentTextDetailValue result) {
                    afterLoadData(needFormatText ? formatText(result.getValue()) : result.getValue());
                    // A read-only value of 1 locks the editor and 2 unlocks it. Any other value,
                    // for example 0, makes the editor follow the parent control's editability.
                    if (result.getReadOnly() == 1) {
                        setEditable(false);
                    } else if (result.getReadOnly() == 2) {
                        setEditable(true);
                    } else {
                        setEditable(parentRecordSetControl.isEditable());
                    }
                }
            });
        } else {
            // Without lazy mode the text comes from the master record, formatted when
            // needFormatText is true.
            afterLoadData(needFormatText ? formatText(masterRecord.getText(textField)) : masterRecord.getText(textField));
        }
    }

    @Override
    public void clearData() {
        masterRecord = null;
        super.clearData();
    }

    @Override
    protected void rpcSave(final String text, final String htmlText, final AsyncCallback<Void> saveCallback) {
        final String htmlTextField = detailMetadata.getHtmlTextField();
        // With an HTML field, the edited HTML is first converted to MIME on the server. The plain
        // text and the MIME text are then saved together in one change map. Without one, only the
        // plain text field is written.
        if (htmlTextField != null) {
            // преобразуем html в mime
            Mask.mask(this, "Сохранение...");
            StimateCommonRpc.Async.htmlToMime(htmlText, new BaseAsyncCallback<String>(this) {
                @Override
                protected void success(String result) {
                    Map<String, RecordValue> changes = new HashMap<String, RecordValue>();
                    changes.put(detailMetadata.getTextField(), new RecordValue(null, text));
                    changes.put(htmlTextField, new RecordValue(null, result));
                    saveChanges(saveCallback, changes);
                }
            });
        } else {
            Map<String, RecordValue> changes = new HashMap<String, RecordValue>();
            changes.put(detailMetadata.getTextField(), new RecordValue(null, text));
            saveChanges(saveCallback, changes);
        }
    }

    private void saveChanges(final AsyncCallback<Void> saveCallback, Map<String, RecordValue> changes) {
        // The flag is set just before the save it belongs to.
        parentRecordSetControl.setDoNotChangeSelectionAfterNextSave(true);
        // The record is captured now, so that a clearData or a new load during the save does not
        // change which record gets refreshed.
        final Record record = masterRecord;
        parentRecordSetControl.addChangesAndSaveWithCallback(masterRecord, changes, new AsyncCallback<Void>() {
            public void onFailure(Throwable caught) {
                saveCallback.onFailure(caught);
            }

            public void onSuccess(Void result) {
                // The record is refreshed before the caller's callback runs. A failed save skips
                // the refresh and only reports the error.
                parentRecordSetControl.refreshRecord(record);
                saveCallback.onSuccess(result);
            }
        });
    }

    private String formatText(String text) {
        // Windows line breaks are replaced before bare ones, so "\r\n" gives one <br/> with no
        // stray "\r". For example, "a\r\nb\tc" becomes "a<br/>b&nbsp;&nbsp;&nbsp;&nbsp;c". A null
        // value stays null.
        return text == null ? null : text.replace("\r\n", "<br/>").replace("\n", "<br/>").replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
    }
}
