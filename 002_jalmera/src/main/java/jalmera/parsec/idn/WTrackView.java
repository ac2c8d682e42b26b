/*
 * A component that paints its clipped area white, with mouse and mouse-motion events enabled. It
 * has no size overrides, so its layout size comes from JComponent defaults.
 */
package jalmera.parsec.idn;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.UIManager;

public class WTrackView extends JComponent
{
  private WFilePanel filePanel;

  public WTrackView(WFilePanel filePanel)
  {
    this.filePanel = filePanel;
    // get best available from UIManager
    Font font = UIManager.getDefaults().getFont("Panel.font");
    // revert to default if not available
    if(font != null)
      this.setFont(font);
    this.enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    this.enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
  }

  public void invalidate()
  {
    super.invalidate();
  }

  public boolean isOpaque()
  {
    return true;
  }

  public void paintComponent(Graphics g)
  {
    Dimension size = getSize();
    Insets insets = this.getInsets();
    int x = insets.left, y = insets.top;
    int width = size.width-insets.left-insets.right;
    int height = size.height-insets.top-insets.bottom;

    // When ClipRectangle.initialize returns false, painting stops; otherwise its shared fields
    // give the area to fill.
    if(!ClipRectangle.initialize(x, y, width, height, g.getClipBounds()))
    // (no intersection or empty area)
    {
      return;
    }
    g.setColor(Color.white);
    g.fillRect(ClipRectangle.x, ClipRectangle.y, ClipRectangle.width, ClipRectangle.height);
  }
}
