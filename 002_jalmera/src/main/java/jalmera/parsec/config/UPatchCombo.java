package jalmera.parsec.config;

import jalmera.parsec.RefinedCBEditor;
import jalmera.parsec.RefinedCBModel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JTextField;

/*
 * Combo box offering the patch options of one or more service lists
 */
public class UPatchCombo extends JComboBox<ServiceInfo> implements ServiceListener  {
	
    /**
     * False until setPatchOptions sets lists; while false, an unmatched selection is not coloured
     * red.
     */
    private boolean optionsValid = false;  // true while patch option lists are set
    private ServiceInfo verifiedOption;  // list entry matching the current selection, or null
    private ServiceList[] serviceLists;

    /*
     * Internal routine invoked on any changes to either the list or the edited(selected) item.
     * Selects the matching list entry if there is one and colours the editor accordingly.
     */
    public void verifyAndSelect(Object item) {
        // Entries are matched by their text, so a different ServiceInfo object with the same name
        // counts as a match; the first match wins.
        RefinedCBModel cbm = (RefinedCBModel)getModel();
        ServiceInfo verifiedItem = null;

        /*
         * look up the item in the combo list by its text
         */
        if(item != null) {
            int itemCount = cbm.getSize();
            for(int ix = 0; ix < itemCount; ix++) {
                ServiceInfo comboItem = (ServiceInfo)cbm.getElementAt(ix);
                if(item.toString().equals(comboItem.toString())) {
                    verifiedItem = comboItem;
                    break;
                }
            }
        }
        verifiedOption = verifiedItem;
        Object existingItem = cbm.getSelectedItem();

        /*
         * select the list entry itself where one matches, otherwise the given item
         */
        if(verifiedItem == null || (existingItem == verifiedItem)) {
            // Skips re-selecting the very same object, which would only fire redundant selection
            // events.
            if(item != existingItem)
                super.setSelectedItem(item);
        } else {
            // JComboBox.setSelectedItem ignores an item equal to the current selection. An equal
            // but distinct object is therefore set on the model directly, so the list entry itself
            // becomes the selection.
            if(verifiedItem.equals(existingItem)) {
                cbm.setSelectedItem(verifiedItem);
            } else {
                super.setSelectedItem(verifiedItem);
            }
        }
    	Component ecp = getEditor().getEditorComponent();
    	
    	/*
    	 * now highlight combo display: green for a list entry, red for an unknown item while options are set
    	 */
    	if(verifiedItem != null) {
            ecp.setBackground(new Color(0xA8F0A8));  // color-coded green as success
    	} else if(item == null || !optionsValid) {
    		ecp.setBackground(null);
    	} else {
    		ecp.setBackground(new Color(0xFFA0A0));  // color-coded red as error
    	}
    }
    
    /*
     * Placeholder option standing for no patch ("void").
     */
    static public class VoidServiceInfo extends ServiceInfo {
    	public VoidServiceInfo() {
            super("void", 0);
        }
    }
    
    public UPatchCombo() {
    	// Entry 0 is always the void option; setPatchOptions only ever replaces the entries after
    	// it.
    	super(new RefinedCBModel(new ServiceInfo[] { new VoidServiceInfo() }));
    	
    	// The combo is editable so the custom editor component shows the selection and can be
    	// coloured. Its text field is read-only, so selections come only from the list or from
    	// code.
    	setEditable(true);
        setEditor(new RefinedCBEditor());
    	((JTextField)getEditor().getEditorComponent()).setEditable(false);
    }
    
    /**
     * Establishes the set of allowed (and possible) patch options of this panel.
     *
     * @param patchOptions A set of service lists, or <code>null</code> if this panel's patch is
     * to be detached.
     */
    public void setPatchOptions(ServiceList patchOptions[]) {
	    RefinedCBModel cbm = (RefinedCBModel)getModel();
        // Unhooks the old lists first, otherwise they would keep sending changes into this combo.
        if(serviceLists != null) {  // unhook from the previous lists
        	for(ServiceList list: serviceLists)
        		list.removeListener(this);
        }
        
        // Transfer list options directly to this combobox - very simple amalgamation
        {
	        int itemCount = cbm.getSize();
	        if(itemCount > 1)
			    cbm.removeRange(1, itemCount);
	        serviceLists = patchOptions;
	        if(serviceLists != null) {
		        for(ServiceList patchOption: serviceLists) {
		        	// Entries of all lists are appended in order; duplicates across lists are
		        	// kept.
		        	cbm.addAll(patchOption.getList());
					patchOption.addListener(this);
				}
	        	optionsValid = true;
	        } else {
	        	optionsValid = false;
	        }
        }

        // Re-checks the current selection against the new entries, which may turn it green or red.
        verifyAndSelect(getSelectedItem());
    }
    
    @Override
    public void setSelectedItem(Object item) {
        // An empty or whitespace-only string selects the void option at index 0.
        if(item instanceof String && ((String)item).strip().length() == 0)
            item = dataModel.getElementAt(0);  // the void option
    	verifyAndSelect(item);
    }

	@Override
	public void serviceChanged(ServiceInfo info1, ServiceInfo info2) {
        RefinedCBModel cbm = (RefinedCBModel)getModel();
		if(info1 != null)
        	if(info2 != null)
        		cbm.replaceElement(info1, info2);
        	else
        		cbm.removeElement(info1);
		else if(info2 != null)
			cbm.addElement(info2);
		// Re-verifies only when nothing matched, since a new entry might now match, or when the
		// matched entry itself changed.
		if(verifiedOption == null || (verifiedOption != null && verifiedOption.equals(info1)))
			verifyAndSelect(cbm.getSelectedItem());

	}
}
