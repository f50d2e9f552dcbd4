/*
 * Keeps a list of files whose digests are stored either in a preferences-backed repository or in a
 * .cpv repository file, and lets the user add or remove files, create digests, verify them and
 * choose where the digests live. The constructor builds the widgets, registers this object as the
 * listener of every control, reads the repository kind, path and editability from VerifySettings,
 * then calls refresh(). refresh() builds a new DigestSet over the chosen repository and fills the
 * list from it. actionPerformed() dispatches by event source; list or repository changes set the
 * modified flag, and apply() writes the set and then the repository choice back. The nested
 * classes filter .cpv files, hide the current repository file when adding files, and draw each
 * entry with a shortened path and a status icon.
 */
package ru.ZalteVio.JCP.ControlPane;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.filechooser.FileFilter;

import ru.ZalteVio.JCP.ControlPane.images.IconsChooser;
import ru.ZalteVio.JCP.pref.BundleLoader;
import ru.ZalteVio.JCP.tools.CPVerify.CPVerifyException;
import ru.ZalteVio.JCP.tools.CPVerify.DigestRepository;
import ru.ZalteVio.JCP.tools.CPVerify.DigestSet;
import ru.ZalteVio.JCP.tools.CPVerify.FileDigestInfo;
import ru.ZalteVio.JCP.tools.CPVerify.FileDigestRepository;
import ru.ZalteVio.JCP.tools.CPVerify.PrefDigestRepository;
import ru.ZalteVio.JCP.tools.CPVerify.VerifySettings;

/**
 * Serves as the single ActionListener for all of its buttons, radios and the path field; setMaster
 * must be called before any control fires, because actionPerformed ends by calling
 * master.setModification().
 */
public class PageVerify implements ActionListener, PageInterface
{
  private JPanel mainPanel;

  private MainControlPane master;
  private JList fileList;
  private JButton checkButton;
  private JButton createDigestButton;
  private JButton addFilesButton;
  private JButton deleteFilesButton;
  /**
   * Package-visible so the static nested filter classes can read their descriptions from it.
   */
  final static ResourceBundle panelBundle = BundleLoader.getBundle("ru.ZalteVio.JCP.pref.resources.panelres");
  private final static ResourceBundle frameBundle = BundleLoader.getBundle("ru.ZalteVio.JCP.pref.resources.frameres");
  private JTextField repositoryField;
  private JButton openRepositoryButton;
  private JRadioButton prefRepositoryRadio;
  private JRadioButton fileRepositoryRadio;

  /**
   * Replaced by a fresh instance on every refresh(); package-visible because
   * FileFilterWithoutRepository reads its repository path.
   */
  DigestSet digestSet;

  /**
   * Shared with ListOfVerifyCellRenderer, which picks one of these four icons from an entry's
   * status.
   */
  final static ImageIcon okIcon = IconsChooser.OK_ICON;
  final static ImageIcon questIcon = IconsChooser.QUEST_ICON;
  final static ImageIcon errorIcon = IconsChooser.ERROR_ICON;
  final static ImageIcon deletedIcon = IconsChooser.DELETED_ICON;

  //Используется репозиторий в настройках, а не файловый репозиторий
  boolean withoutRepository;

  /**
   * Set by adding, deleting, creating digests or switching to a different repository; apply()
   * clears it once the digest set has been stored.
   */
  private boolean modified = false;
  /**
   * Taken from VerifySettings.isChangeAllowed(); while false, apply() writes nothing, isModified()
   * reports false and refresh() disables both repository radios.
   */
  private boolean editable = false;

