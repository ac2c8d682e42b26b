/*
 * Holds what an IDN-Hello scan learned about one unit: protocolVersion is set from every accepted
 * scan reply, and serviceMap from a service map reply, staying null until one parses.
 */
package jalmera.io.netscan.proto;

import jalmera.io.idn.IDNServiceMap;
import jalmera.io.idn.IDNUnitID;
import jalmera.io.netscan.NetScanServer;

import java.net.InetSocketAddress;

public class IDNHelloServer extends NetScanServer {
    int protocolVersion;
    IDNServiceMap serviceMap;

    public IDNHelloServer( IDNUnitID unitID, InetSocketAddress srvAddr ) {
        super( unitID, srvAddr );
    }

    public IDNHelloServer( IDNUnitID unitID ) {
        super( unitID );
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public IDNServiceMap getServiceMap() {
        return serviceMap;
    }
}
