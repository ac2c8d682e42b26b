package jalmera.parsec;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JLabel;

@SuppressWarnings("serial")
public class WAlertLabel extends JLabel
{
	// Fully transparent color; hides the icon while no alert is shown.
	private static Color IDLE_COLOR = new Color (0, 0, 0, 0);
	
	static class AlertIcon implements Icon
	{
		@Override
		public int getIconHeight ()
		{ return (11); }
		
		@Override
		public int getIconWidth ()
		{ return (9); }
		
		@Override
		public void paintIcon (Component c, Graphics g, int x, int y)
		{
			Color my = c.getForeground ();
			// The transparent foreground doubles as the "no alert" flag, so the icon keeps its
			// size for layout but draws nothing.
			if (my.equals (IDLE_COLOR))
				return;
			
			g.setColor (my);
			
			// Filled triangle within the 9x11 icon: the base runs along y+10 from x to x+8, and
			// the apex is at x+4, y.
			int[] xPoints = new int[] {x, x + 8, x + 4};
			int[] yPoints = new int[] {y + 10, y + 10, y};
			
			g.fillPolygon (xPoints, yPoints, 3);
		}
	};
	
	public static final int MODE_ICON          = 0x00;
	public static final int MODE_ICON_AND_TEXT = 0x01;
	
	private int displayMode;
	
	/**
	 * Any mode other than MODE_ICON_AND_TEXT behaves like MODE_ICON.
	 */
	public WAlertLabel (int mode)
	{
		super (new AlertIcon (), LEFT);
		displayMode = mode;
		
		setForeground (IDLE_COLOR);
	}
	
	/**
	 * <p>
	 * Switches the exclamation label to active or inactive mode depending on
	 * the parameter value.
	 * </p>
	 * <p>
	 * Only in display mode {@code MODE_ICON_AND_TEXT}, this method will set/reset the text shown.
	 * The method has no effect on the {@code tooltipText} property. 
	 * </p>
	 * 
	 * @param text
	 */
	public void setAlert (String text)
	{
		// Only null clears the alert; an empty string still turns the icon red.
		if (text != null)
		{
			setForeground (Color.RED);
			
			if (displayMode == MODE_ICON_AND_TEXT)
				setText (text);
		}
		else
		{
			setForeground (IDLE_COLOR);
			
			if (displayMode == MODE_ICON_AND_TEXT)
				setText ("");
		}
	}
	
	@Override
	public Dimension getMinimumSize ()
	{
		Dimension dim;
		
		if (displayMode == MODE_ICON_AND_TEXT)
		{
			Insets  insets = getInsets ((Insets) null);
			FontMetrics fm = getFontMetrics (getFont ());
			
			// reserve room for a fixed number of characters
			int width = insets.left + fm.stringWidth ("XXXXXXXXXXXX") + insets.right;
			int height = insets.top + fm.getHeight () + insets.bottom;
			
			dim = new Dimension (width, height);
		}
		else
			dim = super.getMinimumSize ();
		
		return (dim);
	}
	
	@Override
	public Dimension getPreferredSize ()
	{
		Dimension dim;

		if (displayMode == MODE_ICON_AND_TEXT)
			dim = getMinimumSize ();
		else
			dim = super.getPreferredSize ();
		
		return (dim);
	}
}
