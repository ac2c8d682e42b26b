package jalmera.parsec.pdcx;

import jalmera.parsec.GenericParsecException;
import jalmera.parsec.ParsecException;
import jalmera.parsec.config.ConfigXMLWriter;
import jalmera.parsec.config.WSystemPanel;
import jalmera.parsec.idn.SourceManager;
import jalmera.parsec.remote.DRCArg;
import jalmera.parsec.remote.DRCBatch;

import java.io.File;
import java.io.FileWriter;
import java.io.IOError;
import java.io.IOException;

/**
 * Writes the panels under a pdcx root, the form that PDCXReader.readFrom reads into both system
 * panels.
 */
public class PDCXWriter {
	
	
	
	//*******************************************************
	// config tools
	//*******************************************************

	private static class XMLWriter extends ConfigXMLWriter {
		
		
		@Override
		protected void writeAttribute(String indent,StringBuilder buf,String attrName,String attrValue) {
			// An rpc value that parses as a DRC batch is written over several indented lines. A
			// value that fails to parse is written escaped like any other value. A null batch or a
			// null text omits the attribute.
			if (!attrName.equals("rpc"))
				super.writeAttribute(indent,buf,attrName,attrValue);
			else {
				String cookedValue;
				DRCBatch batch = null;
				try {
					if ((batch=DRCArg.parse(attrValue))==null)
						return;
				} catch (ParsecException e) {
					super.writeAttribute(indent,buf,attrName,attrValue);
					return;
				}
				if ((cookedValue=batch.toString())==null)
					return;
				String extIndent = indent+"    ";
				// Runs of newlines collapse into one, and every line gets the extra indent.
				cookedValue = cookedValue.replaceAll("\n+","\n"+extIndent);
				buf.append("\n").append(extIndent);
				buf.append(attrName).append("='\n");
				buf.append(extIndent).append(SourceManager.escapeXml(cookedValue)).append("'\n").append(indent);
			}
		}
		
	} // XMLWriter
	
	
	
	//*******************************************************
	// file writing
	//*******************************************************
	
	public static void writeTo(File xmlFile,WSystemPanel sourceSystemPanel,WSystemPanel renderSystemPanel)
	throws ParsecException {		
		FileWriter writer = null;		
		try {			
			writer = new FileWriter(xmlFile);			
			StringBuilder buf = new StringBuilder();

			XMLWriter xmlWriter = new XMLWriter();

			buf.append("<pdcx version='1.0'>\n");			
			// System panels without stem panels are left out of the file.
			if (sourceSystemPanel!=null&&sourceSystemPanel.getStemPanelCount()>0)
				xmlWriter.writePanel("  ",buf,sourceSystemPanel);
			if (renderSystemPanel!=null&&renderSystemPanel.getStemPanelCount()>0)
				xmlWriter.writePanel("  ",buf,renderSystemPanel);
			buf.append("</pdcx>\n");

			writer.write(buf.toString());
			writer.close();			
			// Nulled after closing, so the finally block closes the writer only after a failure,
			// and close errors there are dropped.
			writer = null;			
		} catch (IOException|IOError e) {
			GenericParsecException ge = new GenericParsecException(e.getMessage());
			ge.initCause(e);
			throw ge;
		} finally {
			if (writer!=null)
				try { writer.close(); } catch (IOException e) { }
		}		
	}	

}
