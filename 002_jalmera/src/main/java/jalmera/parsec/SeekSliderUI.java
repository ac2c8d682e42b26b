/*
 * Restyles a Swing slider with a narrow rounded track centred in its track area, a round 12 by 12
 * thumb, and an orange fill over the track from its minimum end to the thumb. A press outside the
 * thumb becomes a press on the thumb's centre followed by a drag to the pressed point, so the
 * thumb jumps there and stays grabbed until release. Losing focus during a drag sends a release
 * through the shared trackListener so the slider does not stay adjusting.
 */
package jalmera.parsec;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSliderUI;

@SuppressWarnings("serial")
public class SeekSliderUI extends BasicSliderUI
{
	public class SeekFocusListener extends BasicSliderUI.FocusHandler
	{
		@Override
		public void focusLost (FocusEvent evt)
		{
			if (slider.getValueIsAdjusting ())
			{
				// Position and time are zero because only the release itself matters: it lets the
				// base listener end the drag and clear the adjusting state.
				MouseEvent releaseEvent = new MouseEvent (evt.getComponent (), MouseEvent.MOUSE_RELEASED, 0L, 0, 0, 0, 0, false);
				trackListener.mouseReleased (releaseEvent);
			}
			
			super.focusLost (evt);
		}
	};
	
	public class SeekTrackListener extends BasicSliderUI.TrackListener
	{
		@Override
		public void mousePressed (MouseEvent evt)
		{
			if (! slider.isEnabled ())
				return;
			
			currentMouseX = evt.getX ();
			currentMouseY = evt.getY ();
			
			// Geometry is recomputed first so the hit test uses the thumb's current position.
			calculateGeometry ();
			if (thumbRect.contains (currentMouseX, currentMouseY))
			{
				slider.setValueIsAdjusting (true);
				super.mousePressed (evt);
			}
			else
			{
				if (slider.isRequestFocusEnabled ())
					slider.requestFocus ();
				
				if (! SwingUtilities.isLeftMouseButton (evt))
					return;
				
				// pretend we clicked the middle of the thumb
				long when       = evt.getWhen ();
				int  mask       = 0;
				int  button     = evt.getButton ();
				// The base listener starts a thumb drag only for a press inside thumbRect, so the
				// press is placed at the thumb's centre with no modifiers.
				int  x          = thumbRect.x + thumbRect.width / 2;
				int  y          = thumbRect.y + thumbRect.height / 2;
				int  clickCount = evt.getClickCount ();
				super.mousePressed (new MouseEvent
				(
					evt.getComponent (),
					MouseEvent.MOUSE_PRESSED,
					when,
					mask,
					x,
					y,
					clickCount,
					false,
					button
				));
				
				// then teleport to wherever the user clicked
				x = evt.getX ();
				y = evt.getY ();
				// The base drag keeps the pointer's offset from the grab point, so the thumb's
				// centre lands on the click.
				super.mouseDragged (new MouseEvent
				(
					evt.getComponent (),
					MouseEvent.MOUSE_DRAGGED,
					when,
					mask,
					x,
					y,
					0,
					false,
					button
				));
			}
		}
	};
	
	private final RoundRectangle2D.Float trackShape = new RoundRectangle2D.Float ();
	
	// Width of the track / Height of the track if horizontal
	private static final int TRACK_HEIGHT = 6;
	private static final int TRACK_WIDTH  = 6;
	private static final int TRACK_ARC    = 4;
	
	static private final Dimension THUMB_SIZE = new Dimension (12, 12);
	
	@Override
	protected void calculateTrackRect ()
	{
		super.calculateTrackRect ();
		
		// Example: a horizontal track area 20 high becomes 6 high, with its y moved down by 7.
		if (isHorizontal ())
		{
			// center within the track area
			trackRect.y += (trackRect.height - TRACK_HEIGHT) / 2;
			trackRect.height = TRACK_HEIGHT;
		}
		else
		{
			// center within the track area
			trackRect.x += (trackRect.width - TRACK_WIDTH) / 2;
			trackRect.width = TRACK_WIDTH;
		}
		
		// trackShape is rebuilt whenever the rectangle changes, so paintTrack can fill it
		// directly.
		trackShape.setRoundRect
		(
			trackRect.x,
			trackRect.y,
			trackRect.width,
			trackRect.height,
			TRACK_ARC,
			TRACK_ARC
		);
	}
	
