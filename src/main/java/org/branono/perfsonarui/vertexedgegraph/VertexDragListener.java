/*
 * Makes a vertex follow the mouse while dragged: a private motion listener on the vertex moves it
 * to each drag event's coordinates and ignores plain moves.
 */
package org.branono.perfsonarui.vertexedgegraph;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

public class VertexDragListener <V,E>
{
	private Vertex<V,E> vertex;
	
	public VertexDragListener(Vertex<V,E> vertex)
	{
		this.vertex = vertex;
		vertex.addMouseMotionListener(new VertexDragListenerHelper());
	}
	
	private class VertexDragListenerHelper implements MouseMotionListener
	{
		public void mouseDragged(MouseEvent e)
		{
			vertex.setPosition(e.getX(), e.getY());
		}

		public void mouseMoved(MouseEvent e) {		
		}
	}
}
