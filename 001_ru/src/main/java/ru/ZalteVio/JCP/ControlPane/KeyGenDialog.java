/*
 * Modal dialog that gathers the settings for creating a key: an alias, a distinguished name, an
 * optional password, the key kind (signature or exchange) and the certificate type (client or
 * server). Both constructors build the widgets, wire a shared KeyGenListener to the buttons and
 * radios, and group the radios; the second constructor also prefills and locks fields from a
 * Properties object. showDialog blocks on the modal setVisible until confirm or cancel records the
 * outcome in the confirmed flag and hides the window. It then turns the widget state into a
 * Properties result and also copies several values into static fields of CertRequestDialog and
 * PageKeys.
 */
package ru.ZalteVio.JCP.ControlPane;

import com.intellij.uiDesigner.core.GridConstraints;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.security.KeyStore;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import ru.ZalteVio.JCP.ControlPane.images.IconsChooser;
import ru.ZalteVio.JCP.pref.BundleLoader;

public class KeyGenDialog extends JCPDialog {

	/*--------------------------------------------------------------------------
	  Constants
	--------------------------------------------------------------------------*/

	private static final ResourceBundle resources = BundleLoader.loadBundle("ru.ZalteVio.JCP.pref.resources.panelres");
	/**
	 * One listener instance is shared by the generate and cancel buttons, the password checkbox
	 * and the key-kind radios, and finalize removes it from the buttons through this same
	 * reference.
	 */
	private KeyGenListener listener = new KeyGenListener(this);
	/**
	 * Static fields are initialized in declaration order, and this one reads resources, so it must
	 * stay below that declaration.
	 */
	private static final String errorTitle = resources.getString("error.doing.title");

	/*--------------------------------------------------------------------------
	  Variables
	--------------------------------------------------------------------------*/

	private boolean confirmed = false;

	/**
	 * Defaults for a new key are no password, a client certificate and the exchange key kind.
	 * initComponents must run before bindListeners, because bindListeners reads contentPanel and
	 * the buttons that initComponents creates.
	 */
	public KeyGenDialog(java.awt.Frame parent) {
		super("KeyGen", parent, resources.getString("key.create.title"));
		initComponents();
		bindListeners();
		passwordCheckBox.setSelected(false);
		passwordCheckBox.addActionListener(listener);
		// A ButtonGroup makes the two certificate-type radios mutually exclusive, so selecting one
		// clears the other.
		ButtonGroup cert_group = new ButtonGroup();
    cert_group.add(clientRadio);
    cert_group.add(serverRadio);
    clientRadio.setSelected(true);
    ButtonGroup key_group = new ButtonGroup();
    signRadio.addActionListener(listener);
    dhRadio.addActionListener(listener);
    key_group.add(signRadio);
    key_group.add(dhRadio);
    // Exchange is preselected here; the prefilled constructor instead chooses the kind from the
    // given algorithm.
    dhRadio.setSelected(true);
 	}

 	
 	public static KeyStore keyStore;
	
