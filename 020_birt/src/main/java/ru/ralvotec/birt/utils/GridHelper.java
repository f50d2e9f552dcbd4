/*
 * Wraps a BIRT grid handle so rows can be appended and cells filled with text labels through
 * chained calls, keeping a current-row cursor and the last cell written. Each label call sets that
 * last cell, and the no-position style, colSpan and rowSpan calls then act on it; an optional
 * all-cells StyleInfo is applied right after every label. Span requests are only recorded, so
 * processSpans must be called after all cells are filled: it sets the spans on the anchor cells
 * and drops the cells they cover. New rows get solid 1px borders on each cell and avoid page
 * breaks inside.
 */
package ru.ralvotec.birt.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.elements.GridItem;
import org.eclipse.birt.report.model.elements.TableRow;

/**
 * Упрощение форматированного заполнения грида
 * <p>Можно отформатировать грид,<br>
 * и отсюда добавлять текстовые ячейки<br>
 * </p>
 *
 */
public class GridHelper {

    /**
     * The grid every method reads and modifies; rows and columns are passed to getCell as given,
     * with currentRow starting at the number of the last row.
     */
    private final GridHandle gridHandle;

    /**
     * Mutable map from property name to value, applied to a cell one setProperty call per entry;
     * putting a name again overwrites its value.
     */
    public static class StyleInfo {
        private final Map<String, String> style = new HashMap<>();

        private StyleInfo() {
        }

        public static StyleInfo of(String styleName, String value) {
            return new StyleInfo().add(styleName, value);
        }

        /**
         * Later arguments win on a repeated name: merge(of("color","red"), of("color","blue"))
         * holds color=blue; no arguments give an empty StyleInfo.
         */
        public static StyleInfo merge(StyleInfo... styleInfo) {
            StyleInfo result = new StyleInfo();
            for (StyleInfo si : styleInfo)
                result.addAll(si.getStyles());
            return result;
        }

        public StyleInfo add(String styleName, String value) {
            style.put(styleName, value);
            return this;
        }

        /**
         * Returns the internal map itself, so changes made through it alter this StyleInfo.
         */
        protected Map<String, String> getStyles() {
            return style;
        }

        public StyleInfo addAll(Map<String, String> styles) {
            style.putAll(styles);
            return this;
        }

    }

    /**
     * Позиционирование в ячейках
     */
    private static class CellPos {
        /**
         * Kept so processSpans can check that the grid still holds this exact cell at row and
         * column.
         */
        private final CellHandle cellHandle;
        private final int row;
        private final int column;
        /**
         * A value of 1 means no span; colSpan and rowSpan only store values above 1.
         */
        private int rowSpan = 1;
        private int colSpan = 1;

        private CellPos(CellHandle cellHandle, int row, int column) {
            super();
            this.cellHandle = cellHandle;
            this.row = row;
            this.column = column;
        }

        public CellHandle getCellHandle() {
            return cellHandle;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        public int getRowSpan() {
            return rowSpan;
        }

        public void setRowSpan(int rowSpan) {
            this.rowSpan = rowSpan;
        }

        public int getColSpan() {
            return colSpan;
        }

        public void setColSpan(int colSpan) {
            this.colSpan = colSpan;
        }

        @Override
        public int hashCode() {
            // Hash and equality use only row and column, ignoring the handle and spans, so
            // spanCells holds at most one entry per grid position.
            final int prime = 31;
            int result = 1;
            result = prime * result + column;
            result = prime * result + row;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CellPos other = (CellPos) obj;
            if (column != other.column)
                return false;
            if (row != other.row)
                return false;
            return true;
        }

    }

    /**
     * Insertion order is kept so processSpans handles spans in the order they were declared.
     * CellPos equality uses only row and column, so a span call replaces any earlier entry for the
     * same cell with the current one.
     */
    private final Set<CellPos> spanCells = new LinkedHashSet<>();

    /**
     * Replaced in the constructor by the grid's current row count.
     */
    private int currentRow = 1;

    /**
     * Set by addCellLabel and replaceCellLabel; while null, style(name, value), colSpan and
     * rowSpan throw.
     */
    private CellPos lastCell;

    /**
     * When not null, applied to each cell right after its label is added.
     */
    private StyleInfo allCellsStyle;

    private GridHelper(GridHandle gridHandle) {
        this.gridHandle = gridHandle;
        this.currentRow = gridHandle.getRows().getCount();
    }

    public static GridHelper of(GridHandle gridHandle) {
        return new GridHelper(gridHandle);
    }

