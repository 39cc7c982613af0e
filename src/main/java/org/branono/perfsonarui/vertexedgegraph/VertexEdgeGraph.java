package org.branono.perfsonarui.vertexedgegraph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;

/**
 * Tool to draw automatic graphs of vertices and edges that connect the 
 * vertices.  Vertices and edges are generic and need a single object that
 * can be used to identify them and compare them.  A vertex can have more than 
 * one edge connecting it to another vertex.  A vertex can have an edge
 * that starts and ends on itself.  All edges can have a data member.
 * 
 * Edges have:
 * * The two corresponding vertices
 * * A color
 * * A text description
 * * A thickness
 * * Whether or not it is, or supports being, directed
 * * A data member
 * 
 * Vertices have:
 * * A size
 * * A color
 * * A text description
 * * A data member
 *
 */
public class VertexEdgeGraph<V, E> extends JPanel
{
	/**
	 * image holds the rendered graph; imageMask is an offscreen copy where each drawn object is
	 * filled with its own flat color, so a pixel lookup under the mouse finds the object.
	 */
	private BufferedImage image, imageMask;
	private Map<V, Vertex<V, E>> vertexMap;
	private Map<E, Edge<V, E>> edgeMap;
	/**
	 * Maps a mask color back to the edge or vertex drawn in it. It is rebuilt on every
	 * updateImage, so a lookup always matches the current mask.
	 */
	private Map<Color, VertexEdgeObject> objectMap;
	private Image backgroundImage;
	private BufferedImage bufferedBackgroundImage;
	private boolean stretchBackgroundImage, suppressUpdate;
	
	private RenderingHints highQuality = new RenderingHints(
            RenderingHints.KEY_ANTIALIASING,
		 	RenderingHints.VALUE_ANTIALIAS_ON);

	/**
	 * Antialiasing is turned off for the mask so borders never blend two ids into a color that
	 * belongs to no object, or to the wrong one.
	 */
	private RenderingHints lowQuality;
	
	private boolean displayEdges, displayVertices;
	
	/**
	 * Create a new VertexEdgeGraph without a background image.
	 */
	public VertexEdgeGraph()
	{
		this(null, false);
	}
	
