/*
 * Discovers IDN-Hello units on IDNVAL_HELLO_UDP_PORT, limited to one client group. prepareScan
 * picks a new pair of sequence numbers and writes the scan and check requests (command 16),
 * stamped with the client group, into two reused buffers. readFindReply accepts a command 17 reply
 * only when its client group equals the handler's current group and its sequence number matches
 * one of the pair. It then records the host name and protocol version on an IDNHelloServer found
 * or created by unit ID. A later command 18 request gets a command 19 reply whose service map is
 * stored on that server.
 */
package jalmera.io.netscan.proto;

import jalmera.io.idn.IDNDataException;
import jalmera.io.idn.IDNHelloConstants;
import jalmera.io.idn.IDNServiceMap;
import jalmera.io.idn.IDNUnitID;
import jalmera.io.idn.packets.IDNPacket;
import jalmera.io.idn.packets.IDNScanRspPacket;
import jalmera.io.idn.packets.IDNServiceMapRspPacket;
import jalmera.io.netscan.NetScanHandler;
import jalmera.io.netscan.NetScanQueue;
import jalmera.io.netscan.NetScanServer;
import jalmera.io.netscan.NetScanTrace;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class IDNHelloScanHandler extends NetScanHandler {
    /**
     * The new group goes into requests only at the next prepareScan or getChatQueries, while
     * incoming replies are compared with whatever value is set when they arrive.
     */
    public void setClientGroup( int clientGroup ) {
        this.clientGroup = clientGroup;
    }

    public int getClientGroup() {
        return clientGroup;
    }

    protected NetScanServer readIDNHelloFindReply(NetScanTrace trace, ByteBuffer buf, InetSocketAddress srcAddr) {

        // An absolute get peeks at the command byte without moving the position, so readFrom
        // parses from the packet start; the mask gives a value from 0 to 255.
        int cmdID = buf.get(buf.position()) & 0xFF;

        // 17: scan response
        if ( cmdID != 17 ) {
            logDebug( trace, srcAddr, "Scan response: Invalid command (%d)", cmdID );
            return null;
        }

        IDNScanRspPacket dp = new IDNScanRspPacket();

        try {
            dp.readFrom(buf);
        } catch ( IDNDataException e ) {
            logDebug( trace, srcAddr, e.getMessage() );
            return null;
        }

        // Replies from units in another client group are dropped before the sequence number is
        // even looked at.
        int clientGroup = dp.getClientGroup();
        if ( clientGroup != this.clientGroup ) {
            logDebug( trace, srcAddr, "Scan response: Client group (%d) mismatch (%d)", this.clientGroup, clientGroup );
            return null;
        }

        // Matching scanSeqNumber marks discovery and matching checkSeqNumber marks a check; a
        // reply to an earlier round carries neither and is dropped.
        boolean isScan;
        int sequence = dp.getSequence();
        if ( sequence == scanSeqNumber )
            isScan = true;
        else {
            if ( sequence == checkSeqNumber )
                isScan = false;
            else {
                logDebug( trace, srcAddr, "Scan response: Invalid sequence number (%d)", sequence );
                return null;
            }
        }

        IDNUnitID unitID = dp.getUnitID();
        if ( unitID == null ) {
            logDebug( trace, srcAddr, "Scan response: Invalid unitID" );
            return null;
        }

        // The high nibble is logged as the major version and the low nibble as the minor, so 0x12
        // prints as v1.2.
        int protocolVersion = dp.getProtocolVersion();

        logDebug( trace, srcAddr, "%s (%s) v%d.%d", unitID, isScan ? "discover" : "check",
                (protocolVersion & 0xF0) >> 4, protocolVersion & 0xF );

        IDNHelloServer sEntry;

        // Servers are keyed by unit ID, so repeated replies refresh one entry; a
        // non-IDNHelloServer under the same ID raises an Error.
        NetScanServer server = getServer(unitID);
        if ( server == null ) {
            sEntry = new IDNHelloServer(unitID);
            putServer(sEntry);
        } else {
            if ( server instanceof IDNHelloServer )
                sEntry = (IDNHelloServer) server;
            else
                throw new Error( "Invalid server class type" );
        }

        setHostName( sEntry, dp.getHostName() );
        // Overwritten on every accepted reply, so the entry holds the version from the most recent
        // one.
        sEntry.protocolVersion = protocolVersion;

        return sEntry;
    }

    protected void readIDNHelloChatReply( NetScanTrace trace, ByteBuffer buf, InetSocketAddress srcAddr, NetScanServer nsServer ) {
        int cmdID = buf.get(buf.position()) & 0xFF;

        // 19: service map response
        if ( cmdID == 19 ) {
            IDNServiceMapRspPacket dp;

            try {
                dp = new IDNServiceMapRspPacket();
                dp.readFrom(buf);
                logDebug( trace, srcAddr, "ServiceMap" );

                // The cast expects the server created by readFindReply; if parsing fails, the
                // stack trace is printed and the previous service map stays in place.
                IDNServiceMap serviceMap = dp.getServiceMap();
                ((IDNHelloServer) nsServer).serviceMap = serviceMap;
            } catch ( IDNDataException e ) {
                e.printStackTrace();
            }
        } else logError( trace, srcAddr, "Invalid chat response cmdID = %02X", cmdID );
    }

    protected String getProtocolName( int portIndex ) {
        return "IDNHello";
    }

    protected String getTaskName() {
        return "IDNHello";
    }

    protected int[] getPortNumbers() {
        return portNumbers;
    }

    protected void prepareScan() {
        super.prepareScan();

        // Steps by 2 with 16-bit wraparound and puts the check number one above; 65534 gives scan
        // 0 and check 1.
        scanSeqNumber = ( scanSeqNumber + 2) & 0xFFFF;
        checkSeqNumber = (scanSeqNumber + 1 ) & 0xFFFF;

        // 16: scan request
        IDNPacket dp = new IDNPacket( 16 );
        // The client group is set once on the packet, so both the scan and the check request carry
        // it.
        dp.setClientGroup(clientGroup);

        try {
            dp.writeTo(scanReqBuffer, scanSeqNumber);
        } catch ( IDNDataException e ) {
            e.printStackTrace();
        }

        try {
            dp.writeTo(checkReqBuffer, checkSeqNumber);
        } catch ( IDNDataException e ) {
            e.printStackTrace();
        }
    }

    protected ByteBuffer getScanQuery() {
        return scanReqBuffer;
    }

    protected ByteBuffer getCheckQuery() {
        return checkReqBuffer;
    }

    protected NetScanServer readFindReply( NetScanTrace trace, ByteBuffer buf, InetSocketAddress srcAddr ) {
        return readIDNHelloFindReply( trace, buf, srcAddr );
    }

    protected void getChatQueries( NetScanQueue queue, InetSocketAddress srvAddr ) {
        // Each call allocates its own 10-byte buffer, so queued queries do not share storage.
        ByteBuffer bBuf = ByteBuffer.allocate( 10 );
        // 18: service map request
        IDNPacket dp = new IDNPacket( 18 );
        dp.setClientGroup( clientGroup );

        try {
            dp.writeTo(bBuf);
            queue.addQuery( bBuf, srvAddr );
        } catch ( IDNDataException e ) {
            e.printStackTrace();
        }
    }

    protected void readChatReply( NetScanTrace trace, ByteBuffer buf, InetSocketAddress srcAddr, NetScanServer nsServer ) {
        readIDNHelloChatReply( trace, buf, srcAddr, nsServer );
    }

    /**
     * Host ID text, plus the host name in parentheses when known; ID text X with name lab gives
     * "X(lab)".
     */
    protected String getIDString( NetScanServer nsServer ) {
        IDNHelloServer sEntry = (IDNHelloServer) nsServer;
        StringBuilder sb = new StringBuilder();

        sb.append( sEntry.getHostID().toString() );
        
        String hostName = sEntry.getHostName();

        if ( hostName != null ) {
            sb.append( "(" );
            sb.append( hostName );
            sb.append( ")" );
        }

        return sb.toString();
    }

    private int clientGroup = 0;
    private int[] portNumbers = { IDNHelloConstants.IDNVAL_HELLO_UDP_PORT };

    /**
     * Random start from 0 to 65535; checkSeqNumber stays 0 until prepareScan first runs.
     */
    private int scanSeqNumber = (int) (Math.random() * 65536);
    private int checkSeqNumber;

    private ByteBuffer scanReqBuffer = ByteBuffer.allocate( 10 );
    private ByteBuffer checkReqBuffer = ByteBuffer.allocate( 10 );
}
