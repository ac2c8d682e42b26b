/*
 * Shows a small triangle that turns red on showAlert and becomes invisible again when a 200 ms
 * single-shot timer fires. In MODE_ICON_AND_TEXT the alert text appears next to the icon and is
 * cleared together with the color. In that mode the size is fixed to fit twelve characters, so the
 * layout does not jump when text comes and goes. The nested icon draws nothing while the label's
 * foreground equals the transparent idle color, so switching colors alone shows or hides it.
 */
package jalmera.parsec.remote;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.Timer;

//-------------------------------------------------------------------------
/*
 *	Just a simple caution symbol that goes away after a timeout.
 */
public class WAlertLabel extends JLabel {

	public static final int MODE_ICON			= 0;
	public static final int MODE_ICON_AND_TEXT	= 1;

	public WAlertLabel() {
		// default
		this(MODE_ICON);
	}

	public WAlertLabel(final int displayMode) {
		super(new AlertIcon(), JLabel.LEFT);
		this.displayMode = displayMode;
		// showAlert restarts this timer, so a stream of alerts keeps the label red until 200 ms
		// after the last one.
		timer = new Timer(200, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Going back to the transparent idle color is what hides the icon, because
				// AlertIcon returns early for that color.
				setForeground(IDLE_COLOR);
				if (displayMode==MODE_ICON_AND_TEXT) {
					setText("");
				}
			}
		});
		timer.setRepeats(false);
		setForeground(IDLE_COLOR);
	}

	public void showAlert(String text) {
		setForeground(Color.RED);
		if (displayMode==MODE_ICON_AND_TEXT) {
			setText(text);
		}
		timer.restart();
	}

	@Override
	public Dimension getMinimumSize() {
		if (displayMode==MODE_ICON_AND_TEXT) {
			Insets insets = getInsets(null);
			FontMetrics fm = getFontMetrics(getFont());
			// Width fits twelve X characters plus the insets, so short alert text shows without
			// the label resizing.
			int width  = insets.left + fm.stringWidth("XXXXXXXXXXXX") + insets.right;
			int height = insets.top  + fm.getHeight()                 + insets.bottom;
			return new Dimension(width, height);
		} else {
			return super.getMinimumSize();
		}
	}

	@Override
	public Dimension getPreferredSize() {
		if (displayMode==MODE_ICON_AND_TEXT) {
			return getMinimumSize();
		} else {
			return super.getPreferredSize();
		}
	}

	//----------------------------------------
	private Timer timer;
	private int displayMode;

	/**
	 * Fully transparent black, matched with equals in AlertIcon rather than by alpha.
	 */
	private static Color IDLE_COLOR = new Color(0,0,0,0);

	//======================================================================
	/*
	 *	AlertIcon
	 */
	static class AlertIcon implements Icon {
		@Override
		public int getIconHeight() {
			return 11;
		}

		@Override
		public int getIconWidth() {
			return 9;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int xOffset, int yOffset) {
			Color color = c.getForeground();
			if (color.equals(WAlertLabel.IDLE_COLOR)) {
				return;
			}

			g.setColor(color);
			// Filled triangle inside the 9 by 11 icon box, with its base on the bottom row and its
			// apex at the top center.
			g.fillPolygon(
				new int[]{xOffset, xOffset+8, xOffset+4}, 
				new int[]{yOffset+10, yOffset+10, yOffset}, 
				3);
		}
	}
}
