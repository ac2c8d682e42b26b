package jalmera.parsec.config;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * Panel with a patch combo. A patchType of -1 means no type, and options load only while the combo
 * is visible.
 */
public class WRoutingPanel extends WConfigPanel
{
	private int patchType;
	protected UPatchCombo patchCombo;
	
	/*============================
	 * ---- panel construction ----
	 */

	private void updatePatchOptions()
	{
		// A negative type or a hidden combo clears the option list.
		if (patchType < 0 || !patchCombo.isVisible()) {
			patchCombo.setPatchOptions(null);
			return;
		}
		ServiceList[] optionList = getSetupProvider().getServiceLists(patchType);
		patchCombo.setPatchOptions(optionList);
	}
	
	
	private void amendControlPanel(JPanel ctrlPanel)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		
		// -1 marks "no type". Any later setPatchType with a different value triggers a reload.
		patchType = -1;
		patchCombo = new UPatchCombo();
		patchCombo.setOpaque(false);
		// Hidden until updateUIState finds the patch configurable.
		patchCombo.setVisible(false);
		patchCombo.addActionListener(
			new ActionListener() {
			
				public void actionPerformed(ActionEvent evt)
				{
					// Selections made while the panel is not displayable, such as
					// putAttrib("patch") before it is shown, do not mark unsaved work.
					if (!isDisplayable()) {
						/* ignore actions while the panel is not displayable */
						return;
					}
					getSetupProvider().setUnsavedWork();
				}
			}
		);		
		
		gbc.gridx = 19; gbc.gridy = 0;
		gbc.insets = new Insets(0, 7, 0, 0);
		ctrlPanel.add(patchCombo, gbc);
	}
	
	/*============================
	 * ---- routing support ----
	 */
	
	protected void setPatchType(int patchType)
	{
		// Setting the same type again skips both the stem update and the reload.
		if (this.patchType == patchType) {
			return;
		}
		this.patchType = patchType;
		Component[] stemPanels = getStemPanels();
		int stemCount = stemPanels != null ? stemPanels.length : 0;
		// Existing DSP stems get the new type here. Later children get it in addChildPanel.
		for(int i = 0; i < stemCount; i++) {
			if (stemPanels[i] instanceof WSourceDSPPanel) {
				((WSourceDSPPanel) stemPanels[i]).setInputType(patchType);
			}
		}
		if (isDisplayable()) {
			updatePatchOptions();
		}
	}
	
	protected int getPatchType()
	{
		return patchType;
	}
	
	protected void setPatchAttrib(String val)
	{
		/*
		 * The value is applied as given, without checking the current one.
		 */
		
		patchCombo.setSelectedItem(val);
		updateUIState();
	}
	
	
    protected boolean evalPatchConfigurable()
    {
    	/* the patch is configurable only while there are no stem panels */
    	return getStemPanelCount() <= 0;
    }
	
	protected void updateUIState()
	{
		super.updateUIState();
		boolean patchConfigurable = evalPatchConfigurable();
		boolean panelEnabled;
		// Options are reloaded only when the combo's visibility flips.
		if (patchCombo.isVisible() != patchConfigurable) {
			patchCombo.setVisible(patchConfigurable);
			if (isDisplayable()) {
				updatePatchOptions();
			}
		}
		if (patchConfigurable) {
			panelEnabled = evalPanelEnabled();
			// An empty selection keeps the combo disabled even when the panel is enabled.
			if (patchCombo.getSelectedItem() == null) {
				setCompEnabled(patchCombo, false);
			}
			else {
				setCompEnabled(patchCombo, panelEnabled);
			}
		}
	}
	

    /*
     * ---- structural logic ----
     */
    
    protected void stemContainerChanged()
    {
    	updateUIState();
    }
    
    /*================================
	 * ---- constructor ----
	 */
	
	public WRoutingPanel(SetupProvider setupProvider, ConfigSchema.Element setupModule)
	{
		super(setupProvider, setupModule);
		
		amendControlPanel(getControlPanel());
	}
	
	/*===============================================
	 * ---- generic attribute accessors ----
	 * 
	 * These methods are intended for parameters that
	 * can be encoded in simple text format, e.g. configuation
	 * parameters, not setup connections.
	 */
	
	@Override
	public void putAttrib(String att, String val)
	{
		if (att.equals("patch")) {
			setPatchAttrib(val);
		}
		else {
			super.putAttrib(att, val);
		}
	}

	@Override
	public String getAttrib(String att)
	{
		if (att.equals("patch")) {
			// Returns null when no patch can be set, "" for an explicit void selection, and
			// otherwise the selection's text.
			if (evalPatchConfigurable()) {
				Object patchObject = patchCombo.getSelectedItem();
				/* void selection means: explicitely set NO PATCH! */
				if (patchObject instanceof UPatchCombo.VoidServiceInfo) {
					return "";
				}
				else {
					return patchObject == null ? null : patchObject.toString();
				}
			}
			/* no PATCH can be set => no patch is returned */
			else {
				return null;
			}
		}
		else {
			return super.getAttrib(att);
		}
	}
	
	@Override
	public void addChildPanel(WConfigPanel newChild)
	{
		if (newChild instanceof WSourceDSPPanel) {
			((WSourceDSPPanel) newChild).setInputType(patchType);
		}
		super.addChildPanel(newChild);
	}
	
	/* ============================================================
	 * ---- work-lock ----
	 * Locking also disables the patch combo.
	 */
	
	public void setWorkLock(boolean isLocked)
	{
		super.setWorkLock(isLocked);
		// Unlocking does not re-enable the combo here. That is left to updateUIState.
		if (isLocked) {
			setCompEnabled(patchCombo, false);
		}
	}
	
	/*===================================
	 * ---- implementation ---
	 */
	
	@Override
	public void addNotify()
	{
		// Options load before super.addNotify. updatePatchOptions itself never checks
		// isDisplayable.
		updatePatchOptions();
		super.addNotify();
	}
	
	@Override
	public void removeNotify()
	{
		super.removeNotify();
		/*
		 * Drop the patch list when the panel is removed.
		 */
		patchCombo.setPatchOptions(null);
	}
}
