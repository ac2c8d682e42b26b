package jalmera.parsec.config;

import jalmera.io.idn.IDNHelloConstants;
import jalmera.io.idn.IDNUnitID;
import jalmera.io.netscan.NetScanExplorer;
import jalmera.io.netscan.NetScanResult;
import jalmera.io.netscan.proto.IDNHelloScanHandler;
import jalmera.io.netscan.proto.IDNHelloServer;
import jalmera.parsec.ParsecTools;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Panel for driver configuration. Optionally offers a scan for IDN
 * servers and a file choice when creating writer modules.
 */
public class WSinkDriverPanel extends WDriverPanel {

    /** Module flags from the setup schema */
    private int modFlags;

    /** Menu item that starts the IDN server scan */
    private JMenuItem findIDNServersItem;

    /** Enables the IDN server scan via IDN Hello */
    public static final int MODFLAG_IDNCLIENT = 0x01;

    /** Writer modules ask for a file when created */
    public static final int MODFLAG_WRITER = 0x02;

    /**
     * Wraps an IP address object for toString() to return an address
     * string that is suitable for display.
     */
    private static class CheckedIPValue extends ReachabilityValueWrapper {

        /**
         * Wraps an IP address object.
         * @param wrappedIP IP address to wrap
         */
        public CheckedIPValue(InetAddress wrappedIP) {
            super(wrappedIP, 1);
        }

        /**
         * Retrieves the wrapped IP address string without bothering
         * about whatever the underlying JDK implementation of InetAddress
         * might return for toString().
         * @return Wrapped IP address string
         */
        @Override
        public String toString() {
            // This gives the literal address text only and never a host name.
            return ((InetAddress)getValue()).getHostAddress();
        }
    }

    /**
     * Wraps an InetSocketAddress object for toString() to return an
     * address/port combination string that is suitable for display.
     */
    private static class CheckedAddressValue extends CheckedValueWrapper {

        /**
         * Wraps an InetSocketAddress object.
         * @param wrappedAddress IP address to wrap
         */
        public CheckedAddressValue(InetSocketAddress wrappedAddress) {
            super(wrappedAddress);
        }

        /**
         * Retrieves the wrapped IP address string without bothering
         * about whatever the underlying JDK implementation of the
         * internal InetAddress instance might return for toString(),
         * and it will not render the port number if it is 7255.
         * @return Wrapped address string
         */
        @Override
        public String toString() {

            InetSocketAddress wrappedAddress =
                    (InetSocketAddress)getValue();

            StringBuilder rendered = new StringBuilder();
            rendered.append(wrappedAddress.getAddress().getHostAddress());

            int portNum = wrappedAddress.getPort();
            // The port appears only when it differs from 7255. Port 7000 renders as the address
            // followed by ":7000", while 7255 renders as the bare address.
            if (portNum != IDNHelloConstants.IDNVAL_HELLO_UDP_PORT) {
                rendered.append(":");
                rendered.append(portNum);
            }

            return rendered.toString();
        }
    }

    /**
     * Merges the given scan results with the existing config.
     * @param scanResult Scan results to merge
     */
    final void mergeScanResult(NetScanResult scanResult) {

        // The mergers are chained as service, then server, then scan result. The outer merger
        // walks this panel's configuration.
        IDNServiceMerger serviceMerger = new IDNServiceMerger();
        IDNServerMerger serverMerger = new IDNServerMerger(serviceMerger);
        ScanResultMerger scanMerger = new ScanResultMerger(serverMerger) {

            @Override
            public void merge(WConfigPanel driverPanel,
                              NetScanResult scanResult) {

                // The finally block re-enables the scan item even when merging throws, so the user
                // can scan again.
                try {
                    super.merge(driverPanel, scanResult);
                }
                finally {

                    // Re-enable "Find IDN Servers" menu item:
                    findIDNServersItem.setEnabled(true);
                }
            }
        };

        scanMerger.merge(this, scanResult);
    }

