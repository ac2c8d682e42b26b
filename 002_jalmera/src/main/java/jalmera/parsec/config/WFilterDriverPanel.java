/*
 * Driver panel for a filter, where the "style" attribute selects a `FilterSpec` from the schema.
 * The spec's branch count and lane count decide how many branch and service child panels exist and
 * which channel each one binds to. During `verifyConfig`, two `ChildAuditor` instances reconcile
 * the children, one over branches with their output types and one over service stems with their
 * input types. Existing panels are bound, surplus ones discarded and missing ones created; without
 * a spec, every child is unbound and the style label is shown in red. The panel also holds a
 * filter ID from the setup provider, released on discard, and routes alerts to the service panel
 * named in the alert job.
 */
package jalmera.parsec.config;

import jalmera.parsec.ParsecException;
import jalmera.parsec.remote.DRCJob;
import jalmera.parsec.remote.WAlertIndicator;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WFilterDriverPanel extends WDriverPanel
{
	/**
	 * Abstracts one list of child panels against the spec's channels, so the same reconcile loop
	 * serves both branches and stems.
	 */
	public static abstract class ChildAuditor
	{
		public abstract int getChannelCount ();
		public abstract int getChannelType (int ix);
		public abstract int getPanelCount ();
		public abstract WConfigPanel getPanel (int ix);
		public abstract void bindPanel (WConfigPanel configPanel, int ix);
		public abstract void createPanel ();

		/**
		 * A negative channel type or a null panel means no binding, and false tells the caller to
		 * reject the panel.
		 */
		public boolean checkPanel (WConfigPanel configPanel, int ix)
		{
			int channelType = getChannelType(ix);
			if (channelType >= 0 && configPanel != null) {
				bindPanel(configPanel, ix);
				return true;
			}
			return false;
		}

		/**
		 * Each pass binds the panel at `ix`, discards a surplus one, or creates a missing one
		 * until the count matches. For example, with 2 channels and 3 panels, indices 0 and 1 are
		 * bound, index 2 is discarded, and the next pass returns. With 3 channels and 1 panel,
		 * index 0 is bound and two panels are created. A count of -1 keeps the existing panels and
		 * ensures at least one exists.
		 */
		public void checkContainer ()
		{
			int ix = 0;
			int channelCount = getChannelCount();	// -1 for framework build

			while (true) {
				if (ix < getPanelCount()) {
					if (channelCount >= 0 && ix >= channelCount) {
						// surplus panel; discarding removes it, so the index stays
						WConfigPanel configPanel = getPanel(ix);
						if (configPanel != null) configPanel.discard();
						continue;
					}
					checkPanel(getPanel(ix), ix);
				}
				else {
					if ((channelCount >= 0 || ix >= 1) && (channelCount < 0 || ix >= channelCount))
						return;
					createPanel();
				}
				ix++;
			}
		}
	}


	/**
	 * -1 means no ID is held. The ID is requested in the constructor before the control panel is
	 * built, because the filter button's label uses it.
	 */
	private int filterID = -1;	/* Filter identifier obtained from the setup provider */

	/**
	 * Null until a style matching one of the schema's specs is set; most child handling branches
	 * on it.
	 */
	private FilterSpec filterSpec;
	private ChildAuditor branchAuditor;
	private ChildAuditor stemAuditor;

	private JLabel styleLabel;
	private WAlertIndicator alertIndicator;
	private UFilterButton filterButton;

	/* Find the schema's filter spec matching the given style
	 */
	private FilterSpec findFilterSpec (String style)
	{
		// An empty spec array is treated like none, so no style can match.
		FilterSpec[] filterSpecs = null;
		ConfigSchema.Element eleSchem = getElementSchema();
		if (eleSchem instanceof ConfigSchema.FilterDriver) {
			ConfigSchema.FilterDriver filtSchem = (ConfigSchema.FilterDriver) eleSchem;
			filterSpecs = filtSchem.getFilterSpecs();

			if (filterSpecs != null && filterSpecs.length == 0)	// paranoia
				filterSpecs = null;
		}
		int filterSpecCount = filterSpecs == null ? 0 : filterSpecs.length;

		for (int ix = 0; ix < filterSpecCount; ix++) {
			FilterSpec xFilterSpec = filterSpecs[ix];
			if (xFilterSpec.getStyle().equals(style))
				return xFilterSpec;
		}
		return null;
	}

	/* Find service panel with attribute match (for alert dispatch)
	 */
	private WFilterServicePanel findServicePanel (String refName)
	{
		// Returns the first stem service panel whose "name" attribute equals `refName`.
		if (refName == null) return null;

		Component[] stemPanels = getStemPanels();
		int stemPanelCount = stemPanels != null ? stemPanels.length : 0;
		for (int ix = 0; ix < stemPanelCount; ix++) {
			if (!(stemPanels[ix] instanceof WFilterServicePanel))	continue;
			WFilterServicePanel fsp = (WFilterServicePanel) stemPanels[ix];
			if (refName.equals(fsp.getAttrib("name")))
				return fsp;
		}
		return null;
	}
	
	/* Update baseline config panel
	 */
	private void amendControlPanel (JPanel controlPanel)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;

		JLabel dashLabel = new JLabel("--");
		dashLabel.setOpaque(false);

		styleLabel = new JLabel();
		styleLabel.setOpaque(false);
		styleLabel.setBorder(new EmptyBorder(0, 4, 0, 4));

		// An alert job names its target service panel. When no such panel exists, the alert is
		// shown on this driver panel instead.
		alertIndicator = new WAlertIndicator(this) {
			protected void alertInvoked (DRCJob refJob) {
				String refName = refJob.getStringParam("refName");
				String alertInfo = refJob.getStringParam("info");
				// push to service panel at refName
				WFilterServicePanel fsp = findServicePanel(refName);
				if (fsp != null) fsp.showAlert(alertInfo);
				else showAlert(alertInfo);
			}
		};

		// The button's label is "F" followed by the filter ID already obtained in the constructor.
		filterButton = new UFilterButton("F" + filterID, this);

		gbc.gridx = 2; gbc.gridy = 0;
		gbc.insets = new Insets (0, 8, 0, 4);
		controlPanel.add(dashLabel, gbc);

		// <=> STYLE
		gbc.gridx = 3; gbc.gridy = 0;
		gbc.insets = new Insets (0, 0, 0, 0);
		controlPanel.add(styleLabel, gbc);

		// ALERTS
		gbc.gridx = 4; gbc.gridy = 0;
		gbc.insets = new Insets (0, 3, 0, 0);
		controlPanel.add(alertIndicator, gbc);

		// FILTERBUTT
		gbc.gridx = 16; gbc.gridy = 0;
		gbc.insets = new Insets (0, 0, 0, 0);
		controlPanel.add(filterButton, gbc);
	}

	/* Override for status and/or bounds checks
	 */
	protected void verifyConfig ()
	{
		super.verifyConfig();

		// With a spec, both child lists are reconciled. Without one, the style label is
		// highlighted and every branch and service child is unbound with channel -1.
		if (filterSpec != null) {
			styleLabel.setOpaque(false);
			styleLabel.setBackground(null);
			branchAuditor.checkContainer();
			stemAuditor.checkContainer();
		}
		else {
			styleLabel.setOpaque(true);
			styleLabel.setBackground(new Color(0xffb4b4));

			Component[] branchPanels = getBranchPanels();
			int branchPanelCount = branchPanels != null ? branchPanels.length : 0;
			for (int ix = 0; ix < branchPanelCount; ix++) {
				if (!(branchPanels[ix] instanceof WBranchPanel)) continue;
				((WBranchPanel) branchPanels[ix]).setFilterSpec(null, -1);
			}
			Component[] stemServicePanels = getStemPanels();
			int stemPanelCount = stemServicePanels != null ? stemServicePanels.length : 0;
			for (int ix = 0; ix < stemPanelCount; ix++) {
				if (!(stemServicePanels[ix] instanceof WFilterServicePanel)) continue;
				((WFilterServicePanel) stemServicePanels[ix]).setFilterSpec(null, -1);
			}
		}
	}

	/* Override to check if (already) allowed
	 */
	protected JMenuItem createPopupItemNew (UMenuButton mb, ConfigSchema.Element ele)
	{
		// The spec limits what the menu offers. A branch item is offered only when there is no
		// spec or the spec's branch count is negative. A service item comes from the base class
		// with no spec, from `addItemNew` when the lane count is negative, and not at all
		// otherwise. For example, a spec with 2 fixed branches offers no "New branch" item, since
		// the auditor manages them.
		if (ele.getName().equals("branch")) {
			int branchCount = filterSpec != null ? filterSpec.getBranchCount() : -1;
			if (filterSpec == null || branchCount < 0)
				return super.createPopupItemNew(mb, ele);
		}
		else if (ele.getName().equals("service")) {
			if (filterSpec == null)
				return super.createPopupItemNew(mb, ele);
			
			int laneCount = filterSpec != null ? filterSpec.getLaneCount() : -1;
			if (laneCount < 0)
				return mb.addItemNew(this, ele);
		}
		return null;
	}

	/* Override to handle filter - dialog button
	 */
	protected void updateUIState ()
	{
		super.updateUIState();
		boolean enab = evalPanelEnabled();
		// The filter dialog button needs an enabled panel and a spec that names a dialog class.
		enab = enab && filterSpec != null && filterSpec.getDialogClass() != null;
		setCompEnabled(filterButton, enab);
	}

	public WFilterDriverPanel (SetupProvider setupProvider_, ConfigSchema.Element eleSchem)
	{
		super(setupProvider_, eleSchem);

		// The ID must be obtained before `amendControlPanel`, which builds the filter button label
		// from it.
		filterID = getSetupProvider().requestFilterID();
		ensureLocalObjectAgent();

		// add amendments to controlPanel
		amendControlPanel(getControlPanel());

		// Both auditors read `filterSpec` directly; in this class they are called only while it is
		// non-null.
		branchAuditor = new ChildAuditor() {
			public int getChannelCount ()	{ return filterSpec.getBranchCount(); }
			public int getChannelType (int ix){ return filterSpec.getBranchOutputType(ix); }
			public int getPanelCount ()	{ return getBranchPanelCount(); }
			public WConfigPanel getPanel (int ix)	{ return getBranchPanel(ix); }
			public void bindPanel (WConfigPanel configPanel, int ix) {
				if (configPanel instanceof WBranchPanel)
					((WBranchPanel) configPanel).setFilterSpec(filterSpec, ix);
			}
			public void createPanel () {
				ConfigSchema.Element eleSchem = getElementSchema().getChildSchema("branch");
				// A creation failure is only printed, so the child count does not grow on that
				// pass.
				try { addChildPanel(WConfigPanel.createPanel(setupProvider_, eleSchem)); }
				catch (ParsecException ex) { ex.printStackTrace(); }
			}
		};
		stemAuditor = new ChildAuditor() {
			public int getChannelCount ()	{ return filterSpec.getLaneCount(); }
			public int getChannelType (int ix){ return filterSpec.getLaneInputType(ix); }
			public int getPanelCount ()	{ return getStemPanelCount(); }
			public WConfigPanel getPanel(int ix)	{ return getStemPanel(ix); }
			public void bindPanel (WConfigPanel configPanel, int ix) {
				if (configPanel instanceof WFilterServicePanel)
					((WFilterServicePanel) configPanel).setFilterSpec(filterSpec, ix);
			}
			public void createPanel () {
				ConfigSchema.Element eleSchem = getElementSchema().getChildSchema("service");
				try { addChildPanel(WConfigPanel.createPanel(setupProvider_, eleSchem)); }
				catch (ParsecException ex) { ex.printStackTrace(); }
			}
		};
	}

	/* Override to release stuff
	 */
	public void discard ()
	{
		super.discard();

		filterButton.discardNotify();

		// The ID is released once and reset to -1, so a second discard releases nothing.
		if (filterID > 0) {
			getSetupProvider().releaseFilterID(filterID);
			filterID = -1;
		}
	}

	/* Override - magic attribs
	 */
	public void putAttrib (String id, String value)
	{
		super.putAttrib(id, value);
		if (id.equals("style")) {
			styleLabel.setText(value);
			// Before switching away from an existing spec, the "rpc" attribute is set to null.
			if (filterSpec != null) putAttrib("rpc", null);	// 'reset'
			filterSpec = findFilterSpec(value);
			filterButton.setFilterSpec(filterSpec);
			
			// Children are reconciled immediately only once the panel is attached to a parent.
			if (getParent() != null) verifyConfig(); // cascade model changes
			// The menu is rebuilt because the items it allows depend on the new spec.
			resetPopupMenu();
		}
	}	

	public void addChildPanel (WConfigPanel childPanel)
	{
		if (filterSpec != null) {
			// bind to the filter spec channel; reject panels without a matching channel
			if (childPanel instanceof WBranchPanel) {
				// A new branch takes the next channel index, equal to the current branch count,
				// and is dropped without notice if that channel's type is negative.
				if (!branchAuditor.checkPanel(childPanel, getBranchPanelCount())) return;
			}
			else if (childPanel instanceof WFilterServicePanel) {
				// Services follow the same rule against the spec's lanes.
				if (!stemAuditor.checkPanel(childPanel, getStemPanelCount())) return;
			}
			else return;
		}
		else {
			// Without a spec, branch and service children are added unbound, and any other panel
			// type is dropped.
			if (childPanel instanceof WBranchPanel) {
				((WBranchPanel) childPanel).setFilterSpec(null, -1);
			}
			else if (childPanel instanceof WFilterServicePanel) {
				((WFilterServicePanel) childPanel).setFilterSpec(null, -1);
			}
			else return;
		}
		super.addChildPanel(childPanel);
	}
}
