/*
 * Overlay that tints whatever lies beneath it with a translucent color and shows a message above a
 * progress bar in its centre. The do-nothing mouse and key listeners make the pane the target of
 * input over its area. As a KeyEventDispatcher it also swallows keyboard events aimed at
 * components inside its parent, and setBusy turns that key blocking on or off.
 */
package org.branono.perfsonarui.ui.panels;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.jdesktop.layout.GroupLayout;

public class WaitingPane extends JComponent implements KeyEventDispatcher 
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Painted over the whole pane; an alpha below 255 lets the content underneath show through.
	 */
	private final Color alphaColor;
    private JProgressBar busyComponent=new JProgressBar();
    private JLabel messageLabel=new JLabel();
    
    public WaitingPane(Color alphaColor)
    {
        this.alphaColor = alphaColor;
        
        // Non-opaque so Swing paints the components behind first and the fill can tint them.
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
 
        addMouseListener(new MouseAdapter() {});
        addMouseMotionListener(new MouseMotionAdapter() {});
        addKeyListener(new KeyAdapter() {});
        // Key blocking starts at construction, before any setBusy call.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
        
        JPanel centerPanel =new JPanel(null);
        centerPanel.setLayout(new BoxLayout(centerPanel,BoxLayout.Y_AXIS));
        centerPanel.setOpaque(false);
        centerPanel.add(messageLabel);
        centerPanel.add(busyComponent);
        this.add(centerPanel);
        
        this.setLayout(createLayout(centerPanel));
    }
    
    protected LayoutManager createLayout(JPanel centerPanel)
    {
    	GroupLayout layout=new GroupLayout(this);
        
        // Flexible zero-minimum gaps on both sides of centerPanel keep it centred at its preferred
        // width; the vertical group does the same top to bottom.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .addContainerGap(0, Short.MAX_VALUE)
                        .add(centerPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(0, Short.MAX_VALUE))
        );

        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .addContainerGap(0, Short.MAX_VALUE)
                        .add(centerPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                        .addContainerGap(0, Short.MAX_VALUE))
        );
        return layout;
    }
    
    public void setBusy(boolean busy)
    {
        setBusy(busy,"");
    }
    
    public void setBusy(boolean busy, String message)
    {
        messageLabel.setText(message);
        busyComponent.setEnabled(busy);
        // Removing first keeps the focus manager from holding this dispatcher twice. It is
        // re-added only when busy, so setBusy(false) lets keys through again.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
        if(busy)
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
    }
    
    public void paintComponent(Graphics g)
    {
    	// Drawing on a copy keeps the color change out of the Graphics passed on to super.
    	Graphics2D g2=(Graphics2D)g.create();
    	g2.setColor(alphaColor);
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.dispose();
        super.paintComponent(g);
    }
    
    public boolean dispatchKeyEvent(KeyEvent ke)
    {
        // Returning true tells the focus manager the event is handled, so keys for any component
        // under the parent never reach it.
        return SwingUtilities.isDescendingFrom(ke.getComponent(),getParent());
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
