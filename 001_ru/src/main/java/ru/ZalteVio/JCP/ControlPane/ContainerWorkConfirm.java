/*
 * Asks the user a yes/no question about container work and reports whether they agreed. confirm
 * finds the active window, applies the shared look through MainControlPane.setStyle, and parents
 * the dialog to that window when it is a JFrame, JDialog or JPanel. When there is no active
 * window, the dialog is shown without a parent. main passes this class's name to the inherited set
 * method.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import ru.ZalteVio.JCP.ControlPane.images.IconsChooser;
import ru.ZalteVio.JCP.pref.BundleLoader;
import ru.ZalteVio.JCP.pref.ConfigurationException;

public class ContainerWorkConfirm extends ru.ZalteVio.JCP.KeyStore.ConfirmHandler {

  /*--------------------------------------------------------------------------
    Constants
  --------------------------------------------------------------------------*/

  private static final ResourceBundle resources = BundleLoader.loadBundle("ru.ZalteVio.JCP.pref.resources.panelres");

  @Override
  public boolean confirm(String[] name) {

    // The parent decides where the dialog is centered and which window it belongs to.
    Object parent = ActiveWindowHolder.getWindow();
    // option starts at -1, so if the active window is of some other type no dialog appears and the
    // result is false.
    int option = -1;
    MainControlPane.setStyle();
		// The name array is the dialog message, and JOptionPane shows one element per line.
		if (parent == null)
			option = JOptionPane.showConfirmDialog(
        null, name,
        resources.getString("container.work"),
        JOptionPane.YES_NO_OPTION,
        JOptionPane.INFORMATION_MESSAGE,
        IconsChooser.QUEST_LARGE_ICON);
    else if (parent instanceof JFrame)
      option = JOptionPane.showConfirmDialog(
        (JFrame) parent,name,
        resources.getString("container.work"),
        JOptionPane.YES_NO_OPTION,
        JOptionPane.INFORMATION_MESSAGE,
        IconsChooser.QUEST_LARGE_ICON);
    else if (parent instanceof JDialog)
      option = JOptionPane.showConfirmDialog(
        (JDialog) parent,name,
        resources.getString("container.work"),
        JOptionPane.YES_NO_OPTION,
        JOptionPane.INFORMATION_MESSAGE,
        IconsChooser.QUEST_LARGE_ICON);
    else if (parent instanceof JPanel)
      option = JOptionPane.showConfirmDialog(
        (JPanel) parent, name,
        resources.getString("container.work"),
        JOptionPane.YES_NO_OPTION,
        JOptionPane.INFORMATION_MESSAGE,
        IconsChooser.QUEST_LARGE_ICON);
		// Only YES gives true; NO and closing the dialog (CLOSED_OPTION, which is -1) both give
		// false.
		return option == JOptionPane.YES_OPTION;
  }

  /*--------------------------------------------------------------------------
    Main
  --------------------------------------------------------------------------*/

  public static void main(String[] args) {
    ContainerWorkConfirm ecrpc = new ContainerWorkConfirm();
    try {
      ecrpc.set(ecrpc.getClass().getName());
    }
    catch (ConfigurationException ex) {
      // If set throws, the error is only printed and main still ends normally.
      ex.printStackTrace();
    }
  }
}