	/**
	 * Create a new VertexEdgeGraph from a background image.
	 * @param backgroundImage image to be used for the graph background
	 * @param stretchBackgroundImage true if the background image is to be stretched to
	 * fit the size of the VertexEdgeGraph.  If not the image is drawn once
	 * with its upper left corner in the upper left corner of the graph.
	 */
	public VertexEdgeGraph(Image backgroundImage, boolean stretchBackgroundImage)
	{
		highQuality.put(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
		highQuality.put(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        lowQuality = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
        								RenderingHints.VALUE_ANTIALIAS_OFF);
        lowQuality.put(RenderingHints.KEY_RENDERING,
        			   RenderingHints.VALUE_RENDER_SPEED);
        lowQuality.put(RenderingHints.KEY_TEXT_ANTIALIASING,
        			   RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        
        // there will be times when we don't care to show all of the edges or the
        // vertices.  Based on these you'll either draw all of the edges and vertices
        // or just something else...
		displayEdges = true;
		displayVertices = true;	
		
		suppressUpdate = false;
	
		this.backgroundImage = backgroundImage;
		this.stretchBackgroundImage = stretchBackgroundImage;
		image = null;
		imageMask = null;
		bufferedBackgroundImage = null;

		vertexMap = new LinkedHashMap<V, Vertex<V, E>>();
		edgeMap = new LinkedHashMap<E, Edge<V, E>>();
		objectMap = new HashMap<Color, VertexEdgeObject>();
		
		// the mask must have no anti-aliasing/smooth borders so we don't get unintentional
		// object selection.  The master graph we want done with a high degree of quality,
		// since ideally it is to be data that visualizes well
		
		VertexEdgeGraphListener listener = new VertexEdgeGraphListener();
		
		this.addComponentListener(listener);
		this.addMouseListener(listener);
		this.addMouseMotionListener(listener);
	}
	
	/**
	 * Clear out all vertices and edges.
	 */
	public void clear()
	{
		vertexMap.clear();
		edgeMap.clear();
		
		updateImage();
	}
	
	/**
	 * Add a new Vertex to the map.  To avoid unexpected behavior it is
	 * highly recommended that
	 * * all Vertices are unique, even if their datum are the same
	 * * all vertices have non-null data members
	 * @param v vertex to add
	 */
	public void addVertex(Vertex<V, E> v)
	{
		// Keyed by the data member, so adding a vertex whose data equals an existing one replaces
		// it in place and keeps its original insertion position.
		vertexMap.put(v.getData(), v);
		
		updateImage();
	}
	
	/**
	 * Remove a vertex based on its data member.  The test is done using
	 * equals(), so if you're using a POJO, you'll remove whichever Vertex
	 * is stored under an equal data member, which may not be what you intend.
	 * @param data the data member that uniquely identifies the vertex.
	 */
	public void removeVertex(V data)
	{
		vertexMap.remove(data);
		
		updateImage();
	}
	
	/**
	 * Remove a vertex based on the vertex object itself.  Vertex equality is determined by
	 * looking at the data member of the vertex for equality.  If your data members are not
	 * unique, you may have unintended results!
	 * @param v the vertex to remove
	 */
	public void removeVertex(Vertex<V, E> v)
	{
		// Removes whatever vertex is stored under an equal data member, which may be a different
		// instance from v. Edges that reference the removed vertex are left in edgeMap.
		vertexMap.remove(v.getData());
		
		updateImage();
	}
	
	/**
	 * Get the vertex associated with a data member object.
	 * @param data object to identify the vertex
	 * @return the associated vertex
	 */
	public Vertex<V, E> getVertex(V data)
	{
		return vertexMap.get(data);
	}
	
	/**
	 * Convenience method to get the vertices as a list (a copy) in insertion order.
	 * While this will allow you to do what you need to do with the vertices
	 * without breaking the code, changing the contents of the list will not
	 * reflect in the changes of the vertex data.
	 * @return a list of all of the vertices
	 */
	public Collection<Vertex<V,E>> getVertices()
	{
		// This is a fresh list, so callers can iterate it while the graph changes; the Vertex
		// objects in it are the live ones, not copies.
		LinkedList<Vertex<V,E>> vertices = new LinkedList<Vertex<V,E>>();
		
		Iterator<Entry<V, Vertex<V, E>>> iter = vertexMap.entrySet().iterator();
		
		while(iter.hasNext())
			vertices.add(iter.next().getValue());
		
		return vertices;
	}
	
	/**
	 * Add an edge to the map.  Edges should be unique and have unique data members.
	 * @param e new edge to add
	 */
	public void addEdge(Edge<V, E> e)
	{
		// find the pair-edge if it exists
		if (e.getDirected())
		{
			Iterator<Entry<E, Edge<V, E>>> edgeIterator = edgeMap.entrySet().iterator();
			
			while(edgeIterator.hasNext())
			{
				Edge<V, E> edge = edgeIterator.next().getValue();
				
				// Matches by reference identity (==), not equals(), so only the same Vertex
				// instances in reverse order form a pair. Only the first match is linked.
				if (edge.getA() == e.getB() && edge.getB() == e.getA())
				{
					e.setPair(edge);
					edge.setPair(e);
					
					break;
				}
			}
			
			edgeIterator = null;
		}
		
		// If an edge with an equal data member already exists, it is replaced. Its pair link is
		// not cleared.
		edgeMap.put(e.getData(), e);
		
		updateImage();
	}
	
	/**
	 * Remove an edge from the map.  If the edge is involved in a pair relationship,
	 * the pairing will be broken and the other edge affects no longer shifting.  Tests
	 * for identity is done using the equals() method of the edge data member, so this
	 * may have unexpected results if the data members are not unique.
	 * @param data the data member that identifies the edge
	 */
	public void removeEdge(E data)
	{
		Edge<V, E> e = edgeMap.get(data);
		
		// Unlinks the partner so it draws centred again instead of offset. A null lookup skips
		// this, and the remove then does nothing.
		if (e != null && e.getPair() != null)
			e.getPair().setPair(null);
			
		edgeMap.remove(data);
		
		updateImage();
	}
	
	/**
	 * Remove an edge from the map.  If the edge is involved in a pair relationship,
	 * the pairing will be broken and the other edge affects no longer shifting.
	 * @param e edge object to be removed
	 */
	public void removeEdge(Edge<V, E> e)
	{
		// This overload assumes e is non-null. It also clears only the partner's link; e keeps its
		// own pointer to the partner.
		if (e.getPair() != null)
			e.getPair().setPair(null);
			
		edgeMap.remove(e.getData());
		
		updateImage();
	}
	
	/**
	 * Get the edge by it's identifier data member.
	 * @param data the data member object that identifies the edge.
	 * @return the associated edge
	 */
	public Edge<V, E> getEdge(E data)
	{
		return edgeMap.get(data);
	}
	
	/**
	 * Convenience method to get a list of the edges in this graph.  The advantage is
	 * that you can iterate without the threat of modifying the internal edge list,
	 * with the understanding that changing the data of the list will result in no
	 * changes in the internal list.  Make sure to use VertexEdgeGraph methods to 
	 * make changes so that the image can be updated as well.
	 * @return a list of edges in insertion order that is a copy of the internal list.
	 */
	public Collection<Edge<V,E>> getEdges()
	{
		LinkedList<Edge<V,E>> edges = new LinkedList<Edge<V,E>>();
		
		Iterator<Entry<E, Edge<V, E>>> iter = edgeMap.entrySet().iterator();
		
		while(iter.hasNext())
			edges.add(iter.next().getValue());
		
		return edges;
	}
	
	/**
	 * Get the background image
	 * @return background image
	 */
	public Image getBackgroundImage()
	{
		return backgroundImage;
	}
	
	/**
	 * Set the background image and refresh the display
	 * @param backgroundImage image to set (can be null, in which case it is removed)
	 */
	public void setBackgroundImage(Image backgroundImage)
	{
		this.backgroundImage = backgroundImage;
		
		// With no size yet, the buffered background is left as it was. updateImage rebuilds it
		// once the component is resized.
		if (getWidth() == 0 || getHeight() == 0) 
		{
			return;
		}
		
		if (backgroundImage == null)
			bufferedBackgroundImage = null;
		else if (stretchBackgroundImage)
		{
			bufferedBackgroundImage = new BufferedImage(getWidth(), getHeight(),
									   				    BufferedImage.TYPE_3BYTE_BGR);
			
			Graphics2D g = bufferedBackgroundImage.createGraphics();
			
			g.setRenderingHints(highQuality);
			
			g.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), Color.white,
						this);
		}
		else if (backgroundImage.getWidth(null) <= 0 || backgroundImage.getHeight(null) <= 0)
			bufferedBackgroundImage = null;
		else
		{
			
			bufferedBackgroundImage = new BufferedImage(backgroundImage.getWidth(null),
					    backgroundImage.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);

			Graphics2D g = bufferedBackgroundImage.createGraphics();
			
			g.setRenderingHints(highQuality);
			
			// Unstretched, the buffer uses the image's own size. An image still loading reports
			// -1 and gets no buffer above; the next resize builds one.
			g.drawImage(backgroundImage, 0, 0, Color.white, this);
		}
		
		updateImage();
	}
	
