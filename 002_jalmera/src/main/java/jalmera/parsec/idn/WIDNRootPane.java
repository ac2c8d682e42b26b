/*
 * Opens a .idn file read-only, checks its structure, and builds a window around it: a media source
 * and a SourceManager built from the open file, a menu bar whose Tape items drive that manager,
 * and a WFilePanel timeline above a slider. The constructor must finish opening and checking the
 * file before the source and manager are created, and the manager must exist before the menu
 * actions are registered. dispose stops the manager first and then closes the file, leaving
 * workFile null.
 */
package jalmera.parsec.idn;

import jalmera.io.idn.IDNFile;
import jalmera.parsec.GenericParsecException;
import jalmera.parsec.InternalParsecException;
import jalmera.parsec.MediaSource;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;
import jalmera.parsec.WParsecRootPane;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSlider;

public class WIDNRootPane extends WParsecRootPane
{
private File            filePath;                                               // Path (actual)
/**
 * Opened read-only in the constructor. dispose closes it and sets it to null.
 */
IDNFile                 workFile;                                               // File (temporary use)
private WFilePanel      filePanel;
private SourceManager   sourceManager;

/**
 * Loads a classpath PNG as the item's icon; any failure, including a missing resource or an
 * unreadable image, is swallowed and leaves the item without an icon.
 */
private void setImage(JMenuItem mi, String resource)
{
    try (InputStream png = getClass().getResourceAsStream(resource)) {
        mi.setIcon(new ImageIcon(ImageIO.read(png)));
    }
    catch(Throwable e) {
    }
}

private void buildMenu()
{
    /* Create menu bar */
    JMenuBar root           = new JMenuBar();
    
    /* Create File menu */
    JMenu fileMenu          = buildFileMenu();
    fileMenu.add(buildFileNewMenu());
    fileMenu.add(buildFileOpenItem());
    fileMenu.add(buildFileCloseItem());
    fileMenu.addSeparator();
    fileMenu.add(buildSinkSetupItem());
    fileMenu.add(buildServiceParamItem());
    fileMenu.addSeparator();
    fileMenu.add(buildQuitItem());
    root.add(fileMenu);

    /* Tape menu */
    JMenu tapeMenu          = new JMenu("Tape");
    tapeMenu.setMnemonic(KeyEvent.VK_T);
    JMenuItem menuItem;

    /* Tape -> Play */
    menuItem = tapeMenu.add(new JMenuItem("Play",KeyEvent.VK_P));
    setImage(menuItem,"/icons/play-menu.png");
    // Each Tape action calls sourceManager, which the constructor has already set by the time
    // buildMenu registers these listeners.
    menuItem.addActionListener(new AbstractAction()
        {
        public void actionPerformed(ActionEvent ev)
        {
            sourceManager.play();
        }
        });

    /* Tape -> Pause */
    menuItem = tapeMenu.add(new JMenuItem("Pause"));
    setImage(menuItem,"/icons/pause-menu.png");
    menuItem.addActionListener(new AbstractAction()
        {
        public void actionPerformed(ActionEvent ev)
        {
            sourceManager.pause();
        }
        });

    /* Tape -> Preload */
    menuItem = tapeMenu.add(new JMenuItem("Preload"));
    setImage(menuItem,"/icons/preload-menu.png");
    menuItem.addActionListener(new AbstractAction()
        {
        public void actionPerformed(ActionEvent ev)
        {
            sourceManager.preload();
        }
        });

    /* Tape -> Stop */
    menuItem = tapeMenu.add(new JMenuItem("Stop",KeyEvent.VK_S));
    setImage(menuItem,"/icons/stop-menu.png");
    menuItem.addActionListener(new AbstractAction()
        {
        public void actionPerformed(ActionEvent ev)
        {
            sourceManager.stop();
        }
        });
    
    tapeMenu.addSeparator();

    /* Tape -> Recorder Setup */
    menuItem = tapeMenu.add(new JMenuItem("Recorder Setup..."));
    menuItem.setEnabled(false);

    /* Tape -> Record */
    menuItem = tapeMenu.add(new JMenuItem("Record",KeyEvent.VK_R));
    menuItem.setEnabled(false);

    /* Tape -> Stop */
    menuItem = tapeMenu.add(new JMenuItem("Stop",KeyEvent.VK_S));
    menuItem.setEnabled(false);

    root.add(tapeMenu);

    /* Window menu */
    root.add(buildWindowMenu());

    setJMenuBar(root);
}

private void buildUI()
{
    filePanel = new WFilePanel(this);
    // The content pane comes from createContentPane, whose BorderLayout gives the file panel the
    // centre and the slider the bottom edge.
    getContentPane().add(filePanel, BorderLayout.CENTER);
    getContentPane().add(new JSlider(), BorderLayout.SOUTH);
}

public WIDNRootPane(File inpPath)
throws ParsecException
{
    MediaSource     idnSource;
    
    // A null path is treated as a caller error and rejected before any file access.
    if (inpPath == null) {
        throw new InternalParsecException("Parsec (IDN-File), invalid constructor invocation");
    }
    
    // The suffix check is case-sensitive: "take.idn" passes, "take.IDN" is rejected, and the
    // exception details carry the absolute path.
    if (!inpPath.getName().endsWith(".idn")) {
        String msg = "Parsec (IDN-File) can't handle extension of " + inpPath.getName();
        InternalParsecException ipe      = new InternalParsecException(msg);
        ipe.setDetails("Absolute path: \n" + inpPath.getAbsolutePath());
        throw(ipe);
    }

    filePath = inpPath;
    
    /* Open file */
    try {
        // Uses the canonical path, so relative segments and symbolic links are resolved before
        // opening.
        workFile = new IDNFile(inpPath.getCanonicalPath());
        workFile.open("r");
        workFile.checkStructure();
    }
    catch(Throwable t) {
        // On any failure the partly opened file is closed, ignoring close errors, and the original
        // throwable's trace becomes the details of the thrown exception.
        if (workFile != null) {
            try {
                workFile.close();
            }
            catch(Throwable ct) {}
            workFile = null;
        }
        String msg = "File open error: " + inpPath.getName();
        GenericParsecException ipe      = new GenericParsecException(msg);
        ipe.setDetails(ParsecTools.getTraceDetails(t));
        throw(ipe);
    }

    /* Create source */
    idnSource = IDNSource.createSource(filePath,workFile);
    sourceManager = new SourceManager(idnSource, getRenderSetup());

    setTitle("Parsec IDN - " + inpPath.getName());
    buildMenu();
    buildUI();
}

/**
 * Stops playback through the manager before closing the file the source was created from.
 */
public void dispose()
{
    /* Stop source thread */
    sourceManager.stop();

    /* Close file */
    try {
        // Close errors are ignored; the finally block nulls workFile whether or not close
        // succeeded.
        workFile.close();
    }
    catch(IOException ioe) {}
    finally {
        workFile = null;
    }
}

protected Container createContentPane()
{
    // The pane is named after this root pane's name with ".contentPane" appended, so "main" gives
    // "main.contentPane".
    Container rv = new WIDNContentPane(this);
    rv.setName(getName() + ".contentPane");
    return(rv);
}
    
}
