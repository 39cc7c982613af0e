package org.branono.perfsonarui.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.PropertyConfigurator;
import org.branono.perfsonarui.flowsa.FlowsaMATab;
import org.branono.perfsonarui.lookingglass.LookingGlassTab;
import org.branono.perfsonarui.imf.BranonoRTTModel;
import org.branono.perfsonarui.imfPlay.BranonoIMFPlayModel;
import org.branono.perfsonarui.links.LinksModel;
import org.branono.perfsonarui.linkstatus.LinkStatusModel;
import org.branono.perfsonarui.ui.actions.PSUIAction;
import org.branono.perfsonarui.ui.panels.ActionPanel;
import org.branono.perfsonarui.ui.panels.StatusBar;

/**
 * The client's window: a tab per plug-in, ordered by getOrder() and titled by toString(). Run it
 * from a folder that holds MA.conf and log4j.properties.
 */
public class MainFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	public static void main(String[] args) {
		// The relative path is resolved against the working folder. Logging is set up before any
		// tab is made, so the tabs log with this configuration.
		PropertyConfigurator.configure("log4j.properties");
		// The window is built on the event thread, as Swing requires.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new MainFrame(new FlowsaMATab(), new LookingGlassTab(), new LinksModel(), new LinkStatusModel(),
						new BranonoIMFPlayModel(), new BranonoRTTModel()).setVisible(true);
			}
		});
	}

	public MainFrame(BranonoModel... tabs) {
		super("Measurement client");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Sorts the caller's array in place; Arrays.sort on objects is stable, so tabs with equal
		// orders keep their given order.
		Arrays.sort(tabs, new Comparator<BranonoModel>() {
			public int compare(BranonoModel a, BranonoModel b) {
				return Integer.compare(a.getOrder(), b.getOrder());
			}
		});
		JTabbedPane pane = new JTabbedPane();
		for (BranonoModel tab : tabs) {
			pane.addTab(tab.toString(), createTabPanel(tab, this));
		}
		add(pane);
		pack();
	}

	/**
	 * The tab's toolbar (its actions, then its options and endpoints actions), its main component
	 * beside its details, and a status bar that follows its request; frame is the parent of dialogs.
	 */
	public static JComponent createTabPanel(BranonoModel tab, Component frame) {
		List<Action> actions = new ArrayList<Action>();
		// Reads the keys "0", "1", ... that PSActionMap gives and stops at the first missing key,
		// so the toolbar follows the order the actions were put.
		for (int i = 0; tab.getActions().get(String.valueOf(i)) != null; i++) {
			actions.add(tab.getActions().get(String.valueOf(i)));
		}
		actions.add(tab.createOptionsAction());
		actions.add(tab.createEndpointsAction(tab.getEventTypes(), tab.getEndpointList()));
		// Every action must be a PSUIAction, or the cast throws ClassCastException.
		for (Action action : actions) {
			((PSUIAction) action).setFrame(frame);
		}
		JComponent center = tab.createMainComponent(frame);
		JComponent[] details = tab.createDetailsComponent(frame);
		for (int i = 0; details != null && i < details.length; i++) {
			// The details are sized here, while their labels may still be empty: room for values
			// of about 24 characters.
			Dimension size = details[i].getPreferredSize();
			// At a digit width of 7 pixels, the room is 168 pixels.
			int room = details[i].getFontMetrics(details[i].getFont()).charWidth('0') * 24;
			details[i].setPreferredSize(new Dimension(Math.max(size.width, room), size.height));
			// Each details panel wraps everything before it: with two, the second is at the far
			// right. A resize weight of 1 gives extra width to the left side.
			center = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, center, details[i]);
			((JSplitPane) center).setResizeWeight(1);
		}
		StatusBar statusBar = new StatusBar(tab);
		// The status bar gets the request's property changes, among them the busy events fired by
		// the request actions.
		tab.getRequest().addPropertyChangeListener(statusBar);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new ActionPanel(actions), BorderLayout.NORTH);
		panel.add(center, BorderLayout.CENTER);
		panel.add(statusBar, BorderLayout.SOUTH);
		return panel;
	}
}
