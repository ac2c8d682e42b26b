/*
 * Header cell above the track header column that shows the word "Time" above a horizontal rule and
 * the parent's time display mode below it. Its preferred and minimum size is computed once from
 * the font metrics and cached until invalidate clears it. Painting reads the current mode from the
 * WFilePanel on each paint, so a mode change appears on the next repaint.
 */
package jalmera.parsec.idn;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.UIManager;

public class WTimeHead extends JComponent
{
private WFilePanel      filePanel;                                              // Parent window
private Dimension       cachedPrefSize = null;

/**
 * Height stacks two text lines, a three-pixel stroke band and 2-pixel margins inside the insets;
 * with ascent 12, descent 3 and insets of 1 top and bottom, that is 1+2+15+3+15+2+1 = 39. Width is
 * only the left and right insets, leaving the column width to the layout.
 */
private void validateAttributeCache(FontMetrics fm)
{
if (cachedPrefSize != null) {
    return; // Cached data is valid
}

Insets  insets      = getInsets();
int     vStroke     = 1; // 2 * 1 pixel vertical spacing for strokes
int     strokeHeight= vStroke + 1 + vStroke;
int     vMargin     = 2;
int     textHeight  = fm.getMaxAscent() + fm.getMaxDescent();
int     totalHeight = insets.top + vMargin + textHeight + strokeHeight + textHeight + vMargin + insets.bottom;
int     hMargin     = 0;
int     maxWidth    = insets.left + hMargin + insets.right;
Dimension prefSize  = new Dimension(maxWidth,totalHeight);

cachedPrefSize = prefSize;
}

protected void processMouseEvent(MouseEvent me)
{
// Consumed mouse events stop here and reach no mouse listeners.
if (!me.isConsumed()) {
    super.processMouseEvent(me);
}
}

/**
*** Constructor: initialize time header window
**/
public WTimeHead(WFilePanel parent)
{
super();

filePanel = parent;

/* Set font */
Font tmpFont = UIManager.getDefaults().getFont("Panel.font");
if (tmpFont != null) {
    setFont(tmpFont);
}

/* Set border */
Color c = WFilePanel.CONTROL_3DFGND;
FormatBorder border = new FormatBorder(c,c,c,null);
setBorder(border);

/* Enable events */
enableEvents(AWTEvent.MOUSE_EVENT_MASK); // We want MOUSE CLICK events
}

public void invalidate()
{
super.invalidate();
cachedPrefSize = null; // Delete cached preferred size
}

public Dimension getPreferredSize()
{
if (cachedPrefSize == null) {
validateAttributeCache(getFontMetrics(getFont()));
}
return cachedPrefSize;
}
/**
 * Minimum and preferred size return the same cached Dimension instance, so callers must not modify
 * it.
 */
public Dimension getMinimumSize()
{
if (cachedPrefSize == null) {
validateAttributeCache(getFontMetrics(getFont()));
}
return cachedPrefSize;
}

/* Make the panel opaque => the panel paints off all area inside the borders */
public boolean isOpaque()
{
return(true);
}

public void paintComponent(Graphics gfx)
{
Dimension   size    = getSize();
Insets      insets  = getInsets();

/* Set clipping area */
if (!ClipRectangle.initialize(insets.left,insets.top,
    size.width - insets.left - insets.right,
    size.height - insets.top - insets.bottom,
    gfx.getClipBounds())) {
return; // Clipping area has ZERO size
}

/* Paint background */
gfx.setColor(WFilePanel.CONTROL_BGND);
gfx.fillRect(ClipRectangle.x,ClipRectangle.y,ClipRectangle.width,ClipRectangle.height);

/* Paint text */
gfx.setColor(Color.black);

// For example, height 39 with insets of 1 and 1 gives a middle of 1 + 37/2 = 19; "Time" sits above
// this line and the mode below it.
int yMiddleLoc = insets.top + (size.height - insets.top - insets.bottom) / 2;
if (ClipRectangle.containsY(yMiddleLoc)) {
gfx.drawLine(ClipRectangle.x,yMiddleLoc,ClipRectangle.x + ClipRectangle.width - 1,yMiddleLoc);
}
FontMetrics fm  = getFontMetrics(getFont());
gfx.drawString("Time",insets.left + 2,yMiddleLoc - fm.getMaxDescent() - 1);
// Mode values other than the four known constants show "?".
String timeMode = "?";
int wndTimeMode = filePanel.getTimeDisplayMode();
if (wndTimeMode == WFilePanel.TIMEDISPLAY_100) {
    timeMode = "1/100s";
}
else if (wndTimeMode == WFilePanel.TIMEDISPLAY_24FPS) {
    timeMode = "24 FPS";
}
else if (wndTimeMode == WFilePanel.TIMEDISPLAY_25FPS) {
    timeMode = "25 FPS";
}
else if (wndTimeMode == WFilePanel.TIMEDISPLAY_30FPS) {
    timeMode = "30 FPS";
}
gfx.drawString(timeMode,insets.left + 2,yMiddleLoc + fm.getMaxAscent() + 1);

}
}
