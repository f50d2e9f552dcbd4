/*
 * Shows a modal dialog where the user picks DER or BASE64 encoding and an output file, with
 * read-only fields for the key name, distinguished name and certificate type copied from static
 * fields. The constructor builds the form in initComponents, makes the two radio buttons
 * exclusive, and then bindListeners installs the form and routes the buttons, the window close and
 * the Escape key to ControlEventHandler instances. chooseOutputFile asks for a file and confirms
 * any overwrite. It then leaves an open stream in the static base64Output or derOutput, according
 * to the selected encoding, and hides the dialog.
 */
package ru.ZalteVio.JCP.ControlPane;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import ru.ZalteVio.JCP.ControlPane.images.IconsChooser;

public class CertRequestDialog extends JCPDialog {
    /**
     * Root of the form built by initComponents; bindListeners installs it as the content pane,
     * getMainPanel returns it, and it parents the file chooser.
     */
    JPanel contentPanel;
    private JTextField dnameField;
    private JRadioButton derRadioButton;
    private JRadioButton base64RadioButton;
    private JTextField keyField;
    /**
     * Made the root pane's default button in bindListeners, so Enter fires it.
     */
    JButton saveButton;
    JButton cancelButton;
    /**
     * Starts disabled in initComponents, and nothing in this class enables it.
     */
    JButton sendButton;
    private JLabel certTypeLabel;


    /**
     * Loaded once; the error strings below are read from it during class initialization, so a
     * missing key makes getString throw and the class fails to load.
     */
    private static final ResourceBundle bundle =
            ru.ZalteVio.JCP.pref.BundleLoader.loadBundle("ru.ZalteVio.JCP.pref.resources.panelres");
    /**
     * One handler shared by the three buttons and kept in a field, so that finalize removes the
     * same instance; the window listener and the Escape action each get a separate instance.
     */
    private ControlEventHandler listener = new ControlEventHandler(this);
    private static final String errorTitle =
            bundle.getString("error.title");
    private static final String cantWriteCertificateError =
            bundle.getString("cant.write.certificate.error");
    private static final String inputOutputError =
            bundle.getString("input.output.error");
    private static final String fileMessage =
            bundle.getString("file.message");
    private static final String fileAlreadyExistMessage1 =
            bundle.getString("file.already.exist.message.1");
    private static final String fileAlreadyExistMessage2 =
            bundle.getString("file.already.exist.message.2");

    /**
     * Read only by the constructor, so they must be set before a dialog is built; being static,
     * they are shared by every instance.
     */
    protected static String keyName;
    protected static String dnameText;
    protected static String certTypeText;
    /**
     * Assigned by chooseOutputFile according to the chosen encoding; only the matching field is
     * replaced, and the other keeps whatever it held before.
     */
    protected static OutputStream base64Output;
    protected static OutputStream derOutput;

    public CertRequestDialog(Frame owner) {
        super ("CertReq", owner, bundle.getString("req.title"));
        // Must run before bindListeners and the lines below, which use contentPanel, the buttons
        // and the fields it creates.
        initComponents();
        bindListeners();
        // The group keeps at most one radio selected and DER starts selected, so chooseOutputFile
        // opens exactly one stream.
        ButtonGroup group = new ButtonGroup();
        group.add(derRadioButton);
        group.add(base64RadioButton);
        derRadioButton.setSelected(true);
        // The values are copied once, so later changes to the static fields do not reach a dialog
        // that is already built.
        dnameField.setText(dnameText);
        keyField.setText(keyName);
        certTypeLabel.setText(certTypeText);
    }

    /**
     * Runs the dialog on its own with no owner frame; because bindListeners made it modal, show
     * blocks until the dialog is hidden, and only then does the JVM exit.
     */
    public static void main(String[] args) {
        CertRequestDialog dialog = new CertRequestDialog(null);

        dialog.pack();
        dialog.show();
        System.exit(0);
    }

