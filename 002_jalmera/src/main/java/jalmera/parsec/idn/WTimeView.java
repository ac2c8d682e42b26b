/*
 * Draws a horizontal time ruler. It fills the background, paints a selected time range in red and
 * a rubber-band pixel interval in blue, draws a mid line, and adds tick lines with frame numbers
 * below the line and hh:mm:ss labels above it at whole seconds. Times are in milliseconds and are
 * converted to pixels by the WFilePanel given to the constructor, which also supplies the time per
 * pixel and the display mode. Font-derived text widths and the chosen tick spacing are cached by
 * validateAttributeCache; paintComponent calls it before drawing ticks, and invalidate clears the
 * font-dependent entries.
 */
package jalmera.parsec.idn;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.UIManager;

public class WTimeView extends JComponent
{
  /**
   * Set once by the constructor; every time/pixel conversion and the current scale and display
   * mode come from here.
   */
  private WFilePanel filePanel;

  /**
   * A pixel interval between a fixed mark and a moving cursor, drawn as the blue band in
   * paintComponent.
   */
  private class RubberBand
  {
    /**
     * xCursor stays -1 until setCursor is called, so a fresh band has a cursor equal to its mark
     * and a width of zero.
     */
    int xMark, xCursor;
    boolean fDragged = false;

    public RubberBand(int xMark)
    {
      this.xMark = xMark;
      this.xCursor = -1;
    }

    // start point
    public int getMark()
    {
      return xMark;
    }

    // end point
    public int getCursor()
    {
      return xCursor < 0 ? xMark : xCursor;
    }

    // end point
    public void setCursor(int xCursor)
    {
      this.xCursor = xCursor;
    }

    // leftmost point
    public int getStart()
    {
      int x=getCursor();
      return xMark < x ? xMark : x;
    }

    // rightmost point
    public int getEnd()
    {
      int x=getCursor();
      return xMark > x ? xMark : x;
    }

    // if any
    public int getWidth()
    {
      // Both end pixels are counted, e.g. mark 50 and cursor 40 give start 40, end 50 and width
      // 11.
      return xCursor < 0 ? 0 : Math.abs(xCursor-xMark)+1;
    }

    public void setDragged()
    {
      fDragged = true;
    }

    public boolean getDragged()
    {
      return fDragged;
    }
  }

  /**
   * While null, paintComponent draws no band.
   */
  private RubberBand rubberBand = null;

  /**
   * Selection bounds in milliseconds; a start of -1 means no selection, and only the start is
   * tested for that.
   */
  private int selectStartTime = -1;
  private int selectEndTime = -1;

  /**
   * Requests a repaint of the old range's pixels at full component height, then of the new range's
   * pixels, so both the cleared and the new red area get redrawn. Passing -1 as the start clears
   * the selection.
   */
  private void setSelection(int newRangeStart, int newRangeEnd)
  {
    Dimension size = getSize();
    int oldStart = selectStartTime;
    int oldEnd = selectEndTime;
    selectStartTime = selectEndTime = -1;
    if(oldStart != -1)
    {
      int oldXStart = filePanel.cvtTimeToPixel(oldStart);
      int oldXEnd = filePanel.cvtTimeToPixel(oldEnd);
      repaint(oldXStart, 0, oldXEnd-oldXStart+1, size.height);
    }
    selectStartTime = newRangeStart;
    selectEndTime = newRangeEnd;
    if(selectStartTime != -1)
    {
      int newXStart = filePanel.cvtTimeToPixel(selectStartTime);
      int newXEnd = filePanel.cvtTimeToPixel(selectEndTime);
      repaint(newXStart, 0, newXEnd-newXStart+1, size.height);
    }
  }

  private Dimension cachedPrefSize = null;
  private int cachedTimeTextWidth = 0;
  private int cachedFracTextWidth = 0;
  private int cachedTimePerPixel = 0;
  private int cachedDisplayMode = 0;
  private float cachedTimeLineIncrement = 0;

