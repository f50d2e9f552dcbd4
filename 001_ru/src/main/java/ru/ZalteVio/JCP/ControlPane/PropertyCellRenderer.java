/*
 * Renders table cells as the default text label, plus an icon taken from the cell value when that
 * value is a CertificateTreeItem.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Ячейка таблицы свойств сертификата: имя расширения со значком критичности.
 */
class PropertyCellRenderer extends DefaultTableCellRenderer {

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Renderer labels are reused from cell to cell, so the icon is set to null for other
        // values; otherwise an icon from an earlier row would stay on them.
        label.setIcon(value instanceof CertificateTreeItem ? ((CertificateTreeItem)value).getIcon() : null);
        return label;
    }
}
