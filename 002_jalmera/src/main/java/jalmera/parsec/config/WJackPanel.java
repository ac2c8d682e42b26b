/*
 * Configures one jack element, with layout and behaviour chosen by the schema's mod flags. An IDN
 * server gets an editable name field, and server or reader jacks get an exclusive Auto/Patch
 * toggle pair that maps to a null or non-null "patch" attribute; other jacks show only a static
 * "Patch" label. A collector jack appends a reachability badge to the parameter label, driven by
 * setChecked and reset when "captureID" changes. The enabled checkbox feeds evalPanelEnabled,
 * which updateUIState and setWorkLock use to enable components.
 */
package jalmera.parsec.config;

import jalmera.parsec.ParsecTools;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** 
 * Configuration panel for a jack element, allowing selection of its routing.
 */
 
public class WJackPanel extends WRoutingPanel {
	
//------------------------------------------------------------------------------

	private int modFlags;
	 private JCheckBox enabledCheck;
	 private JComponent titleComp;
	 private JLabel serviceTypeLabel;
	 private JToggleButton autoRoutingButton;
	 private JToggleButton patchRoutingButton;
	 private JSeparator routingSeparator;
	 private JLabel patchLabel;
	 
	 // Add the jack specific components to the control panel
	 private void amendControlPanel(JPanel panel) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		// Create checkbox to enable or disable the panel
		enabledCheck = new JCheckBox("");
		enabledCheck.setOpaque(false);
		// Starts selected; putAttrib("enabled", ...) and the user change it, and evalPanelEnabled
		// includes it.
		enabledCheck.setSelected(true);
		enabledCheck.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if(!isDisplayable())return;
					// Toggling re-evaluates the UI at once so the other components follow the new
					// enabled state.
					updateUIState();
					getSetupProvider().setUnsavedWork();
				}
			});
		// Create text input or label field
		if((modFlags & MODFLAG_IDNSERVER) != 0) {
			JTextField textField = new JTextField(14);
			titleComp = textField;
			textField.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void changedUpdate(DocumentEvent e) {
					if(!isDisplayable())return;
					getSetupProvider().setUnsavedWork();
				}
				@Override
				public void removeUpdate(DocumentEvent e) {
					if(!isDisplayable())return;
					getSetupProvider().setUnsavedWork();
				}
				@Override
				public void insertUpdate(DocumentEvent e) {
					if(!isDisplayable())return;
					getSetupProvider().setUnsavedWork();
				}
			});
		} else {
			JLabel titleLabel = new JLabel(getElementSchema().toString());
			titleComp = titleLabel;
			titleLabel.setOpaque(false);
		}
		// Create label to display the service type
		serviceTypeLabel = WConfigPanel.createServiceTypeLabel();
		// The mask is 0x0001 | 0x0030 = 0x0031; for example, WAVREADER 0x0020 & 0x0031 = 0x0020,
		// which is non-zero, so a WAV reader gets the toggle pair.
		if((modFlags & (MODFLAG_IDNSERVER | MODFLAG_READER)) != 0) {
			// Add input routing selectors, separated from the info label
			routingSeparator = new JSeparator(JSeparator.VERTICAL);
			routingSeparator.setOpaque(false);
			autoRoutingButton = new JToggleButton("Auto");
			autoRoutingButton.setOpaque(false);
			autoRoutingButton.setMargin(new Insets(0, 4, 0, 4));
			autoRoutingButton.setBorderPainted(false);
			autoRoutingButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if(!isDisplayable())return;
					// Switching to Auto only clears a patch that is actually set, so clicking Auto
					// when already in auto mode does not flag unsaved work.
					if(getAttrib("patch") != null) {
						setPatchAttrib(null);
						getSetupProvider().setUnsavedWork();
					}
				}
			});
			patchRoutingButton = new JToggleButton("Patch");
			patchRoutingButton.setOpaque(false);
			patchRoutingButton.setMargin(new Insets(0, 4, 0, 4));
			patchRoutingButton.setBorderPainted(false);
			patchRoutingButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if(!isDisplayable())return;
					// Patch mode stores the empty string; an existing non-null patch is kept
					// untouched.
					if(getAttrib("patch") == null) {
						setPatchAttrib("");
						getSetupProvider().setUnsavedWork();
					}
				}
			});
			ButtonGroup typeGroup = new ButtonGroup();
			typeGroup.add(autoRoutingButton);
			typeGroup.add(patchRoutingButton);
			// Auto is preselected, matching the constructor's setPatchAttrib(null) for these
			// jacks.
			autoRoutingButton.setSelected(true);
		} else {
			// Exactly one of the toggle group or the static label is created; the others stay
			// null, which is why updateUIState and setWorkLock check each for null.
			patchLabel = new JLabel("Patch");
			patchLabel.setOpaque(false);
		}
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.insets = new Insets(0, 2, 0, 0);
		panel.add(enabledCheck, gbc);
		gbc.gridx = 1; gbc.gridy = 0;
		gbc.insets = new Insets(0, 4, 0, 0);
		panel.add(titleComp, gbc);
		gbc.gridx = 2; gbc.gridy = 0;
		gbc.insets = new Insets(0, 3, 0, 0);
		panel.add(serviceTypeLabel, gbc);
		// Create label to show additional status hints
		gbc.gridx = 9; gbc.gridy = 0;
		gbc.insets = new Insets(0, 10, 0, 0);
		panel.add(getParamLabel(), gbc);
		if((modFlags & (MODFLAG_IDNSERVER | MODFLAG_READER)) != 0) {
			gbc.gridx = 16; gbc.gridy = 0;
			gbc.insets = new Insets(0, 15, 0, 0);
			panel.add(autoRoutingButton, gbc);
			gbc.gridx = 17; gbc.gridy = 0;
			gbc.insets = new Insets(0, 6, 0, 0);
			panel.add(routingSeparator, gbc);
			gbc.gridx = 18; gbc.gridy = 0;
			gbc.insets = new Insets(0, 5, 0, 0);
			panel.add(patchRoutingButton, gbc);
		} else {
			gbc.gridx = 18; gbc.gridy = 0;
			gbc.insets = new Insets(0, 5, 0, 0);
			panel.add(patchLabel, gbc);
		}
		
	}

