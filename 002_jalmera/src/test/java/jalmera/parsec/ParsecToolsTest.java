/*
 * Pins down by example the static string, setup-string, array and service-type helpers, including
 * how each treats null, blank and empty input.
 */
package jalmera.parsec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ParsecToolsTest
{
	@Test
	void stringHelpersGiveNullForBlankAndJoinSetupOnce ()
	{
		assertNull (ParsecTools.trimString (null));
		assertNull (ParsecTools.trimString ("  \t"));
		assertEquals ("a b", ParsecTools.trimString (" a b "));
		// U+2003 lies above U+0020, so stripString has to treat it as whitespace.
		assertNull (ParsecTools.stripString ("\u2003"));
		assertEquals ("x", ParsecTools.stripString ("\u2003x "));

		// A null or empty part gives the other part, and null when both are.
		assertNull (ParsecTools.concatSetupParam (null, ""));
		assertEquals ("a:\"1\";", ParsecTools.concatSetupParam ("a:\"1\";", null));
		assertEquals ("b:\"2\";", ParsecTools.concatSetupParam ("", "b:\"2\";"));
		assertEquals ("a:\"1\";b:\"2\";", ParsecTools.concatSetupParam ("a:\"1\";", "b:\"2\";"));
		// The parts are joined as given: no ';' is added between them.
		assertEquals ("a:\"1\";b:\"2\"", ParsecTools.concatSetupParam ("a:\"1\"", "b:\"2\""));
	}

	@Test
	void arrayHelpersWorkByIdentityAndGiveNullWhenEmpty ()
	{
		// Two equal but distinct strings, so assertSame checks removal by identity rather than
		// equals.
		String a = new String ("x"), b = new String ("x");
		String[] one = ParsecTools.arrayAdd (String.class, null, a);
		String[] two = ParsecTools.arrayAdd (String.class, one, b);
		assertArrayEquals (new String[] { a, b }, two);

		// b equals one's only element but isn't it, so the same array comes back.
		assertSame (one, ParsecTools.arrayRemove (one, b));
		assertSame (b, ParsecTools.arrayRemove (two, a)[0]);
		// Removing the last element gives null, not an empty array.
		assertNull (ParsecTools.arrayRemove (one, a));
		assertNull (ParsecTools.arrayRemove (null, a));

		assertSame (b, ParsecTools.arrayRemoveFirst (two)[0]);
		assertNull (ParsecTools.arrayRemoveFirst (one));
	}

	@Test
	void serviceTypeTextAndIntRoundTrip ()
	{
		// Each listed code maps to a text and back unchanged.
		for (int type : new int[] { 0x00, 0x04, 0x05, 0x08, 0x80, 0x84 })
			assertEquals (type, ParsecTools.getServiceTypeInt (ParsecTools.getServiceTypeText (type)));
		assertEquals ("DMX512", ParsecTools.getServiceTypeText (0x05));
		// Bits above the low byte don't change the text.
		assertEquals ("lapro", ParsecTools.getServiceTypeText (0x1000 | 0x80));
		assertEquals ("audio", ParsecTools.getServiceTypeText (0x2000 | 0x84));
		// Unknown codes and texts map onto the two sentinels, "" and -1.
		assertEquals ("", ParsecTools.getServiceTypeText (-1));
		assertEquals (-1, ParsecTools.getServiceTypeInt (""));
		assertEquals (-1, ParsecTools.getServiceTypeInt (null));
	}
}
