/*
 * Shows a device's log, either streamed live over an ESA link or loaded from a saved file. In live
 * mode a command thread keeps a logging session open with start, position and keepAlive commands,
 * while a receive thread collects log chunks. Both threads post strings, link and sync messages
 * and chunks to one shared queue and schedule run() on the event dispatch thread. There flushLog
 * drains the queue in posting order, updates the status square and session state, and readLogChunk
 * checks session, sequence and line numbers before appending lines. Closing the window stops the
 * command thread first, then the receive thread, then closes the link.
 */
package jalmera.devlog;

import jalmera.io.esa.ESAConcurrentLink;
import jalmera.io.esa.ESAException;
import jalmera.io.esa.ESAHost;
import jalmera.io.esa.chunks.ESAChunk;
import jalmera.io.esa.chunks.ESANameRspChunk;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Acts as its own Runnable so postLog can hand it to invokeLater; the command thread also reads
 * logSessionID, logSequenceNum and logLineNum.
 */
public class WDeviceLogFrame extends JFrame implements Runnable
{
	// ESAConcurrentLink to the device
	
	private ESAHost esaHost;
	/**
	 * The command thread's exchange calls and the receive thread's receive calls share this one
	 * link; the link and esaHost stay null in a frame built from a file.
	 */
	private ESAConcurrentLink esaLink;
	
	// Status
	
	private final int LINKSTATE_DOWN = 0;
	/**
	 * updateStatusWin shows these states as red, yellow and green; UNKNOWN follows an I/O failure
	 * while the link was up.
	 */
	private final int LINKSTATE_UNKNOWN = 1;
	private final int LINKSTATE_UP = 2;
	
	private int logLinkState = LINKSTATE_DOWN;
	private boolean verboseMode = false;
	
	// Thread state
	
	private Thread cmdThread;
	private Thread recvThread;
	
	/**
	 * Each flag is set and read while holding the monitor of its own Thread object, and the thread
	 * is then interrupted to cut short a sleep.
	 */
	private boolean cmdThreadStopRequest = false;
	private boolean recvThreadStopRequest = false;
	
	// Log reception state
	
	private LinkedList<Object> logList = new LinkedList<Object>();
	
	/**
	 * logSessionID is -1 until a SyncMessage sets it, and chunks of any other session are dropped;
	 * logSequenceNum is -1 until the first accepted chunk of a session.
	 */
	private int logSessionID = -1;
	private int logSequenceNum = -1;
	
	/**
	 * logLineValid false means the next line starts a new stream and is compared with logLineNum
	 * and logLineText, the last line shown; logLineNum -1 means nothing has been shown yet.
	 */
	private boolean logLineValid = false;
	private int logLineNum = -1;
	private String logLineText = null;

	// UI components
	
	private JScrollPane scrollPaneWin;
	private WLogArea logAreaWin;
	private JPanel linkStatusWin;
	
	// Command protocol
	
	private class SyncMessage
	{
		/**
		 * The session ID just requested from the device, or -1 after a failed command so chunks
		 * are ignored until the next start or position.
		 */
		public int sessionID;
		
		public SyncMessage(int sessionID)
		{
			this.sessionID = sessionID;
		}
	};
	
	private class LinkMessage
	{
		/**
		 * One of the LINKSTATE_ values, applied to the status square by flushLog.
		 */
		public int linkStatus;
		
		public LinkMessage(int linkStatus)
		{
			this.linkStatus = linkStatus;
		}
	};
	
	/**
	 * Queues under the list's lock and schedules run(); one run may drain several posts, and a
	 * later run may find the queue already empty.
	 */
	private void postLog(Object obj)
	{
		synchronized(logList)
		{
			logList.add(obj);
		}
		SwingUtilities.invokeLater(this);
	}

	private class CommandThread extends Thread
	{
		/**
		 * Starts at the low 8 bits of the clock, e.g. 1234567 ms gives 135, and rises by one for
		 * each start or position command.
		 */
		int sessionID;
		
