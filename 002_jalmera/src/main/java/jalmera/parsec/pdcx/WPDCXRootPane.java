package jalmera.parsec.pdcx;

import jalmera.parsec.FileSaveAction;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;
import jalmera.parsec.RefinedFileFilter;
import jalmera.parsec.UniqueID;
import jalmera.parsec.WLogFrame;
import jalmera.parsec.WParsecRootPane;
import jalmera.parsec.config.ConfigSchema;
import jalmera.parsec.config.FilterSpec;
import jalmera.parsec.config.ServiceInfo;
import jalmera.parsec.config.ServiceList;
import jalmera.parsec.config.ServiceManager;
import jalmera.parsec.config.SetupProvider;
import jalmera.parsec.config.SystemProxyBuilder;
import jalmera.parsec.config.WSystemPanel;
import jalmera.parsec.routes.DXCLogEvent;
import jalmera.parsec.routes.FlowEventListener;
import jalmera.parsec.routes.FlowManager;
import jalmera.parsec.routes.FlowProxy;
import jalmera.parsec.routes.RPCInvokeEvent;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Root pane holding a source system panel and a render system panel. It saves them to .pdcx files,
 * runs them as a flow, and acts as their SetupProvider.
 */
public class WPDCXRootPane extends WParsecRootPane implements SetupProvider {

	// XML file path.
	private File pdcxFilePath;

	// Unsaved work flag.
	private boolean unsavedWorkFlag = false;

	// Service manager.
	private ServiceManager serviceManager = new ServiceManager();

	// Filter ID pool.
	private UniqueID filterIDPool = new UniqueID();

	// Log viewer.
	private WLogFrame logFrame;

	// Flow manager.
	private FlowManager flowManager;

	// Loaded source proxy.
	private FlowProxy loadedProxy;

	// Playing flag.
	private boolean playingFlag;

	// Menu items.
	private JMenuItem saveMenuItem;

	// Source panel.
	private WSystemPanel sourceSystemPanel;
	private JScrollPane sourceScrollPane;

	// Render panel.
	private WSystemPanel renderSystemPanel;
	private JScrollPane renderScrollPane;

	// Stream control buttons.
	private JToggleButton startButton;
	private JToggleButton stopButton;

	// Lock flag.
	private boolean setupLocked;

	////////////////////////////////////////////////////////////////////////
	// Create refined file filter for Parsec Driver Configuration XML.

	private RefinedFileFilter createFilterPDCX() {

		// This filter is used for saving and matches the .pdcx extension.
		return new RefinedFileFilter("Parsec Driver Configuration XML", ".pdcx");
	}

	////////////////////////////////////////////////////////////////////////
	// Update window title.

	private void filenameChanged() {
		// Get name.
		String name = "Untitled";
		// Save is enabled only while a path exists, because its action writes to pdcxFilePath.
		if (pdcxFilePath != null) {
			name = pdcxFilePath.getName();
			saveMenuItem.setEnabled(true);
		} else {
			saveMenuItem.setEnabled(false);
		}
		// Update title.
		StringBuilder s = new StringBuilder();
		s.append("Parsec Driver Configuration");
		if (name != null) {
			s.append("  -  ").append(name);
		}
		if (unsavedWorkFlag) {
			s.append(" *");
		}
		// Example title: "Parsec Driver Configuration  -  a.pdcx *" for an edited file, or
		// "Untitled" when there is no path.
		setTitle(s.toString());
	}

	////////////////////////////////////////////////////////////////////////
	// Save to file.

	private void save(File file) {
		// Save file.
		File savedFile = new FileSaveAction(this) {
			@Override
			public void saveTo(File file)
				throws ParsecException
			{
				PDCXWriter.writeTo(file, sourceSystemPanel, renderSystemPanel);
			}
		}.save(file, createFilterPDCX());
		// Check result.
		if (savedFile != null) {
			pdcxFilePath = savedFile;
			unsavedWorkFlag = false;
			filenameChanged();
		}
	}

