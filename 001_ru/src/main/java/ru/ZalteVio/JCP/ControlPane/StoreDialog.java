/*
 * Modal dialog that asks for a key store password and is reused between requests. askPassword
 * resets the controls, shows the dialog and blocks until confirm or cancel hides it, then reads
 * the choice. The confirmed flag is the state shared between those calls. The radios, both buttons
 * and the window events are all registered with one KeyDialogListener.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;

/**
 * Запрос пароля хранилища: без пароля или с паролем.
 */
class StoreDialog extends JCPDialog {

    final JRadioButton noPasswordRadio = new JRadioButton(resources.getString("storeDialog.noPassword"));
    final JRadioButton passwordRadio = new JRadioButton(resources.getString("storeDialog.password"), true);
    final JPasswordField passwordField = new JPasswordField(20);
    final JButton okButton = new JButton(resources.getString("certChooser.ok"));
    final JButton cancelButton = new JButton(resources.getString("certChooser.cancel"));
    /** Кнопка закрытия (действует как отмена). */
    final JButton closeButton = cancelButton;
    private final JLabel promptLabel = new JLabel();
    /**
     * Reset to false by each askPassword, so an answer counts as confirmed only if confirm runs
     * while the dialog is shown for that request.
     */
    private boolean confirmed = false;

    StoreDialog(Frame frame) {
        super("StoreDialog", frame, resources.getString("storeDialog.title"));
        setModal(true);
        ButtonGroup group = new ButtonGroup();
        group.add(noPasswordRadio);
        group.add(passwordRadio);
        KeyDialogListener listener = new KeyDialogListener(this);
        noPasswordRadio.addActionListener(listener);
        passwordRadio.addActionListener(listener);
        okButton.addActionListener(listener);
        cancelButton.addActionListener(listener);
        addWindowListener(listener);

        JPanel fields = new JPanel(new GridLayout(4, 1, 4, 4));
        fields.add(promptLabel);
        fields.add(noPasswordRadio);
        fields.add(passwordRadio);
        fields.add(passwordField);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().setLayout(new BorderLayout(6, 6));
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
    }

    /**
     * Показывает окно и ждёт ответа. Пароль null, если выбрано "без пароля".
     * @param allowEmpty можно ли выбрать хранилище без пароля
     */
    PasswordResult askPassword(String prompt, boolean allowEmpty) {
        promptLabel.setText(prompt);
        // When an empty password is not allowed, the no-password radio is disabled, and the next
        // line selects the password radio so that a choice left over from an earlier call cannot
        // stay active.
        noPasswordRadio.setEnabled(allowEmpty);
        passwordRadio.setSelected(true);
        passwordField.setEnabled(true);
        passwordField.setText("");
        confirmed = false;
        pack();
        setLocationRelativeTo(getOwner());
        // Because the dialog is modal, this call returns only after the dialog is hidden, for
        // example by confirm or cancel.
        setVisible(true);
        // The password is copied out before the field is cleared, so the entered text does not
        // stay in the reused component. A refused request returns null even if text was typed, and
        // choosing no password also gives null.
        char[] password = passwordRadio.isSelected() ? passwordField.getPassword() : null;
        passwordField.setText("");
        return new PasswordResult(confirmed, confirmed ? password : null);
    }

    final void confirm() {
        confirmed = true;
        setVisible(false);
    }

    final void cancel() {
        confirmed = false;
        setVisible(false);
    }
}