	/**
	 * Determine if the background image is to be stretched to fill the entire background
	 * @return true if the background image should be stretched
	 */
	public boolean getStretchBackgroundImage()
	{
		return this.stretchBackgroundImage;
	}
	
	/**
	 * Set if the background image should be stretched to fill the entire background
	 * from the top left corner.  The image is not stretched unless set to true.
	 * @param stretchBackgroundImage true if it should be stretched, false otherwise
	 */
	public void setStretchBackgroundImage(boolean stretchBackgroundImage)
	{
		// Only the flag changes here. The background buffer is rebuilt on the next size change or
		// setBackgroundImage call.
		this.stretchBackgroundImage = stretchBackgroundImage;
	}

	/**
	 * Determine if we're in suppressUpdate mode
	 * @return true if updates of the graph image are suppressed
	 */
	public boolean getSuppressUpdate()
	{
		return suppressUpdate;
	}
	
	/**
	 * Set if we should surpress the updating the image of the graph.  The default
	 * is false.  True prevents updates to the graph image and false allows updates.
	 * When you toggle from true to false an update image is made.
	 * @param suppressUpdate true to suppress updates, false to allow them
	 */
	public void setSuppressUpdate(boolean suppressUpdate)
	{
		// Every call triggers updateImage, so suppressing updates around a batch of adds and then
		// setting false redraws once.
		this.suppressUpdate = suppressUpdate;
		
		updateImage();
	}
	
	/**
	 * Determine if we are displaying edges in the graph
	 * @return true if we are displaying edges
	 */
	public boolean getDisplayEdges()
	{
		return displayEdges;
	}
	