//------------------------------------------------------------------------------

	// Additional service checker status
	private boolean checkedFlag = false;
	private boolean reachableFlag = false;
	private boolean appointedFlag = false;
	 
	// Specify special handling of applicable panels
	public static final int MODFLAG_IDNSERVER = 0x0001;
	public static final int MODFLAG_IDNREADER = 0x0010;
	public static final int MODFLAG_WAVREADER = 0x0020;
	public static final int MODFLAG_COLLECTOR = 0x1000;
	/**
	 * Equals MODFLAG_IDNREADER | MODFLAG_WAVREADER (0x0010 | 0x0020 = 0x0030), so one test matches
	 * either reader.
	 */
	public static final int MODFLAG_READER = 0x0030;	// Mask for all readers
		
	@Override
	protected void buildParamString(StringBuilder paramInfo) {
		super.buildParamString(paramInfo);
		// Add collector status
		if((modFlags & MODFLAG_COLLECTOR) != 0) {
			if(!checkedFlag) {
				if(paramInfo.length() != 0) {
					paramInfo.append("&nbsp;&nbsp;");
				}
				paramInfo.append("<span style='background:#FF8080;color:#ffffff'>");
				paramInfo.append("&nbsp;unchecked&nbsp;");
				paramInfo.append("</span>");
			} else if(reachableFlag) {
				if(paramInfo.length() != 0) {
					paramInfo.append("&nbsp;&nbsp;");
				}
				paramInfo.append("<span style='color:#008000'>");
				paramInfo.append("&#x2713;");
				paramInfo.append("</span>");
			} else if(!appointedFlag) {
				if(paramInfo.length() != 0) {
					paramInfo.append("&nbsp;&nbsp;");
				}
				paramInfo.append("<span style='background:#FF8080;color:#ffffff'>");
				paramInfo.append("&nbsp;missing&nbsp;");
				paramInfo.append("</span>");
			}
		}
	}

//------------------------------------------------------------------------------

	// Take enabled checkbox into account
	@Override
	protected boolean evalPanelEnabled() {
		// An unchecked box disables the panel even when the superclass would allow it.
		return super.evalPanelEnabled() && enabledCheck.isSelected();
	}

	// Adopt possible changes in status info
	@Override
	protected void updateUIState() {
		super.updateUIState();
		// Show the routing components only when patching is configurable
		boolean patchAvail = evalPatchConfigurable();
		if(autoRoutingButton != null) {
			autoRoutingButton.setVisible(patchAvail);
		}
		if(routingSeparator != null) {
			routingSeparator.setVisible(patchAvail);
		}
		if(patchRoutingButton != null) {
			patchRoutingButton.setVisible(patchAvail);
		}
		if(patchLabel != null) {
			patchLabel.setVisible(patchAvail);
		}
		// Enable components according to the panel state
		boolean opsFlag = evalPanelEnabled();
		// The checkbox is always re-enabled here, so a disabled jack can be switched back on; only
		// setWorkLock disables it.
		setCompEnabled(enabledCheck, true);
		if((modFlags & MODFLAG_IDNSERVER) != 0) {
			// Only the IDN server's text field follows the panel state; for other jacks the title
			// is a plain label.
			setCompEnabled(titleComp, opsFlag);
		}
		// Routing buttons are enabled only while visible; when patching is unavailable their
		// enabled state is left unchanged.
		if(patchAvail) {
			if(autoRoutingButton != null) {
				setCompEnabled(autoRoutingButton, opsFlag);
			}
			if(patchRoutingButton != null) {
				setCompEnabled(patchRoutingButton, opsFlag);
			}
		}
	}
	
