/*
 * Asks the user for one line of text in a modal window and returns it, or null when the input is
 * not confirmed. askText fills in the prompt and starting text and shows the window, which blocks
 * until confirm or cancel hides it. One listener object receives the clicks on both buttons and
 * the window events. The window is hidden rather than disposed, so the same dialog can be reused
 * for further questions.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Запрос строки (имени, номера): окно с подсказкой и полем ввода.
 */
class KeyDialog extends JCPDialog {

    final JButton okButton = new JButton(resources.getString("certChooser.ok"));
    final JButton cancelButton = new JButton(resources.getString("certChooser.cancel"));
    /** Кнопки подтверждения и закрытия окна дублируют "ОК" и "Отмена". */
    final JButton confirmButton = okButton;
    final JButton closeButton = cancelButton;
    private final JLabel promptLabel = new JLabel();
    private final JTextField textField = new JTextField(30);
    /**
     * askText reads this after the modal window closes, and only confirm sets it to true.
     */
    private boolean confirmed = false;

    KeyDialog(Frame frame) {
        super("KeyDialog", frame, resources.getString("keyDialog.title"));
        setModal(true);
        ConfigDialogListener listener = new ConfigDialogListener(this);
        okButton.addActionListener(listener);
        cancelButton.addActionListener(listener);
        addWindowListener(listener);

        JPanel fields = new JPanel(new BorderLayout(4, 4));
        fields.add(promptLabel, BorderLayout.NORTH);
        fields.add(textField, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().setLayout(new BorderLayout(6, 6));
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
    }

    /** Показывает окно; введённая строка или null, если ввод отменён. */
    String askText(String prompt, String initial) {
        promptLabel.setText(prompt);
        textField.setText(initial);
        // Selecting the initial text lets the user's typing replace it at once.
        textField.selectAll();
        // Resetting before showing keeps a confirmation from an earlier call out of this one. Any
        // close that does not run confirm yields null.
        confirmed = false;
        pack();
        setLocationRelativeTo(getOwner());
        // With setModal(true), this call returns only after the window is hidden, so the next line
        // sees the final value of confirmed.
        setVisible(true);
        return confirmed ? textField.getText() : null;
    }

    final void confirm() {
        confirmed = true;
        // Hiding the window ends the modal setVisible call inside askText.
        setVisible(false);
    }

    final void cancel() {
        confirmed = false;
        setVisible(false);
    }
}
