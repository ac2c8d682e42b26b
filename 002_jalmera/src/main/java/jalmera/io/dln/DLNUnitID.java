/*
 * Wraps a unit ID byte array with equality and hashing over its contents, and converts it to and
 * from a hex text form.
 */
package jalmera.io.dln;

import java.util.Arrays;
import java.util.Formatter;

public class DLNUnitID {

	/**
	 * Stored and returned as is, so changing the array afterwards changes this ID and its hash.
	 */
	private byte[]  idBytes;

	
	public DLNUnitID(byte[] idBytes)
	{
		this.idBytes = idBytes;
	}

	public byte[] getIDBytes() {
		return idBytes;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(idBytes);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DLNUnitID) {
			DLNUnitID  unitID = (DLNUnitID) obj;
			return Arrays.equals(unitID.idBytes, idBytes);
		}
		return false;
	}
	
	@Override
	public String toString() {
		
		if (idBytes == null || idBytes.length==0) return "";
		
		StringBuilder  hexColumn = new StringBuilder();
		Formatter  fmt = new Formatter(hexColumn);
		// The first byte is set off by a dash and the rest run together: bytes 01 AB CD give
		// "01-ABCD".
		fmt.format("%02X", idBytes[0]);
		if (idBytes.length > 1) fmt.format("-");
		for (int i=1; i<idBytes.length; i++) {
			fmt.format("%02X", idBytes[i]);
		}
		return hexColumn.toString();
	}
	
	private static byte parseUByte(String hexString)
	{
		// Parses as hex; the range check rejects negative text such as "-1".
		short val = Short.parseShort(hexString, 16);
		if (val < 0 || val > 255) {
			throw new NumberFormatException("Value out of range " + val);
		}
		return (byte) val;
	}
	
	public static DLNUnitID parseString(String idString)
	{
		if (idString == null) return null;
		
		String[]  str;
		byte[]    idBytes;
		int       len;
		
		str = idString.split("-");
		// Requires exactly one dash, a two-digit first part and an even digit count after it; any
		// failure returns null rather than throwing.
		if (str.length != 2) return null;
		if (str[0].length() != 2) return null;
		if (str[1].length() % 2 != 0) return null;
		
		len = str[1].length() / 2;
		
		idBytes = new byte[1+len];
		try
		{
			idBytes[0] = parseUByte(str[0]);
			for (int i=0; i<len; i++) {
				idBytes[1+i] = parseUByte(str[1].substring(i*2, i*2+2));
			}
		}
		catch (NumberFormatException e) {
			return null;
		}		
		return new DLNUnitID(idBytes);
	}
}
