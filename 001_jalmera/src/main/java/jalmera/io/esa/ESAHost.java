/*
 * Wraps a device address in a Route that callers fetch as the default route; the host holds only
 * that one route, fixed at construction.
 */
package jalmera.io.esa;

import java.net.InetAddress;

/**
 * A device that answers ESA, reached through its default route.
 */
public class ESAHost
{
	public static class Route
	{
		private InetAddress remoteAddress;

		public Route(InetAddress remoteAddress)
		{
			this.remoteAddress = remoteAddress;
		}

		public InetAddress getRemoteAddress()
		{
			return remoteAddress;
		}
	}

	private Route defaultRoute;

	public ESAHost(InetAddress remoteAddress)
	{
		defaultRoute = new Route(remoteAddress);
	}

	public Route getDefaultRoute()
	{
		return defaultRoute;
	}
}
