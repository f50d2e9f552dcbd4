package ru.ZalteVio.JCP.ControlPane;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Chooser filter for choosing which files to control; it hides the file of the active file
 * repository.
 */
class PageVerify$FileFilterWithoutRepository extends FileFilter
{
  final PageVerify owner;

  PageVerify$FileFilterWithoutRepository(PageVerify verify)
  {
    owner = verify;
  }

  //Скрывает файл текущего файлового репозитория
  public boolean accept(File filet)
  {
    boolean accept = true;

    if (!filet.isDirectory()) {
      // getRepositoryPath() is read only in file-repository mode, and the comparison uses the
      // absolute form of the candidate file.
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
