/*
 * A desktop window that finds laser feeds on the local network, builds a source setup from them,
 * and starts or stops playback through a FlowManager. ScanThread broadcasts a poll over UDP,
 * parses the replies into FeedEntry objects and hands the set to updateFeeds on the Swing event
 * thread. That call stops playback and replaces feedSet, which the feed list panel shows and
 * edits. play turns the enabled feeds into an XML setup with buildSourceXML, loads it with the
 * render setup and starts the flow. stop drains the feeds and destroys the flow entity, and the
 * sink text area is pushed into renderSetup only when Apply Sinks is pressed.
 */
package jalmera.parsec.plj;

import jalmera.io.idn.IDNTools;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;
import jalmera.parsec.WLogFrame;
import jalmera.parsec.WParsecRootPane;
import jalmera.parsec.routes.DXCLogEvent;
import jalmera.parsec.routes.FlowEventListener;
import jalmera.parsec.routes.FlowManager;
import jalmera.parsec.routes.FlowProxy;
import jalmera.parsec.routes.RPCInvokeEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class WPLJRootPane extends WParsecRootPane {
	/**
	 * Receives every flow log line through the FlowManager listener and is cleared at the start of
	 * each play.
	 */
	private WLogFrame logFrame;
	private RenderSetup renderSetup;
	private FlowManager flowManager;
	/**
	 * Holds the proxy from the last successful play and is cleared again by stop.
	 */
	private FlowProxy loadedProxy;
	private JCheckBoxMenuItem audioCheck;
	private JTextArea textArea;
	private JToggleButton stopButton;
	private JToggleButton playButton;
	private JButton findButton;
	private JButton applyButton;
	
	private WFeedListPanel feedListPanel;
	/**
	 * The feeds found by the most recent scan; a scan replaces the whole set rather than merging
	 * into it, and it starts empty so play and stop have nothing to walk before the first scan.
	 */
	private HashSet<FeedEntry> feedSet;
	
	class ScanThread extends Thread {
		/**
		 * Parses one poll reply, or returns null for anything too short or malformed. After the
		 * 4-byte header, the service field is 1 size byte, 3 skipped bytes, 1 name-length byte, 15
		 * name and padding bytes and a 20-byte service name, 40 bytes in all. The check for 40
		 * remaining bytes therefore covers every read below. An empty buffer, such as one from a
		 * receive that found no datagram, fails the first check.
		 */
		private FeedEntry buildFeed(ByteBuffer buffer) {
			// At least four bytes needed for fixed HDR
			if (buffer.remaining() < 4)
				return null;
			
			// Must have 0x11 signature byte
			if ((buffer.get() & 0xFF) != 0x11)
				return null;
			
			buffer.get();
			buffer.get();
			buffer.get();
			
			// At least 40 bytes required for the fixed service field
			if (buffer.remaining() < 40)
				return null;
			
			// Field size byte, must be at least 40
			if ((buffer.get() & 0xFF) < 40)
				return null;
			
			buffer.get();
			buffer.get();
			buffer.get();
			
			int nameLength = buffer.get() & 0xFF;
			
			// Cannot exceed 15
			if (nameLength > 15)
				return null;
			
			byte bn[] = new byte[nameLength];
			
			// Read as much of the name as defined...
			buffer.get(bn);
			
			// ... and skip padding
			for (int n = 0; n < 15 - nameLength; ++n)
				buffer.get();
			
			DLNUnitID unitID = new DLNUnitID(bn);
			String serviceName = IDNTools.readStringField(buffer, 20);
			
			// Return packet as feed
			return new FeedEntry(unitID, serviceName);
		}

		/**
		 * Collects one broadcast address for each address on a non-loopback interface that is up.
		 * Addresses without a broadcast address, such as IPv6 ones, are skipped, so the list may
		 * be empty and then no poll is sent.
		 */
		private ArrayList<InetAddress> getAddressList () throws IOException {
			ArrayList<InetAddress> addressList = new ArrayList<InetAddress> ();
			
			// Get list of all available IPv4 broadcast addresses from
			// network interfaces (loopback and down states excluded)
			
			Enumeration<NetworkInterface> nifEnum = NetworkInterface.getNetworkInterfaces ();
			
			while (nifEnum.hasMoreElements ()) {
				NetworkInterface nif = nifEnum.nextElement ();
				
				if (nif == null || nif.isLoopback () || !nif.isUp ())
					continue;
				
				for (InterfaceAddress address: nif.getInterfaceAddresses ())
					if (address != null && address.getAddress () != null) {
						InetAddress ip4BroadcastAddress = address.getBroadcast ();
						if (ip4BroadcastAddress == null)
							continue;
						addressList.add (ip4BroadcastAddress);
					}
			}
			
			return addressList;
		}
		
		/**
		 * Sends one poll to every broadcast address and gathers replies for 500 ms after the
		 * sends. On an IOException it logs the error and returns whatever feeds it has collected
		 * so far. The selector and channel are closed in every case.
		 */
		private HashSet<FeedEntry> doScan () {
			DatagramChannel datagramChannel = null;
			Selector selector = null;
			HashSet<FeedEntry> feedSet = new HashSet<FeedEntry> ();
			ByteBuffer buffer;
			int port = 7272;
			
			try {
				// 64 KiB is enough for any UDP payload, so a reply is never cut short by the
				// buffer.
				buffer = ByteBuffer.allocateDirect (65536);
				selector = Selector.open ();
				datagramChannel = DatagramChannel.open ();
				datagramChannel.socket ().setBroadcast (true);
				datagramChannel.configureBlocking (false);
				datagramChannel.register (selector, SelectionKey.OP_READ);
				
				// Prepare unspecified poll request
				buffer.clear ();
				// IDN - Poll, service ID (0), format (0), client key (0)
				buffer.put ((byte) 0x10); // Poll
				buffer.put ((byte) 0x00); // Unspecified service ID
				buffer.put ((byte) 0x00); // Unspecified format code
				buffer.put ((byte) 0x00); // Unspecified client key
				// Setting the limit to the 4 written bytes lets each rewind below resend exactly
				// the poll request.
				buffer.limit (buffer.position ());
				
				// Broadcast poll request
				for (InetAddress pollAddress : getAddressList ()) {
					InetSocketAddress broadcastAddress = new InetSocketAddress (pollAddress, port);
					
					buffer.rewind ();
					
					// A non-blocking send returns 0 when the datagram cannot be queued, which is
					// treated as an error rather than a silent drop.
					if (datagramChannel.send (buffer, broadcastAddress) <= 0)
						throw new IOException ("Insufficient send buffer");
				}
				
				// Wait for incoming packets
				long timeOut = 500L;
				long startTime = System.currentTimeMillis ();
				
				while (true) {
					// This ensures that time-out is respected no matter how many messages
					// we actually read in one iteration
					long remainingTime = timeOut - (System.currentTimeMillis () - startTime);
					// This must break before select, because select(0) would block with no time
					// limit.
					if (remainingTime <= 0)
						break;
					
					selector.select (remainingTime);
					
					for (Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext();) {
						SelectionKey selectedKey = it.next();
						it.remove();
						
						if (selectedKey.channel() == datagramChannel) {
							buffer.clear ();
							SocketAddress address = datagramChannel.receive (buffer);
							buffer.flip ();
							FeedEntry feed = buildFeed (buffer);
							// The sender's address becomes the feed's remote address, and only
							// replies that parse and come from an InetSocketAddress are kept.
							if (feed != null && address instanceof InetSocketAddress) {
								feed.remoteAddress = ((InetSocketAddress) address).getAddress ();
								feedSet.add (feed);
							}
						}
					}
				}
			} catch (IOException exception) {
				exception.printStackTrace ();
			} finally {
				if (selector != null && selector.isOpen ())
					try {
						selector.close ();
					} catch (IOException exception) {
						exception.printStackTrace ();
					}
				if (datagramChannel != null && datagramChannel.isOpen ())
					try {
						datagramChannel.close ();
					} catch (IOException exception) {
						exception.printStackTrace ();
					}
			}
			
			return feedSet;
		}

		@Override
		public void run () {
			SwingUtilities.invokeLater (new Runnable () {
				@Override
				public void run () {
					findButton.setEnabled (false);
				}
			});
			
			try {
				HashSet<FeedEntry> feedSet = doScan ();
				
				SwingUtilities.invokeLater (new Runnable () {
					private HashSet<FeedEntry> feedSet;
					
					// Stores the scan result in the runnable before it is queued, and returns the
					// runnable so the call can be chained.
					public Runnable init (HashSet<FeedEntry> feedSet) {
						this.feedSet = feedSet;
						return this;
					}
					
					@Override
					public void run () {
						updateFeeds (feedSet);
					}
				}.init (feedSet));
			} finally {
				SwingUtilities.invokeLater (new Runnable () {
					@Override
					public void run () {
						findButton.setEnabled (true);
					}
				});
			}
		}
	}

	private boolean playingFlag = false;
	
	/**
	 * Builds the setup XML: a dxcSetup root holding an IDNServer source driver, followed by a
	 * SysInlet audio driver when Include Audio is checked. Only enabled feeds with a non-blank
	 * patch get a jack, and those feeds get serviceIDs counting up from 1. For example, an enabled
	 * feed with patch " y ", a disabled one and an enabled one with patch "x" give two jacks, with
	 * IDs 1 and 2. Which feed gets which ID follows HashSet iteration order, so it is not fixed.
	 */
	private String buildSourceXML (int servicePort) {
		StringBuilder xmlBuilder = new StringBuilder ();
		int serviceID = 1;
		
		for (FeedEntry feedEntry : feedSet) {
			if (!feedEntry.enabled)
				continue;
			
			String patchSpec = "";
			
			if (feedEntry.patch != null &&
				(patchSpec = feedEntry.patch.trim()).length() != 0) {
				patchSpec = " name='" + patchSpec + "'";
				
				feedEntry.serviceID = serviceID;
				String setup = "serviceID:\"" + serviceID + "\"; serviceType:\"lapro\"";
				setup = " setup=' " + setup + " '";
				xmlBuilder.append ("        <jack" + patchSpec + setup + " />\n");
				++serviceID;
			}
		}
		
		String sdSetup = "";
		
		// A port of 0 adds no port entry, and the feed element then has no setup attribute at all.
		if (servicePort != 0)
			sdSetup += "port:\"" + servicePort + "\"; ";
		
		sdSetup = sdSetup.trim();
		
		if (sdSetup.length() > 0)
			sdSetup = " setup=' " + sdSetup + " '";
		
		String sourceDriver = "" +
		"  <sourceDriver driverID='IDNServer'>\n" + 
		"    <feed style='IDN-RT' name='#1' " + sdSetup + " >\n" +
		"      <trunk setup='clientGroup:\"*\"'>\n";
		
		String feedTape = "" +
		"      </trunk>\n" +
		"    </feed>\n" +
		"  </sourceDriver>\n";
		
		// The opening driver text goes in front and the closing text goes after, so the jacks end
		// up inside the trunk element.
		xmlBuilder.insert(0, sourceDriver);
		xmlBuilder.append(feedTape);
		
		if (audioCheck.getState())
			xmlBuilder.append(
			"  <sourceDriver driverID='SysInlet' name='inlet'>\n" +
			"    <feed style='PCM' name='feed2'>\n" +
			"      <trunk>\n" +
			"        <jack name='default' patch='stdSound' />\n" +
			"      </trunk>\n" +
			"    </feed>\n" +
			"  </sourceDriver>\n");
		
		xmlBuilder.insert(0, "<dxcSetup>\n");
		
		xmlBuilder.append("</dxcSetup>");
		
		return xmlBuilder.toString();
	}
	
	/**
	 * Does nothing while already playing. The render proxy is loaded before the source proxy, and
	 * feeds are started only after the flow plays. Any failure destroys the entity, shows the
	 * error and reselects the stop button so the controls match the stopped state. sourcePools
	 * stays 0, so the feed gets no port setup.
	 */
	private void play () {
		if (playingFlag)
			return;
		
		int sourcePools = 0;
		
		logFrame.clear();
		
		try {
			flowManager.createEntity();
			flowManager.loadProxy(renderSetup);
			loadedProxy = flowManager.loadProxy(buildSourceXML(sourcePools));
			flowManager.play(null);
			
			// Only the feeds that got a jack in buildSourceXML have a serviceID to drain to.
			for (FeedEntry feedEntry : feedSet)
				if (feedEntry.enabled && feedEntry.patch != null && feedEntry.patch.trim().length() != 0)
					feedEntry.start(sourcePools);
			
			playingFlag = true;
		} catch (Throwable exception) {
			flowManager.destroyEntity();
			ParsecTools.showExceptionDialog(this, "Playback Error", exception);
			stopButton.setSelected(true);
			playingFlag = false;
		}
	}
	
	/**
	 * Drains every feed in the set, including ones without a jack, before stopping the flow and
	 * destroying the entity. A failure is handled the same way as in play.
	 */
	private void stop () {
		if (!playingFlag)
			return;
		
		try {
			for (FeedEntry feedEntry : feedSet)
				feedEntry.stopAll();
			
			flowManager.stop(null);
			loadedProxy = null;
			flowManager.destroyEntity();
			playingFlag = false;
		} catch (Throwable exception) {
			flowManager.destroyEntity();
			ParsecTools.showExceptionDialog(this, "Playback Error", exception);
			stopButton.setSelected(true);
			playingFlag = false;
		}
	}
	
	/**
	 * stop must run before feedSet is replaced, so the feeds that are actually running are the
	 * ones stopped. setSelected does not fire action listeners, so it does not call stop again.
	 */
	private void updateFeeds (HashSet<FeedEntry> feedSet) {
		stop ();
		stopButton.setSelected (true);
		this.feedSet = feedSet;
		feedListPanel.updateFeeds(feedSet);
	    feedListPanel.revalidate();
	}
	
	private void sinkSetupChanged () {
		// Yellow marks sink text that has been edited but not applied. A successful apply resets
		// the background.
		applyButton.setBackground(Color.YELLOW);
	}
	
	private void buildMenu () {
		JMenuBar jmb = new JMenuBar ();
		JMenu m;
		
		JMenu fileMenu = buildFileMenu ();
		fileMenu.add(buildFileNewMenu());
		fileMenu.add(buildFileOpenItem());
		fileMenu.add(buildFileCloseItem());
		fileMenu.addSeparator();
		fileMenu.add(buildQuitItem());
		jmb.add(fileMenu);
		
		m = new JMenu ("Tools");
		m.setMnemonic('T');
		
		// The checkbox is read each time play builds the XML and is on by default.
		audioCheck = (JCheckBoxMenuItem) m.add (new JCheckBoxMenuItem ("Include Audio"));
		audioCheck.setState (true);
		
		m.addSeparator();
		
		m.add (new JMenuItem ("Developer Log...")).addActionListener (new AbstractAction () {
			public void actionPerformed(ActionEvent e) {
				logFrame.setVisible(true);
			}
		});
		
		jmb.add (m);
		
		jmb.add(buildWindowMenu());
		
		setJMenuBar (jmb);
	}
	
	/**
	 * Returns null when the resource is missing or unreadable, since ImageIO.read rejects a null
	 * stream and any Throwable is caught. The button is then shown without an icon.
	 */
	private ImageIcon getIconImage (String resourceName) {
		try (InputStream imageStream = getClass ().getResourceAsStream (resourceName)) {
			return new ImageIcon (ImageIO.read (imageStream));
		} catch (Throwable exception) {
			return null;
		}
	}
	
	private JToggleButton createCtlToggleButton (String iconImage) {
		JToggleButton tb = new JToggleButton ();
		tb.setIcon (getIconImage (iconImage));
		tb.setMargin(new Insets(5, 8, 5, 8));
		tb.setBorderPainted(false);
		return tb;
	}
	
	private JComponent buildControlUI () {
		// The group keeps stop and play mutually exclusive. Stop starts selected to match
		// playingFlag being false.
		ButtonGroup playGroup = new ButtonGroup ();
		
		stopButton = createCtlToggleButton ("/icons/stop-button.png");
		playGroup.add (stopButton);
		stopButton.addActionListener (new AbstractAction () {
			public void actionPerformed(ActionEvent ae) {
				stop ();
			}
		});
		
		playButton = createCtlToggleButton ("/icons/play-button.png");
		playGroup.add (playButton);
		playButton.addActionListener (new AbstractAction () {
			public void actionPerformed(ActionEvent ae) {
				play ();
			}
		});
		
		stopButton.setSelected (true);
		
		JPanel p = new JPanel (new GridLayout (1, 0, 8, 0));
		p.setOpaque (false);
		p.add (stopButton);
		p.add (playButton);
		
		return p;
	}
	
	private JComponent buildSetupUI () {
		findButton = new JButton ("Find Feeds");
		findButton.addActionListener (new AbstractAction () {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each click starts a new scan thread. The thread itself disables the button while
				// it runs.
				new ScanThread ().start ();
			}
		});
		
		JButton loadButton = new JButton ("Load Sinks...");
		loadButton.addActionListener (new AbstractAction () {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser (".");
				
				if (fc.showOpenDialog(WPLJRootPane.this) != JFileChooser.APPROVE_OPTION)
					return;
				
				File sinkConfigFile = fc.getSelectedFile();
				
				// A file that does not exist is ignored. Read errors are printed and shown, and the
				// text is decoded as UTF-8.
				if (sinkConfigFile.exists()) {
					try {
						byte configInfo[] = Files.readAllBytes(sinkConfigFile.toPath());
						textArea.setText(new String (configInfo, StandardCharsets.UTF_8));
					} catch (IOException exception) {
						exception.printStackTrace();
						ParsecTools.showExceptionDialog((Component) e.getSource(), "Sink Setup Load Error", exception);
					}
				}
			}
		});
		
		applyButton = new JButton ("Apply Sinks");
		applyButton.addActionListener (new AbstractAction () {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Applied sinks reach playback only through the next play, which loads
					// renderSetup. On failure the button stays yellow.
					renderSetup.setSinkSetup (textArea.getText());
					applyButton.setBackground (null);
				} catch (Throwable exception) {
					ParsecTools.showExceptionDialog((Component) e.getSource(), "Sink Configuration Error", exception);
				}
			}
		});
		
		JPanel p = new JPanel (new GridLayout (1, 0, 8, 0));
		p.setOpaque (false);
		p.add (findButton);
		p.add (loadButton);
		p.add (applyButton);
		
		return p;
	}
	
	private void buildUI () {
		textArea = new JTextArea (20, 80);
		textArea.setFont(new Font ("monospaced", Font.PLAIN, 12));
		textArea.setBorder(new EmptyBorder (5, 5, 5, 5));
		
		// Every document change, including the setText from Load Sinks, marks the sink setup as
		// not applied.
		textArea.getDocument ().addDocumentListener (new DocumentListener () {
			@Override
			public void changedUpdate (DocumentEvent e) {
				sinkSetupChanged ();
			}
			@Override
			public void removeUpdate (DocumentEvent e) {
				sinkSetupChanged ();
			}
			@Override
			public void insertUpdate (DocumentEvent e) {
				sinkSetupChanged ();
			}
		});
		
		JScrollPane scrollPane = new JScrollPane (textArea);
		scrollPane.setBorder (new EmptyBorder (0, 0, 5, 0));
		
		JPanel tp = new JPanel (new BorderLayout ());
		tp.setBorder(new EmptyBorder (5, 5, 5, 5));
		tp.add (buildControlUI (), BorderLayout.WEST);
		tp.add (buildSetupUI (), BorderLayout.EAST);
		
		tp.setBackground (tp.getBackground ().darker ());
		
		// Created after the setup buttons and sharing renderSetup with the flow.
		feedListPanel = new WFeedListPanel (renderSetup);
		feedListPanel.setBorder (new EmptyBorder (5, 0, 0, 0));
		
		JPanel bp = new JPanel (new BorderLayout ());
		bp.add (tp, BorderLayout.NORTH);
		bp.add (feedListPanel, BorderLayout.SOUTH);
		
		JPanel rp = new JPanel (new BorderLayout ());
		rp.setBorder (new EmptyBorder (8, 8, 8, 8));
		rp.add (scrollPane, BorderLayout.CENTER);
		rp.add (bp, BorderLayout.SOUTH);
		getContentPane().add(rp, BorderLayout.CENTER);
	}
	
	@Override
	protected Container createContentPane() {
		Container contentPane;
		
		contentPane = new WPLJContentPane(this);
		contentPane.setName(getName() + ".contentPane");
		
		return contentPane;
	}
	
	/**
	 * The order matters here. logFrame must exist before FlowManager can post log lines,
	 * renderSetup before buildUI hands it to the feed list panel, and feedSet before any play or
	 * stop. buildMenu creates audioCheck, which buildSourceXML reads.
	 */
	public WPLJRootPane (File file) throws ParsecException {
		setTitle("Parsec Laser Jockey");
		logFrame = new WLogFrame ();
		logFrame.pack();
		renderSetup = new RenderSetup ();
		
		flowManager = new FlowManager (new FlowEventListener () {
			public void flowInfoPosted(RPCInvokeEvent event) { }
			@Override
			public void flowLogPosted(DXCLogEvent event) {
				logFrame.append(event.getString() + "\n");
			}
		});
		
		feedSet = new HashSet<FeedEntry> ();
		
		buildMenu ();
		buildUI ();
	}
	
	@Override
	public void dispose() {
		// Stops playback first so the flow entity is destroyed before the window goes away.
		stop ();
		logFrame.dispose ();
	}
}