	////////////////////////////////////////////////////////////////////////
	// Play streaming system.

	private void play() {
		// Skip if already playing.
		if (playingFlag) {
			// playingFlag is set only after play fully succeeds, so a failed start leaves it false
			// and can be retried.
			return;
		}
		// Clear log frame.
		logFrame.clear();
		// Play streaming system.
		try {
			// Lock source system panel.
			if (sourceSystemPanel != null) {
				// The panels are locked before proxies are built from them. They stay locked until
				// stop runs or startup fails.
				sourceSystemPanel.setWorkLock(true);
			}
			// Lock render system panel.
			if (renderSystemPanel != null) {
				// The render proxy is loaded before the source proxy, and only the source proxy is
				// kept in loadedProxy.
				renderSystemPanel.setWorkLock(true);
			}
			// Create flow entity.
			flowManager.createEntity();
			// Load render proxy.
			flowManager.loadProxy(new SystemProxyBuilder(renderSystemPanel));
			// Create and load source system.
			loadedProxy = flowManager.loadProxy(new SystemProxyBuilder(sourceSystemPanel));
			// Play streaming system.
			flowManager.play(null);
			// Show playing icon.
			startButton.setSelected(true);
			// Set playing flag.
			playingFlag = true;
		} catch (Throwable t) {
			// Destroy flow entity.
			flowManager.destroyEntity();
			// Show error.
			ParsecTools.showExceptionDialog(this, "Streaming System Error", t);
			// Unlock source system panel.
			if (sourceSystemPanel != null) {
				// On failure the entity is destroyed and both panels are unlocked. Selecting the
				// stop button undoes the start button's toggle, which the group made before play
				// ran.
				sourceSystemPanel.setWorkLock(false);
			}
			// Unlock render system panel.
			if (renderSystemPanel != null) {
				renderSystemPanel.setWorkLock(false);
			}
			// Show stopped icon.
			stopButton.setSelected(true);
		}
	}

	////////////////////////////////////////////////////////////////////////
	// Stop streaming system.

	private void stop() {
		// Skip if already stopped.
		if (!playingFlag) {
			// A stop click while stopped does nothing. The group leaves the stop button selected.
			return;
		}
		// Stop streaming system.
		try {
			// Stop streaming system.
			flowManager.stop(null);
			// Delete proxy.
			if (loadedProxy != null) {
				loadedProxy = null;
			}
			// Destroy flow entity.
			flowManager.destroyEntity();
		} catch (Throwable t) {
			// Destroy flow entity.
			flowManager.destroyEntity();
			// Show error.
			ParsecTools.showExceptionDialog(this, "Streaming System Error", t);
		} finally {
			// Unlock source system panel.
			if (sourceSystemPanel != null) {
				// The finally block runs whether stop succeeded or threw, so the panels always
				// unlock and playingFlag always clears. destroyEntity is called on both paths.
				sourceSystemPanel.setWorkLock(false);
			}
			// Unlock render system panel.
			if (renderSystemPanel != null) {
				renderSystemPanel.setWorkLock(false);
			}
			// Show stopped icon.
			stopButton.setSelected(true);
			// Clear playing flag.
			playingFlag = false;
		}
	}

	////////////////////////////////////////////////////////////////////////
	// Build menu.

