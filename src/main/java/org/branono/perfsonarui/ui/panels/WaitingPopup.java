/*
 * Small bordered panel with a message label over a thin progress bar. It resizes itself to its
 * preferred size whenever setBusy changes the message, while setProgress and setIndeterminate
 * drive the bar.
 */
package org.branono.perfsonarui.ui.panels;

import java.awt.LayoutManager;
import java.awt.SystemColor;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.jdesktop.layout.GroupLayout;

public class WaitingPopup extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	private JLabel messageLabel = new JLabel();
	private JProgressBar busyComponent = new JProgressBar();
	
	public WaitingPopup()
	{
		decorate();
		this.setLayout(createLayout(messageLabel,busyComponent));
		busyComponent.setPreferredSize(getSize());
		setSize(getPreferredSize());
	}
	
	protected LayoutManager createLayout(JLabel label,JProgressBar progressbar)
    {
    	GroupLayout layout=new GroupLayout(this);
    	 
    	// Label and bar share one column. Each is at least its preferred width, prefers 90 pixels
    	// and may stretch. Vertically the bar sits below the label at a fixed 8 pixels.
    	layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).
    			add(layout.createSequentialGroup().
    				add(layout.createParallelGroup(GroupLayout.LEADING).add(
    						progressbar,GroupLayout.PREFERRED_SIZE,90,Short.MAX_VALUE).
    						add(label,GroupLayout.PREFERRED_SIZE,90,Short.MAX_VALUE)
    	)));
    	 
    	layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).
		   	add(layout.createSequentialGroup().
		   		add(label,GroupLayout.PREFERRED_SIZE,GroupLayout.PREFERRED_SIZE,GroupLayout.PREFERRED_SIZE).
		   		add(progressbar,8,8,8)
    	));
    	
        return layout;
    }
	
	protected void decorate()
	{
		// A one-pixel window-border line outside 8 pixels of padding.
		this.setBorder(
			BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1,1,1,1,SystemColor.windowBorder),
		    		BorderFactory.createEmptyBorder(8,8,8,8)));
	}

	public void setBusy(boolean busy)
	{
		setBusy(busy,"");
	}

	public void setBusy(boolean busy, String text)
	{
		messageLabel.setText(text);
		busyComponent.setEnabled(busy);
		// Invalidating first makes getPreferredSize reflect the new text, so the panel grows or
		// shrinks to fit it.
		this.invalidate();
		this.setSize(getPreferredSize());
	}
	
	public void setProgress(int progress)
	{
		busyComponent.setValue(progress);
	}
	    
	public void setIndeterminate(boolean indeterminate)
	{
		busyComponent.setIndeterminate(indeterminate);
	}
}