	/**
	 * Prefills the dialog from props and locks the alias, password and key kind, so the user can
	 * only review them and, for exchange keys, choose the certificate type. props must contain an
	 * algorithm entry: if it is missing, the equalsIgnoreCase call below throws
	 * NullPointerException.
	 */
	public KeyGenDialog(java.awt.Frame parent, Properties props) {
		super("KeyGen", parent, resources.getString("key.create.title"));
		initComponents();
		bindListeners();

		String password = props.getProperty("pass");
		String Alias = props.getProperty("Alias");
		String algorithm = props.getProperty("algorithm");
		
		// A missing or empty pass entry means no password; otherwise the checkbox is ticked and
		// the field shows the value. Both controls are disabled in either branch.
		if ((password == null) || (password.length() == 0)) {
			passwordCheckBox.setSelected(false);
				passwordCheckBox.setEnabled(false);
				passwordField.setText("");
				passwordField.setEnabled(false);
		} else {
			passwordCheckBox.setSelected(true);
			passwordCheckBox.setEnabled(false);
				passwordField.setText(password);
				passwordField.setEnabled(false);
			}
		aliasField.setEnabled(false);
		aliasField.setText(Alias);
    signRadio.setEnabled(false);
    dhRadio.setEnabled(false);
    signRadio.addActionListener(listener);
    dhRadio.addActionListener(listener);
    // The signature algorithm (GOST3410) forces the client certificate type. Any other algorithm
    // value selects exchange and leaves both certificate types open, with client preselected.
    if (algorithm.equalsIgnoreCase("GOST3410")) {
    		signRadio.setSelected(true);
    		clientRadio.setSelected(true);
      clientRadio.setEnabled(false);
      serverRadio.setEnabled(false);
    }
    else {
    		dhRadio.setSelected(true);
        clientRadio.setSelected(true);
        clientRadio.setEnabled(true);
        serverRadio.setEnabled(true);
    }
    passwordCheckBox.addActionListener(listener);
    // The groups are built after the selections above. ButtonGroup.add keeps a button selected
    // when the group has no selection yet, so the choices made above survive.
    ButtonGroup cert_group = new ButtonGroup();
    cert_group.add(clientRadio);
    cert_group.add(serverRadio);
    ButtonGroup key_group = new ButtonGroup();
    key_group.add(signRadio);
    key_group.add(dhRadio);
 	}


	/*--------------------------------------------------------------------------
	  Public methods
	--------------------------------------------------------------------------*/

	public Properties showDialog(char[] password) {
	 	// A null password leaves the checkbox unticked and the field empty; otherwise the checkbox
	 	// is ticked and the field holds the given characters. The field is disabled in both
	 	// branches, and the checkbox's enabled state is left as the constructor set it.
	 	if (password == null) {
			passwordCheckBox.setSelected(false);
			passwordField.setText("");
			passwordField.setEnabled(false);
		} else {
			passwordCheckBox.setSelected(true);
			passwordField.setText(new String(password));
		passwordField.setEnabled(false);
		}
		
		// setVisible blocks here because bindListeners made the dialog modal. It returns only
		// after the window is hidden, for example by confirm or cancel, so confirmed is settled by
		// the next line.
		pack();
		this.setVisible(true);
		// After a cancel the result stays empty, so the caller gets no entries at all.
		Properties returnProps = new Properties();
		if (confirmed) {
			// isServer is the string "true" or "false", and the matching localized type label also
			// goes into CertRequestDialog.certTypeText.
			if (clientRadio.isSelected()) {
      	returnProps.setProperty("isServer", "false");
				CertRequestDialog.certTypeText = resources.getString("key.client");
      }
      else {
      	returnProps.setProperty("isServer", "true");
				CertRequestDialog.certTypeText = resources.getString("key.server");
      }
      
			// Возвращаем введенное значение псевдонима ключа
			if (!"".equalsIgnoreCase(aliasField.getText())) {
				returnProps.setProperty("Alias", aliasField.getText());
				CertRequestDialog.keyName = aliasField.getText();
      }
      else {
				showError(errorTitle, new String[] {resources.getString("key.no.alias")});
      }
      
			// When the checkbox is unticked, pass is stored as an empty string rather than left
			// out. getPassword returns a new array on each call, so PageKeys.chars gets its own
			// array, separate from the one turned into the String.
			if (passwordCheckBox.isSelected()) {
      	returnProps.setProperty("pass", new String(passwordField.getPassword()));
      	PageKeys.chars = passwordField.getPassword();
      }
      else {
      	returnProps.setProperty("pass", "");
      }

			// Возвращаем введенное значение DN
			if (!"".equalsIgnoreCase(dnameField.getText())) {
      	returnProps.setProperty("dname", dnameField.getText());
				CertRequestDialog.dnameText = dnameField.getText();
      }
      else {
				showError(errorTitle, new String[] {resources.getString("key.no.dname")});
      }
			
			// The signature radio maps to GOST3410; otherwise the exchange kind maps to
			// GOST3410DH.
			if (signRadio.isSelected()) {
				returnProps.setProperty("algorithm", "GOST3410");
			}
			else {
				returnProps.setProperty("algorithm", "GOST3410DH");
      }
    }
    return returnProps;
	}
	