	@Override
	protected void calculateThumbLocation ()
	{
		super.calculateThumbLocation ();
		
		// Re-centres the thumb across the narrowed track; with a 6-pixel track at y 7 and a
		// 12-pixel thumb, thumbRect.y becomes 4.
		if (isHorizontal ())
			thumbRect.y = trackRect.y + (trackRect.height - thumbRect.height) / 2;
		else
			thumbRect.x = trackRect.x + (trackRect.width - thumbRect.width) / 2;
	}
	
	@Override
	protected Dimension getThumbSize ()
	{ return (THUMB_SIZE); }
	
	/**
	 * BasicSliderUI installs the listeners these factories return, so the inner classes replace
	 * the default handlers.
	 */
	@Override
	protected FocusListener createFocusListener (JSlider slider)
	{ return (new SeekFocusListener ()); }
	
	@Override
	protected BasicSliderUI.TrackListener createTrackListener (JSlider slider)
	{ return (new SeekTrackListener ()); }
	
	public SeekSliderUI (JSlider slider) 
	{ super (slider); }
	
	private boolean isHorizontal ()
	{ return (slider.getOrientation () == SwingConstants.HORIZONTAL); }
	
	@Override
	public void paint (Graphics g, JComponent c)
	{
		// enable anti-aliasing
		((Graphics2D)g).setRenderingHint (
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		
		// Hints are set before super.paint so the rounded track and oval thumb drawn inside it are
		// smoothed.
		super.paint (g, c);
	}
	
	@Override
	public void paintTrack (Graphics graphics)
	{
		Graphics2D g2d = (Graphics2D) graphics;
		
		// store original shape
		Shape clip = g2d.getClip ();
		
		boolean horizontal  = isHorizontal ();
		boolean inverted    = slider.getInverted ();
		
		// paint the track
		g2d.setColor (new Color (170, 170, 170));
		g2d.fill (trackShape);
		
		// paint the shadow
		g2d.setColor (new Color (200, 200, 200));
		// Filling the shape shifted down one pixel inside this clip leaves only its top pixel row
		// in the darker colour.
		g2d.setClip (trackShape);
		trackShape.y += 1;
		g2d.fill (trackShape);
		// trackShape is put back because the selection fill below and later paints reuse it.
		trackShape.y = trackRect.y;
		
		// restore original clip
		g2d.setClip (clip);
		
		// paint selection above track
		if (horizontal)
		{
			// Flipping for left-to-right makes the non-inverted case fill left of the thumb
			// centre, which is the minimum end.
			if (slider.getComponentOrientation ().isLeftToRight ())
				inverted = !inverted;
			
			int thumbPos = thumbRect.x + thumbRect.width / 2;
			
			if (inverted)
				g2d.clipRect (0, 0, thumbPos,
					slider.getHeight ());
			else
				g2d.clipRect (thumbPos, 0, slider.getWidth () - thumbPos,
					slider.getHeight ());
		}
		else 
		{
			int thumbPos = thumbRect.y + thumbRect.height / 2;
			
			if (inverted)
				g2d.clipRect (0, 0, slider.getHeight (),
					thumbPos);
			else
				g2d.clipRect (0, thumbPos, slider.getWidth (),
					slider.getHeight () - thumbPos);
		}
		
		g2d.setColor (Color.ORANGE);
		g2d.fill (trackShape);
		
		// restore original clip
		g2d.setClip (clip);
	}
	
	@Override
	public void paintThumb (Graphics g)
	{
		g.setColor (new Color (246, 146, 36));
		g.fillOval (thumbRect.x, thumbRect.y, thumbRect.width, thumbRect.height);
	}
	
	@Override
	public void paintFocus (Graphics g)
	{
		// override paintFocus to avoid drawing of rectangle
	}
}
