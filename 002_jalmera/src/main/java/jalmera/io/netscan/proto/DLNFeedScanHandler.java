/*
 * Discovers DLNFeed units on port 7272 using request and reply packets that carry a command
 * number. prepareScan picks a new pair of sequence numbers and writes a scan request and a check
 * request (command 16) into two reused buffers, which getScanQuery and getCheckQuery hand out.
 * readFindReply then accepts only a command 17 reply that echoes one of those two numbers, so
 * prepareScan must run before any reply can match. Each accepted reply maps to a DLNFeedServer
 * found or created by unit ID. getChatQueries and readChatReply then send a command 18 request and
 * store the capture map from the command 19 reply on that server.
 */
package jalmera.io.netscan.proto;

import jalmera.io.dln.DLNCaptureMap;
import jalmera.io.dln.DLNDataException;
import jalmera.io.dln.DLNUnitID;
import jalmera.io.dln.packets.DLNCaptureMapRspPacket;
import jalmera.io.dln.packets.DLNFeedScanRspPacket;
import jalmera.io.dln.packets.DLNPacket;
import jalmera.io.netscan.NetScanHandler;
import jalmera.io.netscan.NetScanQueue;
import jalmera.io.netscan.NetScanServer;
import jalmera.io.netscan.NetScanTrace;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class DLNFeedScanHandler extends NetScanHandler {
    protected NetScanServer readDLNFeedFindReply( NetScanTrace trace, ByteBuffer buf, InetSocketAddress srcAddr ) {

        // The command byte is read with an absolute get, so the position stays put and readFrom
        // below still parses the whole packet; the mask turns the signed byte into a value from 0
        // to 255.
        int cmdID = buf.get(buf.position()) & 0xFF;

        // 17: scan response
        if ( cmdID != 17 ) {
            logDebug( trace, srcAddr, "Scan response: Invalid command (%d)", cmdID );
            return null;
        }

        DLNFeedScanRspPacket dp = new DLNFeedScanRspPacket();

        try {
            dp.readFrom(buf);
        } catch ( DLNDataException e ) {
            logDebug( trace, srcAddr, e.getMessage() );
            return null;
        }

        // A reply counts as discovery when it echoes scanSeqNumber and as a check when it echoes
        // checkSeqNumber; any other number, such as a reply to an earlier round, is dropped.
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

        DLNUnitID unitID = dp.getUnitID();
        if ( unitID == null ) {
            logDebug( trace, srcAddr, "Scan response: Invalid unitID" );
            return null;
        }

        logDebug( trace, srcAddr, "%s (%s)", unitID, isScan ? "discover" : "check" );

        DLNFeedServer sProvider;

        // Servers are keyed by unit ID, so repeated replies from one unit update the same entry; a
        // server of another type under that ID raises an Error.
        NetScanServer server = getServer(unitID);
        if ( server == null ) {
            sProvider = new DLNFeedServer(unitID);
            putServer(sProvider );
        } else {
            if ( server instanceof DLNFeedServer )
                sProvider = (DLNFeedServer) server;
            else
                throw new Error( "Invalid server class type" );
        }

        setHostName( sProvider, dp.getHostName() );

        return sProvider;
    }

    protected void readDLNFeedChatReply( NetScanTrace trace, ByteBuffer buf, InetSocketAddress srcAddr, NetScanServer nsServer ) {
        int cmdID = buf.get(buf.position()) & 0xFF;

        // 19: capture map response
        if ( cmdID == 19 ) {
            DLNCaptureMapRspPacket dp;

            try {
                dp = new DLNCaptureMapRspPacket();
                dp.readFrom(buf);

                logDebug( trace, srcAddr, "CaptureMap" );

                // The cast expects the server created by readFindReply of this handler; if parsing
                // fails, the stack trace is printed and any earlier capture map is kept.
                DLNCaptureMap captureMap = dp.getCaptureMap();
                ((DLNFeedServer) nsServer).captureMap = captureMap;
            } catch ( DLNDataException e ) {
                e.printStackTrace();
            }
        } else logError( trace, srcAddr, "Invalid chat response cmdID = %02X", cmdID );
    }

    protected String getProtocolName( int portIndex ) {
        return "DLNFeed";
    }

    protected String getTaskName() {
        return "DLNFeed";
    }

    protected int[] getPortNumbers() {
        return portNumbers;
    }

    protected void prepareScan() {
        super.prepareScan();

        // Advances by 2 and wraps at 16 bits, with the check number one above; for example 65534
        // gives scan 0 and check 1, and 65535 gives scan 1 and check 2.
        scanSeqNumber = ( scanSeqNumber + 2) & 0xFFFF;
        checkSeqNumber = (scanSeqNumber + 1 ) & 0xFFFF;

        // 16: scan request
        DLNPacket dp = new DLNPacket( 16 );

        try {
            dp.writeTo(scanReqBuffer, scanSeqNumber);
        } catch ( DLNDataException e ) {
            e.printStackTrace();
        }

        try {
            // The same packet is written a second time with the other sequence number, so each
            // query carries its own number for the matching in readDLNFeedFindReply.
            dp.writeTo(checkReqBuffer, checkSeqNumber);
        } catch ( DLNDataException e ) {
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
        return readDLNFeedFindReply( trace, buf, srcAddr );
    }

    protected void getChatQueries( NetScanQueue queue, InetSocketAddress srvAddr ) {
        // A fresh 10-byte buffer is allocated on each call, so queued queries for different
        // servers never share storage.
        ByteBuffer bBuf = ByteBuffer.allocate( 10 );
        // 18: capture map request
        DLNPacket dp = new DLNPacket( 18 );

        try {
            dp.writeTo(bBuf);
            queue.addQuery( bBuf, srvAddr );
        } catch ( DLNDataException e ) {
            e.printStackTrace();
        }
    }

    protected void readChatReply( NetScanTrace trace, ByteBuffer buf, InetSocketAddress srcAddr, NetScanServer nsServer ) {
        readDLNFeedChatReply( trace, buf, srcAddr, nsServer );
    }

    /**
     * Builds the host ID text followed by the host name in parentheses when one is known; for
     * example ID text X with name lab gives "X(lab)".
     */
    protected String getIDString( NetScanServer nsServer ) {
        DLNFeedServer sProvider = (DLNFeedServer) nsServer;
        StringBuilder sb = new StringBuilder();

        sb.append( sProvider.getHostID().toString() );

        String hostName = sProvider.getHostName();

        if ( hostName != null ) {
            sb.append( "(" );
            sb.append( hostName );
            sb.append( ")" );
        }

        return sb.toString();
    }

    private int[] portNumbers = {
            7272
    };

    /**
     * Starts at a random value from 0 to 65535; checkSeqNumber stays 0 until the first
     * prepareScan.
     */
    private int scanSeqNumber = (int) (Math.random() * 65536);
    private int checkSeqNumber;

    private ByteBuffer scanReqBuffer = ByteBuffer.allocate( 10 );
    private ByteBuffer checkReqBuffer = ByteBuffer.allocate( 10 );
}
