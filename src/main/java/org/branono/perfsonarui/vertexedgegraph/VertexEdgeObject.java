/*
 * Holds an object's mouse listeners and relays events to them: VertexEdgeGraph finds the object
 * under the cursor from its colour mask, makes it the active object, and calls these notify
 * methods on it. An object gets notifyMouseEntered before any notifyMouseMoved, and
 * notifyMouseExited when the cursor leaves it.
 */
package org.branono.perfsonarui.vertexedgegraph;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.event.MouseInputListener;

/**
 * Object that can receive notifications regarding mouse activity
 *
 */
public abstract class VertexEdgeObject 
{
	/**
	 * Hash sets keep a listener only once, however often it is added, and deliver events in no
	 * fixed order.
	 */
	private Set<MouseMotionListener> mouseMotionListeners;
	private Set<MouseListener> mouseListeners;
	
	public VertexEdgeObject()
	{
		mouseMotionListeners = new HashSet<MouseMotionListener>();
		mouseListeners = new HashSet<MouseListener>();
	}
	
	public void addMouseMotionListener(MouseMotionListener o)
	{
		mouseMotionListeners.add(o);
	}
	
	public void addMouseListener(MouseListener o)
	{
		mouseListeners.add(o);
	}
	
	/**
	 * A MouseInputListener is both kinds of listener, so it joins both sets; removeMouseListener
	 * alone would leave it getting motion events.
	 */
	public void addMouseInputListener(MouseInputListener o)
	{
		mouseMotionListeners.add(o);
		mouseListeners.add(o);
	}
	
	public void removeMouseMotionListener(MouseMotionListener o)
	{
		mouseMotionListeners.remove(o);
	}
	
	public void removeMouseListener(MouseListener o)
	{
		mouseListeners.remove(o);
	}
	
	public void removeMouseInputListener(MouseInputListener o)
	{
		mouseMotionListeners.remove(o);
		mouseListeners.remove(o);
	}
	
	/**
	 * Each notify method walks a HashSet iterator, so adding or removing a listener from inside a
	 * callback throws ConcurrentModificationException.
	 */
	public void notifyMouseClicked(MouseEvent e)
	{
		Iterator<MouseListener> iter = mouseListeners.iterator();
		
		while(iter.hasNext())
			iter.next().mouseClicked(e);
	}
	
	public void notifyMouseEntered(MouseEvent e)
	{
		Iterator<MouseListener> iter = mouseListeners.iterator();
		
		while(iter.hasNext())
			iter.next().mouseEntered(e);
	}
	
	public void notifyMouseExited(MouseEvent e)
	{
		Iterator<MouseListener> iter = mouseListeners.iterator();
		
		while(iter.hasNext())
			iter.next().mouseExited(e);
	}
	
	public void notifyMousePressed(MouseEvent e)
	{
		Iterator<MouseListener> iter = mouseListeners.iterator();
		
		while(iter.hasNext())
			iter.next().mousePressed(e);
	}
	
	public void notifyMouseReleased(MouseEvent e)
	{
		Iterator<MouseListener> iter = mouseListeners.iterator();
		
		while(iter.hasNext())
			iter.next().mouseReleased(e);
	}
	
	/**
	 * Drags go to the object that was active when the drag began, because the graph changes the
	 * active object only on move or release.
	 */
	public void notifyMouseDragged(MouseEvent e)
	{
		Iterator<MouseMotionListener> iter = mouseMotionListeners.iterator();
		
		while(iter.hasNext())
			iter.next().mouseDragged(e);
	}
	
	public void notifyMouseMoved(MouseEvent e)
	{
		Iterator<MouseMotionListener> iter = mouseMotionListeners.iterator();
		
		while(iter.hasNext())
			iter.next().mouseMoved(e);
	}
}
