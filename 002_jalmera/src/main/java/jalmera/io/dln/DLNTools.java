package jalmera.io.dln;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class DLNTools {

	// read UTF-8 string field of nBytes
	// - strip trailing bytes <= 0x20, cut at the first 0x00; empty field gives null
	public static String  readStringField(ByteBuffer buffer, int nBytes)
	{
		String  result;
		byte[]  fieldBytes = new byte[nBytes];
		int     i, n;
		
		buffer.get(fieldBytes);
		n = nBytes;
		while (n>0 && (fieldBytes[n-1] & 0xFF) <= 0x20) n--;
		for (i=0; i<n; i++) {
			if (fieldBytes[i] == 0) {
				n = i;
				break;
			}
		}
		
		if (n != 0)
			result = new String(fieldBytes, 0, n, StandardCharsets.UTF_8);
		else
			result = null;

		return result;
	}
	
	
	// read UnitID field
	// - binary format: length || id-bytes || padding
	//   -> length is UINT8, padding is skipped
	public static DLNUnitID  readUnitIDField(ByteBuffer buffer, int nBytes) {
		
		int     i, len;
		byte[]  fieldBytes;
		
		if (nBytes < 1) throw new IllegalArgumentException("Invalid field size " + nBytes);
		// The length byte is read unsigned, so it is in 0..255.
		len = (int) buffer.get() & 255;
		if (len > nBytes-1) {  // id does not fit into the field
			for (i=1; i<nBytes; i++) buffer.get();
			return null;
		}
		fieldBytes = new byte[len];
		for (i=0; i<len; i++) {
			fieldBytes[i] = buffer.get();
		}
		// Skipping the padding leaves the buffer exactly nBytes past the field start. For example,
		// nBytes 16 and len 5 give 1 + 5 + 10 bytes.
		nBytes--;
		for (i=len; i<nBytes; i++) {
			buffer.get();
		}
		return new DLNUnitID(fieldBytes);
	}
	
	
	/**
	 * Writes exactly nBytes bytes. Longer input is truncated, shorter input is padded with 0x00,
	 * and null gives all zeros.
	 */
	public static void  writeByteField(ByteBuffer buffer, byte[] fieldBytes, int nBytes) {
		
		if (fieldBytes != null) {
			int  len = fieldBytes.length;
			for (int i=0; i<len && nBytes>0; i++, nBytes--) {
				buffer.put(fieldBytes[i]);
			}
		}
		while (nBytes > 0) {
			buffer.put((byte) 0x00);
			nBytes--;
		}
	}

	
	// write UTF-8 string field of nBytes, padded with trailing 0x00
	public static void  writeStringField(ByteBuffer buffer, String fieldString, int nBytes) {
		
		byte[]  fieldBytes;
		
		for (;;) {
			fieldBytes = null;
			if (fieldString != null) {
				fieldBytes = fieldString.getBytes(StandardCharsets.UTF_8);
			}
			// output string field (if too long, shorten and repeat)
			if (fieldBytes != null && fieldBytes.length >= nBytes) {
				fieldString = fieldString.substring(0, fieldString.length()-1);
			}
			else {
				writeByteField(buffer, fieldBytes, nBytes);
				break;
			}
		}
	}
	

	public static void writeUnitIDField(ByteBuffer buffer, DLNUnitID unitID, int nBytes)  {
		
		byte[]  fieldBytes;
		
		fieldBytes = (unitID != null) ? unitID.getIDBytes() : null;
		
		// The field needs the length byte, the id and at least one padding byte. A 16-byte field
		// takes ids of up to 14 bytes.
		if (fieldBytes != null && nBytes <= fieldBytes.length+1) throw new IllegalArgumentException("UnitID too long " + fieldBytes.length);
		if (fieldBytes == null) {
			// no UnitID set - write zeros
			while (nBytes > 0) {
				buffer.put((byte) 0);
				nBytes--;
			}
		}
		else {
			// A one-byte length prefix, the same layout that readUnitIDField expects.
			buffer.put((byte) fieldBytes.length);
			writeByteField(buffer, fieldBytes, nBytes-1);
		}
	}
}