  /**
   * Picks the spacing between tick lines in milliseconds. It takes the time spanned by a full time
   * label, or by a short frame label when that span is under a second, and rounds it up to a
   * spacing that whole seconds divide evenly or that is a whole number of seconds.
   */
  private float getTimeLineIncrement()
  {
    int i;
    int timeIncrement = cachedTimeTextWidth * cachedTimePerPixel;
    float lineIncrement;
    if(timeIncrement >= 1000)
      lineIncrement = (float)timeIncrement;
    else
      lineIncrement = (float)(cachedFracTextWidth * cachedTimePerPixel);
    // Worked example: 2400 ms is divided by ten three times to 2.4 while i grows to 1000, is
    // rounded up to 5, and gives 5 × 1000 = 5000 ms. Spacings are therefore 1, 2 or 5 times a
    // power of ten.
    if(lineIncrement >= 1000f)
    {
      // multiplication by a power of ten will subsequently be necessary
      for(i=1; true; i*=10)
      {
        if(lineIncrement <= 1f)
        {
          lineIncrement = 1f;
          break;
        }
        else if(lineIncrement <= 2f)
        {
          lineIncrement = 2f;
          break;
        }
        else if(lineIncrement <= 5f)
        {
          lineIncrement = 5f;
          break;
        }
        lineIncrement /= 10f;
      }
      lineIncrement *= i;
    }
    else
    {
      // Below one second, each display mode offers its own steps, e.g. 60 ms becomes 100 ms in the
      // default mode and 200 ms in mode 2. Every sub-second step divides 1000 evenly, so ticks
      // land on whole seconds.
      if(lineIncrement <= 1f)
        lineIncrement = 1f;
      // frames of 1000/24 ms
      else if(cachedDisplayMode == 1)
      {
        if(lineIncrement <= 1000f / 24)
          lineIncrement = 1000f / 24;
        else if(lineIncrement <= 2 * 1000f / 24)
          lineIncrement = 2 * 1000f / 24;
        else if(lineIncrement <= 2 * 2 * 1000f / 24)
          lineIncrement = 2 * 2 * 1000f / 24;
        else if(lineIncrement <= 500f)
          lineIncrement = 500f;
        else
          lineIncrement = 1000f;
      }
      // frames of 1000/25 ms
      else if(cachedDisplayMode == 2)
      {
        if(lineIncrement <= 1000f / 25)
          lineIncrement = 1000f / 25;
        else if(lineIncrement <= 5 * 1000f / 25)
          lineIncrement = 5 * 1000f / 25;
        else
          lineIncrement = 1000f;
      }
      // frames of 1000/30 ms
      else if(cachedDisplayMode == 3)
      {
        if(lineIncrement <= 1000f / 30)
          lineIncrement = 1000f / 30;
        else if(lineIncrement <= 2 * 1000f / 30)
          lineIncrement = 2 * 1000f / 30;
        else if(lineIncrement <= 5 * 1000f / 30)
          lineIncrement = 5 * 1000f / 30;
        else if(lineIncrement <= 10 * 1000f / 30)
          lineIncrement = 10 * 1000f / 30;
        else if(lineIncrement <= 500f)
          lineIncrement = 500f;
        else
          lineIncrement = 1000f;
      }
      // more common increments
      else
      {
        if(lineIncrement <= 20f)
          lineIncrement = 20f;
        else if(lineIncrement <= 50f)
          lineIncrement = 50f;
        else if(lineIncrement <= 100f)
          lineIncrement = 100f;
        else if(lineIncrement <= 200f)
          lineIncrement = 200f;
        else if(lineIncrement <= 500f)
          lineIncrement = 500f;
        else
          lineIncrement = 1000f;
      }
    }
    return lineIncrement;
  }

  private static final int zoomInFactor = 8;
  private static final int zoomOutFactor = 32;