	private void buildMenu() {
		// Create menu bar.
		JMenuBar menuBar = new JMenuBar();
		// Create file menu.
		JMenu fileMenu = buildFileMenu();
		// Add new menu.
		fileMenu.add(this.buildFileNewMenu());
		// Add open item.
		fileMenu.add(this.buildFileOpenItem());
		// Add close item.
		fileMenu.add(this.buildFileCloseItem());
		// Add separator.
		fileMenu.addSeparator();
		// Add save item.
		saveMenuItem = fileMenu.add(new JMenuItem("Save"));
		// The initial enabled state matches the rule in filenameChanged.
		saveMenuItem.setEnabled(pdcxFilePath != null);
		saveMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				save(pdcxFilePath);
			}
		});
		// Add save as item.
		JMenuItem menuItem = fileMenu.add(new JMenuItem("Save As..."));
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Save As passes null instead of the current path.
				save(null);
			}
		});
		// Add separator.
		fileMenu.addSeparator();
		// Add exit item.
		fileMenu.add(buildQuitItem());
		// Add file menu to menu bar.
		menuBar.add(fileMenu);
		// Create tools menu.
		JMenu toolsMenu = new JMenu("Tools");
		toolsMenu.setMnemonic(KeyEvent.VK_T);
		// Add log viewer item.
		menuItem = toolsMenu.add(new JMenuItem("Developer Log..."));
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				logFrame.setVisible(true);
			}
		});
		// Add tools menu to menu bar.
		menuBar.add(toolsMenu);
		// Add window menu.
		menuBar.add(buildWindowMenu());
		// Attach menu bar.
		setJMenuBar(menuBar);
	}

	////////////////////////////////////////////////////////////////////////
	// Create control toggle button.

	private JToggleButton createCtlToggleButton(String iconName) {

		JToggleButton button = new JToggleButton();
		button.setIcon(ParsecTools.getImageIcon(iconName));
		button.setMargin(new Insets(5, 8, 5, 8));
		button.setBorderPainted(false);
		return button;
	}

	////////////////////////////////////////////////////////////////////////
	// Build control panel.

	private JComponent buildControlPanel() {
		// Create grid bag layout.
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints ctl = new GridBagConstraints();
		ctl.fill = GridBagConstraints.BOTH;
		// Create start button grouped with stop button.
		ButtonGroup group = new ButtonGroup();
		// The ButtonGroup keeps start and stop mutually exclusive. A click changes the selection
		// before the listener runs, so play and stop must reselect stop when they end stopped.
		startButton = createCtlToggleButton("/icons/power-button.png");
		group.add(startButton);
		startButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				play();
			}
		});
		// Create stop button grouped with start button.
		stopButton = createCtlToggleButton("/icons/stop-button.png");
		group.add(stopButton);
		stopButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stop();
			}
		});
		// Initially selected.
		stopButton.setSelected(true);
		// Build panel.
		ctl.gridx = 0;
		ctl.gridy = 0;
		ctl.weightx = 1.0;
		ctl.insets = new Insets(0, 0, 0, 0);
		// Empty panels with weightx 1.0 on both sides take the spare width, which centers the two
		// buttons.
		panel.add(new JPanel(), ctl);
		ctl.weightx = 0.0;
		ctl.gridx = 1;
		ctl.gridy = 0;
		ctl.insets = new Insets(0, 0, 0, 0);
		panel.add(startButton, ctl);
		ctl.gridx = 2;
		ctl.gridy = 0;
		// There is a 10 pixel gap between the start and stop buttons.
		ctl.insets = new Insets(0, 10, 0, 0);
		panel.add(stopButton, ctl);
		ctl.gridx = 3;
		ctl.gridy = 0;
		ctl.weightx = 1.0;
		ctl.insets = new Insets(0, 0, 0, 0);
		panel.add(new JPanel(), ctl);
		ctl.weightx = 0.0;
		return panel;
	}

	////////////////////////////////////////////////////////////////////////
	// Build UI.

	private void buildUI() {
		// Create primary work panel.
		JPanel mainPanel = new JPanel(new GridLayout(1, 2));
		// Create source scroll pane.
		sourceScrollPane = new JScrollPane();
		// Wheel and arrow steps scroll 10 pixels, and track clicks scroll 50 pixels.
		sourceScrollPane.getVerticalScrollBar().setUnitIncrement(10);
		sourceScrollPane.getVerticalScrollBar().setBlockIncrement(50);
		// Put source scroll pane above source control panel.
		JPanel innerPanel = new JPanel(new BorderLayout());
		// The start and stop controls sit only under the source pane. The render pane fills the
		// right cell of the 1x2 grid.
		innerPanel.add(sourceScrollPane, BorderLayout.CENTER);
		innerPanel.add(buildControlPanel(), BorderLayout.SOUTH);
		// Add inner panel.
		mainPanel.add(innerPanel);
		// Create render scroll pane.
		renderScrollPane = new JScrollPane();
		renderScrollPane.getVerticalScrollBar().setUnitIncrement(10);
		renderScrollPane.getVerticalScrollBar().setBlockIncrement(50);
		// Add render scroll pane.
		mainPanel.add(renderScrollPane);
		// Attach content panel.
		setContentPane(mainPanel);
	}

	////////////////////////////////////////////////////////////////////////
	// Constructor.

	public WPDCXRootPane(File filePath)
		throws ParsecException
	{
		// Set file path.
		pdcxFilePath = filePath;
		// Create log frame.
		logFrame = new WLogFrame();
		logFrame.pack();
		// Create flow manager.
		flowManager = new FlowManager(new FlowEventListener() {
			@Override
			public void flowLogPosted(DXCLogEvent e) {
				// Each flow log event becomes one line in the log frame.
				logFrame.append(e.getString() + "\n");
			}
			public void flowInfoPosted(RPCInvokeEvent e) {
			}
		});
		// Build menu.
		buildMenu();
		// Build UI.
		buildUI();
		// Update filename.
		filenameChanged();
		// Load from file.
		if (filePath != null) {
			// This is handed to the reader as its SetupProvider while the constructor is still
			// running. buildMenu has already run, so saveMenuItem is set if a callback reaches
			// filenameChanged through setUnsavedWork.
			PDCXReader xmlReader = PDCXReader.readFrom(filePath, this);
			sourceSystemPanel = xmlReader.getSourceSystemPanel();
			renderSystemPanel = xmlReader.getRenderSystemPanel();
		}
		// Create plain system panel if necessary.
		if (sourceSystemPanel == null) {
			// An empty panel is built when there is no file or the reader gave no panel. After
			// this step neither panel is null.
			sourceSystemPanel = new WSystemPanel(this, ConfigSchema.sourceSystemElement);
		}
		// Create plain render system panel if necessary.
		if (renderSystemPanel == null) {
			renderSystemPanel = new WSystemPanel(this, ConfigSchema.renderSystemElement);
		}
		// Place panels in scroll panes.
		sourceScrollPane.setViewportView(sourceSystemPanel);
		// The scroll panes exist because buildUI ran before the panels were loaded.
		renderScrollPane.setViewportView(renderSystemPanel);
	}

	////////////////////////////////////////////////////////////////////////
	// Override confirm close.

	@Override
	public boolean confirmClose() {
		// Skip if safe to close.
		if (unsavedWorkFlag) {
			// Raise and focus parent window.
			Window w = (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
			// The window is raised so the confirm prompt appears over the window it refers to.
			if (w != null) {
				w.setVisible(true);
				w.toFront();
				w.requestFocus();
			}
			// Show confirm close message.
			if (!showConfirmCloseMsg()) {
				// The user declined, so the window stays open and any running stream keeps
				// playing.
				return false;
			}
		}
		// Stop if necessary.
		if (playingFlag) {
			// Streaming is stopped only after close is confirmed.
			stop();
		}
		return true;
	}

	////////////////////////////////////////////////////////////////////////
	// Override dispose.

	@Override
	public void dispose() {
		// Stop streaming system if necessary.
		if (playingFlag) {
			// stop returns early when not playing, so running it after confirmClose has no further
			// effect.
			stop();
		}
		// Dispose log frame.
		logFrame.dispose();
	}

	////////////////////////////////////////////////////////////////////////
	// Implementation of SetupProvider.
	////////////////////////////////////////////////////////////////////////
	// Append a line to the debug log.

	@Override
	public void appendLog(String text) {
		logFrame.append(text + "\n");
	}

	////////////////////////////////////////////////////////////////////////
	// Set unsaved changes flag.

	@Override
	public void setUnsavedWork() {

		// Any edit marks the work unsaved and refreshes the title, which adds the asterisk.
		unsavedWorkFlag = true;
		filenameChanged();
	}

	////////////////////////////////////////////////////////////////////////
	// Request a system-wide unique filter ID number.

	@Override
	public int requestFilterID() {
		// IDs come from one pool shared by both system panels. Each requested ID should be
		// released back through releaseFilterID.
		return filterIDPool.requestID();
	}

	////////////////////////////////////////////////////////////////////////
	// Release a system-wide unique filter ID number.

	@Override
	public void releaseFilterID(int id) {
		filterIDPool.releaseID(id);
	}

	////////////////////////////////////////////////////////////////////////
	// Receive an update for a service in use globally.

	@Override
	public void serviceUpdate(ServiceInfo oldService, ServiceInfo newService) {
		serviceManager.serviceUpdate(oldService, newService);
	}

	////////////////////////////////////////////////////////////////////////
	// Get the service lists for a lane type.

	@Override
	public ServiceList[] getServiceLists(int laneType) {
		return serviceManager.getServiceLists(laneType);
	}

	////////////////////////////////////////////////////////////////////////
	// Get source plugin options for the first lane of a sink chain.

	@Override
	public FilterSpec[] getSourcePluginOptions(int chainType) {
		// Check parameter.
		if (chainType < 0) {
			// A negative chainType returns null, not an empty array, and so does an empty match
			// below. Callers must check for null.
			return null;
		}
		// Collect matching specs.
		ArrayList<FilterSpec> list = new ArrayList<>();
		for (FilterSpec spec: ConfigSchema.filterSpecList) {
			// Check for at least one lane.
			int laneCount = spec.getLaneCount();
			// Only specs with exactly one lane whose lane 0 input equals chainType are kept. A
			// one-lane spec with input type 2 matches only chainType 2.
			if (laneCount == 0) continue;
			// Check for single lane.
			if (laneCount > 1) continue;
			// Check for valid input type.
			int laneType = spec.getLaneInputType(0);
			if (laneType != chainType) continue;
			// Add to list.
			list.add(spec);
		}
		// Check list size.
		int dim = list.size();
		if (dim <= 0) {
			return null;
		}
		// Return matching spec list.
		return list.toArray(new FilterSpec[dim]);
	}

	////////////////////////////////////////////////////////////////////////
	// Get sink plugin options for the final lane of a sink chain.

	@Override
	public FilterSpec[] getSinkPluginOptions(int chainType) {
		// Check parameter.
		if (chainType < 0) {
			return null;
		}
		// Collect matching specs.
		ArrayList<FilterSpec> list = new ArrayList<>();
		for (FilterSpec spec: ConfigSchema.filterSpecList) {
			// Check for no branches.
			if (spec.getBranchCount() != 0) continue;
			// Check for at least one lane.
			int laneCount = spec.getLaneCount();
			if (laneCount == 0) continue;
			// Check for single lane.
			if (laneCount > 1) continue;
			// Check for valid input type.
			int laneType = spec.getLaneInputType(0);
			if (laneType != chainType) continue;
			// Check for output type equal input type.
			int outType = spec.getLaneOutputType(0);
			// A one-lane spec taking type 2 and producing type 3 is rejected for chainType 2.
			if (outType != chainType) continue;
			// Add to list.
			list.add(spec);
		}
		// Check list size.
		int dim = list.size();
		if (dim <= 0) {
			return null;
		}
		// Return matching spec list.
		return list.toArray(new FilterSpec[dim]);
	}
}
