/*
 * Builds a control-panel page with a reader drop-down and a timeout spinner, and saves the
 * selection as a ReaderConfig. The configuration read at construction is kept in loaded. current()
 * rebuilds a ReaderConfig from the widgets, isModified compares it with loaded, and apply saves it
 * only when they differ.
 */
package ru.ZalteVio.JCP.KeyStore.OCF;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import ru.ZalteVio.JCP.ControlPane.MainControlPane;
import ru.ZalteVio.JCP.ControlPane.PageInterface;

/**
 * Страница панели управления: выбор считывателя OCF и времени ожидания карты.
 */
public class PageOCF implements PageInterface {

    /** Сообщения страницы. */
    public static final ResourceBundle i =
        ResourceBundle.getBundle("ru.ZalteVio.JCP.KeyStore.OCF.resources.ocf");

    private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private final JComboBox readerCombo = new JComboBox();
    private final JSpinner timeoutSpinner;
    /**
     * Read once at construction; both the spinner's starting value and isModified depend on it.
     */
    private final ReaderConfig loaded = new ReaderConfig();

    public PageOCF() {
        readerCombo.addItem(new ReaderChoice());
        // Range is 0 to 3600 in steps of 1; Math.max shows a negative stored timeout as 0, e.g. -1
        // becomes 0.
        timeoutSpinner = new JSpinner(new SpinnerNumberModel(Math.max(loaded.getTimeout(), 0), 0, 3600, 1));
        JPanel fields = new JPanel(new GridLayout(2, 2, 6, 6));
        fields.setBorder(BorderFactory.createTitledBorder(i.getString("panel.reader.title")));
        fields.add(new JLabel(i.getString("panel.reader.label")));
        fields.add(readerCombo);
        fields.add(new JLabel(i.getString("panel.reader.timeout")));
        fields.add(timeoutSpinner);
        panel.add(fields);
        panel.setName(i.getString("panel.reader.title"));
        // When ReaderConfig.isWritable() is false, both editors are disabled, so the values stay
        // as loaded.
        timeoutSpinner.setEnabled(ReaderConfig.isWritable());
        readerCombo.setEnabled(ReaderConfig.isWritable());
    }

    public void setMaster(MainControlPane master) {
    }

    public JPanel getPage() {
        return panel;
    }

    private ReaderConfig current() {
        ReaderChoice choice = (ReaderChoice)readerCombo.getSelectedItem();
        // The spinner value is read as a Number; an empty selection yields a null reader key.
        return new ReaderConfig(((Number)timeoutSpinner.getValue()).intValue(),
            choice == null ? null : choice.getReaderKey());
    }

    public boolean apply() {
        if (isModified()) {
            current().save();
        }
        // Returns true whether or not anything was saved.
        return true;
    }

    public boolean isModified() {
        return !current().equals(loaded);
    }
}
