package org.branono.perfsonarui.ui.panels;

import java.net.URL;
import java.util.List;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JToolBar;

import org.branono.perfsonarui.ui.actions.PSUIAction;

/**
 * The toolbar of a tab: a button per action, with a separator where the group changes.
 */
public class ActionPanel extends JToolBar {

	private static final long serialVersionUID = 1L;

	public ActionPanel(List<Action> actions) {
		setFloatable(false);
		String group = null;
		for (Action action : actions) {
			String g = action instanceof PSUIAction ? ((PSUIAction) action).getGroup() : null;
			// A separator goes only where the group differs from the one before, never before the
			// first button or right after an action whose group is null.
			if (group != null && !group.equals(g)) {
				addSeparator();
			}
			group = g;
			add(action);
		}
	}

	/**
	 * @param path the image's path on the class path
	 * @return the image, or null when there is none
	 */
	public static ImageIcon createImageIcon(String path) {
		// A missing image gives null instead of an error.
		URL url = ActionPanel.class.getClassLoader().getResource(path);
		return url == null ? null : new ImageIcon(url);
	}
}