		/**
		 * Start (1) and position (2) open a new session: the incremented ID goes in param1 and is
		 * posted first as a SyncMessage so flushLog knows which chunks to accept; with no line
		 * shown yet opts 2 requests history, otherwise param2 carries the last shown line number.
		 */
		private void sendCommand(int cmd) throws IOException, ESAException
		{
			int param1 = 0, param2 = 0, opts = 0;
			if(cmd == 1 || cmd == 2)
			{
				sessionID++;
				param1 = sessionID;
				postLog(new SyncMessage(sessionID));
				
				if(logLineNum < 0)
				{
					opts = 2; // history
				}
				else
				{
					param2 = logLineNum;
				}
			}

			if(verboseMode)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("[CMD] Send cmd=").append(cmd);
				if(cmd == 1)
				{
					sb.append("(start)");
				}
				else if(cmd == 2)
				{
					sb.append("(position)");
				}
				else if(cmd == 8)
				{
					sb.append("(keepAlive)");
				}
				else if(cmd == 9)
				{
					sb.append("(stop)");
				}
				if(cmd == 1 || cmd == 2)
				{
					sb.append(", sessionID=").append(param1);
					if(opts == 0)
					{
						sb.append(", lineNum=").append(param2);
					}
					else if(opts == 1)
					{
						sb.append(", jumpin");
					}
					else if(opts == 2)
					{
						sb.append(", history");
					}
					else
					{
						sb.append(", opt=").append(opts);
					}
				}
				postLog(sb.toString());
			}

			final int cmd_ = cmd, param1_ = param1, param2_ = param2, opts_ = opts;
			// Request 0x401 body after the base header: cmd byte, opt byte, a zero 16-bit word,
			// then param1 and param2 cut to 16 bits each.
			ESAChunk req = new ESAChunk(0x401)
			{
				private int cmd, opt, param1, param2;
				
				protected void writeBytes(ByteBuffer bb) throws ESAException
				{
					super.writeBytes(bb);
					bb.put((byte)cmd);
					bb.put((byte)opt);
					bb.putShort((short)0);
					bb.putShort((short)param1);
					bb.putShort((short)param2);
				}
				
				public ESAChunk init(int cmd, int opt, int param1, int param2)
				{
					this.cmd = cmd;
					this.opt = opt;
					this.param1 = param1;
					this.param2 = param2;
					return this;
				}
			}.init(cmd_, opts_, param1_, param2_);
			
			ESAChunk rsp = esaLink.exchange(req, 1000);
			// Any reply but message 0x400 is raised as ESAException, so run handles it like a
			// protocol failure.
			if(rsp.getMsgID() != 0x400)
			{
				throw new ESAException(-1, "Unexpected response 0x" + rsp.getHexMsgID());
			}
		}
		
