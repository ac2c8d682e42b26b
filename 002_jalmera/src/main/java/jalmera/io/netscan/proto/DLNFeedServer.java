/*
 * Records one discovered DLNFeed unit; captureMap is filled in by the scan handler when a capture
 * map reply parses, and it stays null until then.
 */
package jalmera.io.netscan.proto;

import jalmera.io.dln.DLNCaptureMap;
import jalmera.io.dln.DLNUnitID;
import jalmera.io.netscan.NetScanServer;

import java.net.InetSocketAddress;

public class DLNFeedServer extends NetScanServer {
    DLNCaptureMap captureMap;

    public DLNFeedServer( DLNUnitID unitID, InetSocketAddress srvAddr ) {
        super( unitID, srvAddr );
    }

    public DLNFeedServer( DLNUnitID unitID ) {
        super( unitID );
    }

    public DLNCaptureMap getCaptureMap() {
        return captureMap;
    }
}