  public PageVerify()
  {
    // Must run first, since every widget field is null until buildUi() creates it.
    buildUi();
    mainPanel.setName(panelBundle.getString("ENVIRONKEY"));

    fileList.setCellRenderer(new ListOfVerifyCellRenderer());

    MainControlPane.setMnemonic(panelBundle, "panel.PageVerify.VerifyFileB.accelerator", checkButton);
    MainControlPane.setMnemonic(panelBundle, "panel.PageVerify.CheckFileB.accelerator", createDigestButton);
    MainControlPane.setMnemonic(panelBundle, "panel.PageVerify.AddFilesB.accelerator", addFilesButton);
    MainControlPane.setMnemonic(panelBundle, "panel.PageVerify.DeleteFilesB.accelerator", deleteFilesButton);

    MainControlPane.setMnemonic(panelBundle, "panel.PageVerify.FileLabel.accelerator", fileRepositoryRadio);
    MainControlPane.setMnemonic(panelBundle, "panel.PageVerify.PrefLabel.accelerator", prefRepositoryRadio);
    checkButton.addActionListener(this);
    createDigestButton.addActionListener(this);
    addFilesButton.addActionListener(this);
    deleteFilesButton.addActionListener(this);
    fileRepositoryRadio.addActionListener(this);
    prefRepositoryRadio.addActionListener(this);
    openRepositoryButton.addActionListener(this);
    repositoryField.addActionListener(this);

    // The repository kind and the path text have to be in place before refresh(), which reads both
    // to decide which repository to open.
    withoutRepository = VerifySettings.isPrefRepository();
    if (!withoutRepository) repositoryField.setText(VerifySettings.getRepositoryPath());
    editable = VerifySettings.isChangeAllowed();

    refresh();
  }

  //Обновляем состояние, загружаем список файлов и обновляем списочный оборажатель
  private void refresh()
  {
    FileDigestInfo[] infoSet;
    DigestRepository repository;

    // The radios are not in a ButtonGroup, so refresh keeps them mutually exclusive by setting
    // both explicitly, and enables the path field and Open button only in file mode.
    if (withoutRepository) {
      repositoryField.setEnabled(false);
      openRepositoryButton.setEnabled(false);
      prefRepositoryRadio.setSelected(true);
      fileRepositoryRadio.setSelected(false);
      repository = new PrefDigestRepository();
    } else {
      repositoryField.setEnabled(true);
      openRepositoryButton.setEnabled(true);
      prefRepositoryRadio.setSelected(false);
      fileRepositoryRadio.setSelected(true);
      FileFilterForCPV filter = new FileFilterForCPV();
      // The typed path is made absolute and gets ".cpv" appended when it has no extension, e.g.
      // "C:\data\store" becomes "C:\data\store.cpv".
      File repoFile = filter.withCpvExtension(new File(repositoryField.getText()));
      repository = new FileDigestRepository(repoFile);
    }

    // The list is rebuilt from the newly chosen repository, so entries shown before a switch are
    // not carried over.
    digestSet = new DigestSet(repository);

    // A missing repository is not an error here; the set's own file list is shown and the
    // Create/Add buttons let the user build one.
    if (repository.exists()) {
      try {
        infoSet = digestSet.readRepository();
      } catch (CPVerifyException e) {
        String errMess = e.getLocalizedMessage();
        showYesDialog(repositoryField, panelBundle.getString("ErrorReadingRep"), errMess, JOptionPane.ERROR_MESSAGE);
        // After a read failure the error is shown and the page still fills the list from whatever
        // the set holds, so it stays usable.
        infoSet = digestSet.getFiles();
      }
    } else {
      infoSet = digestSet.getFiles();
    }

    fileList.setListData(infoSet);
    updateButtons();
    // Nothing re-enables the radios later, so a non-editable page stays locked to the repository
    // from the settings.
    if (!editable) {
      prefRepositoryRadio.setEnabled(false);
      fileRepositoryRadio.setEnabled(false);
    }    
  }

