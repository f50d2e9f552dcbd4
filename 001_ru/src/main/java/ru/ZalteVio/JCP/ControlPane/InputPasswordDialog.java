/*
 * Shows a modal dialog that asks whether to set a password and, if so, to type it twice.
 * askPassword resets the fields and radio buttons, then blocks in setVisible until the dialog is
 * hidden, which onOk does only after checkPasswords accepts the input and onCancel always does.
 * The accepted password is held in a private char array that is handed to Array.clear whenever it
 * is replaced, on cancel and in finalize. The form is built in code by buildUi with the IntelliJ
 * GridLayoutManager, and one shared SettingsDialogListener is attached to both buttons and both
 * radio buttons.
 */
package ru.ZalteVio.JCP.ControlPane;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

import ru.ZalteVio.JCP.tools.Array;

public class InputPasswordDialog extends JCPDialog {
    JPanel mainPanel;
    JButton okButton;
    JButton cancelButton;
    private JPasswordField firstPasswordField;
    private JPasswordField secondPasswordField;
    private JLabel messageLabel;
    JRadioButton dontSetPasswordRadio;
    JRadioButton setPasswordRadio;
    private boolean passwordConfirmed = false;
    /**
     * This one instance is added to the two buttons and the two radios, and is the instance
     * removed again in finalize; the window listener and the Escape action get their own
     * instances.
     */
    private SettingsDialogListener listener = new SettingsDialogListener(this);

    private JLabel firstTimeLabel;
    private JLabel secondTimeLabel;
    /**
     * Holds the confirmed password; null when no password was chosen, after cancel, or before the
     * first confirmation.
     */
    private char[] password = null;
    /**
     * Lets a caller tell Cancel apart from choosing no password, since askPassword returns null in
     * both cases.
     */
    private boolean cancelled = false;

    /**
     * Two nulls count as equal, one null does not; otherwise the arrays must match in length and
     * in every char. The loop does not stop at the first difference, so "ab" against "ac" walks
     * both positions and returns false.
     */
    private static boolean passwordsEqual(char[] password1,
        char[] password2) {
        final boolean passwordsNullEqual = true;
        boolean res = passwordsNullEqual;
        if (password1 == null) {
            if (password2 != null)
                res = false;
        } else if (password2 == null) {
            res = false;
        } else {
            if (password1.length == password2.length) {
                for (int i = 0; i < password1.length; ++i)
                    if (password1[i] != password2[i])
                        res = false;
            } else
                res = false;
        }
        return (res);
    }

    /**
     * Методы работы с паролем
     */

    private void clearPassword() {
        // Only the array held in the field is passed to Array.clear; a null field is skipped.
        if (getPassword() != null)
            Array.clear(getPassword());
    }

    private char[] getPassword() {
        return password;
    }

    private void setPassword(char[] password) {
        // The old array goes through Array.clear before the reference is replaced, so a caller
        // still holding the array returned by askPassword sees it cleared on the next askPassword,
        // on cancel or in finalize.
        clearPassword();
        this.password = password;
    }

    private void checkPasswords() {
        if (setPasswordRadio.isSelected()) {
            // JPasswordField.getPassword returns a new array on each call, so the array stored
            // below is a third copy, not one of the two compared here. Two empty fields compare
            // equal and store a zero-length password.
            if (passwordsEqual(firstPasswordField.getPassword(),
                secondPasswordField.getPassword())) {
                setPassword(firstPasswordField.getPassword());
                passwordConfirmed = true;
            } else {
                // On a mismatch the dialog stays open, because onOk only hides it when
                // passwordConfirmed is true.
                JOptionPane.showMessageDialog(this,
                    b.getString("INP.password.are.not.same"),
                    b.getString("INP.error.parol.input"),
                    JOptionPane.ERROR_MESSAGE);
                passwordConfirmed = false;
            }
        } else {
            // Choosing no password is always accepted and stores null.
            setPassword(null);
            passwordConfirmed = true;
        }

    }

    /**
     * Enables or disables both password fields and their labels together; askPassword uses it to
     * match the preselected radio.
     */
    final void setFieldsEnabled(boolean enabled) {
        firstPasswordField.setEnabled(enabled);
        secondPasswordField.setEnabled(enabled);
        secondTimeLabel.setEnabled(enabled);
        firstTimeLabel.setEnabled(enabled);
    }

