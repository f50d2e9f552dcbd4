package ru.ZalteVio.JCP.ControlPane;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.ZalteVio.JCP.JCP;
import ru.ZalteVio.JCP.pref.BundleLoader;
import ru.ZalteVio.JCP.pref.ConfigurationException;
import ru.ZalteVio.JCP.tools.JCPLogger;
import ru.ZalteVio.JCP.tools.JarChecker;
import ru.ZalteVio.JCP.tools.License;
import ru.ZalteVio.JCP.tools.Platform;

/**
 * Settings page for license data, driven by a MainControlPane through PageInterface. It also
 * listens for its own button presses.
 */
public final class PageLicense
    implements ActionListener,
    PageInterface
{

    /**
     * Root of the page, built in buildUi and returned to the master pane by getPage and
     * getRootComponent.
     */
    private JPanel panel;
    /**
     * Owning control pane, injected through setMaster. editLicense calls it to flag a change, so
     * setMaster must run before the button is used.
     */
    private MainControlPane master;

    private JLabel copyrightLabel;
    private JLabel productLabel;
    /**
     * Resource bundle for this page. showLicenseInfo uses its strings both as headings and as
     * lookup keys into the license properties.
     */
    private final ResourceBundle resources;
    private JLabel versionLabel;
    private JLabel serialLabel;
    private JLabel ownerLabel;
    private JLabel organLabel;
    private JLabel typeLabel;
    private JLabel procLabel;
    private JLabel periodLabel;
    private JButton enterLicenseButton;
    /**
     * License currently shown. It starts as the saved one and is replaced by the dialog result, so
     * it may differ from savedLicense until apply succeeds.
     */
    private License license;
    /**
     * License last read or stored. When it is unequal to license, the page reports that it is
     * modified.
     */
    private License savedLicense;

    private static final String CONFIGURATION_ERROR = "Configuration error";

    private JLabel osNameLabel;
    private JPanel systemPanel;
    private JLabel osTypeLabel;
    private JLabel licInfoLabel;
    private JLabel firstInstLabel;

    /**
     * buildUi must run first, because every later step sets fonts, text or listeners on labels and
     * buttons that it creates.
     */
    public PageLicense() {
        buildUi();
        resources = BundleLoader.getBundle("ru.ZalteVio.JCP.pref.resources.panelres");

        String key = resources.getString("GENERALKey");
        panel.setName(key);
        panel.getBackground();

        enterLicenseButton.addActionListener(this);

        Font f = copyrightLabel.getFont();
        // Style 1 is Font.BOLD, so both headings are bold and two points larger than the default
        // label font.
        Font ff = new Font(f.getFontName(), 1, f.getSize() + 2);
        copyrightLabel.setFont(ff);

        StringBuilder sb = new StringBuilder();
        sb.append(resources.getString("FullJavaProvider2"));
        sb.append(JarChecker.getYear(JCP.class));
        sb.append(resources.getString("FullJavaProvider3"));

        copyrightLabel.setText(sb.toString());

        productLabel.setFont(ff);
        sb = new StringBuilder();
        sb.append(resources.getString("FullJavaProvider1"));
        sb.append(JCP.getProductVersion());
        sb.append(resources.getString("ProductRelease"));
        sb.append(JCP.getProductRelease());
        productLabel.setText(sb.toString());

        MainControlPane.setMnemonic(resources, "license.enter.accelerator", enterLicenseButton);

        // A blank License is built only to ask whether a license can be written. If it cannot, the
        // enter button stays disabled and the page is read-only.
        License dlic = new License(null, null, null);
        boolean canWrite = dlic.isWriteAvailable();

        enterLicenseButton.setEnabled(canWrite);

        // If the saved license cannot be read, the error is logged. Both fields then point to one
        // blank License, so the page still opens and reports no change.
        try {
            savedLicense = new License();
            license = savedLicense;
        } catch(final IOException e) {
            JCPLogger.error(CONFIGURATION_ERROR, e);
            savedLicense =
                    license = new License(null, null, null);
        }
        // Fills the value labels once at start-up. editLicense repeats this after each accepted
        // dialog.
        showLicenseInfo();
    }

    @Override
    public void setMaster(MainControlPane mainPane) {
        master = mainPane;
    }

    @Override
    public JPanel getPage() {
        return panel;
    }

    @Override
    public String toString() {
        String message = "";
        if(license != null) {
            message = license.toString();
        }
        return message;
    }

    /**
     * Copies license.info() and License.sysInfo() into the value labels. Each key is the localized
     * text of the matching heading, so the bundle and the License property names must use the same
     * strings. A key with no property gives a null text, which leaves the label blank.
     */
    private void showLicenseInfo() {
        Properties prop = license.info();
        Properties pr = License.sysInfo();

        versionLabel.setText(prop.getProperty(resources.getString("VersionLabel")));
        serialLabel.setText(prop.getProperty(resources.getString("SerialLabel")));
        ownerLabel.setText(prop.getProperty(resources.getString("OwnerLabel")));
        organLabel.setText(prop.getProperty(resources.getString("OrganLabel")));
        typeLabel.setText(prop.getProperty(resources.getString("TypeLabel")));
        periodLabel.setText(prop.getProperty(resources.getString("PeriodLabel")));
        procLabel.setText(prop.getProperty(resources.getString("ProcLabel")));

        final String FIRST_INSTALL_LABEL = "FirstInstLabel";

        firstInstLabel.setText(prop.getProperty(resources.getString(FIRST_INSTALL_LABEL)));

        // The operating-system name comes straight from Platform, not from the sysInfo properties.
        osNameLabel.setText(Platform.getOSNameEx());
        final String OS_TYPE_KEY = "panel.licensePage.OS.type";
        osTypeLabel.setText(pr.getProperty(resources.getString(OS_TYPE_KEY)));

        final String LICENSE_INFO_KEY = "panel.licensePage.lic.info";
        licInfoLabel.setText(pr.getProperty(resources.getString(LICENSE_INFO_KEY)));
    }

    @Override
    public boolean apply() {
        boolean isOk = true;
        if(!license.equals(savedLicense)) {
            try {
                license.store();
                savedLicense = license;
            } catch(final ConfigurationException e) {
                JCPLogger.error(CONFIGURATION_ERROR, e);
            }
            isOk = savedLicense == license;
        }
        return isOk;
    }

    @Override
    public boolean isModified() {
        return !license.equals(savedLicense);
    }

    /**
     * Opens this page alone inside a new MainControlPane, for trying it out without the full
     * control panel.
     */
    public static void main(String[] args) {
        MainControlPane mainPane = new MainControlPane(new JFrame());
        MainControlPane.setStyle();
        mainPane.start(new PageLicense());
    }

    /**
     * Opens the license dialog on the main frame, filled in with the saved user and organisation
     * names. It blocks until the modal dialog closes. Only an accepted dialog replaces the shown
     * license, refreshes the labels and flags the master pane. A cancelled dialog changes nothing.
     */
    private void editLicense() {
        MainControlPane mainPane = master;
        JFrame frame = MainControlPane.getFrame();
        InputLicense licDialog = new LicenseInputDialog(frame);

        // An empty saved user name is replaced by License.getDefaultUserName(), so the dialog
        // never opens with an empty name when a default exists.
        String userName = 
            (savedLicense.getUserName().length() == 0)
            ? 
            License.getDefaultUserName()
            :
            savedLicense.getUserName();

        licDialog.setUserName(userName);

        licDialog.setOrgName(savedLicense.getCompanyName());
        licDialog.setModal(true);
        licDialog.pack();
        licDialog.setVisible(true);
        if(licDialog.isOk()) {
            // The dialog's license is cast to License. This page's equals, store and info calls
            // all rely on that type.
            license = (License)licDialog.getLicense();
            showLicenseInfo();
            master.setModification();
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        // The button's action command is set to "EnterLicenseLabel" in buildUi, and only that
        // command opens the dialog.
        if(actionevent.getActionCommand().equals(enterLicenseButton.getActionCommand())) {
            editLicense();
        }
    }

    private void buildUi() {
        panel = new JPanel();
        panel.setLayout(new GridLayoutManager(6, 1, new Insets(9, 9, 9, 9), -1, -1));
        JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel.add(panel1, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        enterLicenseButton = new JButton();
        enterLicenseButton.setActionCommand("EnterLicenseLabel");
        // The button text is read from the bundle by its slash path. setButtonText removes the '&'
        // marker and sets the mnemonic.
        setButtonText(enterLicenseButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("EnterLicenseLabel"));
        panel1.add(enterLicenseButton, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
        // The spacer in column 0 wants to grow, which pushes the enter button to the right edge of
        // its row.
        panel1.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 1, 4, 1, null, null, null, 0, false));
        productLabel = new JLabel();
        setLabelText(productLabel, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("FullJavaProvider1"));
        panel.add(productLabel, new GridConstraints(0, 0, 1, 1, 0, 0, 0, 0, null, null, null, 0, false));
        copyrightLabel = new JLabel();
        setLabelText(copyrightLabel, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("FullJavaProvider2"));
        panel.add(copyrightLabel, new GridConstraints(1, 0, 1, 1, 0, 0, 0, 0, null, null, null, 0, false));
        JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(2, 2, new Insets(6, 6, 6, 6), -1, -1));
        panel.add(panel2, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        panel2.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("LicenseGroup")));
        JPanel panel3 = new JPanel();
        // Heading column of the license group. Rows are placed by their row index, not by
        // statement order. They go version 0, serial 1, owner 2, organisation 3, type 4,
        // processors 5, period 6 and first install 7.
        panel3.setLayout(new GridLayoutManager(8, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel2.add(panel3, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        JLabel label1 = new JLabel();
        setLabelText(label1, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("VersionLabel"));
        // Anchor 8 is ANCHOR_WEST, so headings and values sit on the left. The preferred size of
        // 132 by 14 keeps the heading column a steady width.
        panel3.add(label1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, new Dimension(132, 14), null, 0, false));
        JLabel label2 = new JLabel();
        setLabelText(label2, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("SerialLabel"));
        panel3.add(label2, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, new Dimension(132, 14), null, 0, false));
        JLabel label3 = new JLabel();
        setLabelText(label3, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("OwnerLabel"));
        panel3.add(label3, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, new Dimension(132, 14), null, 0, false));
        JLabel label4 = new JLabel();
        setLabelText(label4, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("PeriodLabel"));
        panel3.add(label4, new GridConstraints(6, 0, 1, 1, 8, 0, 0, 0, null, new Dimension(132, 14), null, 0, false));
        JLabel label5 = new JLabel();
        setLabelText(label5, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("OrganLabel"));
        panel3.add(label5, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, new Dimension(132, 14), null, 0, false));
        JLabel label6 = new JLabel();
        setLabelText(label6, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("ProcLabel"));
        panel3.add(label6, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, new Dimension(132, 14), null, 0, false));
        JLabel label7 = new JLabel();
        setLabelText(label7, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("TypeLabel"));
        panel3.add(label7, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, new Dimension(132, 14), null, 0, false));
        JLabel label8 = new JLabel();
        setLabelText(label8, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("FirstInstLabel"));
        panel3.add(label8, new GridConstraints(7, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        JPanel panel4 = new JPanel();
        // Value column, one row for each heading in panel3. A value label must use the same row
        // index as its heading to line up with it. The placeholder "Label" is replaced by
        // showLicenseInfo.
        panel4.setLayout(new GridLayoutManager(8, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel2.add(panel4, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        versionLabel = new JLabel();
        versionLabel.setText("Label");
        panel4.add(versionLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        serialLabel = new JLabel();
        serialLabel.setText("Label");
        panel4.add(serialLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        ownerLabel = new JLabel();
        ownerLabel.setText("Label");
        panel4.add(ownerLabel, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        periodLabel = new JLabel();
        periodLabel.setText("Label");
        panel4.add(periodLabel, new GridConstraints(6, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        procLabel = new JLabel();
        procLabel.setText("Label");
        panel4.add(procLabel, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        organLabel = new JLabel();
        organLabel.setText("Label");
        panel4.add(organLabel, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        typeLabel = new JLabel();
        typeLabel.setText("Label");
        panel4.add(typeLabel, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        firstInstLabel = new JLabel();
        firstInstLabel.setText("Label");
        panel4.add(firstInstLabel, new GridConstraints(7, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        Spacer spacer1 = new Spacer();
        // Spacer under the headings with a preferred width of 250, so the heading column does not
        // collapse when the values are short.
        panel2.add(spacer1,
            new GridConstraints(1, 0, 1, 1, 0, 1, 1, 1, null, new Dimension(250, -1), null, 0, false));
        Spacer spacer2 = new Spacer();
        panel2.add(spacer2, new GridConstraints(1, 1, 1, 1, 0, 1, 4, 1, null, null, null, 0, false));
        systemPanel = new JPanel();
        systemPanel.setLayout(new GridLayoutManager(3, 2, new Insets(6, 6, 6, 6), -1, -1));
        panel.add(systemPanel, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        systemPanel.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.licensePage.system.info")));
        JPanel panel5 = new JPanel();
        panel5.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        // The OS name label spans both columns of the system group, above the type and
        // license-info rows.
        systemPanel.add(panel5, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null, 0, false));
        osNameLabel = new JLabel();
        osNameLabel.setText("OSName");
        panel5.add(osNameLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        JPanel panel6 = new JPanel();
        panel6.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        systemPanel.add(panel6, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        JLabel label9 = new JLabel();
        setLabelText(label9, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.licensePage.OS.type"));
        panel6.add(label9, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        JLabel label10 = new JLabel();
        setLabelText(label10, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.licensePage.lic.info"));
        panel6.add(label10, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        // Values for the OS type and license-info headings. licInfoLabel goes in row 1 and
        // osTypeLabel in row 0 to match label10 and label9.
        JPanel panel7 = new JPanel();
        panel7.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        systemPanel.add(panel7, new GridConstraints(1, 1, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        licInfoLabel = new JLabel();
        licInfoLabel.setText("NeedPr");
        panel7.add(licInfoLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        osTypeLabel = new JLabel();
        osTypeLabel.setText("OSType");
        panel7.add(osTypeLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        Spacer spacer3 = new Spacer();
        systemPanel.add(spacer3,
            new GridConstraints(2, 0, 1, 1, 0, 1, 1, 1, null, new Dimension(250, -1), null, 0, false));
        Spacer spacer4 = new Spacer();
        systemPanel.add(spacer4, new GridConstraints(2, 1, 1, 1, 0, 1, 4, 1, null, null, null, 0, false));
        Spacer spacer5 = new Spacer();
        // Vertical fill 2 with a want-grow vertical policy lets this last row take the leftover
        // height, so the groups above stay at the top.
        panel.add(spacer5, new GridConstraints(5, 0, 1, 1, 0, 2, 1, 4, null, null, null, 0, false));
    }

    // '&' marks the mnemonic character, "&&" stands for a literal ampersand
    private void setLabelText(JLabel focusLabel, String text) {
        // Copies the text with the markers removed and records where the first mnemonic falls in
        // the copied text. For example, "Save &As &Now" becomes "Save As Now" with mnemonic 'A' at
        // index 5, because the second marker is dropped without setting a mnemonic. "A&&B" becomes
        // "A&B" with no mnemonic, and a trailing lone '&' is dropped.
        StringBuffer sb = new StringBuffer();
        int mnIndex = -1;
        char ch = 0;
        boolean mnemonicFound = false;
        for(int i = 0; i < text.length(); i++) {
            if(text.charAt(i) == '&') {
                // Skips the marker and looks at the next character. If the marker was the last
                // character, the loop ends without appending anything.
                i++;
                if(i == text.length())
                    break;
                if(!mnemonicFound && text.charAt(i) != '&') {
                    mnemonicFound = true;
                    ch = text.charAt(i);
                    // The index is the length of the output so far, so it points at this
                    // character's position in the displayed text, not in the source text.
                    mnIndex = sb.length();
                }
            }
            sb.append(text.charAt(i));
        }

        focusLabel.setText(sb.toString());
        // Sets a displayed mnemonic only when a marker was found, so text with no marker keeps the
        // label's default settings.
        if(mnemonicFound) {
            focusLabel.setDisplayedMnemonic(ch);
            focusLabel.setDisplayedMnemonicIndex(mnIndex);
        }
    }

    /**
     * Same marker parsing as setLabelText. It sets the button's own mnemonic, so pressing the key
     * activates the button.
     */
    private void setButtonText(AbstractButton button, String text) {
        StringBuffer sb = new StringBuffer();
        int mnIndex = -1;
        char ch = 0;
        boolean mnemonicFound = false;
        for(int i = 0; i < text.length(); i++) {
            if(text.charAt(i) == '&') {
                i++;
                if(i == text.length())
                    break;
                if(!mnemonicFound && text.charAt(i) != '&') {
                    mnemonicFound = true;
                    ch = text.charAt(i);
                    mnIndex = sb.length();
                }
            }
            sb.append(text.charAt(i));
        }

        button.setText(sb.toString());
        if(mnemonicFound) {
            button.setMnemonic(ch);
            button.setDisplayedMnemonicIndex(mnIndex);
        }
    }

    /**
     * Returns the same panel as getPage.
     */
    public JComponent getRootComponent() {
        return panel;
    }

}
