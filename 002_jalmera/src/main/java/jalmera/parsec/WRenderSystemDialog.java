package jalmera.parsec;

import jalmera.parsec.config.ConfigSchema;
import jalmera.parsec.config.ConfigXMLWriter;
import jalmera.parsec.config.SetupProvider;
import jalmera.parsec.config.SystemProxyBuilder;
import jalmera.parsec.config.WSystemPanel;
import jalmera.parsec.pdcx.PDCXReader;
import jalmera.parsec.routes.FlowProxyBuilder;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Closing only hides the dialog, so it can be shown again with its state kept; Load replaces the
 * displayed render system panel.
 */
@SuppressWarnings("serial")
public class WRenderSystemDialog extends JDialog
{
	private SetupProvider setupProvider;
	private WSystemPanel renderSystemPanel;
	private JScrollPane renderScrollPane;
	/** The panel as text when it was built or last loaded; confirmDiscard compares against it */
	private String keptSetup;
	
	private String writeSetup()
	{
		StringBuilder builder = new StringBuilder();
		new ConfigXMLWriter().writePanel("", builder, renderSystemPanel);
		return builder.toString();
	}
	
	private JComponent buildSetupUI()
	{
		JButton findSinksButton = new JButton("Find Sinks");
		findSinksButton.setEnabled(false);
		
		JButton loadButton = new JButton("Load...");
		loadButton.addActionListener(new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				JFileChooser chooser = new JFileChooser(".");
				if (chooser.showOpenDialog(WRenderSystemDialog.this) != JFileChooser.APPROVE_OPTION)
					return;
				
				try
				{
					loadFrom(chooser.getSelectedFile());
				}
				catch (Throwable e)
				{
					ParsecTools.showExceptionDialog
					(
						(Frame) SwingUtilities.getAncestorOfClass(Frame.class, WRenderSystemDialog.this),
						"Render System File Error",
						e
					);
				}
			}
		});
		
		JButton saveButton = new JButton("Save...");
		saveButton.setEnabled(false);
		
		JPanel setupPanel = new JPanel(new GridLayout(1, 0, 8, 0));
		setupPanel.add(findSinksButton);
		setupPanel.add(loadButton);
		setupPanel.add(saveButton);
		
		return setupPanel;
	}
	
	private JComponent buildDoneUI()
	{
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				setVisible(false);
			}
		});
		
		JPanel donePanel = new JPanel(new GridLayout(1, 0, 8, 0));
		donePanel.add(okButton);
		
		return donePanel;
	}
	
	private JComponent buildUI()
	{
		JPanel root = new JPanel(new BorderLayout());
		root.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		renderScrollPane = new JScrollPane();
		
		JPanel centerPanel = new JPanel();
		centerPanel.setBorder(new EmptyBorder(0, 10, 0, 10));
		
		JPanel footerPanel = new JPanel(new BorderLayout());
		footerPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
		footerPanel.add(buildSetupUI(), BorderLayout.WEST);
		footerPanel.add(centerPanel, BorderLayout.CENTER);
		footerPanel.add(buildDoneUI(), BorderLayout.EAST);
		
		root.add(renderScrollPane, BorderLayout.CENTER);
		root.add(footerPanel, BorderLayout.SOUTH);
		
		return root;
	}
	
	@Override
	protected void processComponentEvent(ComponentEvent evt)
	{
		if (evt.getID() == ComponentEvent.COMPONENT_HIDDEN)
		{
			// release the native peer when hidden and
			// stop platform placement of the dialog.
			removeNotify();
			// Done before super so listeners see the hidden dialog already without its peer. The
			// next show rebuilds the peer at the last location.
			setLocationByPlatform(false);
		}
		
		super.processComponentEvent(evt);
	}
	
	public WRenderSystemDialog(Window parent, SetupProvider setupProvider)
	{
		super(parent, "Render System");
		this.setupProvider = setupProvider;
		
		// deliver component events to processComponentEvent
		enableEvents(AWTEvent.COMPONENT_EVENT_MASK);
		
		setContentPane(buildUI());
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		
		// Must follow buildUI, which creates renderScrollPane.
		renderSystemPanel = new WSystemPanel(setupProvider, ConfigSchema.renderSystemElement);
		renderScrollPane.setViewportView(renderSystemPanel);
		keptSetup = writeSetup();
		
		setSize(500, 400);
	}
	
	/**
	 * A file with no render system keeps the current panel. The old panel is discarded only once its
	 * replacement has been read, and read errors propagate to the caller.
	 */
	public void loadFrom(File f) throws ParsecException
	{
		WSystemPanel newRenderPanel = PDCXReader.readFrom(f, setupProvider).getRenderSystemPanel();
		
		if (newRenderPanel != null)
		{
			if (renderSystemPanel != null)
				renderSystemPanel.discard();
			
			renderSystemPanel = newRenderPanel;
			renderScrollPane.setViewportView(renderSystemPanel);
			keptSetup = writeSetup();
		}
	}
	
	/**
	 * The render system is not saved with the playlist, so edits made here since it was built or
	 * loaded would be lost. Only then does it ask, over this dialog; true lets them go.
	 */
	public boolean confirmDiscard()
	{
		if (writeSetup().equals(keptSetup))
			return true;
		
		setVisible(true);
		toFront();
		return JOptionPane.showConfirmDialog(this,
			"The render system has edits that are not saved with the playlist. Discard them?",
			getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
	}
	
	/**
	 * A panel swapped in later by loadFrom does not take over a lock set earlier.
	 */
	public void setWorkLock(boolean doLock)
	{
		if (renderSystemPanel != null)
			renderSystemPanel.setWorkLock(doLock);
	}
	
	public FlowProxyBuilder getRenderProxyBuilder()
	{
		// Each call builds a new builder bound to the panel current at that moment.
		return renderSystemPanel == null ? null : new SystemProxyBuilder(renderSystemPanel);
	}
}
