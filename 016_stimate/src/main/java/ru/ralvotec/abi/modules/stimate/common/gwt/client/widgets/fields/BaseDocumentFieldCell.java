/*
 * Connects the generic record-set field cell to document services, keying every server call by the
 * document context's DocCfgId and the current record's id. setMetadata installs a value-loading
 * proxy for list columns, an on-demand parameter loader, and a details-picker factory.
 * onCloseUpList sends a CloseUpList command and raises a flag, and the next finishEditing call for
 * such a column consumes that flag instead of finishing the edit normally. editByScript asks the
 * documents service to edit the column for the current record.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.core.client.util.Util;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnParams;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.DocumentDetailsPicker;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.DocumentsService;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.RefBooksService;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValuesRpcProxy;

public class BaseDocumentFieldCell extends RecordSetFieldCell {
  /**
   * Fixed at construction; supplies DocCfgId and parent id to every request this cell sends.
   */
  private final DocumentContext documentContext;

  /**
   * Raised by onCloseUpList and cleared by the next finishEditing on a column with OnCloseUpList.
   */
  private boolean isHandleCloseUpActivated = false;

  public BaseDocumentFieldCell(ColumnMetadata columnMetadata, DocumentContext documentContext) {
    super(columnMetadata);

    this.documentContext = documentContext;
  }

  /* (non-Javadoc)
   * @see ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetFieldCell#setMetadata(ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata)
   */
  @Override
  protected void setMetadata(ColumnMetadata metadata) {
    super.setMetadata(metadata);

    // The proxy reads the metadata field and getRecord() when a load actually runs, so it uses
    // whichever record is current when the list opens, while the multi-list flag comes from the
    // metadata passed here.
    if (metadata.isOnList() || metadata.isOnDropDownList()) {
      setValuesRpcProxy(new RecordValuesRpcProxy() {
        @Override
        protected void doLoad(RecordSetPageInfo pageInfo, String query, AsyncCallback<RecordValue[]> callback) {
          DocumentsService.Async.getColumnValues(BaseDocumentFieldCell.this.metadata.getId(), BaseDocumentFieldCell.this.documentContext.getDocCfgId(),
              BaseDocumentFieldCell.this.getRecord().getRecordId(), query,
              StimateFieldMetadataUtils.isMultiListType(metadata), callback);
        }
      });
    }
    if (metadata.isDemandParams()) {
      // On success the column's data type becomes objType parsed as an int, with 0 as the
      // fallback, and module and objType are copied into the editor config;
      // demandParamsLoadedCallback is invoked only from this success path, always with null.
      setDemandParamsProvider((cellMetadata, demandParamsLoadedCallback) -> {
        RefBooksService.Async.getColumnParams("documents", BaseDocumentFieldCell.this.getRecord().getRecordId(), cellMetadata.getId(), new BaseAsyncCallback<ColumnParams>() {
          @Override
          protected void success(ColumnParams result) {
            cellMetadata.setDataType(Util.parseInt(result.getObjType(), 0));
            cellMetadata.getEditor().getEditorConfig().setModule(result.getModule());
            cellMetadata.getEditor().getEditorConfig().setObjType(result.getObjType());
            demandParamsLoadedCallback.onSuccess(null);
          }
        });
      });
    }

    // A new picker is built on each request, using a master context from the column's details and
    // the record id at that moment.
    setDetailsPickerProvider(() -> new DocumentDetailsPicker(DocumentContext.forMaster(getMetadata().getDetails()), getRecord().getRecordId()));
  }

  @Override
  public void finishEditing(Element parent, RecordValue value, Object key, ValueUpdater<RecordValue> valueUpdater) {
    // Clearing the flag here means only the first finishEditing after a close-up selection is
    // skipped; later edits finish normally.
    if (metadata.isOnCloseUpList() && isHandleCloseUpActivated) {
      // editing after a close-up list selection is completed by onCloseUpList
      isHandleCloseUpActivated = false;
    } else {
      super.finishEditing(parent, value, key, valueUpdater);
    }
  }

  /* (non-Javadoc)
   * @see ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetFieldCell#getMetadata()
   */
  @Override
  public ColumnMetadata getMetadata() {
    // Narrows the inherited getter so callers such as DocumentField can use ColumnMetadata
    // directly.
    return (ColumnMetadata) super.getMetadata();
  }

  @Override
  protected boolean checkScriptHandlerMetadata() {
    // Script handling is allowed only when both the document configuration id and the current
    // record id are non-null.
    return documentContext.getDocCfgId() != null && this.getRecord().getRecordId() != null;
  }

  @Override
  protected void onCloseUpList(RecordValue item, final AsyncCallback<RecordValueFiltered> callback) {
    // The flag is raised before the request is sent, so a finishEditing arriving while the command
    // is pending is already skipped.
    isHandleCloseUpActivated = true;
    // Parameters: DocCfgID from the context, DocID as the record id, ID as the column id, and Text
    // and ObjRef taken from the chosen item.
    RpcRequest request = new RpcRequest("documents", "CloseUpList").addParameter("DocCfgID", documentContext.getDocCfgId()).addParameter("DocID", getRecord().getRecordId())
        .addParameter("ID", metadata.getId()).addParameter("Text", item.getText()).addParameter("ObjRef", item.getId());
    StimateCommonRpc.Async.sendCommandAsync(request, new StimateAsyncResponseCallback<Void>() {
      @Override
      protected void failure(Throwable caught) {
        callback.onFailure(caught);
      }

      @Override
      protected void success(StimateAsyncResponse<Void> result) {
        // Success always yields null; failures reach the caller unchanged.
        callback.onSuccess(null);
      }
    });
  }

  @Override
  protected void editByScript(final Cell.Context context, final Element parent, RecordValue value,
                              ValueUpdater<RecordValue> updater, final AsyncCallback<RecordValueFiltered> callback) {
    // Arguments are column id, DocCfgId, record id and the context's parent id, followed by the
    // literal "0"; the callback gets a new empty RecordValueFiltered on success and the caught
    // error on failure.
    DocumentsService.Async.editColumnField(
        metadata.getId(),
        documentContext.getDocCfgId(),
        getRecord().getRecordId(),
        documentContext.getParentId(),
        "0",
        new StimateAsyncResponseCallback<Void>() {
          @Override
          protected void failure(Throwable caught) {
            callback.onFailure(caught);
          }

          @Override
          protected void success(StimateAsyncResponse<Void> result) {
            callback.onSuccess(new RecordValueFiltered());
          }
        });
  }

  /**
   * Read by DocumentField to obtain the DocCfgId for its GetColumnStyle request.
   */
  public DocumentContext getDocumentContext() {
    return documentContext;
  }

}
