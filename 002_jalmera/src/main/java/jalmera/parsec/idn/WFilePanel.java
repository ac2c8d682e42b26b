package jalmera.parsec.idn;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;

/**
** Main window.
**/
public class WFilePanel extends JPanel implements AdjustmentListener
{
private WIDNRootPane            rootPane;
private JScrollBar              hrzScrollBar;                                   // Horizontal scrollbar (time)
private JScrollBar              vrtScrollBar;                                   // Vertical scrollbar (track list)
private WTimeHead               timeHeadWin;                                    // Time header window
private WTimeView               timeViewWin;                                    // Time view window
private WTrackHead              trackHeadWin;                                   // Track header window
private WTrackView              trackViewWin;                                   // Track view window

/**
 * While false, adjustmentValueChanged ignores every scrollbar event.
 */
private boolean                 scrollbarAdjustmentEnabled = true;

private int                     yLayoutHeight;                                  // Y layout: total height
private int                     yPaintOffset;                                   // Y layout: scroll offset

private float                   cachedFractionScale;                            // Cached
private int                     xStartTime;                                     // X layout: start time
private int                     xTimePerPixel;                                  // X layout: time per pixel

private int                     timeDisplayMode;                                // Time mode
public  static final int        TIMEDISPLAY_100 = 0;
public  static final int        TIMEDISPLAY_24FPS = 1;
public  static final int        TIMEDISPLAY_25FPS = 2;
public  static final int        TIMEDISPLAY_30FPS = 3;

/**
*** Builds the left side panel of the split view
**/
private JComponent buildLeftPane()
{
JPanel mp = new JPanel();
mp.setLayout(new GridBagLayout());

WSpacing leftBottomCornerPanel = new WSpacing(null,WFilePanel.CONTROL_3DFGND,null,null);
int overrideWidth           = trackHeadWin.getPreferredSize().width;
int overrideHeight          = hrzScrollBar.getPreferredSize().height;
Dimension prefSizeOverride  = new Dimension(overrideWidth,overrideHeight);
leftBottomCornerPanel.setMinimumSize(prefSizeOverride);
leftBottomCornerPanel.setPreferredSize(prefSizeOverride);

GridBagConstraints c = new GridBagConstraints();
c.fill = GridBagConstraints.BOTH;
c.insets = new Insets(0,0,0,0);
// Time head window
c.gridy = 0; c.gridheight = 1; c.weighty = 0f;
c.gridx = 0; c.gridwidth = 1;  c.weightx = 1f;
mp.add(timeHeadWin,c);

// Track head window
c.gridy = 1; c.gridheight = 1; c.weighty = 1f;
c.gridx = 0; c.gridwidth = 1;  c.weightx = 1f;
mp.add(trackHeadWin,c);

// Bottom left corner
c.gridy = 2; c.gridheight = 1; c.weighty = 0f;
c.gridx = 0; c.gridwidth = 1;  c.weightx = 1f;
mp.add(leftBottomCornerPanel,c);

return(mp);
}

/**
*** Builds the right panel of the split view
**/
private JComponent buildRightPane()
{
JPanel                  mp                  = new JPanel();
mp.setLayout(new GridBagLayout());
WSpacing                rightTopCornerPanel = new WSpacing(CONTROL_3DFGND,CONTROL_3DFGND,CONTROL_3DFGND,null);
WSpacing                rightBottomCornerPanel = new WSpacing(null,null,null,null);
GridBagConstraints      c                       = new GridBagConstraints();

c.fill = GridBagConstraints.BOTH;
c.insets = new Insets(0,0,0,0);
// Time view window
c.gridy = 0; c.gridheight = 1; c.weighty = 0f;
c.gridx = 0; c.gridwidth = 1;  c.weightx = 1f;
mp.add(timeViewWin,c);

// Right top corner
c.gridx = 1; c.gridwidth = 1;  c.weightx = 0f;
mp.add(rightTopCornerPanel,c);

// Track view window
c.gridy = 1; c.gridheight = 1; c.weighty = 1f;
c.gridx = 0; c.gridwidth = 1;  c.weightx = 1f;
mp.add(trackViewWin,c);

// Vertical scroll bar
c.gridx = 1; c.gridwidth = 1;  c.weightx = 0f;
mp.add(vrtScrollBar,c);

// Horizontal scroll bar
c.gridy = 2; c.gridheight = 1; c.weighty = 0f;
c.gridx = 0; c.gridwidth = 1;  c.weightx = 1f;
mp.add(hrzScrollBar,c);

// Right bottom corner
c.gridx = 1; c.gridwidth = 1;  c.weightx = 0f;
mp.add(rightBottomCornerPanel,c);

return(mp);
}

/**
*** Builds the main UI components
**/
private void buildUI()
{
    /* Generate sub-window objects */
    setLayout(new BorderLayout());
    timeHeadWin     = new WTimeHead(this);
    trackHeadWin    = new WTrackHead(this);
    timeViewWin     = new WTimeView(this);
    trackViewWin    = new WTrackView(this);

    /* Generate horizontal scrollbar */
    hrzScrollBar = new JScrollBar(JScrollBar.HORIZONTAL,0,10,0,100);
    hrzScrollBar.addAdjustmentListener(this);
    
    /* Generate vertical scrollbar */
    vrtScrollBar = new JScrollBar(JScrollBar.VERTICAL,0,10,0,100);
    vrtScrollBar.addAdjustmentListener(this);
    
    // buildLeftPane reads the sizes of trackHeadWin and hrzScrollBar, and buildRightPane adds both
    // scrollbars, so the sub-windows and scrollbars must exist before this line runs.
    JSplitPane mainWinPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,buildLeftPane(),buildRightPane());
    mainWinPane.setDividerSize(5);