	/**
	 * Set if edges should be displayed.  This method is here in case you want to present
	 * the vertices without the edges.
	 * @param displayEdges true if edges should be displayed, false if otherwise
	 */
	public void setDisplayEdges(boolean displayEdges)
	{
		this.displayEdges = displayEdges;
		
		updateImage();
	}
	
	/**
	 * Determine if we are displaying vertices
	 * @return true if we are displaying vertices
	 */
	public boolean getDisplayVertices()
	{
		return displayVertices;
	}
	
	/**
	 * Set if vertices should be displayed.  This method is here in case you want
	 * to present the edges without the vertices
	 * @param displayVertices true if the vertices should appear in the display, false if not
	 */
	public void setDisplayVertices(boolean displayVertices)
	{
		this.displayVertices = displayVertices;
		
		updateImage();
	}
	
	
	/**
	 * Update the buffered image.  This method also maintains the mask that allows us to 
	 * track the mouse movements and clicks so we know when we're interacting with 
	 * an object.
	 */
	public void updateImage()
	{
		if (suppressUpdate)
			return;
		
		// Buffers are recreated only on a size change. For the same size the old mask is reused
		// and repainted black below.
		if (image == null || image.getWidth() != getWidth() ||
			image.getHeight() != getHeight())
		{
			if (getWidth() == 0 || getHeight() == 0) 
			{
				// A zero-sized component cannot back a BufferedImage, so drawing waits for
				// componentResized.
				return;
			}
			
			// start with a black mask of the same size
			
			image = new BufferedImage(getWidth(), getHeight(),
								 	  BufferedImage.TYPE_3BYTE_BGR);
			imageMask = new BufferedImage(getWidth(), getHeight(),
										  BufferedImage.TYPE_3BYTE_BGR);
			
			if (backgroundImage != null)
			{
				if (stretchBackgroundImage)
				{
					bufferedBackgroundImage = new BufferedImage(getWidth(), 
							     					    getHeight(),
							     					    BufferedImage.TYPE_3BYTE_BGR);
					
					Graphics2D g = bufferedBackgroundImage.createGraphics();
					
					g.setRenderingHints(highQuality);
					
					g.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), Color.white,
								this);
				}
				else
				{
					// An unstretched background does not depend on panel size, so an existing
					// buffer is reused.
					if (bufferedBackgroundImage == null && backgroundImage.getWidth(null) > 0 &&
						backgroundImage.getHeight(null) > 0)
					{
						bufferedBackgroundImage = new BufferedImage(backgroundImage.getWidth(null),
			     					    backgroundImage.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
					
						Graphics2D g = bufferedBackgroundImage.createGraphics();
						
						g.setRenderingHints(highQuality);
						
						g.drawImage(backgroundImage, 0, 0, Color.white, this);
					}
				}
			}
		}
		
		objectMap.clear();
		
		// Mask ids start at 1 because 0 (black) is the mask background and means no object. Ids
		// above 0xFFFFFF wrap into the alpha bits that Color(int) ignores and would collide.
		int maskId = 1;
		
		Graphics2D g = image.createGraphics();
		Graphics2D gmask = imageMask.createGraphics();
		
		g.setRenderingHints(highQuality);
		gmask.setRenderingHints(lowQuality);
			
		g.setColor(Color.white);
		
		if (bufferedBackgroundImage == null)
			g.fillRect(0, 0, getWidth(), getHeight());
		else
			g.drawImage(bufferedBackgroundImage, 0, 0, Color.white, this);
		
		// The black fill is redone each time, so the mask carries no stale objects between
		// updates.
		gmask.setColor(new Color(0x00));
		gmask.fillRect(0, 0, getWidth(), getHeight());
		
		Font f = new Font("Arial", Font.PLAIN, 12);
		// The return value is unused; text bounds come from f.getStringBounds below.
		getFontMetrics(f);
		
		Iterator<Entry<E, Edge<V, E>>> edgeIterator = edgeMap.entrySet().iterator();

