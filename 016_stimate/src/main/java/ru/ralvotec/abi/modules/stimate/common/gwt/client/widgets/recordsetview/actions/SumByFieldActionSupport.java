/*
 * Provides a sum-by-field action, shown and enabled only when more than one record is selected and
 * the selected grid cell lies in a column whose data type is 3, 0 or null. Running it adds up that
 * column's values over the selected records as BigDecimal and shows the total and the record count
 * in an info dialog. The column is found from the grid's cell selection, through the column
 * model's path, to the table metadata.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.actions;

import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.selection.CellSelection;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.Action;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ui.StimateUI;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ClientFormats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIcons;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.grid.StimateGrid;

public class SumByFieldActionSupport extends BaseActionsSupport {

    public SumByFieldActionSupport(RecordSetContext<?> recordSetContext) {
        super(recordSetContext);
    }

    @Override
    protected ActionsList buildActionList() {
        return StimateUI.stimateActions()
                .action("sumByField", "Общая сумма по полю", this::showFieldSum)
                .icon(StimateIconsHelper.getImageResource(StimateIcons.SUM_ICON))
                .build();
    }

    @Override
    protected void updateActions(ActionsList actions) {
        // Relies on "sumByField" being in the list, as buildActionList adds it.
        Action amountByField = actions.get("sumByField");

        boolean enabled = false;
        List<Record> selectedRecords = recordSetContext.getSelectedRecords();
        // With one record there is nothing to add up, so the action stays hidden until at least
        // two are selected; the title then names the column header.
        if (selectedRecords.size() > 1) {
            ColumnMetadata columnMetadata = getSelectedColumn(gridView);
            if (columnMetadata != null && checkCanCalculatingAmount(columnMetadata)) {
                enabled = true;
                amountByField.setTitle("Общая сумма по полю \"" + columnMetadata.getHeader() + "\"");
            }
        }

        amountByField.setVisible(enabled);
        amountByField.setEnabled(enabled);
    }

    /**
     * Checks the column again, as the selection may have changed since the last update.
     */
    private void showFieldSum() {
        List<Record> selectedRecords = recordSetContext.getSelectedRecords();
        ColumnMetadata columnMetadata = getSelectedColumn(gridView);
        if (columnMetadata != null && checkCanCalculatingAmount(columnMetadata)) {
            String attributeId = columnMetadata.getFieldName();
            // Values are read through RecordUtils.getTextAsBigDecimal and added pairwise; example:
            // 1.5 and 2 give 3.5.
            Optional<BigDecimal> sum = selectedRecords.stream()
                    .map(r -> RecordUtils.getTextAsBigDecimal(r, attributeId))
                    .reduce((x, y) -> x.add(y));
            String sSum = ClientFormats.FLOAT_FORMAT_EXT.format(sum.get());
            String msg = "Общая сумма по полю \"" + columnMetadata.getHeader() + "\": " + sSum + "<br>Число записей: " + selectedRecords.size();
            UI.dialogs().info("Информация", msg).show();
        }
    }

    /**
     * Returns null when no cell is selected; the column config's path serves as the column id in
     * the metadata lookup.
     */
    private ColumnMetadata getSelectedColumn(GridRecordSetView2 view) {
        StimateGrid grid = view.getGrid();
        CellSelection<Record> cellSelection = grid.getSelectionModel().getCellSelection();
        if (cellSelection != null) {
            ColumnConfig<Record, Object> cc = grid.getColumnModel().getColumn(cellSelection.getCell());
            return recordSetContext.getTableMetadata().findColumnById(cc.getPath());
        } else
            return null;
    }

    /**
     * Accepts data type 3, data type 0, or no data type at all; any other type disables summing.
     */
    private boolean checkCanCalculatingAmount(ColumnMetadata columnMetadata) {
        return Objects.equals(3, columnMetadata.getDataType())
                || Objects.equals(0, columnMetadata.getDataType())
                || columnMetadata.getDataType() == null;
    }
}