  //Установка активности кнопок в зависимости от состояния
  private void updateButtons()
  {
    // Everything is switched off first and then enabled per state: an existing readable repository
    // allows only Check; a writable one allows all four; with no repository, a non-empty set
    // allows all four and an empty one allows only Add.
    checkButton.setEnabled(false);
    createDigestButton.setEnabled(false);
    addFilesButton.setEnabled(false);
    deleteFilesButton.setEnabled(false);

    if (digestSet != null) {
      if (digestSet.repositoryExists()) {
        if (digestSet.isReadable()) checkButton.setEnabled(true);
        if (digestSet.isWritable()) {
          checkButton.setEnabled(true);
          createDigestButton.setEnabled(true);
          addFilesButton.setEnabled(true);
          deleteFilesButton.setEnabled(true);
        }
      } else {
        if (!digestSet.isEmpty()) {
          checkButton.setEnabled(true);
          createDigestButton.setEnabled(true);
          addFilesButton.setEnabled(true);
          deleteFilesButton.setEnabled(true);
        } else addFilesButton.setEnabled(true);
      }
    }
  }

  //Установка главной панели
  public void setMaster(MainControlPane master)
  {
    this.master = master;
  }

  //Получение главной панели (в виде JPanel - контейнера)
  public JPanel getPage()
  {
    return mainPanel;
  }

  /**
   * Shows a message with one localized confirm button; JOptionPane returns 0 when it is pressed
   * and -1 when the dialog is closed.
   */
  static int showYesDialog(Component parent, String name, Object message, int messageType)
  {
    String[] options = new String[] { frameBundle.getString("YESKey") };
    return JOptionPane.showOptionDialog(parent, message,
      name, JOptionPane.YES_OPTION, messageType, null,
      options, options[0]);
  }

  /**
   * Buttons are Yes, No and Cancel, with Cancel as the initial choice; the result is their index
   * 0, 1 or 2, or -1 when the dialog is closed.
   */
  static int showYesNoCancelDialog(Component parent, String name, Object message, int messageType)
  {
    String[] options = new String[] { frameBundle.getString("YESKey"), frameBundle.getString("NOKey"),  frameBundle.getString("CANCELKey") };
    return JOptionPane.showOptionDialog(parent, message,
      name, JOptionPane.YES_NO_CANCEL_OPTION, messageType, null,
      options, options[2]);
  }


  //Сохранение изменений:
  //               возвращает false -- ошибка сохранения данных
  //               возвращает true -- сохранение данных прошло нормально
  public boolean apply()
  {
    // Returns false if either the digest set or the repository choice could not be saved, or if
    // creating a missing repository was declined; each failure other than declining shows its own
    // dialog.
    boolean returnCode = true;

    // First stage stores the digest set; an existing repository that is not writable is skipped
    // with returnCode still true.
    if (modified && editable) {
      try {
        if (digestSet.repositoryExists()) {
          if (digestSet.isWritable()) if (!digestSet.save()) {
              String[] errMess = new String[]{ panelBundle.getString("error.during.files.verify.1"),
                panelBundle.getString("error.during.files.verify.2")};
              showYesDialog(repositoryField, panelBundle.getString("RepErrorMess"), errMess, JOptionPane.ERROR_MESSAGE);
              returnCode = false;
            }
        } else if (!createRepository()) returnCode = false;
        else if (digestSet.isWritable()) if (!digestSet.save()) {
            String[] errMess = new String[]{ panelBundle.getString("error.during.files.verify.1"),
                panelBundle.getString("error.during.files.verify.2")};
            showYesDialog(repositoryField, panelBundle.getString("RepErrorMess"), errMess, JOptionPane.ERROR_MESSAGE);
            returnCode = false;
          }
      } catch (CPVerifyException e) {
        String[] errMess = new String[]{ panelBundle.getString("CantWriteToRepOrRepDeleted"),
            e.getLocalizedMessage()};
        showYesDialog(repositoryField, panelBundle.getString("RepErrorMess"), errMess, JOptionPane.ERROR_MESSAGE);
        returnCode = false;
      }
    }

    // Second stage, reached only if the digest set was stored, records the repository choice in
    // VerifySettings.
    if ((returnCode) && (modified && editable)) {
      try {
        if (withoutRepository) VerifySettings.setPrefRepository();
        else {
          FileFilterForCPV filter = new FileFilterForCPV();
          // The cast holds because refresh() always builds a FileDigestRepository when
          // withoutRepository is false.
          File file = filter.withCpvExtension(((FileDigestRepository)digestSet.getRepository()).getFile());
          VerifySettings.setRepositoryPath(file.toString());
        }

      } catch (CPVerifyException e) {
        String[] errMess = new String[]{ panelBundle.getString("CantWriteToRepOrRepDeleted"),
            e.getLocalizedMessage()};
        showYesDialog(repositoryField, panelBundle.getString("RepErrorMess"), errMess, JOptionPane.ERROR_MESSAGE);
        returnCode = false;
      }
      // Cleared whenever the first stage succeeded, even if writing the settings then failed.
      modified = false;
    }

    return returnCode;
  }

