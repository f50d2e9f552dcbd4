/*
 * Field widget that always wraps a BaseDocumentFieldCell built from the column metadata and
 * document context. When the column is marked OnGetEditStyle, show() first asks the server for the
 * column's edit style. It applies the reply to the editor, rebuilds the cell and redraws it, and
 * only then shows and focuses the field; other columns are shown at once.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields;

import com.google.common.base.Strings;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;

public class DocumentField extends RecordSetField {

  public DocumentField(ColumnMetadata columnMetadata, DocumentContext documentContext) {
    super(new BaseDocumentFieldCell(columnMetadata, documentContext), columnMetadata);
  }

  @Override
  public void show() {
    BaseDocumentFieldCell cell = getCell();
    if (cell.getMetadata().isOnGetEditStyle()) {

      RpcRequest request = new RpcRequest("documents", "GetColumnStyle")
          .addParameter("ID", cell.getMetadata().getId())
          .addParameter("DocCfgID", cell.getDocumentContext().getDocCfgId())
          .addParameter("DocID", cell.getRecord().getRecordId());

      // The field is shown only from this success handler, so display waits for the reply; the
      // EditStyle attribute maps null or empty to 0 and otherwise goes through Integer.parseInt,
      // so "3" gives style 3 and a non-numeric value throws NumberFormatException.
      StimateCommonRpc.Async.sendCommandReturnStringFromAttributeAsync("EditStyle", request, new StimateAsyncResponseCallback<String>() {
        @Override
        protected void success(StimateAsyncResponse<String> result) {
          final String editStyle = result.getResult();
          cell.getMetadata().getEditor().setEditStyle(Strings.isNullOrEmpty(editStyle) ? 0 : Integer.parseInt(editStyle));
          // Rebuild and redraw come before super.show so the field appears already in the new edit
          // style, and focus comes last, after it is visible.
          cell.rebuild();
          redraw(true);
          DocumentField.super.show();
          DocumentField.this.focus();
        }
      });
    } else {
      super.show();
    }
  }

  /* (non-Javadoc)
   * @see ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField#getCell()
   */
  @Override
  public BaseDocumentFieldCell getCell() {
    // Narrowing is valid because the constructor always passes a BaseDocumentFieldCell.
    return (BaseDocumentFieldCell) super.getCell();
  }

}
