/*
 * Adapts the scan-panel merge to IDN hello servers. It gives the IDN hello UDP port as the default
 * port and exposes a server's service map entries as its child items. When a server panel must be
 * created, it picks the parent schema's child styled "IDN-RT". Panels for servers below protocol
 * version 1 get a "oneWay" setup value. For other server types, the port and child preset come
 * from ScanServerMerger.
 */
package jalmera.parsec.config;

import jalmera.io.idn.IDNHelloConstants;
import jalmera.io.idn.IDNServiceMap;
import jalmera.io.netscan.proto.IDNHelloServer;
import jalmera.parsec.ParsecException;

import java.util.Collection;

class IDNServerMerger extends ScanServerMerger
{
public IDNServerMerger(ScanPanelMerger parent) {
    super(parent);
    }

/**
 * Any server object that is not an IDNHelloServer gets the superclass port.
 */
protected int getDefaultPort(Object netServer) {
    if (netServer instanceof IDNHelloServer) return IDNHelloConstants.IDNVAL_HELLO_UDP_PORT;
    return super.getDefaultPort(netServer);
    }

/**
 * Only WModulePanel instances react, and the prop flag is ignored.
 */
protected void setChecked(WConfigPanel panel, boolean checked, boolean prop) {
    if (panel instanceof WModulePanel)
        ((WModulePanel)panel).setChecked(checked);
    }

protected Collection<?> getChildItems(Object netServer) {
    if (netServer instanceof IDNHelloServer) {
        IDNServiceMap svcMap = ((IDNHelloServer)netServer).getServiceMap();
        // A server that has not reported a service map has no child items, the same as a non-IDN
        // server.
        if (svcMap == null) return null;
        return svcMap.getServiceCollection();
        }
    return null;
    }

protected Object getChildPreset(Object parent) {
    // A blank service entry with ID 0 and no name is the preset for children of an IDN server.
    if (parent instanceof IDNHelloServer)
        return new IDNServiceMap.ServiceEntry(0, null);
    return super.getChildPreset(parent);
    }

protected ConfigSchema.Element findElementSchema(WConfigPanel parentPanel, Object childItem) {
    if (childItem instanceof IDNHelloServer) {
        int i, n;
        // Returns the first child schema whose style equals "IDN-RT", or null when none matches or
        // the child item is not an IDNHelloServer.
        ConfigSchema.Element child,childSchemas[] = parentPanel.getElementSchema().getChildSchemas();
        n = (childSchemas == null ? 0:childSchemas.length);
        for (i = 0; i < n; ++i) {
            child = childSchemas[i];
            if (child instanceof ConfigSchema.StyledElement &&
                    ((ConfigSchema.StyledElement)child).getStyle().equals("IDN-RT"))
                return child;
            }
        }
    return null;
    }

protected WConfigPanel addConfigPanel(WConfigPanel parentPanel, Object child, boolean allowDefaultIDs) throws ParsecException {
    WConfigPanel panel = super.addConfigPanel(parentPanel, child, allowDefaultIDs);
    if (panel == null) return null;
    // servers below protocol version 1 get a one-way setup
    if (child instanceof IDNHelloServer)
        if (((IDNHelloServer)child).getProtocolVersion() < 1)
            panel.putSetupValue("oneWay", "true");
    return panel;
    }
}
