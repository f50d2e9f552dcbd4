/*
 * Builds a read-only two-column table of the extensions of the first certificate held by the
 * owning dialog, with critical extensions listed before non-critical ones. The constructor reads
 * everything once through MainCerReader and fills a fixed cells array, so the table methods only
 * index into that snapshot.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.util.Collection;
import java.util.Iterator;

import javax.swing.table.AbstractTableModel;

import ru.ZalteVio.JCP.tools.CertReader.Extension;
import ru.ZalteVio.JCP.tools.CertReader.MainCerReader;

class CertExtensionTableModel extends AbstractTableModel {
    private String[] columnNames = new String[]{
        JCPDialog.b.getString("Field.Title"),
        JCPDialog.b.getString("Value.Title")
    };
    private CertificateTreeItem[][] cells;
    final CertificateViewDialog owner;
    CertExtensionTableModel(CertificateViewDialog owner) {
        this.owner = owner;
        MainCerReader mcr = new MainCerReader(owner.certificates[0]);
        Collection crit = mcr.getRealizedCritical();
        Collection norm = mcr.getRealizedNonCritical();
        // There is one row per extension name: with 2 critical and 3 non-critical names the array
        // has 5 rows, rows 0-1 critical and 2-4 non-critical, because the second loop continues
        // from the i the first loop left.
        cells = new CertificateTreeItem[crit.size() +
            norm.size()][2];
        Iterator crit_iter = crit.iterator();
        Iterator norm_iter = norm.iterator();
        int i = 0;
        while (crit_iter.hasNext()) {
            // The collections are raw, so each element is cast to String and used as the key for
            // getExtension.
            String name = (String)crit_iter.next();
            Extension extension = mcr.getExtension(name);
            // The name cell gets true in this loop and false in the next, so it carries whether
            // the extension is critical.
            cells[i][0] = new CertificateTreeItem(owner,
                extension.getName(), true);
            cells[i][1] = new CertificateTreeItem(owner,
                extension.getRowValue(), extension.getColumnValue());
            ++i;
        }
        while (norm_iter.hasNext()) {
            String name = (String) norm_iter.next();
            Extension extension = mcr.getExtension(name);
            cells[i][0] = new CertificateTreeItem(owner,
                extension.getName(), false);
            cells[i][1] = new CertificateTreeItem(owner,
                extension.getRowValue(), extension.getColumnValue());
            ++i;
        }
    }
    public int getColumnCount() { return columnNames.length;}
    public int getRowCount() { return cells.length;}
    public String getColumnName(int col) {return columnNames[col];}
    public Object getValueAt(int row, int col) {return cells[row][col];}
    /*
     * The first column holds tree items, so that JTable picks
     * the renderer registered for that class.
     */
    public Class getColumnClass(int c) {
        if (c == 0)
            return CertificateTreeItem.class;
        else
            return Object.class;
    }

    /**
     * Every cell is read-only.
     */
    public boolean isCellEditable(int row, int col) {
        return false;
    }

}