	/*--------------------------------------------------------------------------
	  Main
	--------------------------------------------------------------------------*/

	public static void main(String args[]) {
		// Standalone preview with no parent frame: show blocks because the dialog is modal, and
		// the JVM exits once the dialog is closed.
		KeyGenDialog dialog = new KeyGenDialog(null);
			dialog.pack();
			dialog.show();
	 System.exit(0);
	}

	/*--------------------------------------------------------------------------
	  Private methods
	--------------------------------------------------------------------------*/

	final void confirm() {

		// The flag is set before hiding, because hiding is what releases the blocked setVisible in
		// showDialog, and showDialog reads confirmed right after.
		confirmed = true;
		setVisible(false);
	}
	
	final void cancel() {
		
		// The flag is cleared so that a cancelled run returns an empty result even if an earlier
		// run on the same dialog was confirmed.
		confirmed = false;
		setVisible(false);
	}
	
	private void bindListeners() {
		setContentPane(contentPanel);
		setModal(true);
		// Pressing Enter anywhere in the dialog activates the generate button.
		getRootPane().setDefaultButton(generateButton);

		generateButton.addActionListener(listener);
		cancelButton.addActionListener(listener);

 		// Closing the window does not hide it by itself; what happens instead depends on the
 		// KeyGenListener added as a window listener below.
 		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		addWindowListener(new KeyGenListener(this));
		
		// Pressing Escape while focus is anywhere inside contentPanel sends an action event to a
		// separate KeyGenListener instance.
		contentPanel.registerKeyboardAction(
			new KeyGenListener(this),
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			 JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	//------------------------------------------------------------------
	// Ниже -- код, автоматически сгененированный IDEA
	//------------------------------------------------------------------
	JPanel contentPanel;
private JTextField aliasField;
JCheckBox passwordCheckBox;
JButton generateButton;
JButton cancelButton;
JPasswordField passwordField;
JRadioButton clientRadio;
JRadioButton serverRadio;
private JTextField dnameField;
JRadioButton signRadio;
JRadioButton dhRadio;

	/**
	 * Builds a 4-by-2 grid inside a titled panel. Row 0 holds the alias box and the DN box, row 1
	 * holds the key-kind and password box on the left and the certificate-type box on the right,
	 * row 2 is a stretching spacer, and row 3 holds the generate and cancel buttons. Button labels
	 * come from the panelres bundle through setMnemonicText.
	 */
	private void initComponents() {
		contentPanel = new JPanel();
		contentPanel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new Insets(6, 6, 6, 6), -1, -1));
				final JPanel panel1 = new JPanel();
				panel1.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(4, 2, new Insets(6, 6, 6, 6), -1, -1));
				contentPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
				panel1.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("key.create.title")));
						generateButton = new JButton();
						setMnemonicText(generateButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("key.generate"));
						panel1.add(generateButton, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, 25), null, 0, false));
						cancelButton = new JButton();
						setMnemonicText(cancelButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("cancel"));
						panel1.add(cancelButton, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, 25), null, 0, false));
						final com.intellij.uiDesigner.core.Spacer spacer1 = new com.intellij.uiDesigner.core.Spacer();
						panel1.add(spacer1, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(234, 14), null, 0, false));
						final JPanel panel2 = new JPanel();
						panel2.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new Insets(3, 3, 3, 3), -1, -1));
						panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(234, 59), null, 0, false));
						panel2.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("key.name")));
						aliasField = new JTextField();
						panel2.add(aliasField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(161, 20), null, 0, false));
						final JPanel panel3 = new JPanel();
						panel3.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(2, 1, new Insets(3, 3, 3, 3), -1, -1));
						panel1.add(panel3, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
						panel3.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("key.cert.type")));
								clientRadio = new JRadioButton();
								setMnemonicText(clientRadio, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("key.client"));
								panel3.add(clientRadio, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
								serverRadio = new JRadioButton();
								serverRadio.setSelected(false);
								setMnemonicText(serverRadio, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("key.server"));
								panel3.add(serverRadio, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
						final JPanel panel4 = new JPanel();
						panel4.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new Insets(3, 3, 3, 3), -1, -1));
						panel1.add(panel4, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
						panel4.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("key.dname")));
						dnameField = new JTextField();
						// The DN field starts with a sample value, so showDialog reports a missing
						// DN only after the user clears it.
						dnameField.setText("CN=Alias,O=Example,C=RU");
						panel4.add(dnameField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(225, 20), null, 0, false));
						final JPanel panel5 = new JPanel();
						panel5.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(3, 1, new Insets(3, 3, 3, 3), -1, -1));
						panel1.add(panel5, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(234, 61), null, 0, false));
						passwordCheckBox = new JCheckBox();
						setMnemonicText(passwordCheckBox, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("key.password"));
						panel5.add(passwordCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(144, 22), null, 0, false));
						passwordField = new JPasswordField();
						panel5.add(passwordField, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
						final JPanel panel6 = new JPanel();
						panel6.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
						panel5.add(panel6, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
								// Inside panel6, the signature radio is in row 0 and the exchange
								// radio in row 1, above the password checkbox and field in panel5.
								dhRadio = new JRadioButton();
								setMnemonicText(dhRadio, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("key.dh"));
								panel6.add(dhRadio, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
								signRadio = new JRadioButton();
								setMnemonicText(signRadio, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("key.sign"));
								panel6.add(signRadio, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
			
	}

	/**
	 * Loads button text and mnemonic.
	 */
	private void setMnemonicText(AbstractButton button, String s) {
		// Strips the '&' markers from s. The first '&' followed by another character marks that
		// character as the mnemonic, '&&' gives a literal '&', and a trailing '&' is dropped. For
		// "Save && E&xit" the text becomes "Save & Exit", with mnemonic 'x' at index 8.
		StringBuffer sb = new StringBuffer();
		boolean acceletator = false;
		char accel = 0;
		int aindex = -1 ;
		for (int i=0; i<s.length(); i++) {
			if (s.charAt(i) == '&') {
				i++;
				// An '&' at the very end has no character to mark, so it is dropped.
				if (i == s.length()) {
				break;
				}
				// Only the first marked character becomes the mnemonic. A later '&x' just keeps x
				// as text, and '&&' skips this block and appends a single '&'.
				if (!acceletator && s.charAt(i) != '&') {
					acceletator = true;
					accel = s.charAt(i);
					// aindex is a position in the cleaned text, not in s, because the markers
					// before it have already been removed.
					aindex = sb.length();
				}
			}
			sb.append(s.charAt(i));
		}
		button.setText(sb.toString());
		if (acceletator) {
			button.setMnemonic(accel);
			// Setting the index underlines this exact character even when the same letter appears
			// earlier in the text.
			button.setDisplayedMnemonicIndex(aindex);
		}
	}
	
	/**
	 * Returns the built panel so it can be placed in another container.
	 */
	public JComponent getPanel() {
		return contentPanel;
	}

	
	public void finalize() throws Throwable {
		
		generateButton.removeActionListener(listener);
		cancelButton.removeActionListener(listener);
		passwordField.removeActionListener(listener);
		super.finalize();
	}
	
	/**
	 * The error dialog is centered over contentPanel, and the String[] message is shown with one
	 * element per line.
	 */
	private void showError(String title, String[] text) {
		JOptionPane.showMessageDialog(
		contentPanel,
		text,
		title,
		JOptionPane.ERROR_MESSAGE,
		IconsChooser.ERROR_ICON);
	}

}