  //Есть ли изменения, которые можно сохранить
  public boolean isModified()
  {
    return (editable && modified);
  }

  /**
   * Opens the page alone inside a MainControlPane on a new frame.
   */
  public static void main(String[] args)
  {
    MainControlPane mainPane = new MainControlPane(new JFrame());
    MainControlPane.setStyle();
    mainPane.start(new PageVerify());
  }

  public void actionPerformed(ActionEvent event)
  {
    Object src = event.getSource();

    // Every branch below falls through to updateButtons() and master.setModification(), even when
    // a chooser is cancelled.
    if (src.equals(checkButton)) {
      checkFiles();
    } else if (src.equals(createDigestButton))
      createDigests();
    else if (src.equals(addFilesButton)) {
      JFileChooser fileChoose = new JFileChooser();
      // The filter hides the current repository file so it cannot be added as a file to check.
      FileFilterWithoutRepository filter = new FileFilterWithoutRepository(this);

      fileChoose.setFileFilter(filter);
      // Every other choosable filter, the accept-all one included, is removed so only the
      // repository-hiding filter is offered.
      FileFilter[] list = fileChoose.getChoosableFileFilters();
      for (int i = 0; i < list.length; i++)
        if (!list[i].equals(filter)) fileChoose.removeChoosableFileFilter(list[i]);

      // 0 is JFileChooser.FILES_ONLY, so directories can be browsed but not picked.
      fileChoose.setFileSelectionMode(0);
      fileChoose.setMultiSelectionEnabled(true);
      fileChoose.setCurrentDirectory(VerifySettings.getFilesDirectory());

      // The last directory is remembered only when the user approves the choice.
      if (JFileChooser.APPROVE_OPTION == fileChoose.showDialog(mainPanel, panelBundle.getString("AddFileControlMenu"))) {
        addFiles(fileChoose.getSelectedFiles());
        VerifySettings.setFilesDirectory(fileChoose.getCurrentDirectory());
      }
    } else if (src.equals(deleteFilesButton))
      deleteFiles();
    else if (src.equals(prefRepositoryRadio)) {
      // Without a ButtonGroup, clicking an already selected radio would clear it, so in that case
      // the selection is simply put back.
      if (!withoutRepository) {
        withoutRepository = !withoutRepository;
        DigestRepository oldRepository = digestSet.getRepository();
        refresh();
        // modified is set only when the new repository is not equal to the old one, so switching
        // back and forth to the same repository leaves the flag as it was.
        if (!digestSet.getRepository().equals(oldRepository)) modified = true;
      } else prefRepositoryRadio.setSelected(true);
    }
    else if (src.equals(fileRepositoryRadio)) {
      if (withoutRepository) {
        withoutRepository = !withoutRepository;
        DigestRepository oldRepository = digestSet.getRepository();
        refresh();
        if (!digestSet.getRepository().equals(oldRepository)) modified = true;
      } else fileRepositoryRadio.setSelected(true);
    }
    else if (src.equals(openRepositoryButton)) {
      JFileChooser fileChoose = new JFileChooser();
      fileChoose.setFileSelectionMode(0);
      // The chooser offers only .cpv files and directories, starting in the last repository
      // directory used.
      FileFilter filter = new FileFilterForCPV();
      fileChoose.setFileFilter(filter);

      FileFilter[] list = fileChoose.getChoosableFileFilters();
      for (int i = 0; i < list.length; i++)
        if (!list[i].equals(filter)) fileChoose.removeChoosableFileFilter(list[i]);

      fileChoose.setCurrentDirectory(VerifySettings.getRepositoryDirectory());
      fileChoose.setMultiSelectionEnabled(false);

      if (JFileChooser.APPROVE_OPTION == fileChoose.showDialog(mainPanel, panelBundle.getString("StoreFileChoose"))) {
        FileFilterForCPV cpvfilter = new FileFilterForCPV();
        // A chosen name without an extension gets ".cpv", e.g. "digests" becomes "digests.cpv",
        // and that path is written into the field before refresh() opens it.
        File currentFile = cpvfilter.withCpvExtension(fileChoose.getSelectedFile());
        repositoryField.setText(currentFile.toString());
        DigestRepository oldRepository = digestSet.getRepository();
        refresh();
        if (!digestSet.getRepository().equals(oldRepository)) modified = true;
        VerifySettings.setRepositoryDirectory(fileChoose.getCurrentDirectory());
      }
    }
    else if (src.equals(repositoryField)) {
      FileFilterForCPV filter = new FileFilterForCPV();
      File currentFile = filter.withCpvExtension(new File(repositoryField.getText()));
      if (currentFile.toString().length() != 0) repositoryField.setText(currentFile.toString());
      DigestRepository oldRepository = digestSet.getRepository();
      refresh();
      if (!digestSet.getRepository().equals(oldRepository)) modified = true;
    }
    updateButtons();
    master.setModification();
  }

