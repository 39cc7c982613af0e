/*
 * Drawable vertex of a VertexEdgeGraph, holding a data value, a position, a radius, a color, a
 * label and a visibility flag. Most setters store the value and call graph.updateImage so the
 * drawing tracks the change. Equality and hashing go by the data value only.
 */
package org.branono.perfsonarui.vertexedgegraph;

import java.awt.Color;

/**
* Vertex in the Graph
*/
public class Vertex<V, E> extends VertexEdgeObject
{
    private VertexEdgeGraph<V, E> graph;
    private V data;
    private int x, y, radius;
    private Color color;
    private String text;
    private boolean visible;

    /**
    * Constructor with defaults
    */
    public Vertex(VertexEdgeGraph<V, E> graph, V data)
    {
        this(graph, data, 0, 0);
    }

    /**
    * Constructor with defaults
    */
    public Vertex(VertexEdgeGraph<V, E> graph, V data, int x, int y)
    {
        // Defaults: radius 10 and black, then through the next constructor text null and visible.
        this(graph, data, x, y, 10, Color.black);
    }

    /**
    * Constructor with defaults
    */
    public Vertex(VertexEdgeGraph<V, E> graph, V data, int x, int y, int radius, Color color)
    {
        this(graph, data, x, y, radius, color, null, true);
    }

    
    public Vertex(VertexEdgeGraph<V, E> graph, V data, int x, int y, int radius, Color color, String text, boolean visible)
    {
        this.graph = graph;
        this.data = data;
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.color = color;
        this.text = text;
        this.visible = visible;
    }

    public V getData()
    {
        return data;
    }

    public int getX()
    {
        return x;
    }

    public void setX(int x)
    {
        this.x = x;
        graph.updateImage();
    }

    public int getY()
    {
        return y;
    }

    public void setY(int y)
    {
        this.y = y;
        graph.updateImage();
    }
    
    /**
     * Moves both coordinates with one redraw instead of the two that setX then setY would cause.
     */
    public void setPosition(int x, int y)
    {
    	this.x = x;
    	this.y = y;
    	graph.updateImage();
    }

    public int getRadius()
    {
        return radius;
    }

    public void setRadius(int radius)
    {
        this.radius = radius;
        graph.updateImage();
    }

    public Color getColor()
    {
        return color;
    }

    public void setColor(Color color)
    {
        this.color = color;
        graph.updateImage();
    }

    public String getText()
    {
        // A null text shows data.toString() instead.
        if(text == null)
            return data.toString();
        else
            return text;
    }

    public void setText(String text)
    {
        // Unlike the other setters, this does not call graph.updateImage.
        this.text = text;
    }

    public boolean getVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
        graph.updateImage();
    }

    public boolean equals(Object o)
    {
        // Equality rests on data alone, so two vertices at different places with equal data are
        // equal.
        return this.data.equals(((Vertex) o).data);
    }

    public int hashCode()
    {
        // Derived from data only, matching equals.
        return data.hashCode() ^ 0x89A86026;
    }
    
    public String toString()
    {
        return  getText();
    }
}