    final void chooseOutputFile() {
        try {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileChooser.setMultiSelectionEnabled(false);
            // Cancelling or closing the chooser skips everything down to the final
            // setVisible(false), leaving both streams untouched.
            if (fileChooser.showSaveDialog(contentPanel) == JFileChooser.APPROVE_OPTION) {
                File chosenFile = fileChooser.getSelectedFile();
                boolean selectionOk = true;
                boolean fileExist = false;
                if (chosenFile.exists()) {
                    // Each array element is shown as its own line of the message.
                    switch (JOptionPane.showConfirmDialog(this,
                            new String[] {fileAlreadyExistMessage1, fileAlreadyExistMessage2},
                            fileMessage, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
                            IconsChooser.WARN_LARGE_ICON)) {
                        case JOptionPane.YES_OPTION:
                            fileExist = true;
                            break;
                        // NO, or closing the confirmation, aborts the save without touching the
                        // file.
                        default:
                            selectionOk = false;
                            break;
                    }
                }
                if (selectionOk) {
                    if (base64RadioButton.isSelected()) {
                        // A file the user agreed to overwrite is removed and created again empty
                        // before the stream is opened on it.
                        if (fileExist) {
                            chosenFile.delete();
                        }
                        chosenFile.createNewFile();
                        base64Output = new FileOutputStream(chosenFile);
                    }
                    if (derRadioButton.isSelected()) {
                        if (fileExist) {
                            chosenFile.delete();
                        }
                        chosenFile.createNewFile();
                        derOutput = new FileOutputStream(chosenFile);
                    }
                }
            }
        } catch (IOException ioException) {
            // Reached when createNewFile or FileOutputStream fails; the error shows two fixed
            // lines plus the exception's own message, and the dialog is still hidden afterwards.
            showErrorDialog(errorTitle, new String[] {
                cantWriteCertificateError, inputOutputError, ioException.getMessage()
            });
        }
        // Runs on every path, whether the user saved, declined or hit an error.
        setVisible(false);
    }

    /**
     * Hides the dialog without disposing it, so it can be shown again.
     */
    final void onCancel () {
        setVisible(false);
            }

    final void onClose () {
        setVisible(false);
    }