		public void run()
		{
			sessionID = (int)System.currentTimeMillis() & 0xFF;

			// State 0 is down, 1 unknown, 2 up; each change is mirrored to the UI with a
			// LinkMessage.
			int state = 0;
			while(true)
			{
				boolean stop = false;
				synchronized(cmdThread)
				{
					stop = cmdThreadStopRequest;
				}
				if(stop)
				{
					break;
				}
				
				// Send logging command
				
				int cmd = 8; // keepAlive
				// Start while down, position while no session is being accepted (after a sequence
				// error or a failed command), keepAlive otherwise.
				if(state == 0)
				{
					cmd = 1; // start
				}
				else if(logSessionID < 0)
				{
					cmd = 2; // position
				}
				
				try
				{
					sendCommand(cmd);
					if(state != 2)
					{
						postLog(new LinkMessage(LINKSTATE_UP));
						state = 2;
					}
				}
				catch(ESAException e)
				{
					// Errors are only logged while a session is receiving, or in verbose mode, so
					// a device that stays unreachable does not add a line every second.
					if((logSessionID >= 0 && logSequenceNum >= 0) || verboseMode)
					{
						postLog("[CMD/ESA] " + e.getMessage());
					}
					// Session -1 makes flushLog drop chunks arriving after the failure until the
					// next command re-syncs.
					postLog(new SyncMessage(-1));
					if(state != 0)
					{
						postLog(new LinkMessage(LINKSTATE_DOWN));
						state = 0;
					}
				}
				catch(IOException e)
				{
					if((logSessionID >= 0 && logSequenceNum >= 0) || verboseMode)
					{
						postLog("[CMD/IO] " + e.getMessage());
					}
					postLog(new SyncMessage(-1));
					// An I/O failure while up only degrades to state 1, so the next loop sends
					// position instead of start; an ESA failure above drops to 0 and forces a
					// fresh start.
					if(state == 2)
					{
						postLog(new LinkMessage(LINKSTATE_UNKNOWN));
						state = 1;
					}
				}
				
				// Wait
				
				try
				{
					// keepAlive every 5000 ms while up, retry every 1000 ms otherwise; an
					// interrupt from abortSession or window close ends the wait early.
					Thread.sleep((state == 2) ? 5000 : 1000);
				}
				catch(InterruptedException e)
				{
				}
			}
			
			// Send 'stop' command
			
			if(state == 2)
			{
				// Stop is only sent when the link was up, and its failures are ignored because the
				// window is closing.
				try
				{
					sendCommand(9); // stop
				}
				catch(IOException e)
				{
				}
				catch(ESAException e)
				{
				}
			}
			// From state 1 the status square is still set to red.
			if(state != 0)
			{
				postLog(new LinkMessage(LINKSTATE_DOWN));
			}
		}
	}
	
	private class LogChunk
	{
		public int msgID;
		public ByteBuffer byteBuffer;
		
		public LogChunk(int msgID, ByteBuffer byteBuffer)
		{
			this.msgID = msgID;
			this.byteBuffer = byteBuffer;
		}
	};
	
	/**
	 * Each pass receives into a fresh 1500-byte buffer, so a queued chunk is never overwritten;
	 * only message 0x2000 is queued, and after an error the loop goes straight back to receive.
	 */
	private class ReceiveThread extends Thread
	{
		public void run()
		{
			while(true)
			{
				boolean stop = false;
				synchronized(recvThread)
				{
					stop = recvThreadStopRequest;
				}
				if(stop)
				{
					break;
				}
				
				try
				{
					ByteBuffer bb = ByteBuffer.allocate(1500);
					int msgID = esaLink.receive(bb);
					if(msgID == 0x2000)
					{
						postLog(new LogChunk(msgID, bb));
					}
				}
				catch(ESAException e)
				{
					postLog("[RX/ESA] " + e.getMessage());
				}
				catch(IOException e)
				{
					postLog("[RX/IO] " + e.getMessage());
				}
			}
		}
	}
	
	private void updateStatusWin()
	{
		// Gray marks any value outside the three states.
		Color clr = Color.GRAY;
		if(logLinkState == LINKSTATE_DOWN)
		{
			clr = Color.RED;
		}
		else if(logLinkState == LINKSTATE_UNKNOWN)
		{
			clr = Color.YELLOW;
		}
		else if(logLinkState == LINKSTATE_UP)
		{
			clr = Color.GREEN;
		}
		linkStatusWin.setBackground(clr);
	}
	
	/**
	 * With no session the command thread sends position on its next loop, and the interrupt makes
	 * that happen now instead of after up to 5000 ms; logLineNum is kept so position resumes from
	 * the last shown line.
	 */
	private void abortSession()
	{
		logSessionID = -1;
		logSequenceNum = -1;
		logLineValid = false;
		cmdThread.interrupt(); // wake up immediately
	}

	private void readLogChunk(
		ArrayList<WLogArea.LogLine> newLines, ByteBuffer bb)
	{
		// Chunk body: 16-bit session ID, 16-bit sequence number, then line records until the
		// buffer ends.
		int sessionID = bb.getShort() & 0xFFFF;
		int sequenceNum = bb.getShort() & 0xFFFF;
		
		// The masked ID is never negative, so while logSessionID is -1 every chunk is dropped.
		if(sessionID != logSessionID)
		{
			return;
		}

		if(logSequenceNum < 0)
		{
			// First reception
			
			logLineValid = false;
			if(verboseMode)
			{
				String text = "[Viewer] Start, sessionID=" + logSessionID;
				newLines.add(logAreaWin.new LogLine(0, text));
			}
		}
		else
		{
			// Check sequence number
			
			if(sequenceNum != ((logSequenceNum + 1) & 0xFFFF))
			{
				// Sequence numbers wrap at 16 bits: after 65535 the expected one is 0; a gap
				// aborts the session and discards the rest of the chunk.
				int expected = (logSequenceNum + 1) & 0xFFFF;
				String text = "[Viewer] Read: Sequence error, expected " + expected + ", got " + sequenceNum;
				newLines.add(logAreaWin.new LogLine(0, text));
				abortSession();
				return;
			}
		}
		logSequenceNum = sequenceNum;
		
		// Read all lines in the chunk
		
		while(bb.hasRemaining())
		{
			// Each line record is a 16-bit number, a class byte and a length byte, followed by
			// that many bytes taken one char each (Latin-1).
			int lineNum = bb.getShort() & 0xFFFF;
			int lineClass = bb.get() & 0xFF;
			int lineLength = bb.get() & 0xFF;
			
			StringBuilder sb = new StringBuilder();
			for(int i=0; i<lineLength; i++)
			{
				char c = (char) (bb.get() & 0xFF);
				sb.append(c);
			}
			String lineText = sb.toString();
			
			// On the first line after a (re)start, a repeat of the last shown number and text
			// means the device resumed exactly there, so the duplicate is skipped and a note
			// shown; otherwise an 80-dash ruler marks the gap, and with nothing shown before there
			// is no marker.
			if(!logLineValid)
			{
				logLineValid = true;
				if(logLineNum >= 0)
				{
					// Check overlap
					
					if(lineNum == logLineNum
						&& lineText.equals(logLineText))
					{
						String text = "[Viewer] Read: Resume (successful position recovery)";
						newLines.add(logAreaWin.new LogLine(0, text));
						// logLineNum and logLineText already equal this line, so skipping the
						// update below changes nothing.
						continue;
					}
					else
					{
						// Ruler
						
						sb = new StringBuilder();
						for(int i=80; i>0; i--)
						{
							sb.append("-");
						}
						newLines.add(logAreaWin.new LogLine(0, sb.toString()));
					}
				}
			}
			else
			{
				// Check line number
				
				if(lineNum != ((logLineNum + 1) & 0xFFFF))
				{
					int expected = (logLineNum + 1) & 0xFFFF;
					String text = "[Viewer] Read: Line error, expected " + expected + ", got " + lineNum;
					newLines.add(logAreaWin.new LogLine(0, text));
					abortSession();
					return;
				}

			}
			// Kept for the next continuity check and for the overlap test after a restart.
			logLineNum = lineNum;
			logLineText = lineText;
			
			// Add to display buffer
			
			newLines.add(logAreaWin.new LogLine(lineClass, lineText));
		}
	}
	
	private void flushLog()
	{
		// Lines from all drained entries are collected and appended to the area in one call.
		ArrayList<WLogArea.LogLine> newLines = new ArrayList<WLogArea.LogLine>();

		while(!logList.isEmpty())
		{
			Object obj = null;
			synchronized(logList)
			{
				obj = logList.removeFirst();
			}
			if(obj instanceof String)
			{
				newLines.add(logAreaWin.new LogLine(0, (String)obj));
			}
			else if(obj instanceof LinkMessage)
			{
				LinkMessage linkMsg = (LinkMessage)obj;
				logLinkState = linkMsg.linkStatus;
				updateStatusWin();
			}
			else if(obj instanceof SyncMessage)
			{
				SyncMessage syncMsg = (SyncMessage) obj;
				logSessionID = syncMsg.sessionID;
				// The next chunk of the new session then counts as a first reception.
				logSequenceNum = -1;
			}
			else if(obj instanceof LogChunk)
			{
				LogChunk logChunk = (LogChunk) obj;
				readLogChunk(newLines, logChunk.byteBuffer);
			}
		}
		logAreaWin.appendLines(newLines);
	}

	public void run() // runs on the event dispatch thread
	{
		flushLog();
	}
	
	/**
	 * The stream is closed even if load throws; the exception reaches the file constructor.
	 */
	private void loadLog(File file) throws IOException
	{
		FileInputStream fis = new FileInputStream(file);
		try
		{
			logAreaWin.load(fis);
		}
		finally
		{
			fis.close();
		}
	}
	
	private void saveLog(File file)
	{
		try
		{
			FileOutputStream fos = new FileOutputStream(file);
			try
			{
				logAreaWin.dump(fos);
			}
			finally
			{
				fos.close();
			}
		}
		catch(IOException e)
		{
			// Errors go to a dialog here because the caller is a menu action.
			showIOError(this, e);
		}
	}
	
	private JComponent buildDisplayUI()
	{
		JPanel contentPane = new JPanel(new GridBagLayout());

		// Log area
		
		logAreaWin = new WLogArea();
		logAreaWin.setFont(new Font("Monospaced", Font.PLAIN, 12));
		logAreaWin.setBackground(Color.white);
		logAreaWin.setForeground(new Color(50, 50, 50));
		logAreaWin.setBorder(new EmptyBorder(2, 2, 2, 2));

		// Link status
		
		logLinkState = LINKSTATE_DOWN;
		linkStatusWin = new JPanel();
		updateStatusWin();
		
		// Scroll pane
		
		scrollPaneWin = new JScrollPane(logAreaWin);
		scrollPaneWin.setVerticalScrollBarPolicy(
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPaneWin.setCorner("UPPER_RIGHT_CORNER", linkStatusWin);
		
		// Only live frames get this layout, which puts the status square above the scroll bar.
		if(esaHost != null)
		{
			scrollPaneWin.setLayout(new ScrollPaneLayout()
			{
				// Place the link status square above the vertical scroll bar
	
				public void layoutContainer(Container parent)
				{
					super.layoutContainer(parent);
					if(upperRight != null)
					{
						Rectangle r = vsb.getBounds();
						// Takes a square of the bar's width from its top, e.g. a 15 by 300 bar
						// becomes a 15 by 15 square and a bar 15 lower with height 285.
						upperRight.setBounds(r.x, r.y, r.width, r.width);
						r.height -= r.width;
						r.y += r.width;
						vsb.setBounds(r);
					}
				}
			});
		}
		
		scrollPaneWin.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				if(SwingUtilities.isRightMouseButton(e))
				{
					JPopupMenu popupMenu = new JPopupMenu();
					JMenuItem item;
					
					// The popup has a single Save item; a chosen name without .log gets it added,
					// e.g. out becomes out.log.
					item = popupMenu.add(new JMenuItem("Save..."));
					item.addActionListener(new AbstractAction()
					{
						public void actionPerformed(ActionEvent ev)
						{
							JFileChooser fileChooser =
								new JFileChooser(".");
							fileChooser.setAcceptAllFileFilterUsed(false);
							fileChooser.addChoosableFileFilter(
								new DeviceLogFileFilter());
							
							if(fileChooser.showSaveDialog(
								scrollPaneWin) ==
								JFileChooser.APPROVE_OPTION)
							{
								File file = fileChooser.getSelectedFile();
								if(!file.getAbsolutePath().endsWith(".log"))
								{
									file = new File(file + ".log");
								}
								saveLog(file);
							}
						}
					});
					
					popupMenu.show(scrollPaneWin, e.getX(), e.getY());
				}
			}
		});

		// Build layout
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0; gbc.weighty = 1.0;
		gbc.gridx = 0; gbc.gridy = 0;
		contentPane.add(scrollPaneWin, gbc);
		return contentPane;
	}
	
	private JComponent buildUI()
	{
		JPanel contentPane = new JPanel(new BorderLayout());
		contentPane.setBorder(new EmptyBorder(0, 2, 2, 2));
		contentPane.add(buildDisplayUI(), BorderLayout.CENTER);
		return contentPane;
	}
	
	/**
	 * Opens the link to the host's default route and starts receiving before the name request; if
	 * that request fails or the name is blank, the title is just the address followed by Device
	 * Log.
	 */
	public WDeviceLogFrame(ESAHost esaHost, boolean verboseMode)
		throws IOException
	{
		// Save host
		
		this.esaHost = esaHost;
		this.verboseMode = verboseMode;
		
		// Open connection
		
		esaLink = new ESAConcurrentLink();
		InetAddress remote = esaHost.getDefaultRoute().getRemoteAddress();
		esaLink.open(remote);
		
		// Start receive thread
		
		recvThread = new ReceiveThread();
		recvThread.start();
		
		// Load device name
		
		String devName = null;
		try
		{
			ESAChunk req = new ESAChunk(0x125);
			ESAChunk rsp = esaLink.exchange(req, 1000);
			if(rsp instanceof ESANameRspChunk)
			{
				devName = ((ESANameRspChunk)rsp).getName();
				
				if(devName != null)
				{
					devName = devName.trim();
				}
				if(devName != null && devName.length() == 0)
				{
					devName = null;
				}
			}
		}
		catch(ESAException e)
		{
		}
		catch(IOException e)
		{
		}
		
		// Build UI
		
		StringBuilder sb = new StringBuilder();
		if(devName != null) sb.append(devName).append(" - ");
		sb.append(remote.getHostAddress()).append(" - ");
		sb.append("Device Log");
		
		setTitle(sb.toString());
		
		// Start command thread
		
		cmdThread = new CommandThread();
		cmdThread.start();
		
		// Initialize UI
		
		enableEvents(AWTEvent.KEY_EVENT_MASK);
		setContentPane(buildUI());
		
		// Adjust close action
		
		this.addWindowListener(new WindowAdapter()
		{
			// The command thread is stopped and joined first so it can still send stop over the
			// open link; the receive thread follows and the link is closed last.
			public void windowClosing(WindowEvent e)
			{
				// Stop command thread
				
				synchronized(cmdThread)
				{
					cmdThreadStopRequest = true;
				}
				cmdThread.interrupt(); // wake up immediately
				
				try
				{
					cmdThread.join();
				}
				catch(InterruptedException ex)
				{
					ex.printStackTrace();
				}
				
				// Stop receive thread
				
				synchronized(recvThread)
				{
					recvThreadStopRequest = true;
				}
				recvThread.interrupt();
				
				try
				{
					recvThread.join();
				}
				catch(InterruptedException ex)
				{
					ex.printStackTrace();
				}
				
				// Close link
				
				try
				{
					esaLink.close();
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * A viewer for a saved log with no link or threads; esaHost stays null, so the status layout
	 * is not installed.
	 */
	public WDeviceLogFrame(File file)
		throws IOException
	{
		super(file.getName() + " - Device Log"); // Title
		enableEvents(AWTEvent.KEY_EVENT_MASK);
		setContentPane(buildUI());
		loadLog(file);
	}
	
	public static void showIOError(
		Component owner, String title, IOException e)
	{
		// The window found here becomes the dialog's parent; a title, when given, goes on the line
		// above the message.
		Window owner_ = null;
		if(!(owner instanceof Window))
		{
			owner_ = SwingUtilities.getWindowAncestor(owner);
		}
		else
		{
			owner_ = (Window) owner;
		}
		
		String msg = e.getMessage();
		if(title != null)
		{
			msg = title + "\n" + msg;
		}
		JOptionPane.showMessageDialog(
			owner_, msg, "I/O error", JOptionPane.ERROR_MESSAGE);
	}
	
	public static void showIOError(Component owner, IOException e)
	{
		showIOError(owner, null, e);
	}
	
	/**
	 * Enter jumps to the end of the log; every key event is still passed on to super.
	 */
	public void processKeyEvent(KeyEvent e)
	{
		if(e.getID() == KeyEvent.KEY_PRESSED)
		{
			if(e.getKeyCode() == KeyEvent.VK_ENTER)
			{
				JScrollBar vScroll = scrollPaneWin.getVerticalScrollBar();
				vScroll.setValue(vScroll.getMaximum());
			}
		}
		super.processKeyEvent(e);
	}
}
