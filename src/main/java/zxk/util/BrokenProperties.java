/*
 * A Point whose spot accessors copy coordinates in and return itself.
 */
package zxk.util;

class BrokenProperties extends java.awt.Point
{
 void setSpot(java.awt.Point pt)
 {
  x = pt.x;
  y = pt.y;
 }
 java.awt.Point getSpot()
 {
  return this;
 }
}