//------------------------------------------------------------------------------	
	
//	Establish a panel associated with a stem config element schema
	public WJackPanel(SetupProvider provider, ConfigSchema.Element elementSchema) {
		super(provider, elementSchema);
		// Process additional flags
		if(elementSchema != null) {
			modFlags = elementSchema.getModFlags();
		}
		childIndent = 15;
		// Create control panel components
		amendControlPanel(getControlPanel());
		// Acquire additional routing settings
		if((modFlags & (MODFLAG_IDNSERVER | MODFLAG_READER)) != 0) {
			// Routing-capable jacks start in auto mode with a null patch; the rest start with an
			// empty, non-null patch.
			setPatchAttrib(null);
		} else {
			setPatchAttrib("");
		}
	}

	// Set the collector check result and refresh the parameter label
	public void setChecked(boolean reachableFlag, boolean appointedFlag) {
		// The label is refreshed only on the first result or when either flag changes.
		if(!checkedFlag || this.reachableFlag != reachableFlag || this.appointedFlag != appointedFlag) {
			checkedFlag = true;
			this.reachableFlag = reachableFlag;
			this.appointedFlag = appointedFlag;
			updateParamLabel();
		}
	}

	@Override
	public void putSetupValue(String key, Object value) {
		super.putSetupValue(key, value);
		// Adopt crucial changes to check status
		if(((modFlags & MODFLAG_COLLECTOR) != 0) && key.equals("captureID")) {
			checkedFlag = false;
			reachableFlag = false;
			appointedFlag = false;
			updateParamLabel();
		}
	}
	
	@Override
	public void putAttrib(String name, String value) {
		if(name.equals("enabled")) {
			// Only the exact string "true" selects the box; null or any other value clears it.
			// getAttrib reports a selected box as null and a cleared one as "false".
			boolean flag = value != null && value.equals("true") ? true: false;
			if(enabledCheck.isSelected() != flag) {
				enabledCheck.setSelected(flag);
				updateUIState();
			}
		} else if(name.equals("name")) {
			if((modFlags & MODFLAG_IDNSERVER) != 0) {
				((JTextField)titleComp).setText(value);
			} else {
				super.putAttrib(name, value);
			}
		} else if(name.equals("style")) {
			serviceTypeLabel.setText(value != null ? value: "");
			int typeSrv = ParsecTools.getServiceTypeInt(value);
			setPatchType(typeSrv);
		} else if(name.equals("patch")) {
			// The toggles mirror the value: null selects Auto, and any non-null value, including
			// "", selects Patch; setSelected does not fire the action listeners, so nothing is
			// flagged unsaved. The value is then stored by the superclass.
			if((modFlags & (MODFLAG_IDNSERVER | MODFLAG_READER)) != 0) {
				if(value == null) {
					autoRoutingButton.setSelected(true);
				} else {
					patchRoutingButton.setSelected(true);
				}
			}
			super.putAttrib(name, value);
		} else {
			super.putAttrib(name, value);
		}
		// Adopt changes for device title when displayed in the title label
		if((modFlags & MODFLAG_READER) != 0) {
			if(name.equals("name")) {
				((JLabel)titleComp).setText(value);
			}
		}
	}

	@Override
	public String getAttrib(String name) {
		if(name.equals("enabled")) {
			// A selected box returns null, so only a disabled jack writes an "enabled" attribute.
			return enabledCheck.isSelected() ? null: "false";
		}
		if(name.equals("name")) {
			if((modFlags & MODFLAG_IDNSERVER) != 0) {
				// The typed name is passed through ParsecTools.stripString before it is returned.
				return ParsecTools.stripString(((JTextField)titleComp).getText());
			}
			return super.getAttrib(name);
		}
		if(name.equals("style")) {
			return ParsecTools.stripString(serviceTypeLabel.getText());
		}
		return super.getAttrib(name);
	}

	// Cascade lock state and disable own components when locked
	@Override
	public void setWorkLock(boolean isLocked) {
		super.setWorkLock(isLocked);
		if(isLocked) {
			// The checkbox, editable title and toggles are disabled directly; updateUIState
			// enables them again.
			setCompEnabled(enabledCheck, false);
			if((modFlags & MODFLAG_IDNSERVER) != 0) {
				setCompEnabled(titleComp, false);
			}
			if(autoRoutingButton != null) {
				setCompEnabled(autoRoutingButton, false);
			}
			if(patchRoutingButton != null) {
				setCompEnabled(patchRoutingButton, false);
			}
		}
	}
}