  //Создание ц.с. для файлов (все, если ничего не выбрано; только для выбранных файлов, если выбор осуществлен)
  private void createDigests()
  {
    int[] indices = fileList.getSelectedIndices();
    boolean result;
    // No selection means the whole set is processed; otherwise only the selected rows.
    if (indices == null) result = digestSet.createAllDigests();
    else if (indices.length == 0) result = digestSet.createAllDigests();
    else {
      FileDigestInfo[] inds = new FileDigestInfo[indices.length];
      // List rows line up with digestSet.getFiles() because the list data always comes from that
      // array; selecting rows 0 and 2 passes its first and third entries.
      for (int i = 0; i < indices.length; i++) inds[i] = digestSet.getFiles()[indices[i]];
      result = digestSet.createDigests(inds);
    }

    if (result) showYesDialog(repositoryField, panelBundle.getString("FilesDigests"), panelBundle.getString("DigestCreateComplete"), JOptionPane.INFORMATION_MESSAGE);
    else {
      String[] s = { panelBundle.getString("DigestCreateCompleteError1"), panelBundle.getString("DigestCreateCompleteError2")};
      showYesDialog(repositoryField, panelBundle.getString("FilesDigests"), s, JOptionPane.ERROR_MESSAGE);
    }

    // Set whether or not creation succeeded, since digests may have changed either way.
    modified = true;

    // Reloaded so the renderer shows each entry's new status icon.
    fileList.setListData(digestSet.getFiles());
  }

  //Проверка ц.с. файлов (все, если ничего не выбрано; только для выбранных файлов, если выбор осуществлен)
  private void checkFiles()
  {
    int[] indices = fileList.getSelectedIndices();
    boolean result;

    // Verification only updates statuses and never sets modified, so it leaves nothing for apply()
    // to save.
    if (indices == null) result = digestSet.verifyAll();
    else if (indices.length == 0) result = digestSet.verifyAll();
    else {
      FileDigestInfo[] inds = new FileDigestInfo[indices.length];
      for (int i = 0; i < indices.length; i++) inds[i] = digestSet.getFiles()[indices[i]];
      result = digestSet.verify(inds);
    }

    if (result) {
      // The list is reloaded before the dialog in both outcomes so the icons are current while the
      // message is shown.
      fileList.setListData(digestSet.getFiles());
      showYesDialog(repositoryField, panelBundle.getString("FilesAreChecked"), panelBundle.getString("FilesAreCheckedNoErrors"), JOptionPane.INFORMATION_MESSAGE);
    } else {
      fileList.setListData(digestSet.getFiles());
      showYesDialog(repositoryField, panelBundle.getString("FilesAreCorrupted"), panelBundle.getString("FilesAreCorruptedDigestsIncorrect"), JOptionPane.ERROR_MESSAGE);
    }
  }

