/*
 * Displays an X.509 certificate in a modal Swing dialog with three tabs: general facts, a
 * properties table with a text pane, and a certification path tree. The constructor builds the
 * widget tree, sets up the dialog, wires one shared ViewActionListener to the tree and buttons,
 * and then calls refreshAll to fill every view. Element 0 of the certificates array is the
 * certificate being shown: the header labels, the export and the equality check in
 * showSelectedCertificate all read it. The remaining elements only feed chain building through
 * CertChainParser. If building fails, the user picks a flat list of all certificates or the first
 * certificate alone. Saving a chain goes through reflection into a loader class that is looked up
 * by name and may be absent.
 */
package ru.ZalteVio.JCP.ControlPane;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeExpansionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import ru.ZalteVio.JCP.ControlPane.images.IconsChooser;
import ru.ZalteVio.JCP.tools.CertChainParser;
import ru.ZalteVio.JCP.tools.CertReader.SplitDirectName;
import ru.ZalteVio.JCP.tools.ChainParserException;
import ru.ZalteVio.JCP.tools.Encoder;

/**
 * The dialog extends JCPDialog, whose static resources bundle supplies every localized string read
 * through resources. It must receive a non-empty certificate array, because nearly every view
 * indexes element 0 without a length check.
 */
public class CertificateViewDialog extends JCPDialog {
   private JPanel mainPanel;
   JButton okButton;
   JButton exportButton;
   private JLabel validityLabel;
   private JLabel subjectLabel;
   private JLabel issuerLabel;
   private JLabel notBeforeLabel;
   private JLabel notAfterLabel;
   JTable propertiesTable;
   JTree chainTree;
   /**
    * The first element is the certificate on display, and the others are candidates for building
    * its chain. The array is kept by reference, is never copied, and is passed unchanged to the
    * chain loader's saveChain method.
    */
   X509Certificate[] certificates;
   private JTextArea chainInfoArea;
   JButton chainInfoButton;
   /**
    * This flag stays true unless the user, after a chain-building failure, chooses to see all
    * certificates as a list. populateChainView reads it to pick between the nested tree and the
    * flat tree.
    */
   private boolean useChainTree = true;
   private static final String errorTitle;
   private static final String cantWriteMessage;
   private static final String ioErrorMessage;
   private static final String fileMessage;
   private static final String fileExistsMessage1;
   private static final String fileExistsMessage2;

   private static final ImageIcon certificatesLargeIcon;
   static final ImageIcon certificatesIcon;
   private static final ImageIcon goodLargeIcon;
   private static final ImageIcon badLargeIcon;
   static final ImageIcon goodIcon;
   static final ImageIcon badIcon;
   private static final String showAllAsListText;
   JTextPane propertiesPane;
   JButton saveChainButton;
   private Frame ownerFrame;
   /**
    * This holds the optional chain loader class found in setupDialog, or null when the lookup
    * failed. saveChain does nothing while it is null.
    */
   private Class chainLoaderClass;
   /**
    * One listener instance serves the tree's key and mouse events, the three buttons, and the
    * Escape keyboard action.
    */
   private ViewActionListener listener = new ViewActionListener(this);
   private static final String charsetName = "UTF-8";

   /**
    * The order of steps matters here. initComponents must create mainPanel and the buttons before
    * setupDialog installs the content pane and toggles saveChainButton. It must also come before
    * any listener is attached. refreshAll runs last because it needs certificates to be assigned.
    */
   public CertificateViewDialog(X509Certificate[] certificates, Frame frame) {
      super("CertificateViewDialog", frame, resources.getString("CertificateView.title"));
      this.initComponents();
      this.ownerFrame = frame;
      this.certificates = certificates;
      this.setupDialog();
      // The text area otherwise keeps its own default font, so it is given the panel's font to
      // match the labels.
      this.chainInfoArea.setFont(this.mainPanel.getFont());
      this.chainTree.addKeyListener(this.listener);
      this.chainTree.addMouseListener(this.listener);
      this.chainInfoButton.addActionListener(this.listener);
      // The chain info button starts disabled. Nothing in this class enables it.
      this.chainInfoButton.setEnabled(false);
      this.okButton.addActionListener(this.listener);
      this.exportButton.addActionListener(this.listener);
      this.saveChainButton.addActionListener(this.listener);
      this.mainPanel.registerKeyboardAction(this.listener, this.okButton.getActionCommand(), KeyStroke.getKeyStroke('\u001b', 0), 1);
      this.refreshAll();
   }

