/*
 * Provides a Swing window for building, saving and playing a playlist of media sources stored as a
 * .pplx XML file. The constructor creates the log frame and the playlist model, whose every change
 * refreshes the total-time label. It then builds the menu and the UI, and finally loads entries
 * from the given file. Table selection decides which feed panel is shown and what the control
 * panel has selected, and a double-click loads and plays an entry. The control panel subclass
 * walks entries in the table's view order. The current file path and the unsaved flag drive the
 * window title, the Save item and the close confirmation.
 */
package jalmera.parsec.pplx;

import jalmera.parsec.FileSaveAction;
import jalmera.parsec.GenericParsecException;
import jalmera.parsec.MediaSource;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;
import jalmera.parsec.RefinedFileFilter;
import jalmera.parsec.WFileChooser;
import jalmera.parsec.WLogFrame;
import jalmera.parsec.WParsecRootPane;
import jalmera.parsec.WRenderSystemDialog;
import jalmera.parsec.routes.FlowProxyBuilder;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class WPPLXRootPane extends WParsecRootPane {
	/**
	 * Null means the playlist is untitled, which disables Save so that only Save As can pick a
	 * file.
	 */
	private File pplxFilePath;
	/**
	 * Set by setUnsavedWork and cleared only after a save returns a file; entries loaded by the
	 * constructor leave it false.
	 */
	private boolean unsavedWorkFlag = false;
	/**
	 * Created on first use by getRenderSystemDialog, so every other use checks for null first.
	 */
	private WRenderSystemDialog renderSystemDialog;
	private WLogFrame logFrame;
	
	PlaylistModel playlistModel;
	private JMenuItem saveMenuItem;
	
	private JLabel totalLabel;
	private WPlaylistTable playlistTable;
	private JScrollPane panelScrollPane;
	private JSplitPane splitPane;
	/**
	 * emptyFeedPanel is shown when nothing is selected or the entry has no feed panel;
	 * currentFeedPanel records what the viewport holds.
	 */
	private JPanel emptyFeedPanel, currentFeedPanel;
	
	/**
	 * Assigned in buildUI, so anything that reads it must run after buildUI; menu actions only
	 * read it when they fire.
	 */
	WControlPanel controlPanel;
	
	private RefinedFileFilter createFilterPPLX() {
		return new RefinedFileFilter("Parsec Playlist XML", ".pplx");
	}
	
	/**
	 * Builds the title from the file name and the unsaved mark, e.g. path song.pplx with unsaved
	 * work gives "Parsec Playlist  -  song.pplx *", and no path gives "Parsec Playlist  -
	 * Untitled".
	 */
	private void filenameChanged() {
		String dispFile = "Untitled";
		if (pplxFilePath == null) {
			saveMenuItem.setEnabled(false);
		} else {
			dispFile = pplxFilePath.getName();
			saveMenuItem.setEnabled(true);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("Parsec Playlist");
		if (dispFile != null) sb.append("  -  ").append(dispFile);
		if (unsavedWorkFlag) sb.append(" *");
		setTitle(sb.toString());
	}
	
	/**
	 * Passing null (Save As) or the current path to FileSaveAction; a non-null returned file
	 * becomes the current path and clears the unsaved flag.
	 */
	private void save(File file) {
		file = new FileSaveAction(this) {
			@Override
			public void saveTo(File file) throws ParsecException {
				ArrayList<MediaSource> sources = new ArrayList<>(playlistModel.getRowCount());
				// Sources are written in the order getEntryIterable yields them.
				for (MediaEntry mediaEntry: playlistModel.getEntryIterable()) {
					sources.add(mediaEntry.mediaSource);
				}
				PPLXWriter.writeTo(file, sources.iterator());
			}
		}.save(file, createFilterPPLX());
		if (file != null) {
			pplxFilePath = file;
			unsavedWorkFlag = false;
			filenameChanged();
		}
	}
	
	/**
	 * Runs on every table model event, keeping both the label here and the control panel's total
	 * in step with the playlist.
	 */
	private void updateTotalTime() {
		long totalMS = playlistModel.getDurationMS();
		totalLabel.setText(ParsecTools.durationToString(totalMS));
		controlPanel.updateTotalTime();
	}
	
	private void addFileDialog() {
		// Starts browsing in the working directory; cancelling the dialog adds nothing.
		WFileChooser fileChooser = new WFileChooser(".");
		fileChooser.addChoosableFileFilter(new RefinedFileFilter("IDN-File Format", ".idn"));
		fileChooser.addChoosableFileFilter(new RefinedFileFilter("Waveform File Format", ".wav"));
		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = fileChooser.getSelectedFile();
		addFile(file);
	}
	
	/**
	 * Asks for an imsp URI and adds it as an entry. A cancelled or empty input does nothing. Every
	 * failure is reported in an error dialog, including a parse error, an opaque URI such as
	 * "mailto:x", a relative URI or a scheme other than "imsp", as well as exceptions from
	 * MediaSource or MediaEntry.
	 */
	private void addURIDialog() {
		String uriString = JOptionPane.showInputDialog(
				this,
				"URI",
				"Add Uniform Resource Identifier",
				JOptionPane.QUESTION_MESSAGE
		);
		if ((uriString == null) || uriString.isEmpty()) {
			return;
		}
		try {
			URI uri;
			try {
				uri = new URI(uriString);
				if (uri.isOpaque()) {
					StringBuilder errMsg = new StringBuilder();
					errMsg.append("URI syntax error: ").append(uriString);
					throw new GenericParsecException(errMsg.toString());
				}
			} catch (URISyntaxException e) {
				StringBuilder errMsg = new StringBuilder();
				errMsg.append("URI syntax error: ").append(uriString);
				GenericParsecException ex = new GenericParsecException(errMsg.toString());
				// The original parse exception is kept as details for the error dialog.
				ex.setDetails(ParsecTools.getTraceDetails(e));
				throw ex;
			}
			URI mediaURI = uri.normalize();
			String schema = mediaURI.getScheme();
			if (!mediaURI.isAbsolute() ||
					(schema == null) || !schema.equals("imsp")) {
				StringBuilder errMsg = new StringBuilder();
				errMsg.append("URI scheme error: ").append(uriString);
				throw new GenericParsecException(errMsg.toString());
			}
			MediaSource mediaSource = new MediaSource(mediaURI);
			MediaEntry mediaEntry = new MediaEntry(controlPanel, mediaSource);
			playlistModel.addMedia(mediaEntry);
			// Marked unsaved only after the entry was added without throwing.
			setUnsavedWork();
		} catch (Throwable  e) {
			ParsecTools.showExceptionDialog(this, "Playlist URI Entry Error", e);
		}
	}
	
	private JMenuItem buildFileAddFileItem() {
		JMenuItem item = new JMenuItem("Add File...");
		item.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addFileDialog();
			}
		});
		return item;
	}
	
	private JMenuItem buildFileAddURIItem() {
		JMenuItem item = new JMenuItem("Add URI...");
		item.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addURIDialog();
			}
		});
		return item;
	}
	
	/**
	 * The owner window is taken at the first call, so the dialog keeps whichever ancestor window
	 * existed then.
	 */
	private WRenderSystemDialog getRenderSystemDialog() {
		if (renderSystemDialog == null) {
			Window ownerWindow = SwingUtilities.getWindowAncestor(this);
			renderSystemDialog = new WRenderSystemDialog(ownerWindow, controlPanel);
		}
		return renderSystemDialog;
	}
	
	/**
	 * Must run before filenameChanged, which dereferences saveMenuItem.
	 */
	private void buildMenu() {
		JMenuBar menuBar = new JMenuBar();
		JMenu menu = buildFileMenu();
		menu.add(buildFileNewMenu());
		menu.add(buildFileOpenItem());
		menu.add(buildFileCloseItem());
		menu.addSeparator();
		menu.add(buildFileAddFileItem());
		menu.add(buildFileAddURIItem());
		menu.addSeparator();
		saveMenuItem = menu.add(new JMenuItem("Save"));
		// Enabled only when a path is known; filenameChanged keeps this in step later.
		saveMenuItem.setEnabled(pplxFilePath != null);
		saveMenuItem.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				save(pplxFilePath);
			}
		});
		menu.add(new JMenuItem("Save As...")).addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				save(null);
			}
		});
		menu.addSeparator();
		menu.add(new JMenuItem("Render System...")).addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				WRenderSystemDialog dialog = getRenderSystemDialog();
				dialog.setVisible(true);
				dialog.toFront();
				dialog.requestFocus();
			}
		});
		menu.addSeparator();
		menu.add(buildQuitItem());
		menuBar.add(menu);
		menu = new JMenu("Tools");
		menu.setMnemonic(KeyEvent.VK_T);
		menu.add(new JMenuItem("Developer Log...")).addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SwingUtilities.getWindowAncestor(WPPLXRootPane.this);
				logFrame.setVisible(true);
			}
		});
		menuBar.add(menu);
		menuBar.add(buildWindowMenu());
		setJMenuBar(menuBar);
	}
	
	/**
	 * Also creates totalLabel, which updateTotalTime needs. The local controlPanel is only the
	 * layout panel, not the field. A weighted filler in column 0 pushes "Total:" and the value to
	 * the right.
	 */
	private JComponent buildTools() {
		JPanel controlPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		totalLabel = new JLabel("0:00");
		// Filler that pushes the total display to the right
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.insets = new Insets(0, 0, 0, 0);
		controlPanel.add(new JPanel(), gbc);
		{
			// Resetting the weight leaves the filler as the only column that absorbs extra width.
			gbc.weightx = 0.0;
			gbc.gridx = 1;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 0);
			controlPanel.add(new JLabel("Total:"), gbc);
		}
		{
			gbc.gridx = 2;
			gbc.gridy = 0;
			gbc.insets = new Insets(8, 10, 8, 8);
			controlPanel.add(totalLabel, gbc);
		}
		return controlPanel;
	}
	
	private void buildUI() {
		getContentPane().add(buildTools(), BorderLayout.NORTH);
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setDividerSize(5);
		splitPane.setResizeWeight(0.4d);
		splitPane.setBorder(new EmptyBorder(0, 3, 0, 3));
		playlistTable = new WPlaylistTable(playlistModel);
		playlistTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (!(e.getSource() instanceof ListSelectionModel)) {
					return;
				}
				ListSelectionModel selectionModel = (ListSelectionModel) e.getSource();
				MediaEntry mediaEntry;
				{
					mediaEntry = null;
					// The selection index is a view row; it is converted to a model row because
					// the table may order rows differently from the model.
					int row = selectionModel.getMinSelectionIndex();
					if (row >= 0) {
						int mrow = playlistTable.convertRowIndexToModel(row);
						if (mrow >= 0) {
							PlaylistModel pm = (PlaylistModel)playlistTable.getModel();
							mediaEntry = pm.getMediaEntry(mrow);
						}
					}
				}
				JPanel panel = emptyFeedPanel;
				if ((mediaEntry != null) && (mediaEntry.feedPanel != null)) {
					panel = mediaEntry.feedPanel;
				}
				// The viewport swap happens only when the displayed panel instance
				// changes.
				controlPanel.setSelected(mediaEntry);
				if (panel != currentFeedPanel) {
					panelScrollPane.setViewportView(panel);
					currentFeedPanel = panel;
				}
			}
		});
		// A popup over an entry offers Remove; over empty space, or a row that maps to no entry,
		// it offers Add File instead.
		playlistTable.addPopupListener(new PopupListener() {
			@Override
			public void popupInvoked(PopupEvent e) {
				if (!(e instanceof TablePopupEvent)) {
					return;
				}
				if (!(e.getSource() instanceof WPlaylistTable)) {
					return;
				}
				WPlaylistTable pt = (WPlaylistTable)e.getSource();
				JPopupMenu popupMenu = new JPopupMenu();
				int vrow = ((TablePopupEvent)e).getRow();
				int mrow = (vrow < 0) ? -1 : pt.convertRowIndexToModel(vrow);
				MediaEntry mediaEntry = (mrow < 0) ? null : playlistModel.getMediaEntry(mrow);
				if (mediaEntry != null) {
					popupMenu.add(new JMenuItem("Remove")).addActionListener(
							new AbstractAction() {
								// The entry is bound through init at popup time, so Remove acts on
								// the row under the cursor rather than on a later selection.
								MediaEntry mediaEntry;
								public AbstractAction init(MediaEntry value) {
									mediaEntry = value;
									return this;
								}
								@Override
								public void actionPerformed(ActionEvent e) {
									// Ejecting first keeps the control panel from holding an entry
									// that is no longer in the playlist.
									controlPanel.ejectIfLoaded(mediaEntry);
									playlistModel.removeFile(mediaEntry);
									setUnsavedWork();
								}
							}.init(mediaEntry));
				} else {
					popupMenu.add(buildFileAddFileItem());
				}
				popupMenu.show(pt, e.getX(), e.getY());
			}
		});
		playlistTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e)) {
					return;
				}
				// Only left double-clicks act, and they act on the current selection rather than
				// the clicked point.
				if (e.getClickCount() <= 1) {
					return;
				}
				MediaEntry mediaEntry;
				{
					ListSelectionModel selectionModel = playlistTable.getSelectionModel();
					int row = selectionModel.getMinSelectionIndex();
					if (row < 0) {
						return;
					}
					int mrow = playlistTable.convertRowIndexToModel(row);
					if (mrow < 0) {
						return;
					}
					PlaylistModel pm = (PlaylistModel)playlistTable.getModel();
					mediaEntry = pm.getMediaEntry(mrow);
				}
				if (mediaEntry != null) {
					controlPanel.loadAndPlay(mediaEntry);
				}
			}
		});
		splitPane.setTopComponent(new JScrollPane(playlistTable));
		emptyFeedPanel = new JPanel();
		currentFeedPanel = emptyFeedPanel;
		panelScrollPane = new JScrollPane(emptyFeedPanel);
		splitPane.setBottomComponent(panelScrollPane);
		getContentPane().add(splitPane, BorderLayout.CENTER);
		// Maps the control panel's next and previous navigation onto the table's view order, and
		// routes its log and render hooks to this window.
		controlPanel = new WControlPanel(playlistModel) {
			// A null entry means "use the selection", giving -1 when nothing is selected; an entry
			// that is not in the model also gives -1.
			private int getViewRow(MediaEntry mediaEntry) {
				int vrow = -1;
				if (mediaEntry == null) {
					vrow = playlistTable.getSelectionModel().getMinSelectionIndex();
				} else {
					PlaylistModel tableModel = (PlaylistModel) playlistTable.getModel();
					int mrow = tableModel.getEntryRow(mediaEntry);
					if (mrow >= 0) {
						vrow = playlistTable.convertRowIndexToView(mrow);
					}
				}
				return vrow;
			}
			// Returns null for rows outside 0..rowCount-1, and selects the row only when an entry
			// exists there.
			private MediaEntry getMediaEntry(int viewRow, boolean selectInTable) {
				if (viewRow < 0) {
					return null;
				}
				if (viewRow >= playlistTable.getRowCount()) {
					return null;
				}
				int modelRow = playlistTable.convertRowIndexToModel(viewRow);
				PlaylistModel tableModel = (PlaylistModel) playlistTable.getModel();
				MediaEntry mediaEntry = tableModel.getMediaEntry(modelRow);
				if (selectInTable && (mediaEntry != null)) {
					playlistTable.setRowSelectionInterval(viewRow, viewRow);
				}
				return mediaEntry;
			}
			@Override
			protected MediaEntry getNextEntry(MediaEntry mediaEntry, boolean selectInTable) {
				int vrow = getViewRow(mediaEntry);
				if (vrow < 0) {
					if (mediaEntry != null) {
						return null;
					}
					int viewRowCount = playlistTable.getRowCount();
					if (viewRowCount <= 0) {
						return null;
					}
					vrow = 0;
				} else {
					vrow++;
				}
				return getMediaEntry(vrow, selectInTable);
			}
			@Override
			protected MediaEntry getPrevEntry(MediaEntry mediaEntry, boolean selectInTable) {
				int vrow = getViewRow(mediaEntry);
				if (vrow < 0) {
					if (mediaEntry != null) {
						return null;
					}
					int viewRowCount = playlistTable.getRowCount();
					if (viewRowCount <= 0) {
						return null;
					}
					vrow = viewRowCount - 1;
				} else {
					vrow--;
				}
				return getMediaEntry(vrow, selectInTable);
			}
			@Override
			protected void logClear() {
				logFrame.clear();
				super.logClear();
			}
			@Override
			protected void logAppend(String message) {
				// A newline is appended so each message lands on its own line in the log frame.
				logFrame.append(message + "\n");
			}
			@Override
			protected void setRenderWorkLock(boolean workLock) {
				// Does nothing until the render dialog has been opened once; likewise no proxy
				// builder exists before then.
				if (renderSystemDialog == null) {
					return;
				}
				renderSystemDialog.setWorkLock(workLock);
			}
			@Override
			protected FlowProxyBuilder getRenderProxyBuilder() {
				if (renderSystemDialog == null) return null;
				return renderSystemDialog.getRenderProxyBuilder();
			}
		};
		getContentPane().add(controlPanel, BorderLayout.SOUTH);
	}
	
	/**
	 * The model must exist before buildUI, because the table uses it. Entries are loaded after
	 * buildUI so each MediaEntry receives the built control panel. Reader exceptions propagate to
	 * the caller, and loaded entries do not mark the playlist unsaved.
	 */
	public WPPLXRootPane(File filePlaylistXML) throws ParsecException {
		pplxFilePath = filePlaylistXML;
		logFrame = new WLogFrame();
		logFrame.pack();
		playlistModel = new PlaylistModel();
		playlistModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				updateTotalTime();
			}
		});
		buildMenu();
		buildUI();
		filenameChanged();
		if (filePlaylistXML != null) {
			PPLXReader playlistFile = PPLXReader.readFrom(filePlaylistXML);
			Iterator<MediaSource> iter = playlistFile.getMediaIterator();
			while (iter.hasNext()) {
				MediaEntry mediaEntry = new MediaEntry(controlPanel, iter.next());
				playlistModel.addMedia(mediaEntry);
			}
		}
	}
	
	public void addFile(File file) {
		// Failures only show an error dialog; the unsaved flag changes only after a successful
		// add.
		try {
			MediaEntry mediaEntry = new MediaEntry(controlPanel, file);
			playlistModel.addMedia(mediaEntry);
			setUnsavedWork();
		} catch (Throwable e) {
			ParsecTools.showExceptionDialog(this, "Playlist File Entry Error", e);
		}
	}
	
	@Override
	public boolean loadSinkSetup(File file) {
		// Creates the render dialog if needed, then returns false after showing an error dialog
		// when loading throws.
		try {
			WRenderSystemDialog dialog = getRenderSystemDialog();
			dialog.loadFrom(file);
			return true;
		} catch (Throwable e) {
			ParsecTools.showExceptionDialog(this, "Sink Configuration Error", e);
			return false;
		}
	}
	
	@Override
	public boolean confirmClose() {
		if (renderSystemDialog != null) {
			boolean confirm = renderSystemDialog.confirmDiscard();
			if (!confirm) return false;
		}
		if (unsavedWorkFlag) {
			if (renderSystemDialog != null) {
				renderSystemDialog.setVisible(false);
			}
			Window window = (Window)SwingUtilities.getAncestorOfClass(Window.class, this);
			if (window != null) {
				window.setVisible(true);
				window.toFront();
				window.requestFocus();
			}
			boolean confirm = showConfirmCloseMsg();
			if (!confirm) return false;
		}
		controlPanel.stop();
		return true;
	}
	
	public void setUnsavedWork() {
		unsavedWorkFlag = true;
		filenameChanged();
	}
	
	@Override
	public void dispose() {
		// Stops playback and releases the log frame and render system dialog.
		controlPanel.stop();
		logFrame.dispose();
		// The render dialog exists only if it was ever requested.
		if (renderSystemDialog != null) {
			renderSystemDialog.dispose();
		}
	}
}