  /**
   * Rebuilds only the cache entries that are stale: the preferred size and text widths when they
   * have been cleared, and the tick spacing when the scale or display mode has changed or a text
   * width was remeasured.
   */
  private void validateAttributeCache(FontMetrics fontMetrics)
  {
    if(cachedPrefSize == null)
    {
      Insets insets = this.getInsets();
      // text
      int textHeight = fontMetrics.getMaxAscent()+fontMetrics.getMaxDescent();
      // padding around the mid line
      int padding = 1;
      // upper text row, mid line, lower text row
      int axisHeight = textHeight + padding + 1 + padding + textHeight;
      // no fixed width
      int minWidth = 0;
      // margin above and below
      int margin = 2;
      // For a text height of 15 the axis is 15+1+1+1+15 = 33, so the height is 37 plus the top and
      // bottom insets.
      int totalHeight = insets.top+margin+axisHeight+margin+insets.bottom;
      int totalWidth = insets.left+minWidth+insets.right;
      cachedPrefSize = new Dimension(totalWidth, totalHeight);
    }
    if(cachedTimeTextWidth == 0)
    {
      // Uses the widest hh:mm:ss label plus a gap. Zeroing the spacing forces getTimeLineIncrement
      // to rerun with the new width.
      cachedTimeTextWidth = fontMetrics.stringWidth("99:99:99")+10;
      cachedTimeLineIncrement = 0;
    }
    if(cachedFracTextWidth == 0)
    {
      cachedFracTextWidth = fontMetrics.stringWidth("99")+6;
      cachedTimeLineIncrement = 0;
    }
    int timePerPixel = filePanel.getTimePerPixel();
    int displayMode = filePanel.getTimeDisplayMode();
    // The scale and mode are read on every call because WFilePanel can change them without
    // invalidating this component.
    if(cachedTimePerPixel != timePerPixel || cachedDisplayMode != displayMode || cachedTimeLineIncrement == 0)
    {
      cachedTimePerPixel = timePerPixel;
      cachedDisplayMode = displayMode;
      cachedTimeLineIncrement = getTimeLineIncrement();
    }
  }

  /**
   * Takes the panel font when the UI defaults provide one, sets a border coloured on two sides,
   * and enables mouse events.
   */
  public WTimeView(WFilePanel filePanel)
  {
    this.filePanel = filePanel;
    // get best available from UIManager
    Font font = UIManager.getDefaults().getFont("Panel.font");
    // revert to default if not available
    if(font != null)
      this.setFont(font);
    // 3D Face (we mimic the look of a toolbar)
    Color foreground = WFilePanel.CONTROL_3DFGND;
    this.setBorder(new FormatBorder(foreground,null,foreground,null));
    // enable mouse events
    this.enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    this.enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
    this.enableEvents(AWTEvent.MOUSE_WHEEL_EVENT_MASK);
  }

  /**
   * Clears the font-dependent caches so the next size query or paint remeasures, e.g. after a font
   * or border change.
   */
  public void invalidate()
  {
    super.invalidate();
    cachedPrefSize = null;
    cachedTimeTextWidth = 0;
    cachedFracTextWidth = 0;
  }

  public Dimension getPreferredSize()
  {
    // Computes the cache lazily. The minimum size below is the same object, so the ruler keeps a
    // fixed height.
    if(cachedPrefSize == null)
      validateAttributeCache(this.getFontMetrics(this.getFont()));
    return cachedPrefSize;
  }

  public Dimension getMinimumSize()
  {
    if(cachedPrefSize == null)
      validateAttributeCache(this.getFontMetrics(this.getFont()));
    return cachedPrefSize;
  }

  /**
   * paintComponent fills the whole clipped area, so Swing need not paint what lies beneath.
   */
  public boolean isOpaque()
  {
    return true;
  }

  public void resetSelection()
  {
    setSelection(-1,-1);
  }

