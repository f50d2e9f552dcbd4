/*
 * Tooltip loader config for RecordValueGridCell cells that carries a document id and an id
 * alongside the requesting cell; toString prints both values.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells;

public class DocumentColumnToolTipLoadConfig extends ClickableCellWithToolTip.CellToolTipLoaderConfig {
    private String docId;
    private String id;

    public DocumentColumnToolTipLoadConfig(RecordValueGridCell<?, ?> cell,
            String docId, String id) {
        super(cell);
        this.docId = docId;
        this.id = id;
    }

    public String getDocId() {
        return docId;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "DocumentColumnToolTipLoadConfig [docId=" + docId + ", id="
                + id + "]";
    }
}
