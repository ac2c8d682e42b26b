/*
 * Keeps one rectangle in static fields that callers set with an initialize variant, trim edge by
 * edge with the clip methods, and query with the contains and intersects methods. Each method
 * treats the rectangle as covering x to x+width-1 and y to y+height-1 inclusive. A non-positive
 * size, or an end that wraps past Integer.MAX_VALUE, counts as empty. All state is static, so
 * every caller shares one rectangle, and an initialize call must come before the clips and queries
 * that depend on it.
 */
package jalmera.parsec.idn;

import java.awt.Rectangle;

/** Shared clipping rectangle used for internal drawing operations.
*/
public class ClipRectangle {

   public static int x =0;
   public static int y =0;
   public static int width =0;          // Number of pixels
   public static int height =0;         // Number of pixels

   public static boolean initialize( int new_x, int new_y, int new_width, int new_height ) {
      x =new_x;
      y =new_y;
      width =new_width;
      height =new_height;
      // The sum test catches int overflow: x=Integer.MAX_VALUE with width 2 wraps the end
      // negative, so the result is false.
      return width>0 && x+(width-1)>=x && height>0 && y+(height-1)>=y;
   }

   public static boolean initialize( Rectangle new_r ) {
      x      =new_r.x;
      y      =new_r.y;
      width  =new_r.width;
      height =new_r.height;
      return width>0 && x+(width-1)>=x && height>0 && y+(height-1)>=y;
   }

   /**
    * Stores the intersection with mask. With nx0=0, nw=10 and a mask at x=5, width 10, the result
    * is x=5, width=min(15,10)-5=5; disjoint inputs leave width<=0 and return false.
    */
   public static boolean initialize( int nx0, int ny0, int nw, int nh, Rectangle mask ) {
      if( mask==null ) {
         x      =nx0;
         y      =ny0;
         width  =nw;
         height =nh;
      }
      else {
         int nx1 =Math.max( mask.x, nx0 );
         int ny1 =Math.max( mask.y, ny0 );
         int nx2 =Math.min( mask.x+mask.width,  nx0+nw );
         int ny2 =Math.min( mask.y+mask.height, ny0+nh );
         x      =nx1;
         y      =ny1;
         width  =nx2-nx1;
         height =ny2-ny1;
      }
      return width>0 && x+(width-1)>=x && height>0 && y+(height-1)>=y;
   }

   /**
    * Moves the left edge right to min_x: x=2, width=8 (end 9), min_x=5 gives x=5, width=5, so the
    * right end stays 9.
    */
   public static void clipLeft( int min_x ) {
      if( width<=0 ) return;
      int r_start =x, r_end =x+(width-1);
      if( r_end<r_start || min_x<=r_start ) {
         return;
      }
      // A bound past the right end leaves an empty rectangle parked at that end.
      if( min_x>r_end ) {
         x =r_end;
         width =0;
      }
      else {
         width =r_end-min_x+1;
         x =min_x;
      }
   }

   /**
    * Only the width changes here: x=2, width=8, max_x=6 gives width=5, covering 2 to 6.
    */
   public static void clipRight( int max_x ) {
      if( width<=0 ) return;
      int r_start =x, r_end =x+(width-1);
      if( r_end<r_start || r_end<=max_x ) {
         return;
      }
      if( max_x<r_start ) {
         width =0;
      }
      else {
         width =max_x-r_start+1;
      }
   }

   /**
    * Vertical counterpart of clipLeft, with y and height in place of x and width.
    */
   public static void clipTop( int min_y ) {
      if( height<=0 ) return;
      int r_start =y, r_end =y+(height-1);
      if( r_end<r_start || min_y<=r_start ) {
         return;
      }
      if( min_y>r_end ) {
         y =r_end;
         height =0;
      }
      else {
         height =r_end-min_y+1;
         y =min_y;
      }
   }

   /**
    * Vertical counterpart of clipRight; only height changes.
    */
   public static void clipBottom( int max_y ) {
      if( height<=0 ) return;
      int r_start =y, r_end =y+(height-1);
      if( r_end<r_start || r_end<=max_y ) {
         return;
      }
      if( max_y<r_start) {
         height =0;
      }
      else {
         height =max_y-r_start+1;
      }
   }

   public static boolean hasValidWidth() {
      if( width<=0 ) {
         return false;
      }
      return (x+(width-1))>=x;
   }

   public static boolean hasValidHeight() {
      if( height<=0 ) {
         return false;
      }
      return (y+(height-1))>=y;
   }

   public static boolean containsX( int pos_x ) {
      if( width<=0 ) {
         return false;
      }
      int r_start =x, r_end =x+(width-1);
      if( r_end<r_start ) {
         return false;
      }
      if( pos_x<r_start || pos_x>r_end ) {
         return false;
      }
      return true;
   }

   public static boolean containsY( int pos_y ) {
      if( height<=0 ) {
         return false;
      }
      int r_start =y, r_end =y+(height-1);
      if( r_end<r_start ) {
         return false;
      }
      if( pos_y<r_start || pos_y>r_end ) {
         return false;
      }
      return true;
   }

   /**
    * True only when both ranges are non-empty and overlap. The range is given as a start and a
    * length.
    */
   public static boolean intersectsRangeX( int min_x, int range_width ) {
      if( width<=0 || range_width<=0 ) {
         return false;
      }
      int r_xstart =x, r_xend =x+(width-1);
      int p_xstart =min_x, p_xend =min_x+(range_width-1);
      if( r_xend<r_xstart || p_xend<p_xstart ) {
         return false;
      }
      if( min_x>r_xend || p_xend<r_xstart ) {
         return false;
      }
      return true;
   }

   /**
    * Takes inclusive bounds rather than a length; max_y<min_y counts as an empty range and gives
    * false.
    */
   public static boolean intersectsBoundsY( int min_y, int max_y ) {
      if( height<=0 ) {
         return false;
      }
      int r_ystart =y, r_yend =y+(height-1);
      if( r_yend<r_ystart || max_y<min_y ) {
         return false;
      }
      if( min_y>r_yend || max_y<r_ystart ) {
         return false;
      }
      return true;
   }
}
