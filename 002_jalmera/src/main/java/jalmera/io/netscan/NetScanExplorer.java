/*
 * Runs network scans through ScanManager in one of two ways: on a new background thread that hands
 * its result to scanEnded, or synchronously through the static runScan. On the background path,
 * any Throwable becomes an empty result that carries the exception. Because scanEnded sits in a
 * finally block, it is reached for each started scan whether or not the scan failed.
 */
package jalmera.io.netscan;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;

public class NetScanExplorer
{
	private NetScanHandler scanHandler;
	
	/**
	 * Runs on the scan thread, not on the caller's; override it to receive each result.
	 */
	protected void scanEnded(NetScanResult scanResult)
	{
	}

	static class ScanRegion
	{
		public NetworkInterface networkInterface;
		public InterfaceAddress interfaceAddress;
		public InetAddress inetAddress;
		
		public ScanRegion(NetworkInterface networkInterface, InterfaceAddress interfaceAddress)
		{
			this.networkInterface = networkInterface;
			this.interfaceAddress = interfaceAddress;
		}
		
		public ScanRegion(InetAddress inetAddress)
		{
			this.inetAddress = inetAddress;
		}
	}
	
	public NetScanExplorer(NetScanHandler scanHandler)
	{
		this.scanHandler = scanHandler;
	}

	public void runScan(final Object hostID) throws IOException
	{
		final ScanManager scanManager = new ScanManager(scanHandler, hostID);

		new Thread()
		{
			private ScanManager scanManager;

			// Stores the manager before start() and returns the thread, so construction, init and
			// start chain in one expression.
			public Thread init(ScanManager scanManager)
			{
				this.scanManager = scanManager;
				return this;
			}

			@Override
			public void run()
			{
				NetScanResult scanResult = null;
				try
				{
					scanResult = scanManager.runScan();
				}
				catch (Throwable xpt)
				{
					//report the failure as an empty result carrying the exception
					scanResult = new NetScanResult(new NetScanHandler[0]);
					scanResult.xpt = xpt;
				}
				finally
				{
					scanEnded(scanResult);
				}
			}
		}.init(scanManager).start();
	}

	/**
	 * Blocks the caller until the scan finishes, and lets exceptions propagate instead of wrapping
	 * them in a result.
	 */
	public static NetScanResult runScan(NetScanHandler scanHandler, Object hostID) throws IOException
	{
		return new ScanManager(scanHandler, hostID).runScan();
	}
}