    /**
     * Runs the scanner to find potential IDN servers.
     * @param scanConfig Scan configuration
     */
    private void findIDNServers(final Object scanConfig) {

        // Disable the "scan" item for the time being:
        findIDNServersItem.setEnabled(false);

        // Collect existing servers (will also be checked by scan)
        IDNHelloScanHandler serverScan = new IDNHelloScanHandler();

        // A non-Integer setup value falls back to the schema default. If neither is an Integer, no
        // client group is set on the scan.
        Object clientGroup = getSetupValue("clientGroup");
        if (!(clientGroup instanceof Integer))
            clientGroup = getDefaultValue("clientGroup");
        if (clientGroup instanceof Integer)
            serverScan.setClientGroup((Integer)clientGroup);

        // Grab known servers from the stem module panels
        Component[] stemPanelList = getStemPanels();
        int stemPanelCount = stemPanelList != null ?
                                  stemPanelList.length : 0;

        // Seed the scan with servers already configured. Only stem module panels that have an
        // IDNUnitID unit ID and a DefaultPortSocketAddress remote address count.
        for (int i = 0; i < stemPanelCount; i++) {
            if ((stemPanelList[i] instanceof WModulePanel)) {
                WModulePanel setupPart = (WModulePanel)stemPanelList[i];
                Object clientID = setupPart.getSetupValue("unitID");
                if ((clientID instanceof IDNUnitID)) {
                    Object serviceAddress =
                            setupPart.getSetupValue("remoteAddress");
                    if (serviceAddress instanceof DefaultPortSocketAddress) {
                        InetSocketAddress socketAddress =
                                ((DefaultPortSocketAddress)serviceAddress)
                                    .getInetSocketAddress();
                        IDNHelloServer activeServer = new IDNHelloServer(
                                        (IDNUnitID)clientID,
                                        socketAddress);
                        serverScan.putServer(activeServer);
                    }
                }
            }
        }

        // Kick off the scan
        try {
            NetScanExplorer scanner = new NetScanExplorer(serverScan) {

                @Override
                protected void scanEnded(final NetScanResult scanResult) {

                    // The result is merged on the Swing event thread, because merging changes
                    // panels and menu items.
                    Runnable scanEndNotifier = new Runnable() {
                        NetScanResult scanResult;
                        public Runnable init(NetScanResult scanResult) {
                            this.scanResult = scanResult;
                            return this;
                        }
                        @Override
                        public void run() {
                            mergeScanResult(scanResult);
                        }
                    }.init(scanResult);
                    SwingUtilities.invokeLater(scanEndNotifier);
                }
            };
            scanner.runScan(scanConfig);
        }
        catch (Throwable error) {

            // Scan start didn't work.
            findIDNServersItem.setEnabled(true);
            ParsecTools.showExceptionDialog(this,
                                             "Network scan setup error",
                                             error);
        }
    }

    // ---------------------------------------------------------------------
    // WConfigPanel implementation
    // ---------------------------------------------------------------------

    @Override
    protected JMenuItem createPopupItemNew(final UMenuButton integrityMenu,
                                           final ConfigSchema.Element setupEntry) {

        // Refine display name of stem writer modules:
        if (((modFlags & MODFLAG_WRITER) != 0) &&
            (setupEntry instanceof ConfigSchema.Module) &&
            (setupEntry.hasModFlags(2))) {

            // This applies only to writer drivers and to module entries whose schema flags include
            // 2. All other entries get the default item.
            ConfigSchema.Module setupModule = (ConfigSchema.Module)setupEntry;
            JMenuItem createItem = super.createPopupItemNew(integrityMenu,
                                                            setupEntry);
            // The trailing "..." tells the user a file dialog follows.
            createItem.setText(createItem.getText() + "...");

            // Patch action listener to let the user choose a file
            // before the panel is added:
            ActionListener[] actList = createItem.getActionListeners();
            int actCount = actList == null ? 0 : actList.length;
            for (int i = 0; i < actCount; i++) {
                // Only the create-panel listener is replaced. Other listeners on the item stay as
                // they are.
                if (!(actList[i] instanceof UMenuButton.CreatePanelListener))
                    continue;

                UMenuButton.CreatePanelListener createListener =
                        (UMenuButton.CreatePanelListener)actList[i];

                createItem.removeActionListener(createListener);
                createItem.addActionListener(new ActionListener() {

                    UMenuButton.CreatePanelListener cpListener;
                    public ActionListener init(UMenuButton.CreatePanelListener cpListener) {
                        this.cpListener = cpListener;
                        return this;
                    }

                    @Override
                    public void actionPerformed(ActionEvent ap) {

                        // Create module panel and add it only
                        // after the user has chosen a file:
                        WConfigPanel createPanel = cpListener.getParentPanel();
                        // The child is created first but attached only when it is a module panel
                        // and chooseFile returns true. If the user cancels, nothing is added to
                        // the parent.
                        WConfigPanel newPanel = cpListener.createChildPanel();
                        if (!(newPanel instanceof WModulePanel))
                            return;
                        WModulePanel newModPanel = (WModulePanel)newPanel;
                        if (!newModPanel.chooseFile(createPanel))
                            return;
                        createPanel.addChildPanel(newModPanel);
                    }
                }.init(createListener));
            }
            return createItem;
        }
        else {
            return super.createPopupItemNew(integrityMenu, setupEntry);
        }
    }

    @Override
    protected void addPopupItemsCmd(UMenuButton integrityMenu) {

        super.addPopupItemsCmd(integrityMenu);

        // Add IDN server scan item for IDN client drivers:
        if ((modFlags & MODFLAG_IDNCLIENT) != 0) {

            // The field stays null for drivers without the IDN client flag. The scan and merge
            // code therefore assumes that flag is set.
            findIDNServersItem =
                    integrityMenu.addItem(new JMenuItem("Find IDN Servers"));
            findIDNServersItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    findIDNServers(null);
                }
            });
        }
    }

    /**
     * Creates a panel for the specified driver configuration.
     * @param setupProvider Panel provider to use
     * @param schemaElement Setup schema info, or null in case of a
     *                      previously saved setup
     */
    public WSinkDriverPanel(SetupProvider setupProvider,
                            ConfigSchema.Element schemaElement) {
        super(setupProvider, schemaElement);

        // A null schema element, as for a saved setup, leaves modFlags at 0. That means no scan
        // item and no file prompt.
        if (schemaElement != null)
            modFlags = schemaElement.getModFlags();
    }
}