  public void paintComponent(Graphics g)
  {
    Dimension size = getSize();
    Insets insets = this.getInsets();
    int x = insets.left, y = insets.top;
    int width = size.width-insets.left-insets.right;
    int height = size.height-insets.top-insets.bottom;

    // ClipRectangle holds the clipped drawing area in shared fields that the rest of this method
    // reads. When initialize returns false, nothing is drawn.
    if(!ClipRectangle.initialize(x, y, width, height, g.getClipBounds()))
    // (no intersection or empty area)
    {
      return;
    }

    // 3D button face (mimics toolbar background)
    g.setColor(WFilePanel.CONTROL_BGND);
    g.fillRect(ClipRectangle.x, ClipRectangle.y, ClipRectangle.width, ClipRectangle.height);

    // selected range
    if(selectStartTime >= 0)
    {
      // Pixels are converted from the stored times on every paint, so the red area follows scale
      // changes.
      int xSelectStart = filePanel.cvtTimeToPixel(selectStartTime);
      int xSelectEnd = filePanel.cvtTimeToPixel(selectEndTime);
      int pixelWidth = xSelectEnd-xSelectStart+1;
      if(pixelWidth > 0)
      {
        if(ClipRectangle.intersectsRangeX(xSelectStart, pixelWidth))
        {
          g.setColor(Color.red);
          g.fillRect(xSelectStart, ClipRectangle.y, pixelWidth, ClipRectangle.height);
        }
      }
    }

    // rubber band selection
    if(rubberBand != null)
    {
      // rubber band interval
      int xBand = rubberBand.getStart();
      int pixelWidth = rubberBand.getWidth();
      if(pixelWidth > 0)
      {
        if(ClipRectangle.intersectsRangeX(xBand, pixelWidth))
        {
          g.setColor(Color.blue);
          g.fillRect(xBand, ClipRectangle.y, pixelWidth, ClipRectangle.height);
        }
      }
    }

    // black for lines and labels
    g.setColor(Color.black);

    // mid line
    int yMid = y+height/2;
    if(ClipRectangle.containsY(yMid))
    {
      if(ClipRectangle.hasValidWidth())
      {
        // across the clipped width
        g.drawLine(ClipRectangle.x, yMid, ClipRectangle.x+ClipRectangle.width-1, yMid);
      }
    }

    FontMetrics fontMetrics = this.getFontMetrics(this.getFont());
    // Validated before drawing ticks because the scale may have changed since the last paint.
    validateAttributeCache(fontMetrics);

    // draw the time intervals
    int minShownTime = filePanel.cvtPixelToStartTime(ClipRectangle.x);
    int maxShownTime = filePanel.cvtPixelToEndTime(ClipRectangle.x+ClipRectangle.width-1);
    if(minShownTime < 0)
      minShownTime = 0;
    // At least one second, so the first tick below falls on a whole second, or on a multiple of a
    // multi-second spacing.
    int intervalLength = (int)(cachedTimeLineIncrement+0.5);
    if(intervalLength < 1000)
      intervalLength = 1000;
    // Example: a minimum time of 12345 with a spacing of 5000 starts at 10000, left of the clip,
    // and the loop then steps right.
    float firstTimeLine = minShownTime - minShownTime % intervalLength;

    // time lines
    for(float t=firstTimeLine; t<maxShownTime; t+=cachedTimeLineIncrement)
    {
      // Steps such as 1000/24 build up float error. Rounding to the nearest millisecond makes the
      // 24th step land on exactly 1000, so the tm % 1000 test still finds whole seconds.
      int tm=(int)t;
      // round to full millisecond
      if(t-tm > tm+1-t)
        tm++;
      int xTime=filePanel.cvtTimeToPixel(tm);
      g.drawLine(xTime, yMid+1, xTime, y+height-1);
      // Frame numbers are drawn only when ticks are less than a second apart.
      if(cachedTimeLineIncrement < 1000)
        g.drawString(Integer.toString(filePanel.cvtTimeToFrame(tm)), xTime+2, yMid+fontMetrics.getMaxAscent()+1);

      // Whole seconds get a tick above the mid line and an hh:mm:ss label, e.g. 3725000 ms is
      // 01:02:05.
      if(tm % 1000 == 0)
      {
        g.drawLine(xTime, y, xTime, yMid-1);
        int totalSeconds = tm / 1000;
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        g.drawString( String.format("%02d:%02d:%02d", hours, minutes, seconds), xTime+2, yMid-fontMetrics.getMaxDescent()-1 );
      }
    }
  }
}
