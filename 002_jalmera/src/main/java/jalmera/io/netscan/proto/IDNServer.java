/*
 * Scan server entry that keeps its IDN unit ID and treats another IDNServer with an equal unit ID
 * as equal, in addition to whatever the base class equality accepts.
 */
package jalmera.io.netscan.proto;

import jalmera.io.idn.IDNUnitID;
import jalmera.io.netscan.NetScanServer;

public class IDNServer extends NetScanServer {
    IDNUnitID unitID;

    public IDNServer( IDNUnitID unitID ) {
        super( unitID );
        this.unitID = unitID;
    }

    public IDNUnitID getUnitID() {
        return unitID;
    }

    @Override
    public boolean equals( Object obj ) {
        if ( super.equals( obj ) )
            return true;

        if ( obj instanceof IDNServer && unitID.equals(((IDNServer)obj).unitID) )
            return true;

        return false;
    }
}
