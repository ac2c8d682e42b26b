/*
 * Provides RoutingCtl, the controls for one MediaSource.Routing: an output service type label, a
 * patch combo, a DSP add button and a trash remove button. The patch combo writes its choice back
 * into routing.patch. updateState derives enabled and visible states from routing.enabled,
 * routing.patch and whether the routing has plugins. updateOutputChain asks getServiceType for the
 * output type, loads matching patch options from the setup provider and recurses into child
 * controls. setWorkLock walks the same child tree, and unlocking restores states through
 * updateState.
 */
package jalmera.parsec.pplx;

import jalmera.parsec.MediaSource;
import jalmera.parsec.ParsecTools;
import jalmera.parsec.config.ServiceList;
import jalmera.parsec.config.SetupProvider;
import jalmera.parsec.config.UPatchCombo;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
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
	/**
	 * The label shows only for a known type (>=0) that carries a changed flag, and the fork flag
	 * counts only when there are no plugins. For example, 0x2003 with one plugin gives mask
	 * 0x1000, so the label hides; with no plugins the mask is 0x3000 and it shows.
	 */
	private void updateOutputTypeVisible()
	{
		int mask=WFeedPanel.STYPE_FLAG_CHANGED_COPY;
		if (routing.plugins.size()==0)
			mask|=WFeedPanel.STYPE_FLAG_CHANGED_FORK;
		outputTypeLabel.setVisible(outputType>=0 && (outputType&mask)!=0);
	}

	/**
	 * Clears the patch options and flags unsaved work only while displayable, then removes each
	 * child. The children are first copied to an array, so the loop walks a fixed snapshot even if
	 * a removal alters the list.
	 */
	protected void remove()
	{
		patchCombo.setPatchOptions(null);
		if (isDisplayable()) feedPanel.getSetupProvider().setUnsavedWork();
		RoutingCtl[] rls=children.toArray(new RoutingCtl[children.size()]);
		for (int i=0; i<rls.length; i++)
			rls[i].remove();
	}

	/**
	 * Controls for nested plugin routings; remove, setWorkLock and updateOutputChain all walk this
	 * list.
	 */
	protected ArrayList<RoutingCtl> children=new ArrayList<RoutingCtl>();

	protected WFeedPanel feedPanel;
	protected MediaSource.Routing routing;
	protected JLabel outputTypeLabel;
	protected UPatchCombo patchCombo;
	private int outputType;
	protected JButton dspAddButton;
	protected JButton dspRemoveButton;
	WFPluginListPanel pluginListPanel;

	/**
	 * Returns 0 for any plugin here; updateOutputChain passes null to ask for the type at the
	 * chain's output.
	 */
	protected int getServiceType(MediaSource.Plugin pl)
	{
		// To be overridden
		return 0;
	}

	protected void updateOutputChain()
	{
		outputType=getServiceType(null);
		outputTypeLabel.setText(ParsecTools.getServiceTypeText(outputType));
		updateOutputTypeVisible();

		// A negative type means unknown and becomes -1; otherwise only the low byte is kept, so
		// 0x1003 with the copy flag looks up lists for type 3.
		int idx=outputType<0?-1:outputType&0xFF; // Throw away enriched info, seek input schemes
		SetupProvider sp=feedPanel.getSetupProvider();
		ServiceList[] patchOptions=sp.getServiceLists(idx);
		patchCombo.setPatchOptions(patchOptions);
		// Each child then recomputes its own chain, so a change here propagates down the whole
		// tree.
		for (RoutingCtl rctl:children)
		{
			rctl.updateProcessingOptions();
		}
	}

	private boolean patchOptionsValid=false;

	public RoutingCtl(WFeedPanel feedPanel, MediaSource.Routing routing)
	{
		this.feedPanel=feedPanel;
		this.routing=routing;

		outputTypeLabel=WFeedPanel.createServiceTypeLabel();
		outputTypeLabel.setBorder(new EmptyBorder(1,10,0,0));
		outputTypeLabel.setVisible(false);
		patchCombo=new UPatchCombo();
		patchCombo.setOpaque(false);
		// A routing with no plugins and a set patch selects that patch, and an empty patch string
		// selects the blank entry; otherwise nothing is selected.
		if (routing.plugins.size()==0 && routing.patch!=null)
		{
			if (routing.patch.length()!=0)
				patchCombo.setSelectedItem(routing.patch);
			else
				patchCombo.setSelectedItem("");
		}
		else
			patchCombo.setSelectedItem(null);

		patchCombo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Index 0 is taken as the no-patch entry and stored as an empty string, while a
				// null selection stores null, which is kept distinct from no patch.
				if (patchCombo.getSelectedIndex()==0) routing.patch=""; // No patch
				else
				{
					Object ic=patchCombo.getSelectedItem();
					if (ic==null)
						routing.patch=null;
					else
						routing.patch=ic.toString();
				}
				if (isDisplayable()) feedPanel.getSetupProvider().setUnsavedWork();
			}
		});

		pluginListPanel=new WFPluginListPanel(feedPanel, this);
		dspAddButton=new JButton("DSP");
		dspAddButton.setOpaque(false);
		dspAddButton.setMargin(new Insets(0,4,0,4));
		dspAddButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				pluginListPanel.addNewPlugin();
				// updateState follows the add so that visibility and enabled states match the
				// routing's plugin count.
				updateState();
			}
		});

		ImageIcon trashIcon=null;
		// Any failure while reading the icon, including a missing resource, is swallowed and
		// leaves trashIcon null.
		try (InputStream is=getClass().getResourceAsStream("/icons/trash-button.png"))
		{
			BufferedImage bi=ImageIO.read(is);
			trashIcon=new ImageIcon(bi);
		}
		catch (Throwable thr)
		{
		}

		// Fall back to a text button if the icon could not be loaded
		dspRemoveButton=trashIcon!=null?new JButton(trashIcon):new JButton("T");
		dspRemoveButton.setOpaque(false);
		dspRemoveButton.setMargin(new Insets(0,2,0,2));
		dspRemoveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				remove();
			}
		});
	}

	/**
	 * With no plugins, the plugin list hides and the combo is enabled only if a patch is set and
	 * the routing is enabled. With plugins, the combo stays disabled and the list shows only for
	 * an enabled routing.
	 */
	public void updateState()
	{
		updateOutputTypeVisible();
		if (routing.plugins.size()==0)
		{
			pluginListPanel.setVisible(false);
			if (routing.patch==null)
				patchCombo.setEnabled(false);
			else
				patchCombo.setEnabled(routing.enabled);
		}
		else
		{
			pluginListPanel.setVisible(routing.enabled);
			patchCombo.setEnabled(false);
		}
		dspAddButton.setEnabled(routing.enabled);
		dspRemoveButton.setEnabled(routing.enabled);
	}

	/**
	 * Children are locked first; unlocking re-derives each flag through updateState instead of
	 * simply enabling everything.
	 */
	public void setWorkLock(boolean lock)
	{
		for (RoutingCtl rctl:children)
			rctl.setWorkLock(lock);
		if (lock)
		{
			patchCombo.setEnabled(false);
			dspAddButton.setEnabled(false);
			dspRemoveButton.setEnabled(false);
		}
		else
			updateState();
	}

	public void updateProcessingOptions()
	{
		updateOutputChain();
	}
} // class


} // class
