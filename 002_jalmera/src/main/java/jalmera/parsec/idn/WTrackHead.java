/*
 * A fixed-width column, 80 pixels plus insets and with no content height of its own, that paints
 * only the panel background colour over its clipped area. The preferred and minimum sizes share
 * one lazily built Dimension that invalidate discards.
 */
package jalmera.parsec.idn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.UIManager;

public class WTrackHead extends JComponent
{
  private WFilePanel filePanel;

  private Dimension cachedPrefSize = null;

  /**
   * Width is fixed at 80 and height comes only from the insets, so the layout decides the real
   * height.
   */
  private void validateAttributeCache(FontMetrics fontMetrics)
  {
    if(cachedPrefSize == null)
    {
      Insets insets = this.getInsets();
      int totalHeight = insets.top+0+insets.bottom;
      int totalWidth = insets.left+80+insets.right;
      cachedPrefSize = new Dimension(totalWidth, totalHeight);
    }
  }

  /**
   * Takes the panel font when one is available and sets a border coloured on one side.
   */
  public WTrackHead(WFilePanel filePanel)
  {
    this.filePanel = filePanel;
    // get best available from UIManager
    Font font = UIManager.getDefaults().getFont("Panel.font");
    // revert to default if not available
    if(font != null)
      this.setFont(font);
    // 3D Face (we mimic the look of a toolbar)
    Color foreground = WFilePanel.CONTROL_3DFGND;
    this.setBorder(new FormatBorder(null,foreground,null,null));
  }

  public void invalidate()
  {
    super.invalidate();
    cachedPrefSize = null;
  }

  public Dimension getPreferredSize()
  {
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
   * Reported as opaque because paintComponent fills the whole clipped area.
   */
  public boolean isOpaque()
  {
    return true;
  }

  /**
   * When ClipRectangle.initialize returns false, nothing is painted; otherwise its shared fields
   * give the area to fill.
   */
  public void paintComponent(Graphics g)
  {
    Dimension size = getSize();
    Insets insets = this.getInsets();
    int x = insets.left, y = insets.top;
    int width = size.width-insets.left-insets.right;
    int height = size.height-insets.top-insets.bottom;

    if(!ClipRectangle.initialize(x, y, width, height, g.getClipBounds()))
      return;

    // 3D button face (mimics toolbar background)
    g.setColor(WFilePanel.CONTROL_BGND);
    g.fillRect(ClipRectangle.x, ClipRectangle.y, ClipRectangle.width, ClipRectangle.height);
  }

  private static final Color TRACK_BACKGROUND = new Color(0xEEEEEE);
  private static final Color FOLDER_BACKGROUND = new Color(0xDDDDDD);
}
