/*
 * Status bar with a text label in the left half and, in the right half, a progress bar next to a
 * 24x24 status icon. propertyChange turns incoming events into progress-bar visibility, label text
 * or an icon and tooltip. theError holds the last error or warning; while it is set, plain status
 * updates cannot replace the icon, and only ACTION_CLEAR or a null error resets it. Clicking the
 * icon opens a SwingX error dialog whose content depends on the exception type.
 */
package org.branono.perfsonarui.ui.panels;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.apache.axis.AxisFault;
import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;
import org.branono.perfsonarui.PSErrorCodeException;
import org.branono.perfsonarui.PSException;
import org.branono.perfsonarui.BranonoResponseEvent;
import org.branono.perfsonarui.RequestInterruptedException;
import org.branono.perfsonarui.plugins.IBranonoTab;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MetaDataList;

public class StatusBar extends PSPanel implements PropertyChangeListener {

	protected JProgressBar progressBar;
	protected JLabel label;

	/**
	 * MetaDataList instance to display
	 */
	protected MetaDataList dataList;

	/**
	 * The last error or warning shown, opened in the dialog on click; while non-null it stops
	 * handleStatus from changing the icon.
	 */
	protected Exception theError;
	protected JLabel errorsLabel;

	protected ImageIcon errorIcon;
	protected ImageIcon warnIcon;
	protected ImageIcon okIcon;
	protected ImageIcon unknownIcon;

	private static final long serialVersionUID = -8430003286660211904L;

	public StatusBar(IBranonoTab psModel) {
		super(psModel);
	}

	public StatusBar(IBranonoTab psModel, LayoutManager arg0) {
		super(psModel, arg0);
	}

