/*
 * Pairs a socket address with the port that is assumed when none is written, so the address can be
 * shown and parsed in a short host or host:port form. parse turns text into an instance that keeps
 * the default it was given, and toString writes the port only when it differs from that default.
 * IPv6 hosts are enclosed in brackets when written and must be enclosed in brackets when parsed.
 */
package jalmera.parsec.config;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class DefaultPortSocketAddress
{
    
    private InetSocketAddress inetSocketAddress;
    /**
     * Kept with the address so equals, hashCode and toString all take it into account.
     */
    private int defaultPort;
    
    
    public DefaultPortSocketAddress (InetSocketAddress inetSocketAddress, int defaultPort)
    {
        this.inetSocketAddress = inetSocketAddress;
        this.defaultPort = defaultPort;
    }


    public InetSocketAddress getInetSocketAddress ()
    {
        return inetSocketAddress;
    }


    @Override
    public String toString ()
    {
        StringBuilder sb = new StringBuilder ();
        InetAddress address = inetSocketAddress.getAddress ();
        String host = address.getHostAddress ();
        // parse reads an IPv6 address only between '[' and ']'
        if (address instanceof Inet6Address)
            host = "[" + host + "]";
        sb.append (host);
        
        // Example: port 8080 with default 80 gives host:8080, while port 80 gives the bare host.
        int port = inetSocketAddress.getPort ();
        if (port != defaultPort)
        {
            sb.append (":");
            sb.append (port);
        }
        
        return sb.toString ();
    }


    /**
     * Equal when both the address and the default port are equal, so an unchanged address is not
     * written again.
     */
    @Override
    public boolean equals (Object obj)
    {
        if (!(obj instanceof DefaultPortSocketAddress))
            return false;
        DefaultPortSocketAddress other = (DefaultPortSocketAddress) obj;
        return inetSocketAddress.equals (other.inetSocketAddress) && (defaultPort == other.defaultPort);
    }


    @Override
    public int hashCode ()
    {
        // Combines the same two fields that equals compares, so equal instances hash alike.
        return inetSocketAddress.hashCode () * 31 + defaultPort;
    }

    
    public static DefaultPortSocketAddress parse (String netAddressText, int portDefault)
    {
        // The default applies when the text has no port or ends in a colon with nothing after it.
        int port = portDefault;
        
        int tailColon = netAddressText.lastIndexOf (':');
        int tailBracket = netAddressText.lastIndexOf (']');
        // Example: for [::1]:80 the last colon follows the closing bracket, so 80 is split off;
        // for [::1] alone the last colon lies inside the brackets and no port is read.
        if (tailColon > tailBracket)
        {
            // Example: an unbracketed ::1 has its first colon before its last one and no ']', so
            // it is rejected rather than read as host ':' with port 1.
            int headColon = netAddressText.indexOf (':');
            // IPv6 support requires '[' ... ']' delimitation
            if ((tailColon != headColon) && (tailBracket <= -1))
                return null;
            
            String portText = netAddressText.substring (tailColon + 1);
            netAddressText = netAddressText.substring (0, tailColon);
            if (portText.isEmpty () == false)
            {
                // The digit check rejects signs such as +80, which parseInt would accept; a digit
                // string too long for an int still fails in parseInt and also returns null.
                boolean portNumeric = portText.chars ().allMatch (Character::isDigit);
                if (portNumeric == false)
                    return null;

                try
                {
                    port = Integer.parseInt (portText);
                }
                catch (NumberFormatException e)
                {
                    return null;
                }
            }
        }
        
        InetAddress inetAddress = null;

        try
        {
            // Host names may be resolved here; any failure, not only an unknown host, makes the
            // whole parse return null.
            inetAddress = InetAddress.getByName (netAddressText.toString ());
        }
        catch (Throwable t2)
        {
            return null;
        }

        // Checked after the address, so a valid host with a port such as 70000 is still rejected.
        if ((port < 0) || (port > 65535))
        {
            return null;
        }

        InetSocketAddress inetSocketAddress = new InetSocketAddress (inetAddress, port);
        // Keeps portDefault, not the parsed port, as the default, so toString later omits the port
        // only when it equals that default.
        return new DefaultPortSocketAddress (inetSocketAddress, portDefault);
    }


}

// end of class DefaultPortSocketAddress
