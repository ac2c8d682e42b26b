/*
 * Merges a network scan result into a tree of configuration panels. Each scan handler's servers
 * are scored against the root panel's stem panels. Matched panels are updated, unmatched servers
 * get new panels, and panels left without a server are updated as absent. Inside each server
 * panel, features go through the same match, update and add steps, keyed by service type and the
 * setup value named by featureIDKey. Matched panels are nulled out of the shared stem-panel
 * arrays, so later passes and the final resets skip them. Subclasses supply the schemas, the
 * default port and the checked-state hooks; the base versions return null or -1 or do nothing.
 */
package jalmera.parsec.config;

import jalmera.io.netscan.NetScanFeature;
import jalmera.io.netscan.NetScanHandler;
import jalmera.io.netscan.NetScanResult;
import jalmera.io.netscan.NetScanServer;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;

import java.awt.Component;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashSet;

public class NetScanMerger
{
/**
 * Server panels are read from and new server panels added to this panel.
 */
WConfigPanel rootPanel;
/**
 * Setup key holding a feature panel's numeric ID. It is compared with getFeatureID when matching
 * and written on new feature panels.
 */
protected String featureIDKey;

protected void setServerChecked(WConfigPanel panel, boolean checked) { }

protected void setFeatureChecked(WConfigPanel panel, boolean checked) { }

/**
 * A null feature means the feature is absent, so the panel is unchecked.
 */
private void updateFeaturePanel(WConfigPanel panel, NetScanFeature feature) {
    if (feature != null) setFeatureChecked(panel, true);
    else setFeatureChecked(panel, false);
    }

/**
 * A panel matches a feature when its style maps to the feature's service type and its featureIDKey
 * value is a Number equal to the feature ID. The first such feature wins. Panels without a Number
 * ID never match.
 */
private void mergeFeatures(WConfigPanel parentPanel, Component childPanels[], Collection<NetScanFeature> feats)
throws ParsecException
{
    int c, n, m, matchMap[] = new int[(childPanels == null ? 0:childPanels.length)];
    NetScanFeature matchFeat[] = new NetScanFeature[(childPanels == null ? 0:childPanels.length)];
    n = (childPanels == null ? 0:childPanels.length);
    for (c = 0; c < n; ++c) {
        if (!(childPanels[c] instanceof WConfigPanel)) continue;
        m = ParsecTools.getServiceTypeInt(((WConfigPanel)childPanels[c]).getAttrib("style"));
        Object fID = ((WConfigPanel)childPanels[c]).getSetupValue(featureIDKey);
        if (!(fID instanceof Number)) continue;
        for (NetScanFeature feat:feats) {
            if (feat.getServiceType() == m && ((Number)fID).intValue() == feat.getFeatureID()) {
                matchMap[c] = 1;
                matchFeat[c] = feat;
                break;
                }
            }
        }
    // evaluate matches
    HashSet<NetScanFeature> holdings = new HashSet<NetScanFeature>(feats);
    WConfigPanel cPanel;
    n = (childPanels == null ? 0:childPanels.length);
    for (c = 0; c < n; ++c) {
        // skip if not existing or not matching
        if (!(childPanels[c] instanceof WConfigPanel)) continue;
        cPanel = (WConfigPanel)childPanels[c];
        if (matchMap[c] <= 0) continue;
        // update matching child
        updateFeaturePanel(cPanel, matchFeat[c]);
        // Nulling the slot keeps updateServerPanel's reset loop from unchecking this panel.
        childPanels[c] = null;
        holdings.remove(matchFeat[c]);
        }
    // try to add new features
    for (NetScanFeature feat:feats) {
        if (!holdings.contains(feat)) continue;
        // verify input
        m = feat.getServiceType();
        // Features with a type outside 0..255 or an ID outside 1..255 are skipped without a panel.
        if (m < 0 || m > 255) continue;
        int featID = feat.getFeatureID();
        if (featID <= 0 || featID > 255) continue;
        // add new feature panel
        ConfigSchema.Element fSchema = getFeatureSchema(parentPanel, feat);
        // With the base getFeatureSchema returning null, adding any new feature throws here.
        if (fSchema == null)
            throw new IllegalArgumentException("No child schema");
        cPanel = WConfigPanel.createPanel(parentPanel.getSetupProvider(), fSchema);
        if (cPanel == null)
            throw new IllegalArgumentException("Child panel creation failed");
        parentPanel.addChildPanel(cPanel);
        cPanel.putAttrib("style", ParsecTools.getServiceTypeText(m));
        // work out path prefix
        String prName = feat.getFeatureName();
        if (prName != null && !prName.isEmpty())
            cPanel.putAttrib("name", prName);
        else if (childPanels == null && feats.size() == 1) {
            prName = (String)parentPanel.getSetupValue("unitName");
            if (prName != null && !prName.isEmpty())
                cPanel.putAttrib("name", prName);
            }
        // Stored as an Integer so the Number check matches this panel on the next merge.
        cPanel.putSetupValue(featureIDKey, Integer.valueOf(featID));
        updateFeaturePanel(cPanel, feat);
        }
    }

/**
 * A null server or one without a default address unchecks the panel and, through the reset loop,
 * all of its feature panels.
 */
private void updateServerPanel(WConfigPanel panel, NetScanServer srv)
throws ParsecException
{
    // The array is read before the features are merged, so feature panels added during the merge
    // are not in it, and matched ones are nulled. The reset loop at the end therefore only
    // unchecks unmatched feature panels.
    Component childPanels[] = panel.getStemPanels();
    InetSocketAddress endPt = (srv == null ? null:srv.getDefaultAddress());
    if (endPt != null) {
        Object fX;
        fX = srv.getHostID();
        // Each of unitID, unitName and remoteAddress is written only when it differs from the
        // stored value.
        if (!fX.equals(panel.getSetupValue("unitID")))
            panel.putSetupValue("unitID", fX);
        // update unit name
        String hostName = srv.getHostName();
        if (!ParsecTools.compareString(hostName, (String)panel.getSetupValue("unitName")))
            panel.putSetupValue("unitName", hostName);
        // update unit address
        int defaultPort = getDefaultPort();
        // The address is stored wrapped with the subclass default port, and mergeScanServers reads
        // it back only in this wrapped form.
        fX = new DefaultPortSocketAddress(endPt, defaultPort);
        if (!fX.equals(panel.getSetupValue("remoteAddress")))
            panel.putSetupValue("remoteAddress", fX);
        // merge features
        mergeFeatures(panel, childPanels, srv.getFeatureCollection());
        // update panel
        setServerChecked(panel, true);
        }
    else setServerChecked(panel, false);
    // reset stem panels
    int i, n = (childPanels == null ? 0:childPanels.length);
    for (i = 0; i < n; ++i)
        if (childPanels[i] instanceof WConfigPanel)
            updateFeaturePanel((WConfigPanel)childPanels[i], null);
    }

/**
 * Scores every server against every panel and keeps the highest score per panel, with ties going
 * to the earlier server. A panel whose unitID equals the host ID scores 7 to 10. A panel without a
 * unitID scores 2 to 5 when a name or address matches, and 0 otherwise. A panel with a different
 * unitID always scores 0.
 */
private void mergeScanServers(Component childPanels[], Collection<NetScanServer> netServers)
throws ParsecException
{
    int c, n, m;
    int matchMap[] = new int[(childPanels == null ? 0:childPanels.length)];
    NetScanServer matchSrv[] = new NetScanServer[(childPanels == null ? 0:childPanels.length)];
    // score matches
    n = (childPanels == null ? 0:childPanels.length);
    for (c = 0; c < n; ++c) {
        // skip if not existing or not matching
        if (!(childPanels[c] instanceof WConfigPanel)) continue;
        WConfigPanel cPanel = (WConfigPanel)childPanels[c];
        Object fX = cPanel.getSetupValue("remoteAddress");
        InetSocketAddress panelAddr = null;
        if (fX instanceof DefaultPortSocketAddress)
            panelAddr = ((DefaultPortSocketAddress)fX).getInetSocketAddress();
        // An unknown panel address gives port -1, and portMatch requires a positive port.
        int panelPort = (panelAddr == null ? -1:panelAddr.getPort());
        Object panelDev = cPanel.getSetupValue("unitID");
        Object panelName = cPanel.getSetupValue("unitName");
        if (panelName != null) panelName = panelName.toString();
        // An empty unit name is treated as missing, so it can never produce a name match.
        if (panelName != null && ((String)panelName).isEmpty()) panelName = null;
        InetSocketAddress sockAddr;
        int sockPort;
        boolean hostMatch, portMatch, nameMatch;
        // see how good the matches are
        for (NetScanServer rSrv:netServers) {
            // extract remote address for each server
            sockAddr = rSrv.getDefaultAddress();
            sockPort = (sockAddr == null ? -1:sockAddr.getPort());
            // hostMatch compares the whole socket address, so it needs both the host and the port
            // to agree.
            hostMatch = (panelAddr != null) && panelAddr.equals(sockAddr);
            portMatch = (panelPort > 0) && panelPort == sockPort;
            nameMatch = (panelName != null) && panelName.equals(rSrv.getHostName());
            // compute a match score
            m = 0;
            if (panelDev != null && panelDev.equals(rSrv.getHostID())) {
                // Example: same unitID and same name, with the port equal but the host differing,
                // gives 9. Same unitID with nothing else matching still gives 7.
                if (nameMatch && hostMatch) m = 10;
                else if (nameMatch && portMatch) m = 9;
                else if (nameMatch) m = 8;
                else m = 7;
                }
            else if (panelDev == null) {
                if (nameMatch && hostMatch) m = 5;
                else if (nameMatch && portMatch) m = 4;
                else if (nameMatch) m = 3;
                else if (hostMatch) m = 2;
                }
            // amend match
            if (m > matchMap[c]) {
                matchMap[c] = m;
                matchSrv[c] = rSrv;
                }
            }
        }
    // evaluate matches
    HashSet<NetScanServer> holdings = new HashSet<NetScanServer>(netServers);
    WConfigPanel cPanel;
    n = (childPanels == null ? 0:childPanels.length);
    for (c = 0; c < n; ++c) {
        // skip if not existing or not matching
        if (!(childPanels[c] instanceof WConfigPanel)) continue;
        cPanel = (WConfigPanel)childPanels[c];
        if (matchMap[c] <= 0) continue;
        // update matching child
        updateServerPanel(cPanel, matchSrv[c]);
        childPanels[c] = null;
        holdings.remove(matchSrv[c]);
        }
    // try to add new servers
    for (NetScanServer srv:netServers) {
        // Servers claimed by no panel get new panels under rootPanel, which throws when the base
        // getServerSchema returns null.
        if (!holdings.contains(srv)) continue;
        // add new server panel
        ConfigSchema.Element sSchema = getServerSchema(rootPanel, srv);
        if (sSchema == null)
            throw new IllegalArgumentException("No child schema");
        cPanel = WConfigPanel.createPanel(rootPanel.getSetupProvider(), sSchema);
        if (cPanel == null)
            throw new IllegalArgumentException("Child panel creation failed");
        rootPanel.addChildPanel(cPanel);
        // update values
        updateServerPanel(cPanel, srv);
        }
    }

/**
 * The stem-panel array is read once and shared by all handlers, so a panel matched by one handler
 * is nulled and cannot be matched again. The panels left afterwards are updated with a null server
 * and become unchecked.
 */
private void updateRootPanel(NetScanResult result) throws ParsecException {
    // merge the servers of each scan handler
    int h, nH;
    NetScanHandler handlers[];
    Component childPanels[] = rootPanel.getStemPanels();
    handlers = result.getScanHandlers();
    nH = (handlers == null ? 0:handlers.length);
    for (h = 0; h < nH; ++h) {
        mergeScanServers(childPanels, handlers[h].getServerCollection());
        }
    // reset stem panels
    int i, n1 = (childPanels == null ? 0:childPanels.length);
    for (i = 0; i < n1; ++i)
        if (childPanels[i] instanceof WConfigPanel)
            updateServerPanel((WConfigPanel)childPanels[i], null);
    }

protected ConfigSchema.Element getServerSchema(WConfigPanel parentPanel, NetScanServer srv)
{ return null; }

protected ConfigSchema.Element getFeatureSchema(WConfigPanel parentPanel, NetScanFeature feat)
{ return null; }

protected int getDefaultPort() { return -1; }

public NetScanMerger(WConfigPanel rootPanel) {
    this.rootPanel = rootPanel;
    }

/**
 * A scan exception is only shown in a dialog, with no log appended and no merge. Otherwise the log
 * is appended before merging, and any Throwable raised by the merge is shown in a dialog. Panels
 * changed or added before the failure stay as they are.
 */
public void mergeScanResult(NetScanResult result) {
    // show exception messages
    Throwable ex = result.getException();
    if (ex != null) {
        ParsecTools.showExceptionDialog(rootPanel, "Network scan error", ex);
        return;
        }
    // inject scan log into setup context
    rootPanel.getSetupProvider().appendLog(result.getLog());
    // merge result
    try {
        updateRootPanel(result);
        }
    catch (Throwable ex2) {
        ParsecTools.showExceptionDialog(rootPanel, "Scan result merge error", ex2);
        }
    }
}
