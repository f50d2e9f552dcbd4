/*
 * Shows a modal single-selection list and records what the user picked. The constructor wires the
 * OK and Cancel buttons, a mouse listener, the Enter key on the list and the window events to
 * listener objects that receive this dialog. confirm and cancel store the outcome and dispose the
 * window. Because the dialog is modal, the caller's setVisible(true) returns only after the window
 * closes, and the caller then reads getSelectedView and isCancelled.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * Выбор хранилища сертификатов из списка. Enter на списке и "ОК" подтверждают выбор.
 */
class CertChooser extends JCPDialog {

    final JList list;
    private Object selected = null;
    /**
     * Starts false, so if the window closes without confirm or cancel running, the caller sees no
     * cancellation and a null selection.
     */
    private boolean cancelled = false;

    CertChooser(ListModel model, Frame frame) {
        super("CertChooser", frame, resources.getString("certChooser.title"));
        setModal(true);
        list = new JList(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Preselecting row 0 lets OK or Enter work without a click. An empty model leaves nothing
        // selected, and confirm then stores null.
        if (model.getSize() > 0) {
            list.setSelectedIndex(0);
        }
        list.addMouseListener(new DoubleClickSelector(this));
        // WHEN_FOCUSED limits this Enter binding to when the list has focus. Elsewhere in the
        // window, Enter goes to the default button set below.
        list.registerKeyboardAction(new ActionHandler(this),
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);

        JButton ok = new JButton(resources.getString("certChooser.ok"));
        ok.addActionListener(new ListDialogOkListener(this));
        JButton cancel = new JButton(resources.getString("certChooser.cancel"));
        cancel.addActionListener(new ListDialogCancelListener(this));
        addWindowListener(new ListDialogCloseListener(this));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().setLayout(new BorderLayout(6, 6));
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
    }

    CertChooser(Vector items, Frame frame) {
        // The temporary JList only serves to wrap the Vector in a ListModel, and the list itself
        // is discarded.
        this(new JList(items).getModel(), frame);
    }

    /** Выбор текущего элемента списка и закрытие окна. */
    final void confirm() {
        // getSelectedValue returns null when no row is selected, so confirming an empty list also
        // gives null from getSelectedView.
        selected = list.getSelectedValue();
        cancelled = false;
        dispose();
    }

    /** Закрытие окна без выбора. */
    final void cancel() {
        selected = null;
        cancelled = true;
        dispose();
    }

    final void handleAction() {
        confirm();
    }

    /** Выбранное хранилище; null, если выбор отменён или ничего не выбрано. */
    Object getSelectedView() {
        return selected;
    }

    boolean isCancelled() {
        return cancelled;
    }
}
