/*
 * Shows one branch of a filter as a routing panel. It adds a title label, an output type label and
 * a patch label to the inherited control panel. setFilterSpec fills the labels from the spec's
 * branch at the given index and passes the branch output type on to setPatchType. The spec's
 * branch count also decides whether the user may reorder the panels. Reordering and the patch
 * label's visibility are settled in the overridden UI state hooks.
 */
package jalmera.parsec.config;

import jalmera.parsec.ParsecTools;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class WBranchPanel extends WRoutingPanel {
	
	private JLabel titleLabel, outputTypeLabel;
	private JLabel patchLabel;
	private FilterSpec filterSpec;
	private int branchIndex;
	private boolean panelOrderLocked;

	/*
	 * Called from constructor, adds title, output type and patch labels to the control panel.
	 */
	private void amendControlPanel(JPanel controlPanel) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
		titleLabel = new JLabel();
		titleLabel.setOpaque(false);
		outputTypeLabel = WConfigPanel.createServiceTypeLabel();
        patchLabel = new JLabel("Patch");
        patchLabel.setOpaque(false);
        
        // Grid columns 1, 2 and 18 place the title, the type and the patch label in the shared
        // control panel row.
        gbc.gridx = 1; gbc.gridy = 0; gbc.insets = new Insets(0, 0, 0, 0);
        controlPanel.add(titleLabel, gbc);
        gbc.gridx = 2; gbc.gridy = 0; gbc.insets = new Insets(0, 8, 0, 0);
        controlPanel.add(outputTypeLabel, gbc);
        gbc.gridx = 18; gbc.gridy = 0; gbc.insets = new Insets(0, 5, 0, 0);
        controlPanel.add(patchLabel, gbc);
	}
    
    void setFilterSpec(FilterSpec fSpec, int bIndex) {
    	// Identity comparison: the same spec object at the same index changes nothing, so labels
    	// and patch type are left alone.
    	if(filterSpec == fSpec && branchIndex == bIndex) return;
    	filterSpec = fSpec;
    	branchIndex = bIndex;
    	// Stays -1 when there is no spec, so setPatchType is called with -1.
    	int outputType = -1;
    	if(fSpec != null) {
    		String pt = fSpec.getBranchTitle(bIndex);
    		titleLabel.setText(pt != null ? pt : "");
    		outputType = fSpec.getBranchOutputType(bIndex);
        	outputTypeLabel.setText(ParsecTools.getServiceTypeText(outputType));
        	// A branch count of zero or more locks the panel order, so evalReorderItemsEnabled
        	// then returns false; a negative count leaves it unlocked.
        	panelOrderLocked = fSpec.getBranchCount() >= 0;
    	} else {
    		panelOrderLocked = false;
    		titleLabel.setText("");
    		outputTypeLabel.setText("");
    	}
    	setPatchType(outputType);
    }
    
    @Override
    protected boolean evalReorderItemsEnabled() {
    	return super.evalReorderItemsEnabled() && !panelOrderLocked;
    }
    
    @Override
    protected void updateUIState() {
    	super.updateUIState();
    	// The patch label appears only while the patch can be configured.
    	boolean patchConfigurable = evalPatchConfigurable();
    	patchLabel.setVisible(patchConfigurable);
    }
    
    /**
     * Constructs a new branch panel.
     */
    public WBranchPanel(SetupProvider setupProvider, ConfigSchema.Element configElement) {
        super(setupProvider, configElement);
        childIndent = 15;
        // Builds the labels before setPatchAttrib, so setFilterSpec and updateUIState find them
        // set.
        amendControlPanel(getControlPanel());
    	setPatchAttrib("");
    }
    
}
