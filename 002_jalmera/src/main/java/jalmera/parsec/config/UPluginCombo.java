package jalmera.parsec.config;

import jalmera.parsec.RefinedCBEditor;
import jalmera.parsec.RefinedCBModel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JTextField;

public class UPluginCombo extends JComboBox<FilterSpec> {
	
    private FilterSpec verifiedOption;  // list entry matching the current selection, or null

	/**
	 * False until setFilterOptions is given a non-null array; while false, no red highlight is
	 * shown.
	 */
	private boolean optionsValid;
    /*
     * Internal routine invoked on any changes to either the list or the edited(selected) item.
     * Selects the matching list entry if there is one and colours the editor accordingly.
     */
    private void verifyAndSelect(Object item) {
        RefinedCBModel cbm = (RefinedCBModel)getModel();
		FilterSpec verifiedItem = null;

        /*
         * look up item in combo list - a FilterSpec by equality, a string by the entry's text
         */
    	if(item != null) {
            int itemCount = cbm.getSize();
            for(int ix = 0; ix < itemCount; ix++) {
                FilterSpec comboItem = (FilterSpec)cbm.getElementAt(ix);
                FilterSpec validItem = null;
                // A FilterSpec matches by equals(), a String by the entry's text. Any other item
                // type never matches.
                if(item instanceof FilterSpec && item.equals(comboItem)) {
                	validItem = comboItem;
                } else if(item instanceof String && item.equals(comboItem.toString())) {
                	validItem = comboItem;
                }
    			if(validItem != null) {
                    verifiedItem = validItem;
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
            if(item != existingItem)
                super.setSelectedItem(item);
        } else {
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
    	} else if(!optionsValid) {
    		ecp.setBackground(null);
    	} else {
    		ecp.setBackground(new Color(0xFFA0A0));  // color-coded red as error
    	}
    }

    static public class WildcardSpec extends FilterSpec {
        public WildcardSpec(String driverID, String style) {
            // Only the style goes to FilterSpec; the driver ID is kept here and returned by
            // getDriverID().
            super(style, null, null, null);
            this.driverID = driverID;
        }
        public String driverID;
        @Override public String getDriverID() { return driverID; }
    }
    
    /*
     * Placeholder option standing for no filter.
     */    
    static public class TransparentSpec extends FilterSpec {
    	public TransparentSpec() { super("transparent", null, null, null); }
		@Override
		public int getLaneCount() { return -1; }
		@Override
		public int getLaneInputType(int laneIndex) { return 0; }
		@Override
		public int getLaneOutputType(int laneIndex) { return 0; }
    }
    
    public UPluginCombo() {
    	super(new RefinedCBModel(new FilterSpec[] { new TransparentSpec() }));
    	
    	setEditable(true);
        setEditor(new RefinedCBEditor());
    	((JTextField)getEditor().getEditorComponent()).setEditable(false);
    	
        // Goes through verifyAndSelect, so verifiedOption points at the transparent entry from the
        // start.
        setSelectedItem(dataModel.getElementAt(0));
    }
    
    /**
     * Selects the option given by a "style" attribute value.
     * <p>
     * Without a style the transparent option is selected; a style without driver ID is selected by its text,
     * otherwise a wildcard spec for driver and style is selected.
     *
     * @param driverAddress The string value of a "style" attribute.
     */
    public void putStyleAttrib(String driverAddress) {
    	PluginStyle pluginStyle = new PluginStyle(driverAddress);
    	String driverID = pluginStyle.getDriverID();
    	String style = pluginStyle.getStyle();
    	// JComboBox.setSelectedIndex calls setSelectedItem, so this also passes through
    	// verifyAndSelect.
    	if(style == null) {
	        // empty Filter attribute cancels filter configuration
    		setSelectedIndex(0);  // the transparent option
	    } else if(driverID == null){
    		// If no entry has this text, the string itself stays selected and is shown red while
    		// options are set.
    		setSelectedItem(style);
        } else {
    		// The wildcard becomes the verified option only if it equals a list entry; otherwise
    		// it stays selected unmatched.
    		setSelectedItem(new WildcardSpec(driverID, style));
        }
	}

    /**
     * Returns the configuration state.
     * @return The current plugin style as attribute value, or <code>null</code> for the transparent option
     */
    public String getStyleAttrib() {
        Object selectedItem = getSelectedItem();
        // TransparentSpec and WildcardSpec are FilterSpec subclasses, so they must be tested
        // before the general FilterSpec case.
        if(selectedItem instanceof TransparentSpec) {
            return null;
        }
        if(selectedItem instanceof String) {
        	// Unmatched text is returned as entered.
        	return (String)selectedItem;
        }
        if(selectedItem instanceof WildcardSpec) {
        	WildcardSpec wildcardSpec = (WildcardSpec)selectedItem;
        	return PluginStyle.toString(wildcardSpec.driverID, wildcardSpec.getStyle());
        }
        if(selectedItem instanceof FilterSpec) {
        	FilterSpec filterSpec = (FilterSpec)selectedItem;
        	ConfigSchema.FilterDriver driverSpec = filterSpec.getDriver();
        	// A spec without a driver passes a null driver ID.
        	return PluginStyle.toString(driverSpec == null ? null : driverSpec.getDriverID(), filterSpec.getStyle());
        }
		return null;
    }
    
    /**
     * Returns the current filter selection.
     * @return The list entry matching the selection, or <code>null</code> if there is none
     */
    public FilterSpec getVerifiedFilterSpec() {
    	return verifiedOption;
    }
    
    /**
     * Establishes the set of allowed (and possible) filter options of this panel.
     *
     * @param filterSpecs The options to place into this plugin panel's config menu, or <code>null</code> if
     * there are none.
     */
    public void setFilterOptions(FilterSpec filterSpecs[]) {
	    RefinedCBModel cbm = (RefinedCBModel)getModel();
        {
	        int itemCount = cbm.getSize();
	        if(itemCount > 1)
			    cbm.removeRange(1, itemCount);
	        cbm.addAll(filterSpecs);
	        // A null array leaves only the transparent entry and turns off the red highlight.
	        optionsValid = filterSpecs != null;
        }
        
        verifyAndSelect(getSelectedItem());
    }
    
    @Override
    public void setSelectedItem(Object item) {
        // An empty or whitespace-only string selects the transparent option at index 0.
        if(item instanceof String && ((String)item).strip().length() == 0)
            item = dataModel.getElementAt(0);  // the transparent option
    	verifyAndSelect(item);
    }

}
