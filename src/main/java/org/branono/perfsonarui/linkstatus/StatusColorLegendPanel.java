/*
 * Builds a one-column legend with one row per entry of the model's status color map: a 15-pixel
 * color square followed by the status name.
 */
package org.branono.perfsonarui.linkstatus;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatusColorLegendPanel extends JPanel {

	public StatusColorLegendPanel(LinkStatusModel model) {
		Map<String, Color> statusColorMap = model.getStatusColorMap();
		// An empty map gives GridLayout(0, 1), which Swing accepts because the column count is
		// nonzero; rows follow the map's iteration order.
		setLayout(new GridLayout(statusColorMap.size(), 1));
		
		Iterator<Map.Entry<String, Color>> iter = statusColorMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Color> entry = iter.next();
			String stateOper = entry.getKey();
			Color color = entry.getValue();
			
			JLabel colorBlock = new JLabel("");
			colorBlock.setBackground(color);
			// JLabel is transparent by default, so without this its background color would not be
			// painted.
			colorBlock.setOpaque(true);
			colorBlock.setPreferredSize(new Dimension(15, 15));
			colorBlock.setMaximumSize(new Dimension(15, 15));
			colorBlock.setMinimumSize(new Dimension(15, 15));
			
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			panel.setOpaque(false);
			panel.add(colorBlock, BorderLayout.WEST);
			panel.add(new JLabel(" - " + stateOper), BorderLayout.CENTER);
			add(panel);
		}
	}
	
	public String toString() {
		return "Status Color Legend";
	}
}