	public void addWidgets(IBranonoTab psModel) {
		errorIcon = ActionPanel.createImageIcon("org/branono/perfsonarui/ui/error.png");
		warnIcon = ActionPanel.createImageIcon("org/branono/perfsonarui/ui/warning.png");
		okIcon = ActionPanel.createImageIcon("org/branono/perfsonarui/ui/success.png");
		unknownIcon = ActionPanel.createImageIcon("org/branono/perfsonarui/ui/unknown.png");
		theError = null;
		// StatusBar layout
		setLayout(new GridLayout(1, 2));

		// Status text label
		label = new JLabel();

		// Progress bar
		progressBar = new JProgressBar(0, 100);
		progressBar.setPreferredSize(new Dimension(100, 24));
		progressBar.setMaximumSize(new Dimension(200, 24));
		// The bar stays indeterminate and hidden until a busy event makes it visible.
		progressBar.setIndeterminate(true);
		progressBar.setVisible(false);
		progressBar.setEnabled(true);
		progressBar.setValue(-1);
		progressBar.setStringPainted(false);
		progressBar.setBorder(BorderFactory.createBevelBorder(1));

		// Error status label
		errorsLabel = new JLabel();
		Dimension box = new Dimension(24, 24);
		errorsLabel.setPreferredSize(box);
		errorsLabel.setMaximumSize(box);
		errorsLabel.setMinimumSize(box);
		errorsLabel.setOpaque(true);

		// Error status label will open Error-log UI by a click 
		errorsLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// A click with no recorded error does nothing, because showErrorlog returns early
				// on null.
				showErrorlog(theError);
			}
		});

		// Add status message label
		add(label);

		// Add progress bar and status icon into panel
		JPanel p = new JPanel(new BorderLayout());
		p.add(errorsLabel, BorderLayout.EAST);
		p.add(progressBar, BorderLayout.CENTER);
		add(p);
		setPreferredSize(new Dimension(200, 24));
	}

	/**
	 * A BusyIdleEvent that carries a busy flag only shows or hides the bar. A percent only resets
	 * the bar to indeterminate and is not displayed. Other names dispatch on the property name,
	 * and an unmatched name needs a non-null new value. Events that are not BusyIdleEvents set the
	 * text and record any exception from a BranonoResponseEvent.
	 */
	public synchronized void propertyChange(PropertyChangeEvent arg0) {
		if (arg0 instanceof BusyIdleEvent) {
			// This changes only the progress bar status
			Boolean b = ((BusyIdleEvent) arg0).isBusy();
			// A non-null busy flag wins: only visibility changes, whatever percent or property
			// name the event carries.
			if (b != null) {
				progressBar.setVisible(b);
			} else {
				Double percent = ((BusyIdleEvent) arg0).getPercent();
				if (percent != null) {
					// The percent value itself is never displayed; it only resets the bar.
					progressBar.setIndeterminate(true);
					progressBar.setString("");
				} else if (arg0.getPropertyName().equals("STATUS_ERROR")) {
					// The new value must be an Exception or null; null clears the error icon.
					handleException((Exception) arg0.getNewValue());
				} else if (arg0.getPropertyName().equals("STATUS_WARNING")) {
					if (arg0.getNewValue() instanceof Exception) {
						handleWarning((Exception) arg0.getNewValue());
					} else {
						// A warning that is not an exception is shown only if no error is
						// recorded, and its value must be non-null for the tooltip.
						handleStatus(arg0.getNewValue(), warnIcon);
					}
				} else if (arg0.getPropertyName().equals("STATUS_SUCCESS")) {
					handleStatus(arg0.getNewValue(), okIcon);
				} else if (arg0.getPropertyName().equals("STATUS_UNKNOWN")) {
					handleStatus(arg0.getNewValue(), unknownIcon);
				} else if (arg0.getPropertyName().equals("ACTION_CLEAR")) {
					progressBar.setString("");
					label.setText("");
					handleException(null);
				} else {
					// Unmatched names need a non-null new value for toString.
					label.setText(arg0.getNewValue().toString());
				}
			}
		} else {
			// A null value leaves the text as it was. A response event without an exception keeps
			// any earlier error.
			if (arg0.getNewValue() != null) {
				progressBar.setString("");
				label.setText(arg0.getNewValue().toString());
			}
			if (arg0 instanceof BranonoResponseEvent) {
				if (((BranonoResponseEvent) arg0).getException() != null)
					handleException(((BranonoResponseEvent) arg0)
							.getException());
			}
		}
	}

	protected void handleStatus(Exception x) {
		theError = x;
		if (theError != null) {
			errorsLabel.setIcon(errorIcon);
			errorsLabel.setToolTipText("Click here for error details");
		} else {
			errorsLabel.setIcon(null);
			errorsLabel.setToolTipText("");
		}
	}

	/**
	 * The status text becomes the tooltip, but only while no error or warning is pending.
	 */
	protected void handleStatus(Object status, Icon icon) {
		if (theError == null) {
			errorsLabel.setIcon(icon);
			errorsLabel.setToolTipText(status.toString());
		}
	}

	protected void handleException(Exception x, Icon icon) {
		// Warnings are stored here too, so they also block status icons and open the error dialog
		// on click.
		theError = x;
		if (theError != null) {
			errorsLabel.setIcon(icon);
			errorsLabel.setToolTipText("Click here for error details");
		} else {
			errorsLabel.setIcon(null);
			errorsLabel.setToolTipText("");
		}
	}

	protected void handleException(Exception x) {
		handleException(x, errorIcon);
	}

	protected void handleWarning(Exception x) {
		handleException(x, warnIcon);
	}

	/**
	 * PSErrorCodeException gets a WARNING dialog whose detail lists the code, the description and
	 * the log path, with no exception attached. Every other type reaches the SEVERE dialog below
	 * with the exception attached, titled "AxisFault", "Request interrupted" or "unknown". An
	 * AxisFault replaces the message with its fault node and reason, discarding any endpoint text
	 * added for a PSException.
	 */
	public void showErrorlog(Exception x) {
		if (x == null)
			return;

		ErrorInfo info;
		String category = "";
		// If getMessage returns null, string concatenation later turns it into the text "null".
		String basic = x.getMessage();

		if (x instanceof PSException) {
			MAEndpoint mae = ((PSException) x).getMaEndpoint();
			if (mae != null) {
				basic += "\n" + mae.getTitle() + " " + mae.getEndpoint();
			}
		}
		if (x instanceof AxisFault) {
			category = "AxisFault";
			basic = String.valueOf(((AxisFault)x).getFaultNode()) + '\n'
			+ ((AxisFault)x).getFaultReason();
		} else if (x instanceof RequestInterruptedException)
			category = "Request interrupted";
		else if (x instanceof PSErrorCodeException) {
			category = "Branono error code";
			StringBuilder errorText = new StringBuilder();
			PSErrorCodeException px = (PSErrorCodeException) x;
			if (px.getErrorCode() != null && !"".equals(px.getErrorCode())) {
				errorText.append("Error code \t");
				errorText.append(px.getErrorCode());
				errorText.append('\n');
				// When an error code is present, the dialog title becomes the exception message
				// and the basic text becomes the code itself.
				category = x.getMessage();
				basic = px.getErrorCode();
			}
			if (px.getErrordescription() != null && !"".equals(px.getErrordescription())) {
				errorText.append("Error description \t");
				errorText.append(px.getErrordescription());
				errorText.append('\n');
			}

			// The log path is the branono.log file in the JVM's working directory, read from
			// user.dir.
			errorText.append("\n\nSee the " + System.getProperty("user.dir") + File.separator + "branono.log "
					+ " file for further error details.");
			info = new ErrorInfo(category, basic,
					errorText.toString(), category, null, Level.WARNING, null);
			JXErrorPane.showDialog(getParent(), info);
			return;
		}

		else
			category = "unknown";
		// The arguments are, in order, title, basic message, detailed message, category,
		// exception, level and state map.
		info = new ErrorInfo(category, basic + "\n\nSee the " + System.getProperty("user.dir") + File.separator + "branono.log "
				+ " file for further error details.", null, category, x,
				Level.SEVERE, null);
		JXErrorPane.showDialog(getParent(), info);
	}
}
