/*
 * Supplies RoutingCtl, the shared controller behind each routing row. It owns the output type
 * label, patch combo, DSP add and remove buttons and a nested WFPluginListPanel, and keeps them in
 * step with a MediaSource.Routing model and the feed panel's work lock. updateOutputChain derives
 * the output type, fills the patch combo from the setup provider's service lists and then
 * refreshes every child, so type changes propagate down the plugin tree. A routing with no plugins
 * is patched directly; once plugins exist, the patch combo is disabled and the plugin list is
 * shown instead.
 */
package jalmera.parsec;

import jalmera.parsec.config.ServiceList;
import jalmera.parsec.config.SetupProvider;
import jalmera.parsec.config.UPatchCombo;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WFRoutingPanel extends JPanel
{
	class RoutingCtl
	{
		private boolean patchOptionsValid = false;
		private WorkLockListener workLockListener;
		/**
		 * Last value from getServiceType(null), where a negative value means unknown.
		 */
		private int outputType;

		protected WFeedPanel feedPanel;
		protected MediaSource.Routing routing;
		protected ArrayList<RoutingCtl> children = new ArrayList<RoutingCtl>();
		protected JLabel outputTypeLabel;
		protected UPatchCombo patchCombo;
		protected JButton dspAddButton;
		protected JButton dspRemoveButton;
		WFPluginListPanel pluginListPanel;	// may be disabled, but is always initialized

		private void updateOutputTypeVisible()
		{
			// Bit 0x1000 always shows the output label, while bit 0x2000 only counts when there
			// are no plugins. For example, 0x2003 is shown on a plugin-free routing but hidden
			// once a plugin is added.
			int filter = 0x1000;
			if (routing.plugins.size() == 0)
				filter |= 0x2000;
			outputTypeLabel.setVisible((outputType >= 0) && ((outputType & filter) != 0));
		}

		/**
		 * Probe service type for supplied plugin
		 */
		protected int getServiceType(MediaSource.Plugin plugin)
		{
			// The base routing reports 0, so updateOutputChain offers it no normal patch types,
			// only detection types.
			return 0;
		}

		protected void remove()
		{
			feedPanel.setUnsavedWork();
			// Dropping the lock listener stops lock changes from refreshing a control that has
			// been removed.
			feedPanel.removeWorkLockListener(workLockListener);
		}

		protected void updateOutputChain()
		{
			outputType = getServiceType(null);
			outputTypeLabel.setText(ParsecTools.getServiceTypeText(outputType));
			updateOutputTypeVisible();
			SetupProvider setupProvider = feedPanel.getSetupProvider();
			ServiceList normalTypes = null;
			if (outputType > 0)
				normalTypes = setupProvider.getServiceList(outputType & 0xff);
			// Detection types always come from service list 0, whatever the output type is.
			ServiceList detectionTypes = setupProvider.getServiceList(0);
			patchCombo.setPatchOptions(normalTypes, detectionTypes);
			for (RoutingCtl c : children)
				c.updateProcessingOptions();
		}

		public RoutingCtl(WFeedPanel feedPanel, MediaSource.Routing routing)
		{
			this.feedPanel = feedPanel;
			this.routing = routing;
			outputTypeLabel = WFeedPanel.createServiceTypeLabel();
			outputTypeLabel.setBorder(new EmptyBorder(1, 10, 0, 0));
			outputTypeLabel.setVisible(false);
			patchCombo = new UPatchCombo();
			patchCombo.setOpaque(false);
			// The stored patch is preselected only for a routing without plugins, and an empty
			// string selects the empty entry. Otherwise nothing is selected.
			if ((routing.plugins.size() == 0) && (routing.patch != null))
			{
				if (routing.patch.length() != 0)
					patchCombo.setSelectedItem(routing.patch);
				else
					patchCombo.setSelectedItem("");
			}
			else
				patchCombo.setSelectedItem(null);
			patchCombo.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent ae)
				{
					// Index 0 is stored as an empty patch string. Having no selection stores null,
					// which makes updateState disable the combo.
					if (patchCombo.getSelectedIndex() == 0)
						routing.patch = "";
					else
					{
						Object sel = patchCombo.getSelectedItem();
						if (sel == null)
							routing.patch = null;
						else
							routing.patch = sel.toString();
					}
					feedPanel.setUnsavedWork();
				}
			});
			pluginListPanel = new WFPluginListPanel(feedPanel, this);
			// DSP-buttons
			dspAddButton = new JButton("DSP");
			dspAddButton.setOpaque(false);
			dspAddButton.setMargin(new Insets(0, 4, 0, 4));
			dspAddButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					pluginListPanel.addNewPlugin();
					// Adding the first plugin changes which controls are active, so state is
					// recomputed after the row is added.
					updateState();
				}
			});
			ImageIcon icon = null;
			try (InputStream is = getClass().getResourceAsStream("/icons/trash-button.png"))
			{
				icon = new ImageIcon(ImageIO.read(is));
			}
			catch (Throwable thr)
			{}
			// If the icon resource can't be read, the exception is swallowed and a text button is
			// used instead.
			dspRemoveButton = (icon != null) ? new JButton(icon) : new JButton("T");
			dspRemoveButton.setOpaque(false);
			dspRemoveButton.setMargin(new Insets(0, 2, 0, 2));
			dspRemoveButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					remove();
				}
			});
			workLockListener = new WorkLockListener()
			{
				@Override
				public void workLockChanged(WorkLockEvent wle)
				{
					updateState();
				}
			};
			feedPanel.addWorkLockListener(workLockListener);
		}

		public void updateState()
		{
			final boolean unlocked = !feedPanel.isLocked();
			updateOutputTypeVisible();
			// Without plugins, the patch combo is usable only when a patch value exists and the
			// routing is enabled and unlocked. With plugins, patching moves to the plugin rows,
			// and the list shows only while the routing is enabled.
			if (routing.plugins.size() == 0)
			{
				// plugin-panel disabled, downgrade
				pluginListPanel.setVisible(false);
				if (routing.patch == null)
					patchCombo.setEnabled(false);
				else
					patchCombo.setEnabled(unlocked && routing.enabled);
			}
			else
			{
				// plugin-panel active, disable patchCombo
				pluginListPanel.setVisible(routing.enabled);
				patchCombo.setEnabled(false);
			}
			dspAddButton.setEnabled(unlocked && routing.enabled);
			dspRemoveButton.setEnabled(unlocked && routing.enabled);
		}

		/**
		 * Updates processing context for all children.
		 */
		public void updateProcessingOptions()
		{
			updateOutputChain();
		}
	}
}
