package jalmera.parsec.config;

import jalmera.io.netscan.NetScanServer;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;

import java.net.InetSocketAddress;

/**
 * Matches scanned servers to server panels by the unitID, unitName and remoteAddress setup values.
 */
public class ScanServerMerger extends ScanPanelMerger
{
	
	private static class PanelContext {
		InetSocketAddress remoteSockAddress;
		int remotePort;
		Object unitID, unitName;
	}
	
	/**
	 * Returns -1 here. The result becomes the default port of the stored address.
	 */
	protected int getDefaultPort(Object xValue) { return -1; }
	
	@Override
	protected boolean amendPanel(WConfigPanel xPanel, Object xValue) throws ParsecException {
		
		// Read server configuration data,
		// check if the data needs to be updated and do so.
		if(!(xValue instanceof NetScanServer)) return false;
		NetScanServer myScanServer = (NetScanServer)xValue;
		InetSocketAddress myAddress = myScanServer == null ? null : myScanServer.getDefaultAddress();

		// A server without a default address is rejected, which leaves its panel unchecked.
		if(myAddress == null) return false;
		
		Object myUnitID = myScanServer.getHostID();
		// getHostID must not return null here. Each value is written only when it differs from the
		// stored one.
		if(!myUnitID.equals(xPanel.getSetupValue("unitID"))) xPanel.putSetupValue("unitID", myUnitID);
		
		String myUnitName = myScanServer.getHostName();
		if(!ParsecTools.compareString(myUnitName, (String)xPanel.getSetupValue("unitName"))) xPanel.putSetupValue("unitName", myUnitName);
		
		int defPort = getDefaultPort(xValue);
		DefaultPortSocketAddress mySockAddr = new DefaultPortSocketAddress(myAddress, defPort);
		if(!mySockAddr.equals(xPanel.getSetupValue("remoteAddress"))) xPanel.putSetupValue("remoteAddress", mySockAddr);
		return true;
	}
	
	@Override
	protected Object createPanelContext(WConfigPanel xPanel) {
		
		// Gather the panel context data
		PanelContext myContext = new PanelContext();
		Object myAddressObj = xPanel.getSetupValue("remoteAddress");
		if(myAddressObj instanceof DefaultPortSocketAddress) myContext.remoteSockAddress = ((DefaultPortSocketAddress)myAddressObj).getInetSocketAddress();
		// -1 marks an unknown port. determinePanelMatch only accepts positive ports.
		myContext.remotePort = (myContext.remoteSockAddress == null) ? -1 : myContext.remoteSockAddress.getPort();
		myContext.unitID = xPanel.getSetupValue("unitID");
		Object myUnitName = xPanel.getSetupValue("unitName");
		if(myUnitName != null) myUnitName = myUnitName.toString();
		// An empty name counts as unknown, so it can never match.
		if(myUnitName != null && ((String)myUnitName).isEmpty()) myUnitName = null;
		myContext.unitName = myUnitName;
		return myContext;
	}
	
	@Override
	protected int determinePanelMatch(Object xContext, Object xValue) {
		if(!(xContext instanceof PanelContext)) return 0;
		PanelContext myContext = (PanelContext)xContext;
		
		if(!(xValue instanceof NetScanServer)) return 0;
		NetScanServer myServer = (NetScanServer)xValue;
		
		InetSocketAddress myServerSockAddr = myServer.getDefaultAddress();
		int myServerPort = myServerSockAddr == null ? -1 : myServerSockAddr.getPort();
		
		boolean myAddrMatch = (myContext.remoteSockAddress != null && myContext.remoteSockAddress.equals(myServerSockAddr));
		// Two unknown ports, both -1, do not count as a match.
		boolean myPortMatch = (myContext.remotePort > 0  && myContext.remotePort == myServerPort);
		boolean myNameMatch = (myContext.unitName != null && myContext.unitName.equals(myServer.getHostName()));
		
		// Update panels with matching remoteAddress, unitID and unitName data only.
		// See if panel matches properly.
		
		int myMatchPower = 0;
		if(myContext.unitID != null && myContext.unitID.equals(myServer.getHostID())) {
			// Perfect ID match.
			
			// Look for the best name and address matches
			if(myNameMatch && myAddrMatch) {
				// all matching
				myMatchPower = 10;
			} else if(myNameMatch && myPortMatch) {
				// most matching
				myMatchPower = 9;
			} else if(myNameMatch) {
				// Matching name
				myMatchPower = 8;
			} else {
				// Matching ID
				myMatchPower = 7;
			}
					
		} else if(myContext.unitID == null) {
			
			// Look only for address and name matches
			
			if(myNameMatch && myAddrMatch) {
				// ID unknown. At least the address and name match.
				myMatchPower = 5;
			} else if(myNameMatch && myPortMatch) {
				// ID unknown. At least the port and name match.
				myMatchPower = 4;
			} else if(myNameMatch) {
				// ID unknown. At least the name match.
				myMatchPower = 3;
			} else if(myAddrMatch) {
				// Same address. Not perfect, but close enough.
				myMatchPower = 2;
			}
			
		}
		
		return myMatchPower;
	}
	
	public ScanServerMerger(ScanPanelMerger xMerger) {
		super(xMerger);
	}
	
}
