/*
 * Groups collector children and offers a popup item that scans the network for emitters.
 * findIDNEmitters disables the item and collects one server per child panel that has both a
 * DLNUnitID unit ID and a DefaultPortSocketAddress remote address. It then starts a
 * NetScanExplorer with those servers. When the scan ends, the result is handed to the event
 * dispatch thread, where mergeScanResult merges it into this panel and enables the item again. If
 * the scan cannot be started, the item is enabled at once and an error dialog is shown.
 */
package jalmera.parsec.config;

import jalmera.io.dln.DLNUnitID;
import jalmera.io.netscan.NetScanExplorer;
import jalmera.io.netscan.NetScanResult;
import jalmera.io.netscan.proto.DLNFeedScanHandler;
import jalmera.io.netscan.proto.DLNFeedServer;
import jalmera.parsec.ParsecTools;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetSocketAddress;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class WCollectorPanel extends WConfigPanel {

	// runs on the event dispatch thread once a scan has ended
	final void mergeScanResult(NetScanResult psr) {
		DLNServerMerger dsm = new DLNServerMerger(new DLNCaptureMerger());
		// Wraps the standard merge so the menu item is enabled again even when merging throws.
		class RescanMerger extends ScanResultMerger {
			public RescanMerger(DLNServerMerger dsm) { super(dsm); }
			@Override
			public void merge(WConfigPanel panel, NetScanResult scanResult) {
				try {
					super.merge(panel, scanResult);
				} finally {
					findEmittersItem.setEnabled(true);
				}
			}
		}
		new RescanMerger(dsm).merge(this, psr);
	}
	
	private JMenuItem findEmittersItem;

	/*
	 * called from popup menu: scans the network for emitters, starting with the servers
	 * already configured in the child panels
	 */
	private void findIDNEmitters(Object startUnitID) {
		findEmittersItem.setEnabled(false);
        Throwable throwable;
		DLNFeedScanHandler fsh = new DLNFeedScanHandler();
		Component[] children = getStemPanels();
		// Copes with a null child array by treating it as no children.
		int childCount = children != null ? children.length : 0;
		for(int childIndex = 0; childIndex < childCount; childIndex++) {
			if(children[childIndex] instanceof WConfigPanel) {
				WConfigPanel wcp = (WConfigPanel)children[childIndex];
				Object unitIDObj = wcp.getSetupValue("unitID");
				// Children lacking either a DLNUnitID or a DefaultPortSocketAddress add no server.
				if(unitIDObj instanceof DLNUnitID) {
					Object remoteAddressObj = wcp.getSetupValue("remoteAddress");
					if(remoteAddressObj instanceof DefaultPortSocketAddress) {
						InetSocketAddress isa = ((DefaultPortSocketAddress)remoteAddressObj).getInetSocketAddress();
						fsh.putServer(new DLNFeedServer((DLNUnitID)unitIDObj, isa));
					}
				}
			}
		}
		try {
			new NetScanExplorer(fsh) {
				@Override
				protected void scanEnded(NetScanResult scanResult) {
					// scanEnded may run off the event dispatch thread, so the Swing update is
					// queued with invokeLater.
					SwingUtilities.invokeLater(new Runnable() {
						NetScanResult scanResult;
						// init stores the result in a field of the Runnable and returns it, so the
						// value travels with the queued task.
						public Runnable init(NetScanResult scanResult) {
							this.scanResult = scanResult;
							return this;
						}
						@Override
						public void run() {
							mergeScanResult(scanResult);
						}
					}.init(scanResult));
				}
			}.runScan(startUnitID);
			// Returns while the scan is still running; the item stays disabled until
			// mergeScanResult enables it.
			return;

		} catch (Throwable caught) {
			throwable = caught;
		}
		// Reached only when setting up or starting the scan threw, so no merge will follow to
		// enable the item.
		findEmittersItem.setEnabled(true);
		ParsecTools.showExceptionDialog(this, "Network scan setup error", throwable);
	}
	
	/*
     * Called from constructor, adds the title label to the control panel.
     */
	private void amendControlPanel(JPanel controlPanel) {
		GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        JLabel titleLabel = new JLabel(getElementSchema().toString());
        titleLabel.setOpaque(false);

        gbc.gridx = 1; gbc.gridy = 0; gbc.insets = new Insets(0, 0, 0, 0);
        controlPanel.add(titleLabel, gbc);
    }
	
	@Override
    protected void addPopupItemsCmd(UMenuButton menuButton) {
		super.addPopupItemsCmd(menuButton);
		findEmittersItem = menuButton.addItem(new JMenuItem("Find IDN Emitters"));
		findEmittersItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { findIDNEmitters(null); }
		});
	}    
	
    public WCollectorPanel(SetupProvider setupProvider, ConfigSchema.Element configElement) {
        super(setupProvider, configElement);
        childIndent = 15;
        amendControlPanel(getControlPanel());
    }

}