    /**
     * Resets state and fields before showing, so no text or password from an earlier call carries
     * over. Because the dialog is modal, setVisible(true) does not return until it is hidden. The
     * result is non-null only if the set-password radio is still selected and the last check
     * confirmed the input; isPasswordSet only preselects the radio.
     */
    public char[] askPassword(
        String message, boolean isPasswordSet) {
        char[] result = null;
        cancelled = false;
        messageLabel.setText(message);
        setPassword(null);
        // Packing after the message is set sizes the dialog for the new label text.
        pack();

        firstPasswordField.setText(null);
        secondPasswordField.setText(null);

        if (isPasswordSet) {
            dontSetPasswordRadio.setSelected(false);
            setPasswordRadio.setSelected(true);
            setFieldsEnabled(true);
        } else {
            dontSetPasswordRadio.setSelected(true);
            setPasswordRadio.setSelected(false);
            setFieldsEnabled(false);
        }
        setVisible(true);
        // The stored array itself is returned, not a copy.
        if (setPasswordRadio.isSelected() && passwordConfirmed)
            result = getPassword();
        return result;
    }

    /**
     * Must run after buildUi, since it uses mainPanel and the buttons that buildUi creates.
     */
    private void initDialog() {
        cancelled = false;

        setContentPane(mainPanel);
        // Modality is what makes askPassword and main block in setVisible or show until the dialog
        // is hidden.
        setModal(true);
        // Enter triggers the OK button.
        getRootPane().setDefaultButton(okButton);

        okButton.addActionListener(listener);
        cancelButton.addActionListener(listener);

        // The window close button does not hide the dialog by itself; the close event goes to the
        // window listener added next.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new SettingsDialogListener(this));

        // Escape, pressed while focus is anywhere inside mainPanel, is routed to a listener.
        mainPanel.registerKeyboardAction(
            new SettingsDialogListener(this),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Hides the dialog only when checkPasswords confirmed the input; otherwise the user stays in
     * the dialog after the error message.
     */
    final void onOk() {
        checkPasswords();
        if (passwordConfirmed)
            setVisible(false);
    }

    /**
     * Clears both the confirmation flag and the stored password before hiding, so askPassword
     * returns null and isCancelled returns true.
     */
    final void onCancel() {
        passwordConfirmed = false;
        cancelled = true;
        setPassword(null);
        setVisible(false);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Runs the dialog stand-alone with no owner; the modal show call blocks until the dialog is
     * hidden, then the process exits.
     */
    public static void main(String[] args) {
        InputPasswordDialog dialog = new InputPasswordDialog(null);
        dialog.pack();
        dialog.show();
        System.exit(0);
    }

    public InputPasswordDialog(Frame owner) {
        super("InputNewPassword", owner, b.getString("newpassword.input.title"));
        buildUi();
        initDialog();
        // The group makes the two radios mutually exclusive; it needs the radios that buildUi
        // created.
        final ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(dontSetPasswordRadio);
        buttonGroup.add(setPasswordRadio);

        dontSetPasswordRadio.addActionListener(listener);
        setPasswordRadio.addActionListener(listener);

    }

    /**
     * mainPanel has two rows, the form panel3 on top and panel1 with the buttons below. panel3
     * stacks the message in row 0, the radios (panel5) in row 1, the label and field pairs
     * (panel4) in row 2, and a vertical spacer in row 3 that takes extra height.
     */
    private void buildUi() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 1,
            new Insets(9, 9, 9, 9), -1, -1));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1,
            -1));
        mainPanel.add(panel1,
            new GridConstraints(1, 0, 1, 1,
                GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_CAN_SHRINK |
                    GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        // The true argument in the layout below makes the two button columns the same width.
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1,
            -1, true, false));
        panel1.add(panel2,
            new GridConstraints(0, 0, 1, 1,
                GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_CAN_SHRINK |
                    GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK |
                    GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        okButton = new JButton();
        // Texts come from the panelres bundle and may carry an & mnemonic marker, which
        // setButtonText strips.
        setButtonText(okButton,
            ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").
            getString("ok"));
        panel2.add(okButton,
            new GridConstraints(0, 0, 1, 1,
                GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL,
                GridConstraints.SIZEPOLICY_CAN_SHRINK |
                    GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cancelButton = new JButton();
        setButtonText(cancelButton,
            ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").
            getString("cancel"));
        panel2.add(cancelButton,
            new GridConstraints(0, 1, 1, 1,
                GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL,
                GridConstraints.SIZEPOLICY_CAN_SHRINK |
                    GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1,
            -1));
        mainPanel.add(panel3,
            new GridConstraints(0, 0, 1, 1,
                GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_CAN_SHRINK |
                    GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK |
                    GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        messageLabel = new JLabel();
        messageLabel.setText("text");
        panel3.add(messageLabel,
            new GridConstraints(0, 0, 1, 1,
                GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_FIXED,
                null, null, null, 0, false));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1,
            -1));
        panel3.add(panel4,
            new GridConstraints(2, 0, 1, 1,
                GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_CAN_SHRINK |
                    GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        secondPasswordField = new JPasswordField();
        secondPasswordField.setEditable(true);
        secondPasswordField.setEnabled(true);
        // Fields are added out of creation order: rows 0-3 of panel4 are first label, first field,
        // second label, second field. The Dimension sets a preferred width of 150 and leaves the
        // height unspecified with -1.
        panel4.add(secondPasswordField,
            new GridConstraints(3, 0, 1, 1,
                GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_HORIZONTAL,
                GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1),
                null, 0, false));
        firstPasswordField = new JPasswordField();
        firstPasswordField.setEditable(true);
        firstPasswordField.setEnabled(true);
        panel4.add(firstPasswordField,
            new GridConstraints(1, 0, 1, 1,
                GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_HORIZONTAL,
                GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1),
                null, 0, false));
        firstTimeLabel = new JLabel();
        setLabelText(firstTimeLabel,
            ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").
            getString("IP.firsttime"));
        panel4.add(firstTimeLabel,
            new GridConstraints(0, 0, 1, 1,
                GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_FIXED,
                null, null, null, 0, false));
        secondTimeLabel = new JLabel();
        setLabelText(secondTimeLabel,
            ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").
            getString("IP.secondtime"));
        panel4.add(secondTimeLabel,
            new GridConstraints(2, 0, 1, 1,
                GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_FIXED,
                null, null, null, 0, false));
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1,
            -1));
        panel3.add(panel5,
            new GridConstraints(1, 0, 1, 1,
                GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_CAN_SHRINK |
                    GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        setPasswordRadio = new JRadioButton();
        setButtonText(setPasswordRadio,
            ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").
            getString("IP.setpass"));
        panel5.add(setPasswordRadio,
            new GridConstraints(1, 0, 1, 1,
                GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_SHRINK |
                    GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED,
                null, null, null, 0, false));
        dontSetPasswordRadio = new JRadioButton();
        dontSetPasswordRadio.setSelected(false);
        setButtonText(dontSetPasswordRadio,
            ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").
            getString("IP.dontsetpass"));
        panel5.add(dontSetPasswordRadio,
            new GridConstraints(0, 0, 1, 1,
                GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_SHRINK |
                    GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED,
                null, null, null, 0, false));
        // Only this spacer wants to grow vertically, so extra height goes below the form rather
        // than into the fields.
        final Spacer spacer1 = new Spacer();
        panel3.add(spacer1,
            new GridConstraints(3, 0, 1, 1,
                GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_VERTICAL,
                1, GridConstraints.SIZEPOLICY_WANT_GROW,
                null, null, null, 0, false));
    }

    /**
     * Turns a bundle string with & markers into label text plus a mnemonic. The first & followed
     * by another char marks that char as the mnemonic at its index in the stripped text; && yields
     * a literal &; a trailing & is dropped. Example: "&Ok" gives "Ok" with mnemonic O at index 0,
     * and "A&&B" gives "A&B" with no mnemonic.
     */
    private void setLabelText(JLabel label, String text) {
        StringBuffer sb = new StringBuffer();
        char mnemonicChar = 0;
        int mnemonicIdx = -1;
        boolean isMnemonicFound = false;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '&') {
                // Skips the & itself; the char after it is appended below in either case.
                ++i;
                if (i == text.length()) {
                    break;
                }
                if (!isMnemonicFound) {
                    if (text.charAt(i) != '&') {
                        isMnemonicFound = true;
                        mnemonicChar = text.charAt(i);
                        // The length of the output built so far equals the position the mnemonic
                        // char is about to take.
                        mnemonicIdx = sb.length();
                    }
                }
            }
            sb.append(text.charAt(i));
        }
        label.setText(sb.toString());
        if (isMnemonicFound) {
            label.setDisplayedMnemonic(mnemonicChar);
            label.setDisplayedMnemonicIndex(mnemonicIdx);
        }
    }

    /**
     * Same & parsing as setLabelText, applied to a button's text and mnemonic.
     */
    private void setButtonText(AbstractButton button, String text) {
        StringBuffer sb = new StringBuffer();
        char mnemonicChar = 0;
        int mnemonicIdx = -1;
        boolean isMnemonicFound = false;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '&') {
                ++i;
                if (i == text.length()) {
                    break;
                }
                if (!isMnemonicFound) {
                    if (text.charAt(i) != '&') {
                        isMnemonicFound = true;
                        mnemonicChar = text.charAt(i);
                        mnemonicIdx = sb.length();
                    }
                }
            }
            sb.append(text.charAt(i));
        }
        button.setText(sb.toString());
        if (isMnemonicFound) {
            button.setMnemonic(mnemonicChar);
            button.setDisplayedMnemonicIndex(mnemonicIdx);
        }
    }

    /**
     * Returns the main panel of the dialog.
     *
     * @return JComponent the main panel
     */
    public JComponent getPanel() {
        return mainPanel;
    }

    /**
     * Clears the stored password and detaches the listener
     * from the buttons.
     */
    public void finalize() throws Throwable {
        clearPassword();
        okButton.removeActionListener(listener);
        cancelButton.removeActionListener(listener);
        dontSetPasswordRadio.removeActionListener(listener);
        setPasswordRadio.removeActionListener(listener);

        super.finalize();
    }
}
