package jalmera.parsec.pplx;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Label display for alert messages. Provides a symbol and color effects.
 */
public class WAlertLabel extends JLabel {

	/**
	 * Attention symbol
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
		public void paintIcon(Component arg0, Graphics arg1, int arg2, int arg3) {
			// Use current fg color
			Color c = arg0.getForeground();
			// In the idle state the icon is hidden by skipping painting entirely. Any other
			// foreground colour draws it.
			if (c.equals(IDLE_COLOR))
				return;
			arg1.setColor(c);
			// Draw attention symbol
			int px[]={arg2, arg2+8, arg2+4};
			int py[]={arg3+10, arg3+10, arg3};
			arg1.fillPolygon(px, py, 3);
		}
	}

	/** Color of idle state, transparent */
	private static Color IDLE_COLOR = new Color(0, 0, 0, 0);

	/** Only icon */
	public static final int MODE_ICON = 0;

	/** Icon and text */
	public static final int MODE_ICON_AND_TEXT = 1;

	private int displayMode;

	/**
	 * A transparent foreground keeps idle text and icon invisible while they still take layout
	 * space.
	 */
	public WAlertLabel(int md) {
		super(new AlertIcon(), SwingConstants.LEFT);
		// Use given display mode
		displayMode = md;
		// Per default, text color is transparent.
		// The icon then can still be drawn.
		setForeground(IDLE_COLOR);
	}

	/**
	 * Change alert state
	 *
	 * @param msg Message or null (clear)
	 */
	public void setAlert(String msg) {

		if (msg != null) {
			setForeground(Color.RED);
			if (displayMode == MODE_ICON_AND_TEXT)
				setText(msg);
		} else {
			setForeground(IDLE_COLOR);
			if (displayMode == MODE_ICON_AND_TEXT)
				setText("");
		}
	}

	public Dimension getMinimumSize() {
		if (displayMode == MODE_ICON_AND_TEXT) {
			Insets ins = getInsets(null);
			FontMetrics fm = getFontMetrics(getFont());
			// The width fits twelve "X" characters, so changing the alert text does not resize the
			// label.
			int nh = ins.left + fm.stringWidth("XXXXXXXXXXXX") + ins.right;
			int nv = ins.top + fm.getHeight() + ins.bottom ;
			return new Dimension(nh, nv);
		}
		return super.getMinimumSize();
	}

	public Dimension getPreferredSize() {
		// In text mode the preferred size equals the minimum, keeping the width fixed.
		if (displayMode == MODE_ICON_AND_TEXT)
			return getMinimumSize();
		return super.getPreferredSize();
	}
}