		// displayEdges is checked in the loop condition, so false skips every edge and gives them
		// no mask ids.
		while(edgeIterator.hasNext() && displayEdges)
		{
			Edge<V, E> e = edgeIterator.next().getValue();
			
			if (!e.getVisible())
				continue;
			
			// we have a clean image to draw into
			
			boolean paired = e.getPair() != null && e.getPair().getVisible();
			
			// Based on where the vertices are, our line is going to have a certain
			// angle of manipulation
			
			// Regardless, we are going to begin with a horizontal line with thickness
			// pulled evenly to center it
			
			Color maskColor = new Color(maskId++);
			objectMap.put(maskColor, e);
			
			gmask.setColor(maskColor);
			
			double loopBackRadius = 25;
			
			// Self loops use equals() on vertices, while pairing uses ==.
			if (e.getA().equals(e.getB()))
			{
				// self loop case

				Arc2D arc = new Arc2D.Double(e.getA().getX() - loopBackRadius, e.getA().getY(), 2 * loopBackRadius, 2 * loopBackRadius, 0, 360, Arc2D.CHORD);

				// draw and maskdraw the loop with the edge thickness
				
				Stroke strokeG = g.getStroke();
				// Strokes are saved and restored so the loop thickness does not carry over to
				// later shapes.
				Stroke strokeGMask = gmask.getStroke();
				
				g.setStroke(new BasicStroke(e.getThickness()));
				
				gmask.setStroke(new BasicStroke(e.getThickness()));

				g.setColor(e.getColor());
				
				g.draw(arc);
				gmask.draw(arc);
				
				g.setStroke(strokeG);
				gmask.setStroke(strokeGMask);
				
				// the text goes below the loop, so measure its rendered bounds
				
				String str = e.getText();
				// The label sits below the loop circle, which spans y to y + 2*radius.
				Rectangle2D rect = f.getStringBounds(str , g.getFontRenderContext());
				
				g.setColor(new Color(15, 15, 15));
				g.drawString(str, (int)((e.getA().getX() - rect.getCenterX())), (int)(e.getA().getY() + rect.getHeight() + loopBackRadius * 2));
				
				// The mask rectangle gives the label a hit area, so hovering the text selects the
				// edge.
				gmask.fill(new Rectangle2D.Double(e.getA().getX() - rect.getCenterX(), e.getA().getY() + loopBackRadius * 2, rect.getWidth(), rect.getHeight()));
				
			}
			else
			{
				// note that atan2 is calculated based on the center points of the vertices
				double angle = Math.atan2(e.getB().getY() - e.getA().getY(), e.getB().getX() - e.getA().getX());
				
				AffineTransform at = new AffineTransform();
				AffineTransform original = g.getTransform();
				
				// Every shape is drawn in a frame rotated by angle, so edges are axis-aligned
				// rectangles there. Each point is projected into that frame by the inverse
				// rotation, as in the x1, x2 and y lines below.
				at.setToRotation(angle);
				
				g.setTransform(at);
				
				gmask.setTransform(at);
				
				// rectangles are positioned based on the top left corner of the rectangle.  Textual items
				// are based on their leftmost extent, and then based on the bottom of the capitol longest
				// letter.
				
				// the drawing must see if the line is paired up.  If we want to maintain centering we need to know
				// the absolute position of the paired line for which we can shift the positioning
				
				double offset = (double)e.getThickness() / 2;
				
				// A paired edge shifts to one side by thickness + 1 so the reverse edge, shifted
				// the other way, sits beside it. For example, thickness 4 gives an offset of 5,
				// leaving a 2px gap between the two bars.
				if (paired)
					offset = 1 + e.getThickness();
				
				// These are the rotated coordinates: x along the edge direction and y
				// perpendicular. The start point and end point share one y because the frame is
				// aligned with A to B.
				double x1 = e.getA().getX() * Math.cos(angle) + e.getA().getY() * Math.sin(angle);
				double x2 = e.getB().getX() * Math.cos(angle) + e.getB().getY() * Math.sin(angle);
				double y = e.getA().getY() * Math.cos(angle) - e.getA().getX() * Math.sin(angle);
				
				g.setColor(e.getColor());
				
				g.fill(new Rectangle2D.Double(Math.min(x1, x2), y - offset,
								   Math.abs(x2 - x1), e.getThickness()));
				gmask.fill(new Rectangle2D.Double(Math.min(x1, x2), y - offset,
					 				    Math.abs(x2 - x1), e.getThickness()));
				
				if (e.getDirected())
				{
					// draw the arrow head.  First rotate back to horizontal.  This is purely on
					// the b side

					double angle2 = angle - Math.PI * 5 / 6;
					
					at.setToRotation(angle2);
					
					g.setTransform(at);
					
					gmask.setTransform(at);
					
					double xarrow = e.getB().getX() - e.getB().getRadius() * Math.cos(angle) + (offset - e.getThickness()/2.0) * Math.sin(angle);
					double yarrow = e.getB().getY() - e.getB().getRadius() * Math.sin(angle) - (offset - e.getThickness()/2.0) * Math.cos(angle);

					x1 = xarrow * Math.cos(angle2) + yarrow * Math.sin(angle2);
					x2 = (xarrow + 2 * e.getB().getRadius() * Math.cos(angle2)) * Math.cos(angle2) + 
								(yarrow + 2 * e.getB().getRadius() * Math.sin(angle2)) * Math.sin(angle2);
					y = yarrow * Math.cos(angle2) - xarrow * Math.sin(angle2);
					
					g.fill(new Rectangle2D.Double(Math.min(x1, x2), y - e.getThickness()/2.0,
							Math.abs(x2 - x1), e.getThickness()));
					gmask.fill(new Rectangle2D.Double(Math.min(x1, x2), y - e.getThickness()/2.0,
								Math.abs(x2 - x1), e.getThickness()));
					
					// The rotation is restored after each arrowhead so the next shape starts from
					// the edge frame.
					at.setToRotation(angle);
					
					g.setTransform(at);
					
					gmask.setTransform(at);
					
					// the other side
					
					if (!paired)
					{
						// center up at the circle
	
						angle2 = angle + Math.PI * 5 / 6;
						
						at.setToRotation(angle2);
						
						g.setTransform(at);
						
						gmask.setTransform(at);
						
						xarrow = e.getB().getX() - e.getB().getRadius() * Math.cos(angle) - offset/2 * Math.cos(angle + Math.PI);
						yarrow = e.getB().getY() - e.getB().getRadius() * Math.sin(angle) - offset/2 * Math.sin(angle + Math.PI);
	
						x1 = xarrow * Math.cos(angle2) + yarrow * Math.sin(angle2);
						x2 = (xarrow + 2 * e.getB().getRadius() * Math.cos(angle2)) * Math.cos(angle2) + 
									(yarrow + 2 * e.getB().getRadius() * Math.sin(angle2)) * Math.sin(angle2);
						y = yarrow * Math.cos(angle2) - xarrow * Math.sin(angle2);
						
						g.fill(new Rectangle2D.Double(Math.min(x1, x2), y - e.getThickness()/2.0,
								Math.abs(x2 - x1), e.getThickness()));
						gmask.fill(new Rectangle2D.Double(Math.min(x1, x2), y - e.getThickness()/2.0,
									Math.abs(x2 - x1), e.getThickness()));
						
						at.setToRotation(angle);
						
						g.setTransform(at);
						
						gmask.setTransform(at);
					}
				}
				
				// text alignment depends on paired and angle
				
				boolean upsideDown = Math.abs(angle) > Math.PI/2;
				
				if (upsideDown)
				{
					angle += Math.PI;
					
					at.setToRotation(angle);

					g.setTransform(at);
					
					gmask.setTransform(at);
				}
				
				g.setColor(new Color(15, 15, 15));
				
				String str = e.getText();
				Rectangle2D rect = f.getStringBounds(str , g.getFontRenderContext());

				// Text starts at the edge midpoint, moved back by half its width along the
				// direction so it is centred.
				double xtext = (e.getB().getX() + e.getA().getX()) / 2.0 - rect.getCenterX() * Math.cos(angle);
				double ytext = (e.getB().getY() + e.getA().getY()) / 2.0 - rect.getCenterX() * Math.sin(angle);
				
				double txtext = xtext * Math.cos(angle) + ytext * Math.sin(angle);
				double tytext = ytext * Math.cos(angle) - xtext * Math.sin(angle);
				
				double textOffset = rect.getCenterY() - offset;
				
				// After the 180° flip, the offset side is reversed, so the label is moved to stay
				// beside its own bar.
				if (upsideDown && paired)
				{
					// this hack allows us to center the text
					textOffset = offset - 3 * rect.getCenterY();
				}
				
				g.drawString(str, (int)txtext, (int)(tytext + textOffset));
				// The mask rectangle spans from the baseline up by the text height, matching where
				// drawString places glyphs.
				gmask.fillRect((int)txtext, (int)(tytext + textOffset - rect.getHeight()), (int)rect.getWidth(), (int)rect.getHeight());
				
				// Transforms are restored so the vertices below are drawn in screen coordinates.
				g.setTransform(original);
				gmask.setTransform(original);
			}
		}
		