    add(mainWinPane,BorderLayout.CENTER);    
}

/**
*** Adjusts the vertical scrollbar.
**/
private void adjustVScroll()
{
    // The virtual height is never less than the window height, so the largest start value (virtual
    // minus window) is never negative. With yLayoutHeight 30 and a window 200 high, the range
    // becomes 0..200 with extent 200 and the value is forced to 0. With a window 20 high the value
    // is capped at 10.
    int trackWindowHeight   = trackViewWin.getSize().height;
    int virtualHeight       = yLayoutHeight;
    
    if (virtualHeight < trackWindowHeight) {
        virtualHeight = trackWindowHeight; // NO SCROLLING
    }
    
    int tmp = vrtScrollBar.getValue();
    if (tmp > (virtualHeight - trackWindowHeight)) {
        tmp = virtualHeight - trackWindowHeight;
    }

    // If the clamped value differs, the scrollbar fires an adjustment event, and
    // adjustmentValueChanged carries it into yPaintOffset.
    vrtScrollBar.setValues(tmp,trackWindowHeight,0,virtualHeight);
}

/**
*** Adjust the horizontal scrollbar.
**/
private void adjustHScroll()
{
    BoundedRangeModel timeRange = getStartTimeRange(xTimePerPixel);
    // This is the largest start time that still keeps the whole visible span inside the range. It
    // is never negative because getStartTimeRange keeps the maximum at or above the extent.
    int mx = timeRange.getMaximum() - timeRange.getExtent();

    int tmp = xStartTime;
    if (tmp < 0)    { tmp = 0; }
    if (tmp > mx)   { tmp = mx; }

    // xStartTime is not written here. A clamped value reaches it through the adjustment event that
    // setValues fires.
    hrzScrollBar.setValues(tmp,timeRange.getExtent(),0,timeRange.getMaximum());
}

/**
*** Milliseconds per frame for the current time display mode
**/
private float getFractionScale()
{
    // Returns milliseconds per display unit. The 1/100 s mode gives 10, 24 FPS about 41.67, 25 FPS
    // 40, and 30 FPS about 33.33 (100/3 is the same as 1000/30).
    float rv = 10f;
    
    if (timeDisplayMode == TIMEDISPLAY_24FPS) {
        rv = (1000f / 24f);
    }
    else if (timeDisplayMode == TIMEDISPLAY_25FPS) {
        rv = (1000f / 25f);
    }
    else if (timeDisplayMode == TIMEDISPLAY_30FPS) {
        rv = (100f / 3f);
    }
    
    return(rv);
}

/**
*** Validates track layout
**/
private void validateTrackLayout()
{
    /* TEST */
    yLayoutHeight = 15 + 15;
}

/**
 * super.validateTree lays out the children first, so trackViewWin has its current size when both
 * scrollbar ranges are recomputed.
 */
protected void validateTree()
{
    super.validateTree();
    
    validateTrackLayout();
    adjustVScroll();
    adjustHScroll();
}

public WFilePanel(WIDNRootPane rootPane)
{
    this.rootPane = rootPane;
    buildUI();
    xStartTime              = 0;
    xTimePerPixel           = 1;
    timeDisplayMode         = 0;
    // Keep this after the timeDisplayMode assignment, because cvtTimeToFrame reads only this
    // cached value.
    cachedFractionScale     = getFractionScale();
}