   /**
    * checkValidity compares the certificate against the current time. It throws only the expired
    * or not-yet-valid exception, so the result is false for either case and true otherwise.
    */
   private static boolean isCertificateValid(X509Certificate certificate) {
      boolean valid = true;

      try {
         certificate.checkValidity();
      } catch (CertificateExpiredException e) {
         valid = false;
      } catch (CertificateNotYetValidException e) {
         valid = false;
      }

      return valid;
   }

   /**
    * Builds the description shown under the chain tree. It gives the full subject and issuer
    * names, then the validity phrase. The period is prefixed with a newline, so "start - end"
    * appears on its own line, formatted with the default locale's date format.
    */
   void showCertificateInfo(X509Certificate certificate) {
      boolean valid = isCertificateValid(certificate);
      StringBuffer text = new StringBuffer();
      text.append(resources.getString("CRD.owner"));
      text.append(" ");
      text.append(certificate.getSubjectX500Principal().toString());
      text.append("\n");
      text.append(resources.getString("CRD.issuer"));
      text.append(" ");
      text.append(certificate.getIssuerX500Principal());
      text.append("\n");
      StringBuffer period = new StringBuffer("\n");
      period.append(DateFormat.getDateInstance().format(certificate.getNotBefore()));
      period.append(" - ");
      period.append(DateFormat.getDateInstance().format(certificate.getNotAfter()));
      if (valid) {
         text.append(resources.getString("cer.IsValid") + period);
      } else {
         text.append(resources.getString("cer.IsNotValid") + period);
      }

      this.chainInfoArea.setText(text.toString());
   }

   private void updateValidityLabel() {
      String text;
      // The text depends only on whether certificate 0 is currently valid. The other certificates
      // do not affect it.
      if (isCertificateValid(this.certificates[0])) {
         text = resources.getString("cert.is.valid.text");
      } else {
         text = resources.getString("cert.isnot.valid.text");
      }

      ImageIcon icon;
      // When more than one certificate was supplied, the multi-certificate icon is shown whatever
      // the validity. The good or bad icon appears only for a single certificate.
      if (this.certificates.length > 1) {
         icon = certificatesLargeIcon;
      } else {
         icon = isCertificateValid(this.certificates[0]) ? goodLargeIcon : badLargeIcon;
      }

      this.validityLabel.setIcon(icon);
      this.validityLabel.setText(text);
   }

   /**
    * Returns the value of a CN= part of a distinguished name, or an empty string when no part
    * starts with "CN=". Every part is scanned, so when several CN parts exist the last one wins.
    * For a part "CN=Test CA", substring(3) yields "Test CA".
    */
   private static String extractCommonName(String name) {
      String commonName = "";
      Vector parts = SplitDirectName.splitName(name);

      for(int index = 0; index < parts.size(); ++index) {
         if (((String)parts.elementAt(index)).startsWith("CN=")) {
            commonName = ((String)parts.elementAt(index)).substring(3);
         }
      }

      return commonName;
   }

   private void showSubject() {
      // The labels show only the common names, while showCertificateInfo shows the full names.
      this.subjectLabel.setText(extractCommonName(this.certificates[0].getSubjectX500Principal().toString()));
   }

   private void showIssuer() {
      this.issuerLabel.setText(extractCommonName(this.certificates[0].getIssuerX500Principal().toString()));
   }

   private void showNotBefore() {
      this.notBeforeLabel.setText(DateFormat.getDateInstance().format(this.certificates[0].getNotBefore()));
   }

   private void showNotAfter() {
      this.notAfterLabel.setText(DateFormat.getDateInstance().format(this.certificates[0].getNotAfter()));
   }

