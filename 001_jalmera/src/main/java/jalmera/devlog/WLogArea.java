package jalmera.devlog;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The device log view: one row of text per LogLine. It has no mouse or key handling of its own,
 * so right-clicks reach the scroll pane's popup and Enter reaches the frame. While the view shows
 * the last line, appended lines scroll into view. A dump is plain UTF-8 text, one line per
 * LogLine, and load reads it back.
 */
public class WLogArea extends JComponent implements Scrollable
{
	public class LogLine
	{
		private int lineClass;
		private String text;

		public LogLine(int lineClass, String text)
		{
			this.lineClass = lineClass;
			this.text = text;
		}
	}

	private ArrayList<LogLine> lines = new ArrayList<LogLine>();
	private int textWidth = 0;

	public WLogArea()
	{
		setOpaque(true);
	}

	public void appendLines(List<LogLine> newLines)
	{
		if(newLines.isEmpty())
		{
			return;
		}
		Rectangle visible = getVisibleRect();
		boolean atEnd = visible.y + visible.height >= getHeight();

		FontMetrics fm = getFontMetrics(getFont());
		for(LogLine line : newLines)
		{
			lines.add(line);
			textWidth = Math.max(textWidth, fm.stringWidth(line.text));
		}
		revalidate();
		repaint();

		if(atEnd)
		{
			// After the layout has grown the view
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					scrollRectToVisible(new Rectangle(0, getHeight() - 1, 1, 1));
				}
			});
		}
	}

	public void load(InputStream is) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		ArrayList<LogLine> newLines = new ArrayList<LogLine>();
		String text;
		while((text = reader.readLine()) != null)
		{
			newLines.add(new LogLine(0, text));
		}
		appendLines(newLines);
	}

	public void dump(OutputStream os) throws IOException
	{
		Writer writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
		for(LogLine line : lines)
		{
			writer.write(line.text);
			writer.write('\n');
		}
		writer.flush();
	}

	@Override
	public Dimension getPreferredSize()
	{
		Insets insets = getInsets();
		int lineHeight = getFontMetrics(getFont()).getHeight();
		return new Dimension(textWidth + insets.left + insets.right,
			lines.size() * lineHeight + insets.top + insets.bottom);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Rectangle clip = g.getClipBounds();
		g.setColor(getBackground());
		g.fillRect(clip.x, clip.y, clip.width, clip.height);

		// Only the rows inside the clip are drawn, so a long log paints as fast as a short one.
		Insets insets = getInsets();
		g.setColor(getForeground());
		g.setFont(getFont());
		FontMetrics fm = g.getFontMetrics();
		int lineHeight = fm.getHeight();
		int first = Math.max(0, (clip.y - insets.top) / lineHeight);
		int last = Math.min(lines.size() - 1, (clip.y + clip.height - insets.top) / lineHeight);
		for(int i=first; i<=last; i++)
		{
			g.drawString(lines.get(i).text, insets.left, insets.top + i * lineHeight + fm.getAscent());
		}
	}

	public Dimension getPreferredScrollableViewportSize()
	{
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		FontMetrics fm = getFontMetrics(getFont());
		return (orientation == SwingConstants.VERTICAL) ? fm.getHeight() : fm.charWidth('m');
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		return (orientation == SwingConstants.VERTICAL) ? visibleRect.height : visibleRect.width;
	}

	// Stretched to the viewport while smaller, so the background fills it.

	public boolean getScrollableTracksViewportWidth()
	{
		return getParent() instanceof JViewport && getParent().getWidth() > getPreferredSize().width;
	}

	public boolean getScrollableTracksViewportHeight()
	{
		return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
	}
}
