package jalmera.parsec.config;

import jalmera.parsec.ParsecTools;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A user interface component for entering the name of a service.
 */
public class UServicePanel extends JPanel {
	
	private SetupProvider setupProvider;  // consumer of any service attribute changes.
	/**
	 * -1 until set; no service is reported before a type of 0 or more exists.
	 */
	private int inputType = -1;
	private ServiceInfo serviceInfo;  // last forwarded service change object
	private JTextField serviceNameField;

    private void serviceChanged() {
    	ServiceInfo infoA = serviceInfo;
    	ServiceInfo infoB = null;
    	String serviceInput = ParsecTools.stripString(serviceNameField.getText());
    	/*
    	 * A service exists only with a name and a valid input type.
    	 */
    	if(serviceInput != null && inputType >= 0) {
    		infoB = new ServiceInfo(serviceInput, inputType);
    	} else { if(infoA==null) return; }
		// Reports whenever one side is null or the two differ. Equal services are not reported
		// again.
		if(infoA == null || infoB == null || !infoA.equals(infoB)) {
    		// Old object first, then the new one; either may be null.
    		setupProvider.serviceUpdate(infoA, infoB);
    		serviceInfo = infoB;
    	}
    }
    
	/**
     * Creates the panel, reporting every name change to the given SetupProvider.
     */
    public UServicePanel(SetupProvider setupProvider) {
        super(new BorderLayout());
        this.setupProvider = setupProvider;
        serviceNameField = new JTextField(14);
        add(serviceNameField, BorderLayout.CENTER);
        serviceNameField.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void changedUpdate(DocumentEvent de) { serviceChanged(); }
			@Override public void removeUpdate(DocumentEvent de) { serviceChanged(); }
			@Override public void insertUpdate(DocumentEvent de) { serviceChanged(); }
        });
    }

    
	/**
	 * Direct setter of this panel's service name.
	 * @param 	name The new name.
	 */
    public void setServiceName(String name) {
    	serviceNameField.setText(name);
    	serviceChanged();
    }

    public String getServiceName() { return serviceNameField.getText(); }
    /**
     * Direct setter of this panel's service data type. May be also used before {@link #setServiceName(String)}.
     * @param 	inputType The new panel type.
     */
	public void setInputType(int inputType) {
		this.inputType = inputType;
		serviceChanged();
	}
	
	/**
	 * Returns this panel's service data type.
	 * @return 	The type as per {@link ParsecTools}
	 */
	public int getInputType() { return inputType; }
	
}