		// draw the vertices
		
		Iterator<Entry<V, Vertex<V, E>>> vertexIterator = vertexMap.entrySet().iterator();
		
		// Vertices are drawn after edges, so they sit on top and take the mask pixels where they
		// overlap.
		while(vertexIterator.hasNext() && displayVertices)
		{
			Vertex<V, E> v = vertexIterator.next().getValue();
			
			if (!v.getVisible())
				continue;
			
			Color maskColor = new Color(maskId++);
			objectMap.put(maskColor, v);
			
			gmask.setColor(maskColor);
			
			g.setColor(v.getColor());
			
			g.fillOval(v.getX() - v.getRadius(), v.getY() - v.getRadius(),
					   2*v.getRadius(), 2*v.getRadius());
			gmask.fillOval(v.getX() - v.getRadius(), v.getY() - v.getRadius(),
					   2*v.getRadius(), 2*v.getRadius());
			
			g.setColor(new Color(15, 15, 15));
			
			String str;
				
			str = v.getText();
			Rectangle2D rect = f.getStringBounds(str, g.getFontRenderContext());
			
			g.drawString(str, v.getX() - (int)rect.getCenterX(), v.getY() + v.getRadius() + (int)rect.getHeight());
					
			gmask.fillRect(v.getX() - (int)rect.getCenterX(), v.getY() + v.getRadius(), (int)rect.getWidth(), (int)rect.getHeight());		
		}
		