    /**
     * Wraps SemanticException in RuntimeException and points the cursor at the new last row, so a
     * following addCellLabel(column, text) fills it.
     */
    public GridHelper addRow(int columnsCount) {
        try {
            createRow(gridHandle, columnsCount);
            currentRow = gridHandle.getRows().getCount();
        } catch (SemanticException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    public GridHelper addRow() {
        return addRow(gridHandle.getColumnCount());
    }

    public GridHelper addCellLabel(int column, String labelText) {
        return addCellLabel(currentRow, column, labelText);
    }


    /**
     * Adds the label next to whatever the cell already holds, so calling twice for one cell leaves
     * two labels; a missing cell throws.
     */
    public GridHelper addCellLabel(int row, int column, String labelText) {
        try {
            lastCell = createCellWithLabel(gridHandle, row, column, labelText);
            // Runs before any style call the caller chains next, so those calls override the
            // shared style.
            if (allCellsStyle != null)
                style(allCellsStyle);
        } catch (SemanticException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    /**
     * Clears the cell's content slot first, so the cell ends up holding only the new label.
     */
    public GridHelper replaceCellLabel(int row, int column, String labelText) {
        try {
            lastCell = createCellWithLabel(gridHandle, row, column, labelText, true);
            if (allCellsStyle != null)
                style(allCellsStyle);
        } catch (SemanticException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    /**
     * Remove then add makes the set hold this CellPos object, carrying the span values just set,
     * and moves it to the end of the processing order.
     */
    public GridHelper colSpan(int columnSpan) {
        if (lastCell == null)
            throw new RuntimeException("Еще не было добавлено ни одной ячейки");
        if (columnSpan > 1) {
            lastCell.setColSpan(columnSpan);
            spanCells.remove(lastCell);
            spanCells.add(lastCell);
        }
        return this;
    }

    public GridHelper rowSpan(int rowSpan) {
        if (lastCell == null)
            throw new RuntimeException("Еще не было добавлено ни одной ячейки");
        if (rowSpan > 1) {
            lastCell.setRowSpan(rowSpan);
            spanCells.remove(lastCell);
            spanCells.add(lastCell);
        }
        return this;
    }

    /**
     * Переместиться на заданную строку для дальнейшей работы
     */
    public GridHelper moveToRow(int row) {
        // проверка на выход за границы
        if (row > gridHandle.getRows().getCount())
            throw new RuntimeException("Выход за границы таблицы");
        // Only the upper bound is checked; values below 1 are stored as given.
        currentRow = row;
        return this;
    }

    /**
     * Two passes over spanCells. First, each anchor is checked against the grid, and every other
     * cell in its rectangle is collected and given a "!!!" label; anchor (2,1) with rowSpan 2 and
     * colSpan 2 covers (2,2), (3,1) and (3,2). Second, the spans are set on the anchors and the
     * collected cells are dropped, last collected first.
     */
    public void processSpans() {
        // пройтись сначала по сателлитам
        List<CellHandle> forRemove = new ArrayList<>();
        for (CellPos cell : spanCells) {
            if (!(cell.getCellHandle().equals(gridHandle.getCell(cell.getRow(), cell.getColumn()))))
                throw new RuntimeException("Некорректная информация о ячейке");
            for (int i = cell.getRow(); i <= cell.getRow() + cell.getRowSpan() - 1; i++)
                for (int j = cell.getColumn(); j <= cell.getColumn() + cell.getColSpan() - 1; j++)
                    if (!(i == cell.getRow() && j == cell.getColumn())) {
                        forRemove.add(gridHandle.getCell(i, j));
                        // заглушка i,j
                        try {
                            gridHandle.getCell(i, j).addElement(createLabel(gridHandle, "!!!"), CellHandle.CONTENT_SLOT);
                        } catch (SemanticException e) {
                            // Failures adding this label are printed and do not stop the pass.
                            e.printStackTrace();
                        }
                    }
        }
        try {
            for (CellPos cell : spanCells) {
                if (cell.getRowSpan() > 1)
                    cell.getCellHandle().setRowSpan(cell.getRowSpan());
                if (cell.getColSpan() > 1)
                    cell.getCellHandle().setColumnSpan(cell.getColSpan());
            }
            // Any exception in setting spans or dropping cells is rethrown wrapped in
            // RuntimeException.
            for (int i = forRemove.size() - 1; i >= 0; i--)
                forRemove.get(i).dropAndClear();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public GridHelper setCanShrink(boolean value) throws SemanticException {
        // Sets the property on the grid itself, not on a cell.
        gridHandle.setProperty("canShrink", value);
        return this;
    }

    /**
     * A SemanticException from an invalid name or value is printed and swallowed, so the chain
     * goes on.
     */
    public GridHelper style(String name, String value) {
        if (lastCell == null)
            throw new RuntimeException("Еще не было добавлено ни одной ячейки");
        try {
            lastCell.getCellHandle().setProperty(name, value);
        } catch (SemanticException e) {
            e.printStackTrace();
        }
        return this;
    }

    public GridHelper style(int row, int column, String name, String value) {
        // Styles any cell by position without changing lastCell.
        final CellHandle cell = gridHandle.getCell(row, column);
        if (cell == null)
            throw new RuntimeException("Cell (row = " + row + ", column = " + column + ") not exist");
        try {
            cell.setProperty(name, value);
        } catch (SemanticException e) {
            e.printStackTrace();
        }
        return this;
    }

    public GridHelper style(final StyleInfo styleInfo) {
        for (Map.Entry<String, String> styleInfoEntry : styleInfo.getStyles().entrySet())
            style(styleInfoEntry.getKey(), styleInfoEntry.getValue());
        return this;
    }

    public GridHelper style(int row, int column, final StyleInfo styleInfo) {
        for (Map.Entry<String, String> styleInfoEntry : styleInfo.getStyles().entrySet())
            style(row, column, styleInfoEntry.getKey(), styleInfoEntry.getValue());
        return this;
    }

    public int getCurrentRow() {
        return currentRow;
    }


    /**
     * No bounds check here; a later addCellLabel on a row that does not exist throws there.
     */
    public void nextRow() {
        currentRow++;
    }

    public void prevRow() {
        currentRow--;
    }

    public void moveToLastRow() {
        this.currentRow = gridHandle.getRows().getCount();
    }

    /**
     * Passing null turns the shared style off for cells added afterwards.
     */
    public void allCellsStyle(StyleInfo allCellsStyle) {
        this.allCellsStyle = allCellsStyle;
    }

    public int getColumnsCount() {
        return gridHandle.getColumnCount();
    }

    public int getRowsCount() {
        return gridHandle.getRows().getCount();
    }


    private static CellPos createCellWithLabel(GridHandle gridHandle, int row, int column, String labelText) throws SemanticException {
        return createCellWithLabel(gridHandle, row, column, labelText, false);
    }

    /**
     * With cleanCell true the content slot is emptied before the label is added; the returned
     * CellPos has default spans of 1.
     */
    private static CellPos createCellWithLabel(GridHandle gridHandle, int row, int column, String labelText, boolean cleanCell) throws SemanticException {

        final CellHandle cell = gridHandle.getCell(row, column);
        if (cell == null)
            throw new RuntimeException("Cell (row = " + row + ", column = " + column + ") not exist");
        if (cleanCell)
            cell.clearContents(CellHandle.CONTENT_SLOT);
        cell.addElement(createLabel(gridHandle, labelText), CellHandle.CONTENT_SLOT);
        return new CellPos(cell, row, column);
    }

    private static LabelHandle createLabel(GridHandle gridHandle, String labelText) throws SemanticException {
        // Passing null creates the label without a name.
        LabelHandle lbl = gridHandle.getElementFactory().newLabel(null);
        lbl.setText(labelText);
        lbl.setProperty("pageBreakInside", "avoid");
        return lbl;
    }

    private static TableRow createRow(GridHandle gridHandle, int cellCount) throws SemanticException {
        final GridItem grid = (GridItem) gridHandle.getElement();
        // Works on the underlying GridItem and TableRow elements, adding the row to the grid's row
        // slot so it becomes the last row.
        final TableRow row = (TableRow) gridHandle.getElementFactory().newTableRow(cellCount).getElement();
        grid.add(row, GridItem.ROW_SLOT);
        // Runs after the add, so the border code finds the new row at the grid's row count.
        gridRowCellsBorder1px(gridHandle, gridHandle.getRows().getCount());
        row.setProperty("pageBreakInside", "avoid");
        return row;
    }


    private static void gridRowCellsBorder1px(GridHandle gridHandle, int row) throws SemanticException {
        for (int col = 1; col <= gridHandle.getColumnCount(); col++) {
            // Reads cells from the grid's last row, which createRow has just added; cells that are
            // null are skipped.
            final CellHandle cell = gridHandle.getCell(gridHandle.getRows().getCount(), col);
            if (cell != null)
                border(cell, "1px");
        }

    }

    /*
     * Задать рамку
     */
    private static void border(DesignElementHandle cell, String value) throws SemanticException {
        // Sets width and a solid style for all four sides.
        cell.setProperty("borderTopWidth", value);
        cell.setProperty("borderTopStyle", "solid");
        cell.setProperty("borderBottomWidth", value);
        cell.setProperty("borderBottomStyle", "solid");
        cell.setProperty("borderLeftWidth", value);
        cell.setProperty("borderLeftStyle", "solid");
        cell.setProperty("borderRightWidth", value);
        cell.setProperty("borderRightStyle", "solid");

    }

}
