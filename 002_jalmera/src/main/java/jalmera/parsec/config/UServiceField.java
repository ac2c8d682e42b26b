package jalmera.parsec.config;

import jalmera.parsec.ParsecTools;

import java.awt.Color;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A service name input field.
 * The serviceChanged() method forwards changed data to the SetupProvider.
 */
public class UServiceField extends JTextField {
	
	private SetupProvider setupProvider;  // consumer of locally triggered service attribute changes.
	/**
	 * -1 means no type yet; no service is formed until a type of 0 or more is set.
	 */
	private int inputType = -1;
	private ServiceInfo serviceInfo = null;  // last forwarded service change object
	private boolean serviceActiveFlag = true;

    /**
     * Changes the background only on a transition: red when the service is reported inactive, the
     * default colour when it becomes active again.
     */
    private void setActive(boolean enable) {
    	if(!serviceActiveFlag && enable) {
    		setBackground(UIManager.getColor("TextField.background"));
    	} else if(serviceActiveFlag && !enable) {
    		setBackground(new Color(0xFFA0A0));  // color-coded red as error
    	}
    	serviceActiveFlag = enable;
    }
    
    private void serviceChanged() {
    	ServiceInfo newServiceInfo = null;
    	String serviceInput = ParsecTools.stripString(getText());
    	// Empty text or a negative input type yields no service (null).
    	if(serviceInput != null && serviceInput.length() > 0 && inputType >= 0) {
    		// The anonymous subclass lets the service report its activity back to this field's
    		// colour.
    		newServiceInfo = new ServiceInfo(serviceInput, inputType) {
				@Override
				void setActive(boolean enable) {
					UServiceField.this.setActive(enable);
				}
    		};
    	}
    	// Forwards only a real change as judged by ServiceInfo.equals; staying without a service
    	// forwards nothing.
    	if((serviceInfo == null && newServiceInfo != null) || (serviceInfo != null && !serviceInfo.equals(newServiceInfo))) {
    		// Passes the old object first, then the new; the stored object is replaced only after
    		// forwarding.
    		setupProvider.serviceUpdate(serviceInfo, newServiceInfo);
    		serviceInfo = newServiceInfo;
    		// without a service the field is shown as active
    		if(serviceInfo == null) {
    			setActive(true);
    		}
    	}
    	// Fires an action event on every call, even when nothing was forwarded.
    	fireActionPerformed();
    }
    
	/**
     * Creates the field, reporting every text change to the given SetupProvider.
     */
    public UServiceField(SetupProvider setupProvider) {
        super(14);
        this.setupProvider = setupProvider;
        
        // Every edit of the text re-evaluates and possibly forwards the service.
        getDocument().addDocumentListener(new DocumentListener() {
			@Override public void changedUpdate(DocumentEvent de) { serviceChanged(); }
			@Override public void removeUpdate(DocumentEvent de) { serviceChanged(); }
			@Override public void insertUpdate(DocumentEvent de) { serviceChanged(); }
        });
    }

    
	/**
	 * Direct setter of this field's service name.
	 * @param 	name The new name.
	 */
    @Override
    public void setText(String name) {
    	super.setText(name);
    	serviceChanged();
    }

    /**
     * Direct setter of this field's service data type.
     * @param 	inputType The new type.
     */
	public void setInputType(int inputType) {
		this.inputType = inputType;
		serviceChanged();
	}
	
	/**
	 * Returns this field's service data type.
	 * @return 	The type as per {@link ParsecTools}
	 */
	public int getInputType() { return inputType; }
	
}
