package org.branono.perfsonarui.mapprojection;

import java.awt.Color;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Projects points of the earth onto a map that shows all of them. Add every point first; the map
 * is the smallest part of the projected world that holds them with a margin around, widened to
 * the asked height to width ratio. getPoint gives a point's place on that map, and getImage the
 * world map drawn in the projection over that part.
 */
public abstract class MapProjection
{

  // longest side of the image that getImage makes, in pixels
  private static final int IMAGE_SIZE = 1200;

  protected Image worldMap;
  protected double margin;
  protected double aspect;
  private List<Point2D> points = new ArrayList<Point2D>();
  private Rectangle2D bounds;

  /**
   * @param worldMap the world in an equirectangular map (longitude -180..180 from left to right,
   *          latitude 90..-90 from top to bottom), or null when there is none
   * @param margin degrees around the points
   * @param aspect the map's height divided by its width; kept as it comes out when not a positive
   *          number
   */
  public MapProjection(Image worldMap, double margin, double aspect)
  {
    this.worldMap = worldMap;
    this.margin = margin;
    this.aspect = aspect;
  }

  /**
   * @return the point in the projection's plane, y to the north
   */
  protected abstract Point2D project(double latitude, double longitude);

  /**
   * @return the latitude (x) and longitude (y) of a point of the plane, null outside the world
   */
  protected abstract Point2D inverse(double x, double y);

  public void addPoint(double latitude, double longitude)
  {
    points.add(project(latitude, longitude));
    // Adding a point drops the cached bounds, so the next getBounds counts it and the margin is
    // set again.
    bounds = null;
  }

  /**
   * @return the point's place on the map, as fractions of its width and height from the top left
   */
  public Point2D getPoint(double latitude, double longitude)
  {
    Rectangle2D b = getBounds();
    Point2D p = project(latitude, longitude);
    // The plane's y grows to the north and the map's grows downward, hence maxY minus y. Points
    // outside the bounds give fractions below 0 or above 1.
    return new Point2D.Double((p.getX() - b.getMinX()) / b.getWidth(), (b.getMaxY() - p.getY()) / b.getHeight());
  }

  /**
   * @return the map, white outside the world; null when there is no world map
   */
  public Image getImage()
  {
    if (worldMap == null)
      return null;
    // getRGB needs a BufferedImage, so the world map is first drawn into one of its own size.
    BufferedImage source = new BufferedImage(worldMap.getWidth(null), worldMap.getHeight(null),
        BufferedImage.TYPE_INT_RGB);
    source.createGraphics().drawImage(worldMap, 0, 0, null);
    Rectangle2D b = getBounds();
    int width = IMAGE_SIZE, height = IMAGE_SIZE;
    // The longer side of the bounds gets IMAGE_SIZE pixels. Example: bounds 4 wide and 1 high give
    // 1200 by 300. The other side is never below 1.
    if (b.getWidth() > b.getHeight())
      height = Math.max(1, (int) Math.round(IMAGE_SIZE * b.getHeight() / b.getWidth()));
    else
      width = Math.max(1, (int) Math.round(IMAGE_SIZE * b.getWidth() / b.getHeight()));
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int j = 0; j < height; j++)
      for (int i = 0; i < width; i++)
      {
        // Each pixel samples the plane at its centre. Rows run from maxY downward.
        Point2D ll = inverse(b.getMinX() + (i + 0.5) * b.getWidth() / width, b.getMaxY() - (j + 0.5) * b.getHeight()
            / height);
        if (ll == null)
        {
          image.setRGB(i, j, Color.white.getRGB());
          continue;
        }
        // This is the equirectangular lookup. Example: longitude 0 on a 3600 wide map gives column
        // 1800, and latitude 90 gives row 0.
        int x = (int) ((ll.getY() + 180) / 360 * source.getWidth());
        int y = (int) ((90 - ll.getX()) / 180 * source.getHeight());
        // Longitude 180 or latitude -90 land one past the edge, so they are clamped to the last
        // column or row.
        image.setRGB(i, j, source.getRGB(Math.min(x, source.getWidth() - 1), Math.min(y, source.getHeight() - 1)));
      }
    return image;
  }

  // the part of the plane shown: the points (the whole world when there are none) with the margin
  // around, widened to the aspect
  private Rectangle2D getBounds()
  {
    if (bounds != null)
      return bounds;
    double minX, maxX, minY, maxY;
    if (points.isEmpty())
    {
      // With no points, the whole world is shown: the projected ends of the equator and of the
      // prime meridian.
      minX = project(0, -180).getX();
      maxX = project(0, 180).getX();
      minY = project(-90, 0).getY();
      maxY = project(90, 0).getY();
    }
    else
    {
      minX = minY = Double.POSITIVE_INFINITY;
      maxX = maxY = Double.NEGATIVE_INFINITY;
      for (Point2D p : points)
      {
        minX = Math.min(minX, p.getX());
        maxX = Math.max(maxX, p.getX());
        minY = Math.min(minY, p.getY());
        maxY = Math.max(maxY, p.getY());
      }
      // The margin in degrees becomes plane units as measured at the equator and at longitude 0.
      // The same amount is added on each side.
      double mx = project(0, margin).getX(), my = project(margin, 0).getY();
      minX -= mx;
      maxX += mx;
      minY -= my;
      maxY += my;
    }
    double w = maxX - minX, h = maxY - minY;
    // An aspect that is zero, negative, NaN or infinite leaves the rectangle as it is.
    if (aspect > 0 && !Double.isInfinite(aspect))
    {
      // The short side grows, split evenly on both sides. Example: w 4, h 1, aspect 0.5 adds 0.5
      // above and below, so h becomes 2.
      if (h / w < aspect)
      {
        minY -= (aspect * w - h) / 2;
        maxY += (aspect * w - h) / 2;
      }
      else
      {
        minX -= (h / aspect - w) / 2;
        maxX += (h / aspect - w) / 2;
      }
    }
    bounds = new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
    return bounds;
  }
}
