/*
 * Hosts the configuration of one filter service lane: a service name field, input/output type
 * labels, an alert label and a "Patch" label are placed in the inherited control panel.
 * setFilterSpec applies a lane's input and output types from a FilterSpec, and the flags it sets
 * steer the rest of the panel. They decide whether the "style" attribute may still change the
 * input type, whether items can be reordered, and whether source child panels, "plugin" menu
 * entries and patching are allowed. The "name" and "style" attributes are read from and written to
 * the service field and the input type label.
 */
package jalmera.parsec.config;

import jalmera.parsec.ParsecTools;
import jalmera.parsec.remote.WAlertLabel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/** 
 * Configuration panel for a filter service lane.
 */
 
public class WFilterServicePanel extends WRoutingPanel {
	
//------------------------------------------------------------------------------

	 private UServiceField serviceField;
	 private JLabel inputTypeLabel;
	 private WAlertLabel alertLabel;
	 private JLabel changeTypeLabel;
	 private JLabel outputTypeLabel;
	 private JLabel patchLabel;
	 
	 private ServiceInfo serviceInfo;
	 private FilterSpec filterSpec;
	 private int laneIndex;
	 /**
	  * When true, set by a non-null filter spec, putAttrib ignores "style" so the lane's input
	  * type cannot be overwritten by loaded attributes.
	  */
	 private boolean inputTypeLocked;
	 /**
	  * Set whenever a filter spec is present and its lane count is not negative;
	  * evalReorderItemsEnabled then refuses reordering.
	  */
	 private boolean panelOrderLocked;
	 /**
	  * True for a lane whose output type is negative; it blocks source child panels, "plugin" menu
	  * entries and patch configuration.
	  */
	 private boolean inputOnlyLane;
	 
	 // Add the service specific components to the control panel
	 private void amendControlPanel(JPanel panel) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		serviceField = new UServiceField(getSetupProvider());
		// Events fired while the panel is not displayable are ignored, so filling the field
		// programmatically before display does not flag unsaved work.
		serviceField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if(!isDisplayable())return;
					getSetupProvider().setUnsavedWork();
				}
			});
		inputTypeLabel = WConfigPanel.createServiceTypeLabel();
		alertLabel = new WAlertLabel();
		changeTypeLabel = new JLabel(getChangeIcon());
		// The change arrow and output label stay hidden until setFilterSpec finds a lane whose
		// output type differs from its input type.
		changeTypeLabel.setVisible(false);
		outputTypeLabel = WConfigPanel.createServiceTypeLabel();
		outputTypeLabel.setVisible(false);
		patchLabel = new JLabel("Patch");
		patchLabel.setOpaque(false);
		// Columns 0, 2, 3, 4, 5 and 18 leave gaps for components placed by the superclass; column
		// 18 is the same patch column WJackPanel uses.
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
		panel.add(serviceField, gbc);
		gbc.gridx = 2; gbc.gridy = 0;
		gbc.insets = new Insets(0, 3, 0, 0);
		panel.add(inputTypeLabel, gbc);
		gbc.gridx = 3; gbc.gridy = 0;
		gbc.insets = new Insets(0, 3, 0, 0);
		panel.add(alertLabel, gbc);
		gbc.gridx = 4; gbc.gridy = 0;
		gbc.insets = new Insets(0, 8, 0, 0);
		panel.add(changeTypeLabel, gbc);
		gbc.gridx = 5; gbc.gridy = 0;
		gbc.insets = new Insets(0, 4, 0, 0);
		panel.add(outputTypeLabel, gbc);
		gbc.gridx = 18; gbc.gridy = 0;
		gbc.insets = new Insets(0, 5, 0, 0);
		panel.add(patchLabel, gbc);
	}
	
//------------------------------------------------------------------------------
	
	 // Show alert
	 void showAlert(String msg) {
		alertLabel.showAlert(msg);
	}
	
	// Adopt the filter specification for the given lane
	 void setFilterSpec(FilterSpec filterSpec, int laneIndex) {
		// Compared by identity, so passing the same spec object and lane again is a no-op, while
		// an equal but distinct spec is processed again.
		if((this.filterSpec == filterSpec) && (this.laneIndex == laneIndex))return;
		this.filterSpec = filterSpec;
		this.laneIndex = laneIndex;
		boolean chTypeFlag;
		int typeIn, typeOut;
		if(filterSpec != null) {
			typeIn = filterSpec.getLaneInputType(laneIndex);
			serviceField.setInputType(typeIn);
			inputTypeLabel.setText(ParsecTools.getServiceTypeText(typeIn));
			inputTypeLocked = true;
			panelOrderLocked = filterSpec.getLaneCount() >= 0;
			// Output type:  <0 = input only,  0 = same as input,  >0 = transformed type
			typeOut = filterSpec.getLaneOutputType(laneIndex);
			inputOnlyLane = typeOut < 0;
			// Example: input type 3 and output type 5 show the arrow and the type-5 text; output
			// type 3 sets the label text but leaves both hidden because the types match.
			if(typeOut > 0) {
				chTypeFlag = typeOut != typeIn;
				outputTypeLabel.setText(ParsecTools.getServiceTypeText(typeOut));
			} else if(typeOut == 0) {
				// Output 0 is replaced by the input type, so setPatchType below receives the real
				// type rather than 0.
				typeOut = typeIn;
				chTypeFlag = false;
				outputTypeLabel.setText("");
			} else {
				chTypeFlag = false;
				outputTypeLabel.setText("");
				// Remove existing source child nodes
				Component[] compList = getStemPanels();
				int compNum = compList != null ? compList.length: 0;
				for(int i = 0; i < compNum; i++) {
					((WConfigPanel)compList[i]).discard();
				}
			}
		} else {
			// Without a spec everything unlocks, so "style" attributes drive the input type again,
			// and the patch type becomes -1.
			inputTypeLocked = false;
			panelOrderLocked = false;
			typeOut = -1;
			inputOnlyLane = false;
			chTypeFlag = false;
			outputTypeLabel.setText("");
		}
		// Both the arrow and the output label share one flag, so they always appear together.
		changeTypeLabel.setVisible(chTypeFlag);
		outputTypeLabel.setVisible(chTypeFlag);
		// Update patch specifications
		setPatchType(typeOut);
		// Update enabled states
		updateUIState();
		// Update context menu
		resetPopupMenu();
	}