  //Удаление из списка контроля выбранных пользователем файлов
  private void deleteFiles()
  {
    int[] indices = fileList.getSelectedIndices();
    if (indices == null) {}
    else if (indices.length == 0) {}
    else {
      // Row indices are passed straight to the set, relying on list order matching getFiles(); an
      // empty selection changes nothing.
      digestSet.removeFiles(indices);
      fileList.setListData(digestSet.getFiles());
      modified = true;
    }
  }

  //Предложение создать репозиторий; true -- репозиторий создан
  private boolean createRepository()
  {
    // Returns true only when the user chose Yes and building the repository threw no
    // CPVerifyException.
    boolean result = true;
    int option =
      showYesNoCancelDialog(checkButton, panelBundle.getString("Rep.doesnt.exist"),
                            panelBundle.getString("try.to.create.rep"), JOptionPane.INFORMATION_MESSAGE);

    // Index 0 is the Yes button; No, Cancel and closing the dialog all give false.
    switch (option) {
      case 0:
        try {
          DigestRepository ps;
          // The repository is rebuilt from the current mode and path field, normalized to ".cpv"
          // as elsewhere, and attached to the existing digest set.
          if (withoutRepository)
            ps = new PrefDigestRepository();
          else {
            FileFilterForCPV filter = new FileFilterForCPV();
            File currentFile = filter.withCpvExtension(new File(repositoryField.getText()));
            if (currentFile.toString().length() != 0) repositoryField.setText(currentFile.toString());
            ps = new FileDigestRepository(currentFile);
          }
          digestSet.setRepository(ps);
          // Its result is not checked here; apply() saves again afterwards when the repository is
          // writable.
          digestSet.save();
        } catch (CPVerifyException ee) {
          showYesDialog(checkButton, panelBundle.getString("creation.error"),
                        ee.getLocalizedMessage() + panelBundle.getString("choose.another.one"),
                        JOptionPane.ERROR_MESSAGE);
          result = false;
        }
        break;
      default:
        result = false;
    }

    return result;
  }

  //Добавление новых файлов
  private void addFiles(File[] files)
  {
    // A cancelled or empty selection leaves the set and the modified flag untouched.
    if (files == null) {}
    else if (files.length == 0) {}
    else {
      digestSet.addFiles(files);
      fileList.setListData(digestSet.getFiles());
      modified = true;
    }
  }


  /**
   * Reports the same editable-and-modified state as isModified(), but for the page passed in
   * rather than this one.
   */
  public boolean isModifiedIn(PageVerify gdp)
  {
    return (gdp.editable && gdp.modified);
  }

