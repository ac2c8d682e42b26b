/*
 * Builds the nested DSP plugin rows shown under a routing entry. Each row is a PluginCtl bound to
 * one MediaSource.Plugin, and addPlugin places it in a GridBagLayout grid with the plugin's own
 * child WFPluginListPanel on the following row, so plugin chains can nest. Service types flow
 * downward: a control's updateOutputChain computes its output type and then calls
 * updateProcessingOptions on every child. Each child asks its parent for its input type, picks
 * filter options from it, and recomputes its own output for its children. Edits in the combo, the
 * checkbox or the filter button write straight into the plugin model and mark the feed panel as
 * having unsaved work.
 */
package jalmera.parsec;

import jalmera.parsec.config.FilterSpec;
import jalmera.parsec.config.UFilterButton;
import jalmera.parsec.config.UPluginCombo;
import jalmera.parsec.remote.ObjectRemotable;
import jalmera.parsec.remote.WFilterDialog;
import jalmera.parsec.routes.RPCInvokeAdapter;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class WFPluginListPanel extends WFRoutingPanel
{
	/**
	 * Control for one plugin. Its routing is the plugin's own routing, so plugins attached to it
	 * form a further nested list, while parentCtl is the control whose routing.plugins list holds
	 * this plugin.
	 */
	class PluginCtl extends RoutingCtl
	{
		/**
		 * Service type handed down by the parent, where -1 means unknown; it stays 0 until
		 * updateProcessingOptions runs.
		 */
		private int inputType;	// serviceType
		private FilterSpec filterSpec;
		private RPCAlertAdapter alertAdapter;
		private WFilterDialog filterDialog;

		protected RoutingCtl parentCtl;
		protected MediaSource.Plugin plugin;
		protected JCheckBox pluginCheck;
		protected JLabel inputTypeLabel;
		protected UPluginCombo pluginCombo;
		protected UFilterButton filterButton;
		protected WAlertLabel alertLabel;
		protected JPanel hSpace;
		protected CardLayout routingLayout;
		protected JPanel routingPanel;	// patch panel or empty panel

		private void updateInputTypeVisible()
		{
			// The input label appears only for a known type with bit 0x2000 set; for example
			// 0x2003 shows it, while 0x0003 or -1 hides it.
			inputTypeLabel.setVisible((inputType >= 0) && ((inputType & 0x2000) != 0));
		}

		private void updateFilterButtonEnable()
		{
			// disable filterButton if no filterSpec or no dialog class
			if (filterSpec == null)
				filterButton.setEnabled(false);
			else if (filterSpec.getDialogClass() == null)
				filterButton.setEnabled(false);
			else
				filterButton.setEnabled(routing.enabled);
		}

		/**
		 * Probe service type for supplied plugin (or filterSpec output lock)
		 */
		@Override
		protected int getServiceType(MediaSource.Plugin plugin)
		{
			// Without a known input or a chosen filter, nothing downstream can be typed, so -1
			// propagates to the children.
			if (inputType < 0)
				return -1;
			if (filterSpec == null)
				return -1;
			// A null plugin asks for this control's own output and uses lane 0. A child plugin
			// maps to its position in routing.plugins, and a plugin missing from that list yields
			// -1.
			int laneIndex = 0;
			if (plugin != null)
			{
				laneIndex = routing.plugins.indexOf(plugin);
				if (laneIndex < 0)
					return -1;
			}
			// With no branches, a lane output type of 0 passes the input type through; for example
			// input 0x2003 with lane output 0 returns 0x2003. With branches, the lane index picks
			// a branch's output type instead.
			if (filterSpec.getBranchCount() == 0)
			{
				int outType = filterSpec.getLaneOutputType(laneIndex);
				if (outType == 0)
					return inputType;
				return outType;
			}
			return filterSpec.getBranchOutputType(laneIndex);
		}

		@Override
		protected void remove()
		{
			// Teardown runs in this order: the filter dialog and the alert adapter are released,
			// the row's components leave the grid, and super.remove drops the work-lock listener
			// and marks unsaved work. Only then is the plugin taken out of the parent's model and
			// the parent refreshed.
			if (filterDialog != null)
			{
				filterDialog.dispose();
				filterDialog = null;
			}
			plugin.removeInvokeAdapter(alertAdapter);
			// remove from UI and event-listeners
			patchCombo.setPatchOptions(null, null);
			pluginCheck.getParent().remove(pluginCheck);
			inputTypeLabel.getParent().remove(inputTypeLabel);
			pluginCombo.getParent().remove(pluginCombo);
			filterButton.getParent().remove(filterButton);
			alertLabel.getParent().remove(alertLabel);
			outputTypeLabel.getParent().remove(outputTypeLabel);
			hSpace.getParent().remove(hSpace);
			routingPanel.getParent().remove(routingPanel);
			dspAddButton.getParent().remove(dspAddButton);
			dspRemoveButton.getParent().remove(dspRemoveButton);
			pluginListPanel.getParent().remove(pluginListPanel);
			super.remove();
			// remove from model
			parentCtl.routing.plugins.remove(plugin);
			// Once the plugin leaves the parent's list, later siblings shift down one lane index,
			// so the parent's updateOutputChain must run to re-type them.
			parentCtl.children.remove(this);
			parentCtl.updateState();
			parentCtl.updateOutputChain();
			parentCtl.pluginListPanel.revalidate();
		}

		public PluginCtl(WFeedPanel feedPanel, RoutingCtl parentCtl, MediaSource.Plugin plugin)
		{
			// The superclass creates the output label, patch combo, DSP buttons and nested plugin
			// list for this plugin's own routing before this row's widgets exist.
			super(feedPanel, plugin.routing);
			this.parentCtl = parentCtl;
			this.plugin = plugin;
			// Registering in the parent's children is what lets the parent's updateOutputChain
			// push input types to this row.
			parentCtl.children.add(this);
			// plugin combo
			pluginCombo = new UPluginCombo();
			pluginCombo.setOpaque(false);
			if (plugin.style != null)
				pluginCombo.putStyleAttrib(plugin.style);
			pluginCombo.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Only events fired by this combo are handled. A new selection stores its
					// style in the plugin, refreshes the filter spec and button, and re-derives
					// this plugin's output type for its nested plugins.
					if (e.getSource() != pluginCombo)
						return;
					plugin.setTransparent();
					plugin.style = pluginCombo.getStyleAttrib();
					filterSpec = pluginCombo.getVerifiedFilterSpec();
					filterButton.setFilterSpec(filterSpec);
					updateFilterButtonEnable();
					feedPanel.setUnsavedWork();
					updateOutputChain();
				}
			});
			// alert label
			alertLabel = new WAlertLabel(0);
			alertAdapter = new RPCAlertAdapter(alertLabel);
			plugin.addInvokeAdapter(alertAdapter);
			// filter button
			filterButton = new UFilterButton(feedPanel.getSetupProvider(), new ObjectRemotable()
			{
				@Override
				public String getRPCArg()
				{
					return plugin.getRPCArg();
				}

				@Override
				public void updateRPCArg(String rpcArg)
				{
					// Changes made through the filter button rewrite the plugin's RPC argument and
					// count as unsaved work.
					plugin.updateRPCArg(rpcArg);
					feedPanel.setUnsavedWork();
				}

				@Override
				public void addRPCInvokeAdapter(RPCInvokeAdapter adapter)
				{
					plugin.addInvokeAdapter(adapter);
				}

				@Override
				public void removeRPCInvokeAdapter(RPCInvokeAdapter adapter)
				{
					plugin.removeInvokeAdapter(adapter);
				}
			});
			// input type and label
			inputTypeLabel = WFeedPanel.createServiceTypeLabel();
			inputTypeLabel.setBorder(new EmptyBorder(1, 5, 0, 0));
			inputTypeLabel.setVisible(false);
			hSpace = new JPanel();	// dummy component to grow if necessary
			hSpace.setOpaque(false);
			// patch combo and label
			JLabel patchLabel = new JLabel("Patch");
			patchLabel.setOpaque(false);
			JPanel patchPanel = new JPanel(new GridBagLayout());
			patchPanel.setOpaque(false);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 0.0;
			gbc.weighty = 1.0;
			gbc.insets = new Insets(0, 0, 0, 0);
			patchPanel.add(patchLabel, gbc);
			gbc.gridx = 1;
			gbc.gridy = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.insets = new Insets(0, 7, 0, 0);
			// patchCombo comes from the superclass and sits beside the Patch label in the first
			// card.
			patchPanel.add(patchCombo, gbc);
			JPanel emptyRoutingPanel = new JPanel(new GridBagLayout());
			emptyRoutingPanel.setOpaque(false);
			// put them in the card-layout panel
			routingLayout = new CardLayout();
			// Two cards: the patch panel is shown while this plugin has no nested plugins, and the
			// empty panel once it has some; updateState switches between them.
			routingPanel = new JPanel(routingLayout);
			routingPanel.setOpaque(false);
			routingPanel.add(patchPanel);	// first() component
			routingPanel.add(emptyRoutingPanel);
			// pluginCheck (on/off)
			pluginCheck = new JCheckBox("", plugin.routing.enabled);
			pluginCheck.setOpaque(false);
			pluginCheck.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Toggling writes enabled into the plugin's routing, then updateState
					// re-enables the combo, filter button and DSP buttons to match.
					boolean sel = ((JCheckBox)e.getSource()).isSelected();
					plugin.routing.enabled = sel;
					feedPanel.setUnsavedWork();
					updateState();
				}
			});
		}

		@Override
		public void updateState()
		{
			// Base state comes first (output label, patch combo, nested list, DSP buttons), then
			// this row's controls. The checkbox stays usable while unlocked even when the plugin
			// is off, so it can be switched back on.
			super.updateState();
			final boolean unlocked = !feedPanel.isLocked();
			pluginCheck.setEnabled(unlocked);
			pluginCombo.setEnabled(unlocked && routing.enabled);
			updateFilterButtonEnable();
			if (routing.plugins.size() == 0)
				routingLayout.first(routingPanel);
			else
				routingLayout.last(routingPanel);
		}

		@Override
		public void updateProcessingOptions()
		{
			// The parent supplies this plugin's input type, so a parent must be updated before its
			// children; updateOutputChain does this by walking its children only after computing
			// its own output.
			inputType = parentCtl.getServiceType(plugin);
			inputTypeLabel.setText(ParsecTools.getServiceTypeText(inputType));
			updateInputTypeVisible();
			FilterSpec[] filterOptions = null;
			if (inputType > 0)
			{
				// Sink options are looked up by the low eight bits, so 0x2003 queries type 3. An
				// input of 0 or -1 leaves the combo with no options.
				final int sinkServiceType = inputType & 0xff;
				filterOptions = feedPanel.getSetupProvider().getSinkPluginOptions(sinkServiceType);
			}
			pluginCombo.setFilterOptions(filterOptions);
			filterSpec = pluginCombo.getVerifiedFilterSpec();
			filterButton.setFilterSpec(filterSpec);
			updateFilterButtonEnable();
			// Calling super last lets updateOutputChain see the new inputType and filterSpec when
			// it computes this plugin's output and walks its own children.
			super.updateProcessingOptions();
		}
	}

	private WFeedPanel feedPanel;
	private RoutingCtl parentCtl;
	/**
	 * Next free grid row. Each plugin takes two rows, and rows are not reused after a removal.
	 */
	private int rowCount = 0;

	private void buildUI()
	{
		setLayout(new GridBagLayout());
		setBackground(WFeedPanel.darker(getBackground(), 0.96));
		setBorder(new MatteBorder(1, 1, 1, 0, WFeedPanel.darker(getBackground(), 0.85)));
	}

	PluginCtl addPlugin(MediaSource.Plugin plugin)
	{
		PluginCtl pctl = new PluginCtl(feedPanel, parentCtl, plugin);
		pctl.updateState();
		// One plugin fills ten cells across a row: checkbox, input type, combo, alert, filter
		// button, output type, stretching spacer, routing cards, DSP add and DSP remove. Its
		// nested plugin list goes on the next row.
		final int insTop = 4;
		final int insBottom = 4;
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridy = rowCount;
		gbc.insets = new Insets(insTop, 4, insBottom, 0);
		add(pctl.pluginCheck, gbc);
		gbc.gridx = 1;
		gbc.gridy = rowCount;
		gbc.insets = new Insets(insTop, 0, insBottom, 0);
		add(pctl.inputTypeLabel, gbc);
		gbc.gridx = 2;
		gbc.gridy = rowCount;
		gbc.insets = new Insets(insTop, 5, insBottom, 0);
		add(pctl.pluginCombo, gbc);
		gbc.gridx = 3;
		gbc.gridy = rowCount;
		gbc.insets = new Insets(insTop, 3, insBottom, 0);
		add(pctl.alertLabel, gbc);
		gbc.gridx = 4;
		gbc.gridy = rowCount;
		gbc.insets = new Insets(insTop, 3, insBottom, 0);
		add(pctl.filterButton, gbc);
		gbc.gridx = 5;
		gbc.gridy = rowCount;
		gbc.insets = new Insets(insTop, 0, insBottom, 0);
		add(pctl.outputTypeLabel, gbc);
		gbc.gridx = 6;
		gbc.gridy = rowCount;
		// Only the spacer takes extra width, which pushes the routing and DSP cells to the right
		// edge; weightx is reset afterwards so later cells don't stretch.
		gbc.weightx = 1.0;
		gbc.insets = new Insets(insTop, 0, insBottom, 0);
		add(pctl.hSpace, gbc);
		gbc.weightx = 0.0;
		gbc.gridx = 7;
		gbc.gridy = rowCount;
		gbc.insets = new Insets(insTop, 15, insBottom, 0);
		add(pctl.routingPanel, gbc);
		gbc.gridx = 8;
		gbc.gridy = rowCount;
		gbc.insets = new Insets(insTop, 15, insBottom, 0);
		add(pctl.dspAddButton, gbc);
		gbc.gridx = 9;
		gbc.gridy = rowCount;
		gbc.insets = new Insets(insTop, 5, insBottom, 4);
		add(pctl.dspRemoveButton, gbc);
		rowCount++;
		gbc.gridx = 0;
		gbc.gridy = rowCount;
		gbc.weightx = 1.0;
		// A gridwidth of 0 is GridBagConstraints.REMAINDER, so the nested list spans the whole
		// row, indented 15 pixels.
		gbc.gridwidth = 0;
		gbc.insets = new Insets(0, 15, 0, 0);
		add(pctl.pluginListPanel, gbc);
		gbc.weightx = 0.0;
		gbc.gridwidth = 1;
		rowCount++;
		return pctl;
	}

	public WFPluginListPanel(WFeedPanel feedPanel, RoutingCtl parentCtl)
	{
		this.feedPanel = feedPanel;
		this.parentCtl = parentCtl;
		buildUI();
	}

	/**
	 * Activated by 'DSP'-button from parent-panel
	 */
	public void addNewPlugin()
	{
		// The plugin joins the parent's model before its control is built, because
		// updateProcessingOptions asks the parent for the plugin's position in routing.plugins,
		// and a PluginCtl parent returns -1 for a plugin it can't find.
		MediaSource.Plugin plugin = new MediaSource.Plugin();
		parentCtl.routing.plugins.add(plugin);
		feedPanel.setUnsavedWork();
		PluginCtl pctl = addPlugin(plugin);
		pctl.updateProcessingOptions();
		// Revalidation lays out the two new rows; the DSP button handler then refreshes the
		// parent's own state.
		revalidate();
	}
}
