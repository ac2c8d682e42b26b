/*
 * Edits one XML file in a monospaced text area and plays that XML through a DXCManager from a
 * System menu. The constructor checks the file, builds the menu and the UI, and then loads the
 * file as UTF-8 if it exists. Play and pause build the manager lazily: first from the render
 * setup's sink XML, if it is not blank, then from the current editor text. Stop idles, resets and
 * closes the manager, then clears it, so the next play rebuilds from whatever text is shown then.
 * Dispose runs stop.
 */
package jalmera.parsec.xml;

import jalmera.dxc.DXCException;
import jalmera.dxc.DXCManager;
import jalmera.parsec.GenericParsecException;
import jalmera.parsec.InternalParsecException;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;
import jalmera.parsec.WParsecRootPane;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class WXMLRootPane extends WParsecRootPane {
	
	private File filePath;
	private JTextArea textArea;
	/**
	 * Null until the first play or pause succeeds, and null again after stop or after a failed
	 * build.
	 */
	private DXCManager streamManager;
	
	/**
	 * Must only run while streamManager is null; on a DXCException the field stays null and the
	 * half-built manager is closed by the finally block.
	 */
	private void createStreamManager() {
		if (streamManager != null) {
			throw new RuntimeException("Invalid method call, streamer exists");
		}

		DXCManager manager = null;
		try {
			// TODO: assign mixer service id or name
			manager = new DXCManager(16777471);
			// The sink setup, when there is one, is built first, as the render system is.
			String sinkXML = getRenderSetup().getSinkXML().trim();
			// Because of the trim, a sink XML of only whitespace counts as empty and is skipped.
			if (sinkXML.length() != 0) manager.buildFromXML(sinkXML);
			manager.buildFromXML(textArea.getText());
			streamManager = manager;
			// Clearing the local after handing it to the field keeps the finally block from
			// closing the live manager.
			manager = null;
		}
		catch (DXCException exc) {
			// TODO: show error message
			System.out.println("");
			exc.printStackTrace();
			return;
		}
		finally {
			if (manager != null) {
				manager.close();
			}
		}
	}
	
	private void play() {
		if (streamManager == null) {
			createStreamManager();
		}
		// A second check is needed because createStreamManager returns quietly with the field
		// still null when building fails.
		if (streamManager == null) {
			return;
		}
		try {
			streamManager.play(null);
		}
		catch(DXCException exc) {
			// TODO: show error message
			System.out.println("");
			exc.printStackTrace();
		}
	}
	
	private void pause() {
		if (streamManager == null) {
			createStreamManager();
		}
		if (streamManager == null) {
			return;
		}
		try {
			streamManager.pause(null);
		}
		catch(DXCException exc) {
			// TODO: show error message
			System.out.println("");
			exc.printStackTrace();
		}
	}
	
	private void stop() {
		if (streamManager == null) {
			return;
		}
		// The finally block clears the field even if idle, reset or close throws, so a later play
		// always builds a fresh manager.
		try {
			streamManager.idle(null);
			streamManager.reset();
			streamManager.close();
		}
		finally {
			streamManager = null;	
		}
	}
	
	private void buildMenu() {
		JMenuBar menuBar = new JMenuBar();
	
		/*******************************************************************************
		 * 
		 * File menu
		 * 
		 */
		JMenu subMenu, fileMenu = buildFileMenu();
		fileMenu.add(buildFileNewMenu());
		fileMenu.add(buildFileOpenItem());
		fileMenu.add(buildFileCloseItem());
		fileMenu.addSeparator();
		fileMenu.add(buildSinkSetupItem());
		fileMenu.add(buildServiceParamItem());
		fileMenu.addSeparator();
		fileMenu.add(buildQuitItem());
		menuBar.add(fileMenu);

		/*******************************************************************************
		 * 
		 * Transport menu
		 * 
		 */
		subMenu = new JMenu("System");
		subMenu.setMnemonic(KeyEvent.VK_T);
		subMenu.add(new JMenuItem("Play", KeyEvent.VK_P)).addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				play();
			}
		});
		subMenu.add(new JMenuItem("Pause")).addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				pause();
			}
		});
		subMenu.add(new JMenuItem("Stop", KeyEvent.VK_S)).addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				stop();
			}
		});
		menuBar.add(subMenu);
		
		/*******************************************************************************
		 * 
		 * Window menu
		 * 
		 */
		menuBar.add(buildWindowMenu());
		
		// The Window menu comes from buildWindowMenu, appended after File and System.
		setJMenuBar(menuBar);
	}
	
	private void buildUI() {
		// textArea has to exist before the constructor loads the file, so buildUI must run before
		// that step.
		textArea = new JTextArea();
		textArea.setFont(new Font("monospaced", Font.PLAIN, 12));
		textArea.setBorder(new EmptyBorder(5, 5, 5, 5));
		JScrollPane main = new JScrollPane(textArea);
		// The content pane is a WXMLContentPane with a BorderLayout, so the scroll pane fills its
		// center.
		getContentPane().add(main, BorderLayout.CENTER);
	}
	
	@Override
	protected Container createContentPane() {
		// The name is derived from this pane's own, e.g. "main" gives "main.contentPane".
		Container comp = new WXMLContentPane(this);
		comp.setName(getName() + ".contentPane");
		return comp;
	} 

	public WXMLRootPane(File file) throws ParsecException {
		String debugMessage;
		
		if (file == null) {
			throw new InternalParsecException("Parsec (XML-File), invalid constructor invocation");
		}
		// The check is case-sensitive: "notes.xml" passes, but "notes.XML" is rejected with the
		// absolute path in the details.
		if (!file.getName().endsWith(".xml")) {
			debugMessage = "Parsec (XML-File) can't handle extension of " + file.getName();
			InternalParsecException exc = new InternalParsecException(debugMessage);
			exc.setDetails("Absolute path: \n" + file.getAbsolutePath());
			throw exc;
		}
		filePath = file;
		
		setTitle("Parsec XML - " + file.getName());
		
		buildMenu();
		buildUI();
	
		/****************************************************************************
		 * 
		 * Load file, if exists
		 * (might be newly created, so don't exist)
		 * 
		 */
		if (file.exists()) {
			// A file that does not exist yet is allowed and leaves the editor empty; a read or
			// decode failure of any kind is wrapped in a GenericParsecException carrying the stack
			// trace details.
			try {
				byte []buffer = Files.readAllBytes(file.toPath());
				textArea.setText(new String(buffer, StandardCharsets.UTF_8));
			} 
			catch (Throwable th) {
				debugMessage = "File load error: " + file.getName();
				GenericParsecException exc = new GenericParsecException(debugMessage);
				exc.setDetails(ParsecTools.getTraceDetails(th));
				throw exc;
			}
		}
	}
	
	@Override
	public void dispose() {
		// Stopping here closes any running manager before the pane goes away.
		stop();
	}
	
}
