/*
 * Shows one of three option panels, raw, statistical or top, for the current query type, swapping
 * it into the center of a BorderLayout. The three panels are built once; an observer on the model
 * re-reads the "Query" value on every notification, and the constructor applies the same choice
 * for the initial state.
 */
package org.branono.perfsonarui.flowsa.components;

import java.awt.BorderLayout;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.branono.perfsonarui.flowsa.FlowsaMAUserData;

public class SpecificsPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Panel now in the center; setPanel removes it before adding the next one.
	 */
	protected JComponent currentPanel;

	public SpecificsPanel(final FlowsaMAUserData model) {
		super(new BorderLayout());

		final JComponent rawPanel = createRawPanel(model);
		final JComponent statisticsPanel = createStatisticsPanel(model);
		final JComponent topPanel = createTopPanel(model);

		// Reacts to every model notification, not only type changes; choosing the same panel again
		// just removes and re-adds it.
		model.addObserver(new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				String typeValue = model.getQuery("Query");
				FlowsaMAUserData.QueryType type = FlowsaMAUserData.QueryType.get(typeValue);

				switch (type) {
					case RAW:
						setPanel(rawPanel);
						break;
					case STATISTICAL:
						setPanel(statisticsPanel);
						break;
					case TOP:
						setPanel(topPanel);
						break;
				}
			}
		});

		String typeValue = model.getQuery("Query");
		FlowsaMAUserData.QueryType type = FlowsaMAUserData.QueryType.get(typeValue);

		// Applies the current type once here, since the observer only fires on later
		// notifications.
		switch (type) {
			case RAW:
				setPanel(rawPanel);
				break;
			case STATISTICAL:
				setPanel(statisticsPanel);
				break;
			case TOP:
				setPanel(topPanel);
				break;
		}
	}

	protected void setPanel(JComponent panel) {
		if (currentPanel != null) {
			remove(currentPanel);
		}

		currentPanel = panel;

		if (currentPanel != null) {
			add(currentPanel, BorderLayout.CENTER);
			// Relayout and repaint are needed because the child changes after the panel may
			// already be on screen.
			invalidate();
			revalidate();
			repaint();
		}
	}

	private JComponent createTopPanel(FlowsaMAUserData model) {
		JPanel panel = new TopSpecificsPanel(model);
		panel.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEmptyBorder(1, 1, 1, 1), "Topdata specifics"));
		return panel;
	}

	/**
	 * The statistical query has no options, so this is an empty titled panel.
	 */
	private JComponent createStatisticsPanel(FlowsaMAUserData model) {
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEmptyBorder(1, 1, 1, 1), "no specifics"));
		return panel;
	}

	private JComponent createRawPanel(FlowsaMAUserData model) {
		JPanel panel = new RawSpecificsPanel(model);
		panel.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEmptyBorder(1, 1, 1, 1), "Raw specifics"));
		return panel;
	}
}
