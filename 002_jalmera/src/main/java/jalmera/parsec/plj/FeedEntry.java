/*
 * Builds drain-route command packets and sends them over UDP to a unit's feed address. start sends
 * a single start route that points the given port at this feed's serviceID, and stopAll sends a
 * single stop route with both wildcard flags set. Both build a RouteRequest, and sendRouteRequests
 * turns each request into one datagram through buildPacket and DrainRoute.writeStruct. Entries are
 * identified by unitID alone, so they work as keys in a HashSet. remoteAddress must be set before
 * start, stopAll or toString is called.
 */
package jalmera.parsec.plj;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class FeedEntry
{
  private static final int DLN_FEED_PORT = 7272;
  private static final int DLNCMD_DRAINROUTE_REQUEST = 120;
  private static final int DLNCMD_DRAINROUTE_RESPONSE = 121;
  private static final int DLNVAL_BRIDGETYPE_VOID = 0;
  private static final int DLNVAL_BRIDGETYPE_IDNBRT_IPV4 = 17;
  private static final int DLNVAL_BRIDGETYPE_IDNHELLO_IPV4 = 33;
  private static final int DLNVAL_BRIDGETYPE_IDNHELLO_UNITID = 35;
  private static final int DLNVAL_DRAINCMD_START = 129;
  private static final int DLNVAL_DRAINCMD_STOP = 130;
  private static final int DLNVAL_DRAINCMD_VERIFY = 131;
  private static final int DLNFLG_DRAINROUTE_PERSIST = 128;
  private static final int DLNFLG_DRAIN_CAPTUREID_WILDCARD = 2;
  private static final int DLNFLG_DRAIN_SERVICEID_WILDCARD = 1;

  /**
   * Sets cmd 129 (DLNVAL_DRAINCMD_START), flag 2 (DLNFLG_DRAIN_CAPTUREID_WILDCARD) and bridge type
   * 33 (DLNVAL_BRIDGETYPE_IDNHELLO_IPV4), with the sink service and local port. The address stays
   * null and is written as 20 zero bytes.
   */
  private static DrainRoute buildRoute(int port, int servcieID, int sinkServiceID)
    throws IOException
  {
    DrainRoute dr = new DrainRoute();
    dr.cmd = 129;
    dr.flags = 2;
    dr.captureID = 0;
    dr.serviceID = sinkServiceID;
    dr.bridgeType = 33;
    dr.port = port;

    return dr;
  }

  /**
   * Sets cmd 130 (DLNVAL_DRAINCMD_STOP), both wildcard flags (DLNFLG_DRAIN_SERVICEID_WILDCARD 1 |
   * DLNFLG_DRAIN_CAPTUREID_WILDCARD 2 = 3) and the void bridge type 0.
   */
  private static DrainRoute buildStopAll() throws IOException
  {
    DrainRoute dr = new DrainRoute();
    dr.cmd = 130;
    dr.flags = 3;
    dr.bridgeType = 0;

    return dr;
  }

  /**
   * All packets are built before any is sent, so a failing buildPacket sends nothing. Each packet
   * goes to port 7272 (DLN_FEED_PORT) at its own request's feedAddress. The socket is closed in
   * finally even when a send throws.
   */
  private static void sendRouteRequests(ArrayList<RouteRequest> pkts) throws IOException
  {
    DatagramSocket sock = null;
    try
    {
      sock = new DatagramSocket();

      DatagramPacket[] dgramPackets = new DatagramPacket[pkts.size()];
      int idx = 0;
      for (RouteRequest rq : pkts) {
        byte[] pkt = rq.buildPacket();
        dgramPackets[(idx++)] = new DatagramPacket(pkt, pkt.length, rq.feedAddress, 7272);
      }

      for (int idx1 = 0; idx1 < dgramPackets.length; idx1++)
        sock.send(dgramPackets[idx1]);
    }
    finally
    {
      if (sock != null) sock.close();
    }
  }

  public FeedEntry(DLNUnitID unitId, String hostName) {
    this.unitID = unitId;
    this.hostName = hostName;
    this.enabled = true;
  }

  public void start(int wfsPort) throws IOException {
    ArrayList packets = new ArrayList();
    // Despite its name, this list holds DrainRoute objects, here just the one start route.
    ArrayList dgramPackets = new ArrayList();

    dgramPackets.add(buildRoute(wfsPort, 1, this.serviceID));

    RouteRequest rq = new RouteRequest();
    rq.feedAddress = this.remoteAddress;
    rq.drainRoutes = dgramPackets;

    packets.add(rq);

    sendRouteRequests(packets);
  }

  /**
   * Takes the same path as start, but with a single stop route.
   */
  public void stopAll() throws IOException
  {
    ArrayList packets = new ArrayList();
    ArrayList dgramPackets = new ArrayList();

    dgramPackets.add(buildStopAll());

    RouteRequest rq = new RouteRequest();
    rq.feedAddress = this.remoteAddress;
    rq.drainRoutes = dgramPackets;

    packets.add(rq);

    sendRouteRequests(packets);
  }

  /**
   * Hash and equality use unitID only, so a HashSet keeps one entry per unit whatever its host or
   * address.
   */
  public int hashCode()
  {
    return this.unitID.hashCode();
  }

  /**
   * Also returns true when obj is a bare DLNUnitID with the same bytes.
   */
  public boolean equals(Object obj)
  {
    if ((obj instanceof FeedEntry)) {
      return this.unitID.equals(((FeedEntry)obj).unitID);
    }
    return this.unitID.equals(obj);
  }

  /**
   * Gives, for example, "01-ABCD(host) at " followed by the address text. The parentheses are left
   * out when hostName is null or empty.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(this.unitID.toString());

    if ((this.hostName != null) && (this.hostName.length() > 0)) {
      sb.append("(").append(this.hostName).append(")");
    }

    sb.append(" at ").append(this.remoteAddress.toString());

    return sb.toString();
  }

  /**
   * patch and enabled are written by WFeedListPanel's controls. remoteAddress is where start and
   * stopAll send.
   */
  public DLNUnitID unitID;
  public String hostName;
  public InetAddress remoteAddress;
  public String patch;
  public int serviceID;
  public boolean enabled;

  public static class RouteRequest
  {
    public InetAddress feedAddress;
    public ArrayList<FeedEntry.DrainRoute> drainRoutes;

    /**
     * Layout is a 4-byte header (command 120 = DLNCMD_DRAINROUTE_REQUEST, a zero byte, a 16-bit
     * value), then a 4-byte count block only when there are two or more routes, then 28 bytes per
     * route. Two routes give 4 + 4 + 2 * 28 = 64 bytes, and one route gives 32. The buffer is
     * sized exactly, so every put fits.
     */
    public byte[] buildPacket()
      throws IOException
    {
      int numEntries = this.drainRoutes.size();

      int bufLen = 4;
      bufLen += numEntries * 28;
      if (numEntries > 1) bufLen += 4;

      ByteBuffer pkt = ByteBuffer.allocate(bufLen);

      pkt.put((byte)120);
      pkt.put((byte)0);
      pkt.putShort((short)4660);

      if (numEntries > 1) {
        pkt.put((byte)4);
        // The route count is stored in one byte, so only its low 8 bits are kept.
        pkt.put((byte)numEntries);
        pkt.putShort((short)0);
      }

      for (FeedEntry.DrainRoute dr : this.drainRoutes) {
        dr.writeStruct(pkt);
      }

      return pkt.array();
    }
  }

  public static class DrainRoute
  {
    public int cmd;
    public int flags;
    public int captureID;
    public int serviceID;
    public int bridgeType;
    public int port;
    byte[] address;

    /**
     * Writes exactly 28 bytes: the length byte, five fields cut to their low 8 bits each, the port
     * as a big-endian 16-bit value (ByteBuffer's default order), and 20 address bytes. The address
     * is zero-padded when short and cut at 20 when long.
     */
    public void writeStruct(ByteBuffer buf)
      throws IOException
    {
      buf.put((byte)28);
      buf.put((byte)this.cmd);
      buf.put((byte)this.flags);
      buf.put((byte)this.captureID);
      buf.put((byte)this.serviceID);
      buf.put((byte)this.bridgeType);
      buf.putShort((short)this.port);

      for (int idx = 0; idx < 20; idx++)
        if ((this.address != null) && (idx < this.address.length)) buf.put(this.address[idx]); else
          buf.put((byte)0);
    }
  }
}
