/*
 * Lists the IDN units that an IDN-Hello scan finds and opens log windows for them. The constructor
 * wires the Network menu and the list's double-click, then starts the first scan. scan() disables
 * Rescan, clears the list and runs the explorer, whose scanEnded callback posts the result to
 * showScanResult on the event thread, where Rescan comes back and the list fills. openDeviceLog
 * and openLogFile both end in showFrame, which makes each log window dispose on close, so closing
 * one leaves this frame running.
 */
package jalmera.netview;

import jalmera.NetView;
import jalmera.devlog.DeviceLogFileFilter;
import jalmera.devlog.WDeviceLogFrame;
import jalmera.io.esa.ESAHost;
import jalmera.io.netscan.NetScanExplorer;
import jalmera.io.netscan.NetScanHandler;
import jalmera.io.netscan.NetScanResult;
import jalmera.io.netscan.NetScanServer;
import jalmera.io.netscan.proto.IDNHelloScanHandler;
import jalmera.io.netscan.proto.IDNHelloServer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * NetView's main window: the IDN units that an IDN-Hello scan finds, by host name and address,
 * in expert mode with unit ID and protocol version. "Device Log..." or a double-click opens the
 * selected unit's device log, "Open Log..." a saved one. The scan goes out on every interface,
 * or, when the system property jalmera.netview.scan names a host, to that host alone.
 */
public class WNetViewFrame extends JFrame
{
	private DefaultListModel<UnitEntry> unitListModel = new DefaultListModel<UnitEntry>();
	private JList<UnitEntry> unitListWin;
	private JMenuItem rescanItem;

	/**
	 * List element for one IDN-Hello server; the JList shows whatever its toString returns.
	 */
	private static class UnitEntry
	{
		private IDNHelloServer server;

		public UnitEntry(IDNHelloServer server)
		{
			this.server = server;
		}

		public String toString()
		{
			// Falls back to the host ID when the server has no host name.
			Object name = server.getHostName() != null ? server.getHostName() : server.getHostID();
			StringBuilder sb = new StringBuilder();
			sb.append(name).append(" (").append(server.getDefaultAddress().getAddress().getHostAddress()).append(")");
			// The flag is read each time the text is built, so the text follows the flag's value
			// at that moment.
			if(NetView.expertMode)
			{
				int version = server.getProtocolVersion();
				sb.append("  ").append(server.getHostID());
				// The version's high nibble is the major and its low nibble the minor number: 0x10
				// shows as v1.0, 0x23 as v2.3.
				sb.append("  v").append(version >> 4).append(".").append(version & 0xF);
			}
			return sb.toString();
		}
	}

	private JMenuItem addMenuItem(JMenu menu, String text, ActionListener listener)
	{
		JMenuItem item = menu.add(new JMenuItem(text));
		item.addActionListener(listener);
		return item;
	}

	public WNetViewFrame()
	{
		super("Network View");
		// Closing this window ends the program, unlike the log windows, which showFrame sets to
		// dispose.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JMenu menu = new JMenu("Network");
		rescanItem = addMenuItem(menu, "Rescan", new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				scan();
			}
		});
		addMenuItem(menu, "Device Log...", new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				openDeviceLog();
			}
		});
		menu.addSeparator();
		addMenuItem(menu, "Open Log...", new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				openLogFile();
			}
		});
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		setJMenuBar(menuBar);

		unitListWin = new JList<UnitEntry>(unitListModel);
		unitListWin.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if(e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e))
				{
					openDeviceLog();
				}
			}
		});
		setContentPane(new JScrollPane(unitListWin));

		// The first scan starts at once, so the list fills without a Rescan click.
		scan();
	}

	private void scan()
	{
		// Rescan stays off until the result is shown or the start fails, so the menu cannot start
		// one scan over another.
		rescanItem.setEnabled(false);
		unitListModel.clear();
		try
		{
			// The result is shown on the event thread.
			new NetScanExplorer(new IDNHelloScanHandler())
			{
				protected void scanEnded(final NetScanResult scanResult)
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							showScanResult(scanResult);
						}
					});
				}
			}.runScan(System.getProperty("jalmera.netview.scan"));
		}
		catch(IOException e)
		{
			// Turned back on here so that a failed start still allows another Rescan.
			rescanItem.setEnabled(true);
			WDeviceLogFrame.showIOError(this, "Network scan setup error", e);
		}
	}

	private void showScanResult(NetScanResult scanResult)
	{
		rescanItem.setEnabled(true);
		Throwable xpt = scanResult.getException();
		if(xpt != null)
		{
			// A cause that is not an IOException is wrapped, with its toString as the message and
			// itself as the cause.
			IOException e = (xpt instanceof IOException) ? (IOException)xpt : new IOException(xpt.toString(), xpt);
			WDeviceLogFrame.showIOError(this, "Network scan error", e);
			return;
		}
		for(NetScanHandler handler : scanResult.getScanHandlers())
		{
			for(NetScanServer server : handler.getServers())
			{
				// Only reachable IDN-Hello servers become entries; other servers from any handler
				// are skipped.
				if(server.isReachable() && server instanceof IDNHelloServer)
				{
					unitListModel.addElement(new UnitEntry((IDNHelloServer)server));
				}
			}
		}
	}

	private void showFrame(JFrame frame)
	{
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Every log window opens at 640 by 400, centred on this frame.
		frame.setSize(640, 400);
		frame.setLocationRelativeTo(this);
		frame.setVisible(true);
	}

	private void openDeviceLog()
	{
		UnitEntry entry = unitListWin.getSelectedValue();
		// With nothing selected, both the menu item and a double-click do nothing.
		if(entry == null)
		{
			return;
		}
		try
		{
			// The ESA link goes to the address the unit was found at, with the verbose flag passed
			// on.
			ESAHost host = new ESAHost(entry.server.getDefaultAddress().getAddress());
			showFrame(new WDeviceLogFrame(host, NetView.verboseMode));
		}
		catch(IOException e)
		{
			WDeviceLogFrame.showIOError(this, e);
		}
	}

	private void openLogFile()
	{
		// Starts in the working directory and, with the all-files choice removed, offers only the
		// device log filter.
		JFileChooser fileChooser = new JFileChooser(".");
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.addChoosableFileFilter(new DeviceLogFileFilter());
		if(fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			try
			{
				showFrame(new WDeviceLogFrame(fileChooser.getSelectedFile()));
			}
			catch(IOException e)
			{
				WDeviceLogFrame.showIOError(this, e);
			}
		}
	}
}
