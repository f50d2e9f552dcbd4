package ru.ZalteVio.JCP.ControlPane;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renders one verified entry per list row: the shortened path as text, the full path as tooltip,
 * and an icon chosen by the entry's status.
 */
class PageVerify$ListOfVerifyCellRenderer extends JLabel implements ListCellRenderer {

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
			// Forward slashes are tried first; when there are none or only one, lastIndexOf equals
			// indexOf and the backslash positions are used instead.
			st1 = text.lastIndexOf(SLASH);
			st2 = text.indexOf(SLASH);
			if (st1 == st2) {
				st1 = text.lastIndexOf(BACKSLASH);
				st2 = text.indexOf(BACKSLASH);
			}
			if (st1 > st2) {
				// For "/a/b/c.txt" with st2=0 and st1=4 this yields "/.../c.txt" followed by four
				// spaces, one for each character between the two separators.
				label = text.substring(0, st2 + 1) + "..."
						+ text.substring(st1);
				// The padding keeps the label the same length as the full text.
				for (int i = 0; i < st1 - st2; i++)
					label += " ";
			} else
				label = text;
		} else
			label = text;
		setText(label);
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
		// Without opacity the selection background set above would not be painted.
		setOpaque(true);

		return this;
	}
}
