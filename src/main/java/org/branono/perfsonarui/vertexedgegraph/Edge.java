/*
 * Drawable edge of a VertexEdgeGraph, carrying a data value, its two end vertices and drawing
 * attributes: direction, thickness, color, label and visibility. Each drawing setter stores its
 * value and asks the owning graph to updateImage, so the picture follows every change. Identity
 * comes from the data value alone.
 */
package org.branono.perfsonarui.vertexedgegraph;

import java.awt.Color;

/**
* Edge in the Graph
*/
public class Edge<V, E> extends VertexEdgeObject
{
    private VertexEdgeGraph<V, E> graph;
    private E data;
    private Vertex<V, E> A;
    private Vertex<V, E> B;
    private boolean directed;
    private int thickness;
    private Color color;
    private String text;
    private boolean visible;
    /**
     * Optional link to a companion edge. It starts null and is changed only by setPair, which does
     * not redraw.
     */
    private Edge<V, E> pair;


    /**
    * Constructor with defaults
    */
    public Edge(VertexEdgeGraph<V, E> graph, E data)
    {
        this(graph, data, null, null);
    }

    /**
    * Constructor with defaults
    */
    public Edge(VertexEdgeGraph<V, E> graph, E data, V A, V B)
    {
        // Defaults: directed, 4 pixels thick, black, no text of its own, visible.
        this(graph, data, A, B, true, 4, Color.black);
    }

    /**
    * Constructor with defaults
    */
    public Edge(VertexEdgeGraph<V, E> graph, E data, V A, V B, boolean directed, int thickness, Color color)
    {
        this(graph, data, A, B, directed, thickness, color, null, true);
    }

    
    public Edge(VertexEdgeGraph<V, E> graph, E data, V A, V B, boolean directed, int thickness, Color color, String text, boolean visible)
    {
        this.graph = graph;
        this.data = data;
        // The ends arrive as vertex data and are resolved to Vertex objects through
        // graph.getVertex.
        this.A = graph.getVertex(A);
        this.B = graph.getVertex(B);
        this.directed = directed;
        this.thickness = thickness;
        this.color = color;
        this.text = text;
        this.visible = visible;
        this.pair = null;
    }


    public E getData()
    {
        return data;
    }

    public Vertex<V, E> getA()
    {
        return A;
    }

    public void setA(Vertex<V, E> A)
    {
        this.A = A;
        graph.updateImage();
    }

    public Vertex<V, E> getB()
    {
        return B;
    }

    public void setB(Vertex<V, E> B)
    {
        this.B = B;
        graph.updateImage();
    }

    public boolean getDirected()
    {
        return directed;
    }

    public void setDirected(boolean directed)
    {
        this.directed = directed;
        graph.updateImage();
    }

    public int getThickness()
    {
        return thickness;
    }

    public void setThickness(int thickness)
    {
        this.thickness = thickness;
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
        // With no text set, for example after setText(null), the label falls back to
        // data.toString().
        if (text == null)
            return data.toString();
        else
            return text;
    }

    public void setText(String text)
    {
        this.text = text;
        graph.updateImage();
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
    
    public Edge<V, E> getPair()
    {
		return pair;
	}

	public void setPair(Edge<V, E> pair)
	{
		this.pair = pair;
	}

	public boolean equals(Object o)
    {
        // Two edges are equal when their data values are equal, whatever their ends or looks.
        return this.data.equals(((Edge) o).data);
    }

    public int hashCode()
    {
        // Built from data alone, so it agrees with equals.
        return data.hashCode() ^ (0x12345678);
    }

    public String toString()
    {
        return getText();
    }
}