//------------------------------------------------------------------------------	
	
	 // Tweak popup-menu entries regarding attached source services
	 @Override
	protected JMenuItem createPopupItemNew(UMenuButton button, ConfigSchema.Element elementSchema) {
		// Only "plugin" elements yield a "new" menu item, and none at all on input-only lanes;
		// every other case returns null instead of an item.
		if(!elementSchema.getName().equals("plugin") || inputOnlyLane) {
			return null;
		}
		return super.createPopupItemNew(button, elementSchema);
	}
	
	 // Query patch availability regarding parent
	 @Override
	protected boolean evalPatchConfigurable() {
		return super.evalPatchConfigurable() && !inputOnlyLane;
	}

	// Query whether item reordering is allowed
	@Override
	protected boolean evalReorderItemsEnabled() {
		return super.evalReorderItemsEnabled() && !panelOrderLocked;
	}
	
	// Adopt possible changes in status info
	@Override
	protected void updateUIState() {
		super.updateUIState();
		// Show the patch label only when patching is configurable
		boolean patchAvail = evalPatchConfigurable();
		// The patch label follows evalPatchConfigurable, which already folds in inputOnlyLane.
		patchLabel.setVisible(patchAvail);
		// Enable the service field according to the panel state
		boolean opsFlag = evalPanelEnabled();
		// The service field is enabled or disabled together with the panel as a whole.
		setCompEnabled(serviceField, opsFlag);
	}
	
//------------------------------------------------------------------------------	
	
//	Establish a panel associated with a stem config element schema
	public WFilterServicePanel(SetupProvider provider, ConfigSchema.Element elementSchema) {
		super(provider, elementSchema);
		// Create control panel components
		childIndent = 15;
		// Components are added to the inherited control panel first; the patch attribute then
		// starts as the empty string rather than null, the value WJackPanel uses for patch routing
		// instead of auto routing.
		amendControlPanel(getControlPanel());
		// Acquire additional routing settings
		setPatchAttrib("");
	}

	@Override
	public void discard() {
		super.discard();
		serviceField.setText("");
	}

	@Override
	public void putAttrib(String name, String value) {
		if(name.equals("name")) {
			// Loading "name" calls setText on the field, but the field's action listener does not
			// run, so no unsaved work is flagged.
			serviceField.setText(value);
		} else if(name.equals("style")) {
			if(!inputTypeLocked) {
				inputTypeLabel.setText(value != null ? value: "");
				// The label keeps the raw text (empty for null), while the service field receives
				// its numeric type from ParsecTools.getServiceTypeInt.
				int typeSrv = ParsecTools.getServiceTypeInt(value);
				serviceField.setInputType(typeSrv);
			}
		} else {
			super.putAttrib(name, value);
		}
	}

	@Override
	public String getAttrib(String name) {
		if(name.equals("name")) {
			// Values are passed through ParsecTools.stripString before being returned, so the
			// stored attributes are the stripped text.
			return ParsecTools.stripString(serviceField.getText());
		}
		if(name.equals("style")) {
			return ParsecTools.stripString(inputTypeLabel.getText());
		}
		return super.getAttrib(name);
	}
	
	// Open only items fitted to parent service type and configuration
	@Override
	public void addChildPanel(WConfigPanel itemPanel) {
		// Only WSourceDSPPanel children are accepted, and with a spec present none on an
		// input-only lane; rejected panels are never handed to the superclass, so they are
		// silently dropped.
		if(filterSpec != null) {
			if(!(itemPanel instanceof WSourceDSPPanel)) {
				return;
			} else if(inputOnlyLane) {
				return;
			}
		} else if(!(itemPanel instanceof WSourceDSPPanel)) {
			return;
		}
		super.addChildPanel(itemPanel);
	}

	// Cascade lock state and disable own components when locked
	@Override
	public void setWorkLock(boolean isLocked) {
		super.setWorkLock(isLocked);
		if(isLocked) {
			// Locking only disables the field; it is enabled again by updateUIState, not here.
			setCompEnabled(serviceField, false);
		}
	}
}