    /**
     * Requires initComponents to have run first, since it touches contentPanel and all three
     * buttons.
     */
    private void bindListeners() {
        setContentPane(contentPanel);
        setModal(true);
        getRootPane().setDefaultButton(saveButton);

        saveButton.addActionListener(listener);
        cancelButton.addActionListener(listener);
        sendButton.addActionListener(listener);

        // The window's close button does nothing by default; closing is handled only by the window
        // listener registered below.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new ControlEventHandler(this));

        // Escape fires while focus is anywhere inside contentPanel, not only on a particular
        // field.
        contentPanel.registerKeyboardAction(new ControlEventHandler(this),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        
    }

    /**
     * Initializing of components.
     */
    private void initComponents() {
            contentPanel = new JPanel();
            // Layout: contentPanel holds one 4x2 grid, panel1. Row 0 holds the key (col 0) and the
            // distinguished name (col 1). Row 1 holds the certificate type (col 0) and the
            // encoding radios (col 1). Row 2 holds a spacer, and row 3 holds the buttons spanning
            // both columns.
            contentPanel.setLayout(new GridLayoutManager(1, 1, new Insets(9, 9, 9, 9), -1, -1));
            final JPanel panel1 = new JPanel();
            panel1.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
            contentPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
            final JPanel panel2 = new JPanel();
            panel2.setLayout(new GridLayoutManager(1, 1, new Insets(3, 3, 3, 3), -1, -1));
            panel1.add(panel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(222, 56), null, 0, false));
            // The section titles are read through ResourceBundle.getBundle with the same base
            // name, not through the static bundle field.
            panel2.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("key.cert.type")));
            certTypeLabel = new JLabel();
            certTypeLabel.setEnabled(true);
            certTypeLabel.setText("");
            panel2.add(certTypeLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            final JPanel panel3 = new JPanel();
            panel3.setLayout(new GridLayoutManager(2, 1, new Insets(3, 3, 3, 3), -1, -1));
            panel1.add(panel3, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
            panel3.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("req.coding")));
            derRadioButton = new JRadioButton();
            derRadioButton.setText("DER");
            panel3.add(derRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            base64RadioButton = new JRadioButton();
            base64RadioButton.setText("BASE64");
            panel3.add(base64RadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            final JPanel panel4 = new JPanel();
            panel4.setLayout(new GridLayoutManager(1, 1, new Insets(3, 3, 3, 3), -1, -1));
            panel1.add(panel4, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
            panel4.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("key.dname")));
            dnameField = new JTextField();
            // Both text fields are read-only; their text comes only from the static fields in the
            // constructor.
            dnameField.setEditable(false);
            dnameField.setText("");
            panel4.add(dnameField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(225, 20), null, 0, false));
            final JPanel panel5 = new JPanel();
            panel5.setLayout(new GridLayoutManager(1, 1, new Insets(3, 3, 3, 3), -1, -1));
            panel1.add(panel5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(222, 46), null, 0, false));
            panel5.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("key.key")));
            keyField = new JTextField();
            keyField.setEditable(false);
            keyField.setEnabled(true);
            keyField.setText("");
            panel5.add(keyField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
            final JPanel panel6 = new JPanel();
            // Button row: save in column 0, send in column 1 and cancel in column 2.
            panel6.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
            panel1.add(panel6, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
            saveButton = new JButton();
            setButtonText(saveButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("save"));
            panel6.add(saveButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            cancelButton = new JButton();
            setButtonText(cancelButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("cancel"));
            panel6.add(cancelButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            sendButton = new JButton();
            sendButton.setEnabled(false);
            setButtonText(sendButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("req.send"));
            panel6.add(sendButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            // Vertical spacer in row 2 that takes extra height, keeping the button row at the
            // bottom.
            final Spacer spacer1 = new Spacer();
            panel1.add(spacer1, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    }

    // Sets the button text; the first '&' marks the mnemonic, "&&" stands for a literal '&'.
    private void setButtonText(AbstractButton button, String textFromBundle) {
        // Example "Sa&ve" gives text "Save" with mnemonic 'v' at index 2, and "A&&B" gives "A&B"
        // with no mnemonic.
        StringBuffer text = new StringBuffer();
        boolean getMnemonic=false;
        char mnemonic = 0;
        int mnemonicPos = -1;

            for(int i=0;i<textFromBundle.length();i++){
                if(textFromBundle.charAt(i)=='&'){
                    // Steps past the '&', so the character appended below is the one after it.
                    i++;
                    // A trailing '&' has nothing after it and is dropped.
                    if(i==textFromBundle.length()){
                        break;
                    }
                    else if(getMnemonic!=true && textFromBundle.charAt(i)!='&'){
                        // Only the first '&' followed by a non-'&' sets the mnemonic; later ones
                        // are removed from the text but change nothing else.
                        getMnemonic=true;
                        mnemonic=textFromBundle.charAt(i);
                        // The index is taken in the cleaned text, before the character is
                        // appended, so it points at that character.
                        mnemonicPos=text.length();
                    }
                }
                text.append(textFromBundle.charAt(i));
            }
            button.setText(text.toString());
        // Without a marked character the button keeps its default mnemonic settings.
        if(getMnemonic==true){
            button.setMnemonic(mnemonic);
            button.setDisplayedMnemonicIndex(mnemonicPos);
        }
    }
    /**
     * Returns the same panel that bindListeners installed as the content pane.
     */
    public JComponent getMainPanel() {
        return contentPanel;
}
    /**
     * Runs only if the garbage collector finalizes the dialog; it detaches the shared listener
     * from the three buttons.
     */
    @Override
    public void finalize() throws Throwable
    {
        saveButton.removeActionListener(listener);
        cancelButton.removeActionListener(listener);
        sendButton.removeActionListener(listener);
        super.finalize();
    }


    /**
     * Modal; each array element becomes one line, shown with the large error icon.
     */
    private void showErrorDialog(String title, String [] messages) {
        JOptionPane.showMessageDialog(this, messages,
                title, JOptionPane.ERROR_MESSAGE,
                IconsChooser.ERROR_LARGE_ICON);
    }

}
