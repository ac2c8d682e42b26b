package jalmera.parsec.idn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;

/**
 * Filler component for the grid corners: it draws a FormatBorder with the given edge colours and
 * fills the area inside the border with the control background colour.
 */
class WSpacing extends JComponent {
    public WSpacing(Color top,Color left,Color bottom,Color right) {
        super();
        FormatBorder border = new FormatBorder(top,left,bottom,right);
        setBorder(border);
    }
    /* Make the panel opaque => the panel paints off all area inside the borders */
    public boolean isOpaque() {
        return(true);
    }
    public void paintComponent(Graphics gfx) {
        // ClipRectangle intersects the inner area with the graphics clip and holds the result in
        // static fields read right after, so only the visible inner part is filled.
        Dimension size      = getSize();
        Insets insets       = getInsets();
        
        /* Set clipping area */
        if (!ClipRectangle.initialize(
            insets.left,                insets.top,
            size.width - insets.left - insets.right,
            size.height - insets.top - insets.bottom,
            gfx.getClipBounds())) {
            return; // Clipping area has ZERO size
        }
        
        gfx.setColor(WFilePanel.CONTROL_BGND);
        gfx.fillRect(
            ClipRectangle.x,            ClipRectangle.y,
            ClipRectangle.width,        ClipRectangle.height);
    
    }
}
