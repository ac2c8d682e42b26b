package jalmera.parsec;

import jalmera.io.idn.IDNStreamConstants;
import jalmera.parsec.setup.WSetupPanel;

import java.awt.Color;
import java.awt.Component;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.net.URL;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Static helpers shared across the Parsec panes.
 */
public final class ParsecTools
{
	private static final int[] SERVICE_TYPES =
	{
		IDNStreamConstants.IDNVAL_STYPE_VOID, IDNStreamConstants.IDNVAL_STYPE_UART,
		IDNStreamConstants.IDNVAL_STYPE_DMX512, IDNStreamConstants.IDNVAL_STYPE_MIDI,
		IDNStreamConstants.IDNVAL_STYPE_LAPRO, IDNStreamConstants.IDNVAL_STYPE_AUDIO
	};
	private static final String[] SERVICE_TYPE_TEXTS = { "void", "UART", "DMX512", "MIDI", "lapro", "audio" };

	private ParsecTools ()
	{
	}

	/**
	 * Shows a modal error dialog owned by the window of parent (which may be null). A ParsecException
	 * adds its hints and details; any other throwable adds its stack trace.
	 */
	public static void showExceptionDialog (Component parent, String title, Throwable t)
	{
		String message = (t.getMessage () != null ? t.getMessage () : t.getClass ().getName ());
		String details;
		if (t instanceof ParsecException)
		{
			ParsecException pe = (ParsecException) t;
			if (pe.getHints () != null)
				message = message + "\n\n" + pe.getHints ();
			details = pe.getDetails ();
		}
		else
			details = getTraceDetails (t);

		Object content = message;
		if (details != null && !details.isEmpty ())
		{
			JTextArea detailsArea = new JTextArea (details, 12, 60);
			detailsArea.setEditable (false);
			content = new Object[] { message, new JScrollPane (detailsArea) };
		}
		JOptionPane.showMessageDialog (parent, content, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * @return the stack trace text of t, causes included, or "" for null
	 */
	public static String getTraceDetails (Throwable t)
	{
		if (t == null)
			return ("");
		StringWriter sw = new StringWriter ();
		t.printStackTrace (new PrintWriter (sw));
		return (sw.toString ());
	}

	/**
	 * @return the trimmed text, or null when s is null or blank
	 */
	public static String trimString (String s)
	{
		return (s == null || s.isBlank () ? null : s.trim ());
	}

	/**
	 * @return the stripped text, or null when s is null or blank
	 */
	public static String stripString (String s)
	{
		return (s == null || s.isBlank () ? null : s.strip ());
	}

	public static boolean compareString (String a, String b)
	{ return (a == null ? b == null : a.equals (b)); }

	/**
	 * Joins two setup parameter strings with exactly one ';' between them.
	 * 
	 * @return the joined parameters, or null when both are empty
	 */
	public static String concatSetupParam (String a, String b)
	{
		if (a == null || a.isEmpty ())
			return (b == null || b.isEmpty () ? null : b);
		if (b == null || b.isEmpty ())
			return (a);
		return (a.endsWith (";") ? a + b : a + ";" + b);
	}

	/**
	 * @return the style name of an IDN service type (flag bits above 0xff ignored), or "" if unknown
	 */
	public static String getServiceTypeText (int type)
	{
		for (int i = 0; i < SERVICE_TYPES.length; i++)
			if (SERVICE_TYPES[i] == (type & 0xff))
				return (SERVICE_TYPE_TEXTS[i]);
		return ("");
	}

	/**
	 * @return the IDN service type of a style name, or -1 if unknown
	 */
	public static int getServiceTypeInt (String style)
	{
		for (int i = 0; i < SERVICE_TYPES.length; i++)
			if (SERVICE_TYPE_TEXTS[i].equals (style))
				return (SERVICE_TYPES[i]);
		return (-1);
	}

	public static String durationToString (long millis)
	{ return (new ViewFormatter ().durationToString (millis)); }

	public static long addDuration (long a, long b)
	{ return (new ViewFormatter ().addDuration (a, b)); }

	/**
	 * @return the icon of a classpath resource, or null when it is absent
	 */
	public static ImageIcon getImageIcon (String resource)
	{
		URL url = ParsecTools.class.getResource (resource);
		return (url == null ? null : new ImageIcon (url));
	}

	public static Color brighter (Color color, double factor)
	{ return (WSetupPanel.brighter (color, factor)); }

	public static Color darker (Color color, double factor)
	{ return (WSetupPanel.darker (color, factor)); }

	/**
	 * @return a new array with item appended; array may be null
	 */
	public static <T> T[] arrayAdd (Class<T> type, T[] array, T item)
	{
		int length = (array == null ? 0 : array.length);
		@SuppressWarnings("unchecked")
		T[] result = (T[]) Array.newInstance (type, length + 1);
		if (array != null)
			System.arraycopy (array, 0, result, 0, length);
		result[length] = item;
		return (result);
	}

	/**
	 * Removes the first element that is item itself (identity, not equals).
	 * 
	 * @return array when item is absent, null when the result is empty, else a new array
	 */
	public static <T> T[] arrayRemove (T[] array, T item)
	{
		if (array == null)
			return (null);
		for (int i = 0; i < array.length; i++)
		{
			if (array[i] == item)
			{
				if (array.length == 1)
					return (null);
				T[] result = Arrays.copyOf (array, array.length - 1);
				System.arraycopy (array, i + 1, result, i, array.length - i - 1);
				return (result);
			}
		}
		return (array);
	}

	/**
	 * @return the array without its first element, or null when that leaves it empty
	 */
	public static <T> T[] arrayRemoveFirst (T[] array)
	{
		if (array == null || array.length <= 1)
			return (null);
		return (Arrays.copyOfRange (array, 1, array.length));
	}
}
