/*
 * Swing border that draws a one-pixel line on each edge whose color is non-null, and reserves a
 * one-pixel inset only for those edges. paintBorder loads the shared ClipRectangle with the
 * painted area and draws the top, bottom, left and right lines in that order. It shrinks the clip
 * after each line, so the later vertical lines stop short of the horizontal ones and the corners
 * take the horizontal colors.
 */
package jalmera.parsec.idn;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/** Component border drawing a one pixel line on each side that has a color.
*/
public class FormatBorder implements Border {

   private Color topColor =null;
   private Color leftColor =null;
   private Color bottomColor =null;
   private Color rightColor =null;
   private Insets insets =null;

   public FormatBorder( Color top_color, Color left_color, Color bottom_color, Color right_color ) {
      topColor =top_color;
      leftColor =left_color;
      bottomColor =bottom_color;
      rightColor =right_color;
      // The insets are computed once, and getBorderInsets hands back the same object on every
      // call.
      int top_ins    =( topColor   ==null ? 0 : 1 );
      int left_ins   =( leftColor  ==null ? 0 : 1 );
      int bottom_ins =( bottomColor==null ? 0 : 1 );
      int right_ins  =( rightColor ==null ? 0 : 1 );
      insets =new Insets( top_ins, left_ins, bottom_ins, right_ins );
   }

	@Override
   public void paintBorder( Component c, Graphics g, int x, int y, int width, int height ) {
      // The return value is ignored; the containsY/containsX and hasValid checks below reject an
      // empty or overflowing area instead.
      ClipRectangle.initialize( x, y, width, height );
      int l =x, r =x+width-1;
      int t =y, b =y+height-1;
      if( topColor!=null && ClipRectangle.containsY( t ) && ClipRectangle.hasValidWidth() ) {
         g.setColor( topColor );
         g.drawLine( ClipRectangle.x, t, ClipRectangle.x+(ClipRectangle.width-1), t );
         // With y=0 and height=10, clipping to 1 here and to 8 below makes the left and right
         // lines span rows 1 to 8. With height 1, this clip empties the rectangle, so the bottom
         // line is skipped.
         ClipRectangle.clipTop( t+1 );
      }
      if( bottomColor!=null && ClipRectangle.containsY( b ) && ClipRectangle.hasValidWidth() ) {
         g.setColor( bottomColor );
         g.drawLine( ClipRectangle.x, b, ClipRectangle.x+(ClipRectangle.width-1), b );
         ClipRectangle.clipBottom( b-1 );
      }
      if( leftColor!=null && ClipRectangle.containsX( l ) && ClipRectangle.hasValidHeight() ) {
         g.setColor( leftColor );
         g.drawLine( l, ClipRectangle.y, l, ClipRectangle.y+(ClipRectangle.height-1) );
         ClipRectangle.clipLeft( l+1 );
      }
      if( rightColor!=null && ClipRectangle.containsX( r ) && ClipRectangle.hasValidHeight() ) {
         g.setColor( rightColor );
         g.drawLine( r, ClipRectangle.y, r, ClipRectangle.y+(ClipRectangle.height-1) );
         ClipRectangle.clipRight( r-1 );
      }
   }

	@Override
   public Insets getBorderInsets( Component c ) {
      return insets;
   }

	@Override
   public boolean isBorderOpaque() {
      return true;
   }

}
