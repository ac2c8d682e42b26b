/*
 * Applies a network scan result to a configuration panel. A failed scan only shows an error
 * dialog. Otherwise the scan log is appended, each scan handler's server collection is merged into
 * the panel's stem panels through the shared ScanPanelMerger, and then that merger updates every
 * remaining stem panel with a null value.
 */
package jalmera.parsec.config;

import jalmera.io.netscan.NetScanHandler;
import jalmera.io.netscan.NetScanResult;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;

import java.awt.Component;

public class ScanResultMerger
{
	
	ScanPanelMerger serverPanelMerger;
	
	private void updatePanel(WConfigPanel xPanel, NetScanResult xResult) throws ParsecException {
		
		// Merge the servers of each scan handler into the stem
		Component[] myStem = xPanel.getStemPanels();
		NetScanHandler[] myScanHandlers = xResult.getScanHandlers();
		int myScanHandlersSize = (myScanHandlers != null ? myScanHandlers.length : 0);
		// The same stem array goes to every handler's merge, and merge sets matched entries to
		// null, so a panel matched by one handler is not offered to later handlers.
		for(int i = 0;i < myScanHandlersSize;i++)
			serverPanelMerger.merge(xPanel, myStem, myScanHandlers[i].getServerCollection());
		
		// Recursively update child panels.
		int myStemSize = (myStem != null ? myStem.length : 0);
		// Entries nulled by the merges fail the instanceof test, so only unmatched stem panels are
		// updated here.
		for(int i = 0;i < myStemSize;i++)
			if(myStem[i] instanceof WConfigPanel)
				serverPanelMerger.updatePanel((WConfigPanel)myStem[i], null);
		
	}
	
	public ScanResultMerger(ScanPanelMerger xMerger) {
		serverPanelMerger = xMerger;
	}
	
	public void merge(WConfigPanel xPanel, NetScanResult xResult) {
		Throwable e;
		if((e = xResult.getException()) != null) {
			ParsecTools.showExceptionDialog(xPanel, "Network scan error", e);
			
			return;
		}
		xPanel.getSetupProvider().appendLog(xResult.getLog());
		
		try {
			updatePanel(xPanel, xResult);
		} catch(Throwable t) {
			ParsecTools.showExceptionDialog(xPanel, "Scan result merge error", t);
		}
	}
	
}