   /**
    * Installs a fresh CertExtensionTableModel built from this dialog, with a renderer for
    * CertificateTreeItem cells. Selection mode 0 is SINGLE_SELECTION, so the ListSelectionHandler
    * sees at most one row. A new selection listener is added on each call, and refreshAll makes
    * that call once.
    */
   private void fillPropertiesTable() {
      CertExtensionTableModel model = new CertExtensionTableModel(this);
      this.propertiesTable.removeAll();
      this.propertiesTable.setDefaultRenderer(CertificateTreeItem.class, new PropertyCellRenderer());
      this.propertiesTable.setModel(model);
      this.propertiesTable.setSelectionMode(0);
      this.propertiesTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler(this));
      // Fixes the preferred size of the text pane under the table at 450 by 70 pixels.
      this.propertiesPane.setPreferredSize(new Dimension(450, 70));
   }

   /**
    * Builds the layout with the IntelliJ form runtime. Each GridConstraints call takes row,
    * column, row span, column span, anchor, fill, horizontal and vertical size policies, minimum,
    * preferred and maximum sizes, indent and useParentLayout. The main panel has two rows: the tab
    * pane on top and the OK button row below.
    */
   private void initComponents() {
      this.mainPanel = new JPanel();
      this.mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(5, 5, 5, 5), -1, -1));
      this.mainPanel.setEnabled(true);
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
      // The button row has fill 3 (both directions) and a preferred width of 390. Its maximum
      // height is 30 while the width is left free (-1).
      this.mainPanel.add(buttonPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 0, 0, null, new Dimension(390, 25), new Dimension(-1, 30), 0, false));
      this.okButton = new JButton();
      this.setButtonText(this.okButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("ok"));
      buttonPanel.add(this.okButton, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, new Dimension(75, -1), null, 0, false));
      Spacer buttonSpacer = new Spacer();
      // A spacer with horizontal policy 4 (want grow) sits in column 0 and pushes the OK button to
      // the right edge.
      buttonPanel.add(buttonSpacer, new GridConstraints(0, 0, 1, 1, 0, 1, 4, 1, null, new Dimension(14, 25), null, 0, false));
      JPanel tabsPanel = new JPanel();
      tabsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
      this.mainPanel.add(tabsPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 0, 0, null, new Dimension(390, 410), null, 0, false));
      JTabbedPane tabbedPane = new JTabbedPane();
      tabsPanel.add(tabbedPane, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
      // The first tab holds the validity label, then the subject, issuer and period rows, which
      // are filled later by the show methods.
      JPanel generalTab = new JPanel();
      generalTab.setLayout(new GridLayoutManager(3, 1, new Insets(9, 9, 9, 9), -1, -1));
      tabbedPane.addTab(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("general.info"), generalTab);
      JPanel infoPanel = new JPanel();
      infoPanel.setLayout(new GridLayoutManager(2, 1, new Insets(6, 6, 6, 6), -1, -1));
      generalTab.add(infoPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
      infoPanel.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("certificate.information")));
      this.validityLabel = new JLabel();
      this.validityLabel.setText("");
      infoPanel.add(this.validityLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      Spacer infoSpacer = new Spacer();
      infoPanel.add(infoSpacer, new GridConstraints(1, 0, 1, 1, 0, 2, 1, 4, null, null, null, 0, false));
      JPanel fieldsPanel = new JPanel();
      fieldsPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
      generalTab.add(fieldsPanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 0, null, null, null, 0, false));
      JPanel subjectRow = new JPanel();
      subjectRow.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
      fieldsPanel.add(subjectRow, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
      JPanel subjectPanel = new JPanel();
      subjectPanel.setLayout(new GridLayoutManager(1, 2, new Insets(10, 10, 10, 10), -1, -1));
      subjectRow.add(subjectPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
      JLabel subjectCaption = new JLabel();
      subjectCaption.setHorizontalAlignment(2);
      subjectCaption.setHorizontalTextPosition(2);
      this.setLabelText(subjectCaption, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("CRD.owner"));
      subjectPanel.add(subjectCaption, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      this.subjectLabel = new JLabel();
      this.subjectLabel.setHorizontalAlignment(2);
      this.subjectLabel.setHorizontalTextPosition(2);
      this.subjectLabel.setText("");
      subjectPanel.add(this.subjectLabel, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      Spacer subjectSpacer = new Spacer();
      subjectRow.add(subjectSpacer, new GridConstraints(0, 1, 1, 1, 0, 1, 4, 1, null, null, null, 0, false));
      JPanel issuerRow = new JPanel();
      issuerRow.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
      fieldsPanel.add(issuerRow, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
      JPanel issuerPanel = new JPanel();
      issuerPanel.setLayout(new GridLayoutManager(1, 2, new Insets(10, 10, 10, 10), -1, -1));
      issuerRow.add(issuerPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
      JLabel issuerCaption = new JLabel();
      this.setLabelText(issuerCaption, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("CRD.issuer"));
      issuerPanel.add(issuerCaption, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      this.issuerLabel = new JLabel();
      this.issuerLabel.setText("");
      issuerPanel.add(this.issuerLabel, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      Spacer issuerSpacer = new Spacer();
      issuerRow.add(issuerSpacer, new GridConstraints(0, 1, 1, 1, 0, 1, 4, 1, null, null, null, 0, false));
      JPanel periodRow = new JPanel();
      periodRow.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
      fieldsPanel.add(periodRow, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
      JPanel periodPanel = new JPanel();
      periodPanel.setLayout(new GridLayoutManager(1, 4, new Insets(10, 10, 10, 10), -1, -1));
      periodRow.add(periodPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
      JLabel fromCaption = new JLabel();
      this.setLabelText(fromCaption, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("CRD.from"));
      periodPanel.add(fromCaption, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      this.notBeforeLabel = new JLabel();
      this.notBeforeLabel.setText("");
      periodPanel.add(this.notBeforeLabel, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      JLabel toCaption = new JLabel();
      this.setLabelText(toCaption, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("CRD.to"));
      periodPanel.add(toCaption, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      this.notAfterLabel = new JLabel();
      this.notAfterLabel.setText("");
      periodPanel.add(this.notAfterLabel, new GridConstraints(0, 3, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      Spacer periodSpacer = new Spacer();
      periodRow.add(periodSpacer, new GridConstraints(0, 1, 1, 1, 0, 1, 4, 1, null, null, null, 0, false));
      // The second tab holds the properties table, the text pane below it for the selected
      // property, and the export button.
      JPanel detailsTab = new JPanel();
      detailsTab.setLayout(new GridLayoutManager(1, 1, new Insets(9, 9, 9, 9), -1, -1));
      tabbedPane.addTab(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("details"), detailsTab);
      JPanel propertiesPanel = new JPanel();
      propertiesPanel.setLayout(new GridLayoutManager(3, 1, new Insets(6, 6, 6, 6), -1, -1));
      detailsTab.add(propertiesPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
      propertiesPanel.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("properties")));
      JScrollPane tableScroll = new JScrollPane();
      propertiesPanel.add(tableScroll, new GridConstraints(0, 0, 1, 1, 0, 3, 5, 3, null, null, null, 0, false));
      this.propertiesTable = new JTable();
      this.propertiesTable.setPreferredScrollableViewportSize(new Dimension(450, 200));
      this.propertiesTable.setShowHorizontalLines(false);
      this.propertiesTable.setShowVerticalLines(false);
      tableScroll.setViewportView(this.propertiesTable);
      JPanel textPanel = new JPanel();
      textPanel.setLayout(new GridLayoutManager(1, 1, new Insets(10, 0, 0, 0), -1, -1));
      propertiesPanel.add(textPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 0, null, new Dimension(-1, 120), null, 0, false));
      JScrollPane textScroll = new JScrollPane();
      textPanel.add(textScroll, new GridConstraints(0, 0, 1, 1, 0, 3, 5, 5, null, null, null, 0, false));
      this.propertiesPane = new JTextPane();
      this.propertiesPane.setAutoscrolls(true);
      // The pane is created editable, and nothing in this class makes it read-only.
      this.propertiesPane.setEditable(true);
      textScroll.setViewportView(this.propertiesPane);
      JPanel exportPanel = new JPanel();
      exportPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
      propertiesPanel.add(exportPanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 1, null, null, null, 0, false));
      this.exportButton = new JButton();
      this.setButtonText(this.exportButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("ExportKey"));
      exportPanel.add(this.exportButton, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
      Spacer exportSpacer = new Spacer();
      exportPanel.add(exportSpacer, new GridConstraints(0, 0, 1, 1, 0, 1, 4, 1, null, null, null, 0, false));
      // The third tab, from top to bottom, holds the chain tree, the save chain button, a caption,
      // the description area and the view button.
      JPanel pathTab = new JPanel();
      pathTab.setLayout(new GridLayoutManager(1, 1, new Insets(9, 9, 9, 9), -1, -1));
      tabbedPane.addTab(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("FVTablePath"), pathTab);
      JPanel chainPanel = new JPanel();
      chainPanel.setLayout(new GridLayoutManager(5, 1, new Insets(6, 6, 6, 6), -1, -1));
      pathTab.add(chainPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
      chainPanel.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("cer.ChainCers")));
      JScrollPane treeScroll = new JScrollPane();
      chainPanel.add(treeScroll, new GridConstraints(0, 0, 1, 1, 0, 3, 5, 5, null, null, null, 0, false));
      this.chainTree = new JTree();
      treeScroll.setViewportView(this.chainTree);
      JScrollPane infoScroll = new JScrollPane();
      chainPanel.add(infoScroll, new GridConstraints(3, 0, 1, 1, 0, 3, 5, 0, null, new Dimension(0, 80), null, 0, false));
      this.chainInfoArea = new JTextArea();
      // The description area is read-only, and only showCertificateInfo writes to it.
      this.chainInfoArea.setEditable(false);
      infoScroll.setViewportView(this.chainInfoArea);
      JLabel infoCaption = new JLabel();
      this.setLabelText(infoCaption, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("CRD.cer.text"));
      chainPanel.add(infoCaption, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, new Dimension(45, 17), null, 0, false));
      JPanel viewPanel = new JPanel();
      viewPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
      chainPanel.add(viewPanel, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
      this.chainInfoButton = new JButton();
      this.setButtonText(this.chainInfoButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("cerViewButtonCRD"));
      viewPanel.add(this.chainInfoButton, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
      Spacer viewSpacer = new Spacer();
      viewPanel.add(viewSpacer, new GridConstraints(0, 1, 1, 1, 0, 1, 4, 1, null, null, null, 0, false));
      JPanel savePanel = new JPanel();
      savePanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
      chainPanel.add(savePanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
      this.saveChainButton = new JButton();
      this.setButtonText(this.saveChainButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("certview.save.chain"));
      savePanel.add(this.saveChainButton, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
      Spacer saveSpacer = new Spacer();
      savePanel.add(saveSpacer, new GridConstraints(0, 1, 1, 1, 0, 1, 4, 1, null, null, null, 0, false));
   }

   // '&' marks the mnemonic character, "&&" stands for a literal ampersand
   private void setLabelText(JLabel label, String text) {
      // Worked example: "Sa&ve" becomes "Save" with mnemonic 'v' at index 2, and "A&&B" becomes
      // "A&B" with no mnemonic. Only the first marked character counts. Any later single '&' is
      // dropped and its following character is kept as plain text. A trailing '&' ends the loop
      // without being copied.
      StringBuffer result = new StringBuffer();
      boolean found = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;

      for(int index = 0; index < text.length(); ++index) {
         if (text.charAt(index) == '&') {
            ++index;
            if (index == text.length()) {
               break;
            }

            if (!found && text.charAt(index) != '&') {
               found = true;
               mnemonic = text.charAt(index);
               // The index is taken from the output length, not the input position, so that
               // skipped '&' characters do not shift the underline.
               mnemonicIndex = result.length();
            }
         }

         result.append(text.charAt(index));
      }

      label.setText(result.toString());
      if (found) {
         label.setDisplayedMnemonic(mnemonic);
         label.setDisplayedMnemonicIndex(mnemonicIndex);
      }

   }

   // '&' marks the mnemonic character, "&&" stands for a literal ampersand
   private void setButtonText(AbstractButton button, String text) {
      // This uses the same parsing as setLabelText. For "&Export" the text becomes "Export", the
      // mnemonic is 'E' and the underline is at index 0. setMnemonic(char) turns the character
      // into a key code, so Alt plus that key triggers the button.
      StringBuffer result = new StringBuffer();
      boolean found = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;

      for(int index = 0; index < text.length(); ++index) {
         if (text.charAt(index) == '&') {
            ++index;
            if (index == text.length()) {
               break;
            }

            if (!found && text.charAt(index) != '&') {
               found = true;
               mnemonic = text.charAt(index);
               mnemonicIndex = result.length();
            }
         }

         result.append(text.charAt(index));
      }

      button.setText(result.toString());
      if (found) {
         button.setMnemonic(mnemonic);
         button.setDisplayedMnemonicIndex(mnemonicIndex);
      }

   }

   public JComponent getMainPanel() {
      return this.mainPanel;
   }

   /**
    * The confirm dialog uses option type 0 (YES_NO) and message type 3 (QUESTION). Only YES (0)
    * switches to the flat list, which gets a copy of every supplied certificate. NO or closing the
    * dialog keeps the tree mode, which then holds just certificate 0.
    */
   private X509Certificate[] askChainErrorChoice(String[] message) {
      X509Certificate[] chain;
      switch(JOptionPane.showConfirmDialog(this, message, resources.getString("cer.Error.whenCerCreated"), 0, 3, badLargeIcon)) {
      case 0:
         this.useChainTree = false;
         chain = new X509Certificate[this.certificates.length];
         System.arraycopy(this.certificates, 0, chain, 0, this.certificates.length);
         break;
      default:
         chain = new X509Certificate[1];
         chain[0] = this.certificates[0];
      }

      return chain;
   }

   /**
    * With more than one certificate, the parser builds the path for certificate 0 from the whole
    * array. A single certificate skips parsing and yields a one-element chain.
    */
   private X509Certificate[] buildChain() {
      X509Certificate[] chain;
      if (this.certificates.length > 1) {
         try {
            CertChainParser parser = new CertChainParser(this.certificates, this.certificates[0]);
            parser.parse();
            Certificate[] parsed = parser.getChain();
            chain = new X509Certificate[parsed.length];

            // the tree shows the chain in reverse order
            for(int index = 0; index < parsed.length; ++index) {
               // The order is reversed so that parsed[0] ends in the last slot. With three
               // entries, parsed[0] goes to chain[2] and parsed[2] goes to chain[0], and
               // fillChainTree then nests chain[0] outermost. The cast assumes every parsed entry
               // is an X509Certificate.
               chain[chain.length - 1 - index] = (X509Certificate)parsed[index];
            }
         } catch (ChainParserException e) {
            // The message lines are the localized failure text, the parser's message and the
            // question offering the list view.
            String[] message = new String[]{resources.getString("cer.Error.ChainCantBeCreated"), e.getMessage(), showAllAsListText};
            chain = this.askChainErrorChoice(message);
         }
      } else {
         chain = new X509Certificate[1];
         chain[0] = this.certificates[0];
      }

      return chain;
   }

   /**
    * Each certificate becomes a child of the previous one, so the tree is a single nested path.
    * chain[0] is the root and the last element is the deepest node. Each node's icon state comes
    * from its own validity check.
    */
   private void fillChainTree(X509Certificate[] chain) {
      boolean valid = true;

      try {
         chain[0].checkValidity();
      } catch (CertificateExpiredException e) {
         valid = false;
      } catch (CertificateNotYetValidException e) {
         valid = false;
      }

      CertTreeItem rootItem = new CertTreeItem(chain[0], extractCommonName(chain[0].getSubjectX500Principal().toString()), valid);
      DefaultMutableTreeNode root = new DefaultMutableTreeNode(rootItem);
      DefaultMutableTreeNode last = root;

      DefaultMutableTreeNode node;
      for(int index = 1; index < chain.length; ++index) {
         valid = true;

         try {
            chain[index].checkValidity();
         } catch (CertificateExpiredException e) {
            valid = false;
         } catch (CertificateNotYetValidException e) {
            valid = false;
         }

         CertTreeItem item = new CertTreeItem(chain[index], extractCommonName(chain[index].getSubjectX500Principal().toString()), valid);
         node = new DefaultMutableTreeNode(item);
         last.add(node);
         last = node;
      }

      DefaultTreeModel model = new DefaultTreeModel(root);
      this.chainTree.setModel(model);
      this.chainTree.setCellRenderer(new CertTreeCellRenderer());
      this.chainTree.addTreeSelectionListener(new TreeSelectionHandler(this));
      // Scrolling to the deepest node expands every ancestor, so the whole chain opens at once.
      this.chainTree.scrollPathToVisible(new TreePath(last.getPath()));
      this.chainTree.setEditable(false);
      this.chainTree.setRootVisible(true);
      // After the model is set, every registered TreeExpansionListener is removed, including any
      // the look and feel installed. From then on no listener is told about expand or collapse.
      TreeExpansionListener[] listeners = this.chainTree.getTreeExpansionListeners();

      for(int index = 0; index < listeners.length; ++index) {
         this.chainTree.removeTreeExpansionListener(listeners[index]);
      }

   }

   /**
    * Used after the user chooses the list view. A label-only root holds each certificate as a
    * direct child in array order. When the array is empty, last stays the root and the scroll
    * targets it.
    */
   private void fillFlatTree(X509Certificate[] chain) {
      CertTreeItem rootItem = new CertTreeItem(resources.getString("cer.ChainCers"));
      DefaultMutableTreeNode root = new DefaultMutableTreeNode(rootItem);
      DefaultMutableTreeNode last = root;

      for(int index = 0; index < chain.length; ++index) {
         boolean valid = true;

         try {
            chain[index].checkValidity();
         } catch (CertificateExpiredException e) {
            valid = false;
         } catch (CertificateNotYetValidException e) {
            valid = false;
         }

         CertTreeItem item = new CertTreeItem(chain[index], extractCommonName(chain[index].getSubjectX500Principal().toString()), valid);
         last = new DefaultMutableTreeNode(item);
         root.add(last);
      }

      DefaultTreeModel model = new DefaultTreeModel(root);
      this.chainTree.setModel(model);
      this.chainTree.setCellRenderer(new CertTreeCellRenderer());
      this.chainTree.addTreeSelectionListener(new TreeSelectionHandler(this));
      this.chainTree.scrollPathToVisible(new TreePath(last.getPath()));
      this.chainTree.setEditable(false);
      this.chainTree.setRootVisible(true);
   }

   /**
    * buildChain can clear useChainTree through the error prompt, so the flag must be read after
    * buildChain returns.
    */
   private void populateChainView() {
      X509Certificate[] chain = this.buildChain();
      if (this.useChainTree) {
         this.fillChainTree(chain);
      } else {
         this.fillFlatTree(chain);
      }

   }

   /**
    * Fills every view once from the certificates array. The header labels and table come first,
    * and the chain tree comes last because it may raise a modal prompt.
    */
   private void refreshAll() {
      this.updateValidityLabel();
      this.showSubject();
      this.showIssuer();
      this.showNotBefore();
      this.showNotAfter();
      this.fillPropertiesTable();
      this.populateChainView();
   }

   /**
    * Makes the dialog modal and fixed-size, with mainPanel as its content. The title set here
    * replaces the one passed to the super constructor.
    */
   private void setupDialog() {
      this.setTitle(resources.getString("cer.CertificateView"));
      this.setContentPane(this.mainPanel);
      this.setModal(true);
      this.setResizable(false);

      // saving the chain is only available when the request module is present
      try {
         // The lookup decides whether saving the chain is possible. Any exception from
         // Class.forName leaves chainLoaderClass null and the save chain button disabled.
         this.chainLoaderClass = Class.forName("ru.ZalteVio.JCPRequest.CertChainLoader");
         this.saveChainButton.setEnabled(true);
      } catch (Exception e) {
         this.chainLoaderClass = null;
         this.saveChainButton.setEnabled(false);
      }

   }

   final void closeDialog() {
      this.dispose();
   }

   final void saveCertificate() {
      this.exportCertificate();
   }

   /**
    * In the chooser, mode 0 is FILES_ONLY, and a return value of 0 is APPROVE_OPTION. The loader
    * must expose a public method named saveChain, matched ignoring case, with exactly two
    * parameters. The first such method found is used. When none exists, the chosen file is
    * silently ignored.
    */
   final void saveChain() {
      if (this.chainLoaderClass != null) {
         JFileChooser chooser = new JFileChooser();
         chooser.setFileSelectionMode(0);
         chooser.setMultiSelectionEnabled(false);
         if (chooser.showSaveDialog(this.mainPanel) == 0) {
            File file = chooser.getSelectedFile();
            Method[] methods = this.chainLoaderClass.getMethods();
            Method saveMethod = null;

            for(int index = 0; index < methods.length; ++index) {
               if ("saveChain".equalsIgnoreCase(methods[index].getName()) && methods[index].getParameterTypes().length == 2) {
                  saveMethod = methods[index];
                  break;
               }
            }

            if (saveMethod != null) {
               // invoke is given a null target, so the matched method must be static. It receives
               // the full certificate array as supplied, not the chain built for the tree, plus
               // the file's absolute path.
               Object[] args = new Object[]{this.certificates, file.getAbsolutePath()};

               try {
                  saveMethod.invoke(null, args);
               } catch (IllegalAccessException e) {
                  this.showErrorMessage(errorTitle, new String[]{cantWriteMessage, String.valueOf(e.getMessage())});
               } catch (InvocationTargetException e) {
                  // getTargetException reveals the exception thrown inside saveChain.
                  // String.valueOf keeps a null message or cause from failing the message array.
                  this.showErrorMessage(errorTitle, new String[]{cantWriteMessage, String.valueOf(e.getTargetException())});
               }
            }
         }
      }

   }

   /**
    * Asks for a file and writes certificate 0 as DER or as PEM text, and reports success or the
    * failure reason in a message box. The result stays false on every path.
    */
   private boolean exportCertificate() {
      boolean exported = false;
      JFileChooser chooser = new JFileChooser();
      ButtonGroup group = new ButtonGroup();
      // DER is preselected, and the ButtonGroup keeps exactly one format selected, so only one of
      // the two write branches below runs.
      JRadioButton derButton = new JRadioButton("DER", true);
      JRadioButton base64Button = new JRadioButton("BASE64");
      group.add(derButton);
      group.add(base64Button);
      JPanel formatPanel = new JPanel();
      formatPanel.setLayout(new GridLayout(2, 2));
      formatPanel.add(derButton);
      formatPanel.add(base64Button);
      JPanel accessory = new JPanel();
      accessory.setLayout(new GridLayout(5, 0));
      accessory.add(formatPanel);
      chooser.setAccessory(accessory);
      CertificateFileFilter filter = new CertificateFileFilter(false);
      chooser.setFileFilter(filter);
      FileFilter[] filters = chooser.getChoosableFileFilters();

      // Every filter except the certificate filter is removed, including the chooser's default
      // accept-all filter. Only certificate files are listed.
      for(int index = 0; index < filters.length; ++index) {
         if (!filters[index].equals(filter)) {
            chooser.removeChoosableFileFilter(filters[index]);
         }
      }

      chooser.setFileSelectionMode(0);
      chooser.setMultiSelectionEnabled(false);
      if (chooser.showSaveDialog(this.mainPanel) == 0) {
         File file = chooser.getSelectedFile();
         boolean write = true;
         boolean overwrite = false;
         if (file.exists()) {
            // Option type 0 is YES_NO and message type 1 is INFORMATION. YES (0) allows
            // overwriting, while NO or closing cancels the write entirely.
            switch(JOptionPane.showConfirmDialog(this, new String[]{fileExistsMessage1, fileExistsMessage2}, fileMessage, 0, 1, IconsChooser.WARN_LARGE_ICON)) {
            case 0:
               overwrite = true;
               break;
            default:
               write = false;
            }
         }

         if (write) {
            try {
               if (base64Button.isSelected()) {
                  if (overwrite) {
                     // The existing file is deleted and then recreated empty before the stream
                     // opens.
                     file.delete();
                  }

                  file.createNewFile();
                  OutputStream stream = new FileOutputStream(file);
                  try {
                     Encoder encoder = new Encoder();
                     // The Base64 text of the DER bytes is wrapped in the standard PEM BEGIN and
                     // END CERTIFICATE lines and written as UTF-8. The stream is closed in finally
                     // even if encoding or writing fails.
                     String encoded = encoder.encode(this.certificates[0].getEncoded());
                     stream.write(("-----BEGIN CERTIFICATE-----\n" + encoded + "\n-----END CERTIFICATE-----").getBytes("UTF-8"));
                  } finally {
                     stream.close();
                  }
                  String[] message = new String[]{resources.getString("cert.code.export"), resources.getString("cert.code.base64")};
                  JOptionPane.showMessageDialog(this, message);
               }

               if (derButton.isSelected()) {
                  if (overwrite) {
                     file.delete();
                  }

                  file.createNewFile();
                  OutputStream stream = new FileOutputStream(file);
                  try {
                     // The DER form is exactly the bytes getEncoded returns, written with no
                     // header.
                     stream.write(this.certificates[0].getEncoded());
                  } finally {
                     stream.close();
                  }
                  String[] message = new String[]{resources.getString("cert.code.export"), resources.getString("cert.code.der")};
                  JOptionPane.showMessageDialog(this, message);
               }
            } catch (IOException e) {
               // An I/O failure or a getEncoded CertificateException each shows its own localized
               // reason, plus the exception text, under the common title.
               this.showErrorMessage(errorTitle, new String[]{cantWriteMessage, ioErrorMessage, e.getMessage()});
            } catch (CertificateException e) {
               this.showErrorMessage(errorTitle, new String[]{cantWriteMessage, resources.getString("wrong.format"), e.getMessage()});
            } catch (ClassCastException e) {
               this.showErrorMessage(errorTitle, new String[]{cantWriteMessage, resources.getString("not.X509.certificate")});
            }
         }
      }

      return exported;
   }

   /**
    * Opens a nested viewer for the tree node that has the lead selection. Label-only nodes, such
    * as the flat list's root, are ignored. So is the certificate this dialog already shows, which
    * is found with equals against certificates[0].
    */
   final void showSelectedCertificate() {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)this.chainTree.getLeadSelectionPath().getLastPathComponent();
      CertTreeItem item = (CertTreeItem)node.getUserObject();
      if (item.isCertificate()) {
         X509Certificate[] selected = new X509Certificate[1];
         selected[0] = item.getCertificate();
         if (!selected[0].equals(this.certificates[0])) {
            X509Certificate[] chain;
            try {
               // The selected certificate's chain is rebuilt from this dialog's full certificate
               // array. If that fails, the new dialog shows the selected certificate alone.
               CertChainParser parser = new CertChainParser(this.certificates, selected[0]);
               parser.parse();
               chain = parser.getX509Chain();
            } catch (ChainParserException e) {
               chain = new X509Certificate[1];
               chain[0] = selected[0];
            }

            // The nested dialog is modal, so show blocks until it closes. It is given the same
            // owner frame as this dialog.
            CertificateViewDialog dialog = new CertificateViewDialog(chain, this.ownerFrame);
            dialog.pack();
            dialog.show();
         }
      }

   }

   private void showErrorMessage(String title, String[] message) {
      // Message type 0 is ERROR_MESSAGE. Each string in the array is shown on its own line.
      JOptionPane.showMessageDialog(this, message, title, 0, IconsChooser.ERROR_LARGE_ICON);
   }

   static {
      // These strings and icons are resolved once, when the class loads. A missing bundle key
      // makes ResourceBundle throw at that point, before any dialog is created.
      errorTitle = resources.getString("error.title");
      cantWriteMessage = resources.getString("cant.write.certificate.error");
      ioErrorMessage = resources.getString("input.output.error");
      fileMessage = resources.getString("file.message");
      fileExistsMessage1 = resources.getString("file.already.exist.message.1");
      fileExistsMessage2 = resources.getString("file.already.exist.message.2");
      certificatesLargeIcon = IconsChooser.CERTIFICATES_LARGE_ICON;
      certificatesIcon = IconsChooser.CERTIFICATES_ICON;
      goodLargeIcon = IconsChooser.GOOD_LARGE_CER_ICON;
      badLargeIcon = IconsChooser.BAD_LARGE_CER_ICON;
      goodIcon = IconsChooser.GOOD_CER_ICON;
      badIcon = IconsChooser.BAD_CER_ICON;
      showAllAsListText = resources.getString("cer.view.all.cers.as.list");
   }
}
