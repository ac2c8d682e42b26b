/*
 * Accumulates log lines in memory. Each logging call writes an indent, an optional [dbg] or [err]
 * tag, the formatted message and a line break into a string buffer.
 */
package jalmera.io.netscan;

import java.io.PrintWriter;
import java.io.StringWriter;

public class NetScanTrace
{
	String taskName = null;
	
	StringWriter logStringWriter;
	PrintWriter logPrintWriter;

	NetScanTrace()
	{
		this.logStringWriter = new StringWriter();
		this.logPrintWriter = new PrintWriter(logStringWriter);
	}
	
	static final String INDENT = "  ";
	
	StringBuffer getLogBuffer()
	{
		logPrintWriter.flush();//guarantee latest data will be used
		
		// Returns the live buffer rather than a copy, so later log calls keep changing what the
		// caller holds.
		return logStringWriter.getBuffer();
	}
	
	public void logInfo(String format, Object... args)
	{
		logPrintWriter.print(INDENT);
		// Formatter rules apply, so a literal % in the format must be written as %%.
		logPrintWriter.format(format, args);
		logPrintWriter.println();
	}
	
	public void logDebug(String format, Object... args)
	{
		logPrintWriter.print(INDENT);
		logPrintWriter.print("[dbg] ");
		logPrintWriter.format(format, args);
		logPrintWriter.println();
	}

	public void logError(String format, Object... args)
	{
		logPrintWriter.print(INDENT);
		logPrintWriter.print("[err] ");
		logPrintWriter.format(format, args);
		logPrintWriter.println();
	}
}