/**
*** Get start time range for scrollbar for the specified time scale
*** @param timePerPixel Time value per pixel (ms per pixel)
*** @return BoundedRangeModel
**/
public BoundedRangeModel getStartTimeRange(int timePerPixel)
{
    BoundedRangeModel rv = new DefaultBoundedRangeModel();
    
    int maxProgTime                 = 5000; // for test only
    // This is the window width times ms per pixel, as an int product. Before layout the width is
    // 0, so the extent is 0 and the maximum is 5000.
    int windowViewSpanMS            = trackViewWin.getSize().width * timePerPixel;
    // The content span gets a trailing margin of one fifth of the window span. At 800 pixels and 1
    // ms per pixel that gives 5000 + 160 = 5160, so start times run from 0 to 4360.
    int virtualSpanMS               = maxProgTime + ((windowViewSpanMS / 5));
    
    if (virtualSpanMS < windowViewSpanMS) { virtualSpanMS = windowViewSpanMS; }

    rv = new DefaultBoundedRangeModel(0,windowViewSpanMS,0,virtualSpanMS);
    return rv;
}

public int getTimePerPixel() { return(xTimePerPixel); }
public int getTimeDisplayMode() { return(timeDisplayMode); }

/**
*** Convert pixel coordinate to start OS-time value
*** @param pxlLoc Pixel-coordinate
*** @return OS-time value (ms)
**/
public int cvtPixelToStartTime(int pxlLoc)
{
return(xStartTime + (pxlLoc * xTimePerPixel));
}

/**
*** Convert pixel coordinate to end OS-time value
*** @param pxlLoc Pixel-coordinate
*** @return OS-time value (ms)
**/
public int cvtPixelToEndTime(int pxlLoc)
{
// Pixel p covers start + p*tpp through start + (p+1)*tpp - 1. At start 1000 and 4 ms per pixel,
// pixel 2 covers 1008..1011.
return(xStartTime + ((pxlLoc + 1) * xTimePerPixel) - 1);
}

/**
*** Convert OS-time value to pixel-coordinate value
*** @param time OS-Time (ms)
*** @return Rounded pixel-coordinate value
**/
public int cvtTimeToPixel(int time)
{
// xTimePerPixel must be nonzero. Integer division truncates toward zero, so 1011 maps to 2, and
// 998 (start 1000, 4 ms per pixel) maps to 0, not -1.
return((time - xStartTime) / xTimePerPixel);
}

/**
*** Convert OS time ms value to frame number based on current frame rate
*** @param ms OS time (ms)
*** @return Frame-value
**/
public int cvtTimeToFrame(int ms)
{
float fs = cachedFractionScale;
// Only the position within the current second counts, so the result is the frame number inside
// that second. A negative ms gives a negative remainder.
int subfrac = (ms % 1000);
int rounded = (int)(subfrac / fs);
int rounded2 = (int)((subfrac + 1) / fs);

// A second try with subfrac + 1 repairs float truncation at a frame start. At 30 FPS, 33 ms first
// gives frame 0, but 1 * 33.33 truncates to 33, so it counts as frame 1.
if  (((int)(rounded * fs) != subfrac)
    && ((int)(rounded2 * fs) == subfrac)) {
rounded = rounded2;
}

return (rounded);
}

public void adjustmentValueChanged(AdjustmentEvent evt)
{
if (!scrollbarAdjustmentEnabled) {
// Ignore event
return;
}

// The horizontal bar drives the two time-axis views and the vertical bar drives the two track
// views.
Adjustable sb   = evt.getAdjustable();
int        val  = evt.getValue();

if (sb == hrzScrollBar) {
// setValues in adjustHScroll and adjustVScroll also fires events when only the range or extent
// changes. These checks skip the repaint when the value is unchanged.
if (val == xStartTime) {
    return; // No change
}
xStartTime = evt.getValue();
trackViewWin.repaint();
timeViewWin.repaint();
}
else if (sb == vrtScrollBar) {
if (val == yPaintOffset) {
    return; // No change
}
yPaintOffset = val;
trackHeadWin.repaint();
trackViewWin.repaint();
}

}

public static final Color CONTROL_BGND = new Color(0xCCCCCC);
public static final Color CONTROL_3DFGND = new Color(0xFFFFFF);
public static final Color CONTROL_3DBGND = new Color(0xA0A0A0);
}
