/*
 * Maps latitude and longitude to the plane by interpolating the two tables, and maps back by
 * finding the segment of the distance table that holds the given height.
 */
package org.branono.perfsonarui.mapprojection;

import java.awt.Image;
import java.awt.geom.Point2D;

/**
 * The Robinson projection: the length of a parallel (X) and its distance from the equator (Y) come
 * from Robinson's table at every 5 degrees of latitude, linearly interpolated between.
 */
public class RobinsonProjection extends MapProjection
{

  private static final double[] X = { 1.0000, 0.9986, 0.9954, 0.9900, 0.9822, 0.9730, 0.9600, 0.9427, 0.9216,
      0.8962, 0.8679, 0.8350, 0.7986, 0.7597, 0.7186, 0.6732, 0.6213, 0.5722, 0.5322 };

  private static final double[] Y = { 0.0000, 0.0620, 0.1240, 0.1860, 0.2480, 0.3100, 0.3720, 0.4340, 0.4958,
      0.5571, 0.6176, 0.6769, 0.7346, 0.7903, 0.8435, 0.8936, 0.9394, 0.9761, 1.0000 };

  public RobinsonProjection(Image worldMap, int margin, double aspect)
  {
    super(worldMap, margin, aspect);
  }

  protected Point2D project(double latitude, double longitude)
  {
    // Latitude is capped at 90 and split into a table index and a fraction. For example, 47.5
    // degrees gives a = 9.5, i = 9 and t = 0.5.
    double a = Math.min(Math.abs(latitude), 90) / 5;
    // At exactly 90 degrees, a = 18 would read past the last row. Capping i at 17 gives t = 1,
    // which is the last entry.
    int i = Math.min((int) a, X.length - 2);
    double t = a - i;
    double x = X[i] + (X[i + 1] - X[i]) * t;
    double y = Y[i] + (Y[i + 1] - Y[i]) * t;
    return new Point2D.Double(0.8487 * x * Math.toRadians(longitude), 1.3523 * y * Math.signum(latitude));
  }

  protected Point2D inverse(double x, double y)
  {
    double yn = Math.abs(y) / 1.3523;
    // A height beyond the pole row lies outside the world.
    if (yn > 1)
      return null;
    int i = 0;
    // Scans for the first segment whose upper row reaches yn. Stopping at Y.length - 2 keeps i + 1
    // within the table.
    while (i < Y.length - 2 && Y[i + 1] < yn)
      i++;
    double t = (yn - Y[i]) / (Y[i + 1] - Y[i]);
    double longitude = Math.toDegrees(x / (0.8487 * (X[i] + (X[i + 1] - X[i]) * t)));
    // Points past the ends of their parallel lie outside the world. Because parallels shorten
    // toward the poles, this gives the map its curved outline.
    if (Math.abs(longitude) > 180)
      return null;
    // Returns latitude as x and longitude as y, as MapProjection's inverse expects.
    return new Point2D.Double(5 * (i + t) * Math.signum(y), longitude);
  }
}