  /**
   * Builds an outer panel with a titled border: the file list in a scroll pane on the left, and on
   * the right a column with the repository group in row 0, then Add, Delete, Create and Check in
   * rows 1 to 4, and a spacer in row 5.
   */
  private void buildUi() {
    mainPanel = new JPanel();
    mainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(9, 9, 9, 9), -1, -1));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(2, 2, new Insets(6, 6, 6, 6), -1, -1));
    panel1.setToolTipText("");
    mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    // Texts here are loaded through ResourceBundle.getBundle directly, not through BundleLoader as
    // the static bundles are.
    panel1.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("Integrity")));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final Spacer spacer1 = new Spacer();
    panel2.add(spacer1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    final JScrollPane scrollPane1 = new JScrollPane();
    scrollPane1.setHorizontalScrollBarPolicy(30);
    panel2.add(scrollPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    fileList = new JList();
    fileList.setValueIsAdjusting(false);
    scrollPane1.setViewportView(fileList);
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    addFilesButton = new JButton();
    this.loadButtonText(addFilesButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("AddFileKey"));
    panel3.add(addFilesButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    deleteFilesButton = new JButton();
    this.loadButtonText(deleteFilesButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("DeleteFileKey"));
    panel3.add(deleteFilesButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    createDigestButton = new JButton();
    this.loadButtonText(createDigestButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("CreateDigestFileKey"));
    panel3.add(createDigestButton, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    checkButton = new JButton();
    this.loadButtonText(checkButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("CheckFileKey"));
    panel3.add(checkButton, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(2, 1, new Insets(6, 6, 6, 6), -1, -1));
    panel3.add(panel4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    panel4.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("DigestRepository")));
    final JPanel panel5 = new JPanel();
    panel5.setLayout(new GridLayoutManager(1, 2, new Insets(1, 1, 1, 1), -1, -1));
    panel4.add(panel5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    prefRepositoryRadio = new JRadioButton();
    this.loadButtonText(prefRepositoryRadio, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("PrefRepository"));
    panel5.add(prefRepositoryRadio, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JPanel panel6 = new JPanel();
    panel6.setLayout(new GridLayoutManager(2, 1, new Insets(1, 1, 1, 1), -1, -1));
    panel6.setEnabled(true);
    panel4.add(panel6, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final JPanel panel7 = new JPanel();
    panel7.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel6.add(panel7, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    repositoryField = new JTextField();
    repositoryField.setEditable(true);
    repositoryField.setEnabled(true);
    // The path field asks for a preferred width of 150 pixels and grows horizontally.
    panel7.add(repositoryField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
    openRepositoryButton = new JButton();
    openRepositoryButton.setEnabled(true);
    this.loadButtonText(openRepositoryButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("OpenKey"));
    panel7.add(openRepositoryButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    fileRepositoryRadio = new JRadioButton();
    fileRepositoryRadio.setEnabled(true);
    this.loadButtonText(fileRepositoryRadio, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("FileRepositoryLabel"));
    panel6.add(fileRepositoryRadio, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final Spacer spacer2 = new Spacer();
    panel3.add(spacer2, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    final Spacer spacer3 = new Spacer();
    panel1.add(spacer3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
  }

  //Установка текста кнопки; символ после '&' становится мнемоникой
  private void loadButtonText(AbstractButton component, String text) {
    // Strips '&' markers and uses the first marked character as the mnemonic: "Save &As" gives
    // text "Save As", mnemonic 'A', index 5; "A&&B" gives "A&B" with no mnemonic; a trailing '&'
    // is dropped.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for(int i = 0; i < text.length(); i++) {
    if (text.charAt(i) == '&') {
    i++;
    if (i == text.length()) break;
    // A doubled "&&" is appended as a literal '&', and any marker after the first one is removed
    // without becoming a mnemonic.
    if (!haveMnemonic && text.charAt(i) != '&') {
    haveMnemonic = true;
    mnemonic = text.charAt(i);
    mnemonicIndex = result.length();
    }
    }
    result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
    component.setMnemonic(mnemonic);
    component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  public JComponent getComponent() { return mainPanel; }

  /**
   * Accepts directories and files with the .cpv extension, and normalizes repository paths to
   * carry it.
   */
  static class FileFilterForCPV extends FileFilter
  {
    public final static String CPV_EXTENSION = "cpv";
    private final static char EXTENSION_SEPARATOR = '.';

    public boolean accept(File filet)
    {
      boolean accept = true;

      // Directories are always accepted so the user can navigate; files pass only with the
      // extension "cpv" in any case, e.g. "Store.CPV" but not "store" or "store.txt".
      if (!filet.isDirectory()) {
        String extension = getFileExtension(filet);

        if (extension == null) {
          accept = false;
        } else if (extension.equalsIgnoreCase("")) {
          accept = false;
        } else {
          accept = extension.equalsIgnoreCase(CPV_EXTENSION);
        }
      }
      return accept;
    }

    public String getDescription() {
      return PageVerify.panelBundle.getString("FilterCPVerifyName");
    }

    /**
     * Returns the lowercased text after the last dot, or null when the dot is missing, first or
     * last: "a.b.cpv" gives "cpv", ".cpv" and "a." give null. A name that is blank after trimming
     * returns the trimmed name rather than null.
     */
    public static String getFileExtension(File file)
    {
      String ext = null;
      String s = file.getName();

      if (s.trim().equalsIgnoreCase("")) return s.trim();

      int i = s.lastIndexOf('.');

      if ((i > 0) && (i < s.length() - 1)) {
        ext = s.substring(i + 1).toLowerCase();
      }
      return ext;
    }

    /**
     * Always returns an absolute path; only a non-directory with no extension gets ".cpv"
     * appended, so "repo.txt" is kept as is and ".hidden" becomes ".hidden.cpv".
     */
    public static File withCpvExtension(File file)
    {
      File currentFile;
      if (getFileExtension(file) == null) {
        if (file.isDirectory())
          currentFile = new File(file.getAbsolutePath());
        else
          currentFile = new File(file.getAbsolutePath() + '.' + CPV_EXTENSION);
      }
      else currentFile = new File(file.getAbsolutePath());
      return currentFile;
    }
  }

  static class FileFilterWithoutRepository extends FileFilter
  {
    /**
     * Read on every accept() call, so the filter follows the owner's current repository mode and
     * set.
     */
    final PageVerify owner;

    FileFilterWithoutRepository(PageVerify verify)
    {
      owner = verify;
    }

    //Скрывает файл текущего файлового репозитория
    public boolean accept(File filet)
    {
      boolean accept = true;

      if (!filet.isDirectory()) {
        // Only in file mode is a file hidden, and only when its absolute path equals the current
        // repository path.
        if ((!owner.withoutRepository) &&
          (new File(owner.digestSet.getRepositoryPath()).equals(filet.getAbsoluteFile()))) {
          accept = false;
        }
      }
      return accept;
    }

    public String getDescription() {
      return PageVerify.panelBundle.getString("WithoutRepFile");
    }
  }

  /**
   * One JLabel is reused for every row, so each call resets text, tooltip, colors and font.
   */
  static class ListOfVerifyCellRenderer extends JLabel implements ListCellRenderer {

		private final static char BACKSLASH = '\\';
		private final static char SLASH = '/';

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {

			int st1 = 0;
			int st2 = 0;
			String text = value.toString();
			String label;

			// Long paths are shortened to the part up to the first separator,
			// "..." and the tail from the last separator on.
			if (cellHasFocus)
				label = text;
			else if (text.length() > 30) {
				// Forward slashes are tried first; if there is at most one, the indexes are equal
				// and backslashes are tried instead, and a path with fewer than two separators of
				// either kind is shown whole.
				st1 = text.lastIndexOf(SLASH);
				st2 = text.indexOf(SLASH);
				if (st1 == st2) {
					st1 = text.lastIndexOf(BACKSLASH);
					st2 = text.indexOf(BACKSLASH);
				}
				if (st1 > st2) {
					// E.g. "/home/user/projects/app/lib/core.jar" becomes "/.../core.jar",
					// followed by as many spaces as the difference between the last and first
					// separator positions.
					label = text.substring(0, st2 + 1) + "..."
							+ text.substring(st1);
					for (int i = 0; i < st1 - st2; i++)
						label += " ";
				} else
					label = text;
			} else
				label = text;
			setText(label);
			// The tooltip always carries the full, unshortened path.
			setToolTipText(text);

			// status codes of the verified entry
			switch (((ru.ZalteVio.JCP.tools.CPVerify.VerifyEntry) value).getStatus()) {
			case 1:
				setIcon(PageVerify.okIcon);
				break;
			case 2:
				setIcon(PageVerify.errorIcon);
				break;
			case 3:
				setIcon(PageVerify.questIcon);
				break;
			case 4:
				setIcon(PageVerify.deletedIcon);
				break;
			}

			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			setEnabled(list.isEnabled());
			setFont(list.getFont());
			// A JLabel is not opaque by default, and without this the selection background would
			// not be painted.
			setOpaque(true);

			return this;
		}
  }
}