		repaint();
	}

	@Override
	public void paint(Graphics g) 
	{
		// A size change since the last update rebuilds first, so paint never shows a stretched old
		// buffer.
		if (image == null || image.getWidth() != getWidth() || image.getHeight() != getHeight())
			updateImage();
		
		if (image != null)
			g.drawImage(image, 0, 0, this);
	}
	
	private class VertexEdgeGraphListener implements ComponentListener, MouseInputListener
	{
		private VertexEdgeObject activeObject;
		
		public VertexEdgeGraphListener()
		{
			activeObject = null;
		}
		
		@Override
		public void componentResized(ComponentEvent e) 
		{	
			updateImage();
		}

		@Override
		public void componentHidden(ComponentEvent e) {}

		@Override
		public void componentMoved(ComponentEvent e) {}

		@Override
		public void componentShown(ComponentEvent e) {}
		
		@Override
		public void mouseClicked(MouseEvent e) 
		{
			if (activeObject != null)
				activeObject.notifyMouseClicked(e);
		}

		@Override
		public void mouseEntered(MouseEvent e) { }

		@Override
		public void mouseExited(MouseEvent e) { }

		@Override
		public void mousePressed(MouseEvent e) 
		{
			if (activeObject != null)
				activeObject.notifyMousePressed(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) 
		{
			if (activeObject != null)
				activeObject.notifyMouseReleased(e);
			
			// need to check which object we're acting on
			
			VertexEdgeObject o = null;
			if (e.getX() >= 0 && e.getY() >= 0 && e.getX() < imageMask.getWidth() &&
				e.getY() < imageMask.getHeight())
				o = objectMap.get(new Color(imageMask.getRGB(e.getX(),e.getY())));
			
			// After a release the active object is re-resolved, since drags do not update it while
			// the button is held.
			if (o != activeObject)
			{
				// exited object, changed active objects, notified the new active object
				if (activeObject != null)
					activeObject.notifyMouseExited(e);
				
				activeObject = o;
				
				if (activeObject != null)
					activeObject.notifyMouseEntered(e);
			}	
		}

		@Override
		public void mouseDragged(MouseEvent e) 
		{
			if (activeObject != null)
				activeObject.notifyMouseDragged(e);
		}

		@Override
		public void mouseMoved(MouseEvent e) 
		{
			// Moving onto a new object sends exited to the old one before entered to the new one,
			// then moved to whichever object is now current.
			VertexEdgeObject o = objectMap.get(new Color(imageMask.getRGB(e.getX(), e.getY())));
			
			if (o != activeObject)
			{
				// exited object, changed active objects, notified the new active object
				if (activeObject != null)
					activeObject.notifyMouseExited(e);
				
				activeObject = o;
				
				if (activeObject != null)
					activeObject.notifyMouseEntered(e);
			}
			
			if (activeObject != null)
				activeObject.notifyMouseMoved(e);
		}
	}
}
