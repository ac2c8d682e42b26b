/*
 * Configuration panel for a module whose features are switched by two flag bits read from its
 * schema. With the writer flag, it shows an editable "Stream:" title field that backs the "name"
 * attribute, and its menu gets a "Change path..." item for choosing an .idn file. With the client
 * flag, the parameter label carries a check badge: setChecked sets it, and a change of unitID or
 * unitName clears it. For schemas with a fixed style, "style" reads come from the schema and
 * writes must match it.
 */
package jalmera.parsec.config;

import jalmera.parsec.ParsecTools;
import jalmera.parsec.RefinedFileFilter;
import jalmera.parsec.WFileChooser;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class WModulePanel extends WConfigPanel
{
	/**
	 * Stays zero when the schema is null, so neither flag feature applies.
	 */
	private int modFlags;
	private JComponent titleComp;
	/**
	 * Together with reachableFlag this gives three badge states: unchecked, reachable, or missing.
	 */
	private boolean checkedFlag = false;
	private boolean reachableFlag = false;
	
	/*=== Module flags, taken from the element schema */
	public static final int MODFLAG_IDNCLIENT = 0x0001;
	public static final int MODFLAG_IDNWRITER = 0x0002;

	/*=======================
	 * ---- interface build-up ----
	 */
	
	private void amendControlPanel(JPanel ctrlPanel)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		JLabel descrLabel = null;
		// Only writer modules get the description label and the editable title.
		if ((modFlags & MODFLAG_IDNWRITER) != 0) {
			descrLabel = new JLabel("Stream:");
			descrLabel.setOpaque(false);
			/*=== editable title field ========================
			 * That's for the data writer.
			 */
			titleComp = new JTextField(10);
		}
		else {
			// Other modules show the schema's text as a read-only title.
			titleComp = new JLabel(getElementSchema().toString());
			titleComp.setOpaque(false);
		}
		if (descrLabel != null) {
			/*=== left of the title component ================*/
			gbc.gridx = 1; gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 8);
			ctrlPanel.add(descrLabel, gbc);
		}
		/*=== the title item itself ======================*/
		gbc.gridx = 2; gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
		ctrlPanel.add(titleComp, gbc);
		/*=== parameter label ================================
		 * Self-updating field displaying configuration
		 * parameters.
		 */
		gbc.gridx = 12; gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
		ctrlPanel.add(getParamLabel(), gbc);
	}
	
	/*========================================================================
	 * The title is locked while the configured path refers to an
	 * existing file.
	 */
	@Override
	protected boolean getParamMutable(ConfigSchema.Param param)
	{
		// For example, once chooseFile picks an existing file, the title is cleared and stays
		// locked until the path no longer names an existing file.
		if (param.getName().equals("title")) {
			Object pathObj = getSetupValue("path");;
			if (pathObj != null && (new File(pathObj.toString())).exists()) {
				/* title cannot change if we have a saved path! */
				return false;
			}
		}
		return super.getParamMutable(param);
	}
	
	/*==================================================
	 * Slap the 'checked' tag to the configuration parameter
	 * label
	 */
	@Override
	protected void buildParamString(StringBuilder sBuild)
	{
		super.buildParamString(sBuild);
		if ((modFlags & MODFLAG_IDNCLIENT) != 0) {
			// Each badge is preceded by two non-breaking spaces only when the base class already
			// wrote some text.
			if (checkedFlag == false) {
				if (sBuild.length() != 0) {
					sBuild.append("&nbsp;&nbsp;");
				}
				sBuild.append("<span style='background:#FF8080;color:#ffffff'>");
				sBuild.append("&nbsp;unchecked&nbsp;");
				sBuild.append("</span>");
			}
			else if (reachableFlag) {
				if (sBuild.length() != 0) {
					sBuild.append("&nbsp;&nbsp;");
				}
				sBuild.append("<span style='color:#008000'>");
				sBuild.append("&#x2713;");
				sBuild.append("</span>");
			}
			else {
				if (sBuild.length() != 0) {
					sBuild.append("&nbsp;&nbsp;");
				}
				sBuild.append("<span style='background:#FF8080;color:#ffffff'>");
				sBuild.append("&nbsp;missing&nbsp;");
				sBuild.append("</span>");
			}
		}
	}
	
	@Override
	protected void addPopupItemsParam(UMenuButton menuButton)
	{
		// The path item is added before the base class items, so it appears first in the menu.
		if ((modFlags & MODFLAG_IDNWRITER) != 0) {
			JMenuItem aItem = new JMenuItem("Change path...");
			menuButton.addItem(aItem).addActionListener(
				new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent evt) {
						chooseFile(WModulePanel.this);
					}
				}
			);
		}
		super.addPopupItemsParam(menuButton);
	}
	
	/*================================
	 * ---- constructor ----
	 */
	
	public WModulePanel(SetupProvider setupProvider, ConfigSchema.Element elementSchema)
	{
		super(setupProvider, elementSchema);
		// Flags are read before amendControlPanel, which uses them to choose the title component.
		if (elementSchema != null) {
			modFlags = elementSchema.getModFlags();
		}
		// Children of a module panel get no indent.
		childIndent = 0;
		amendControlPanel(getControlPanel());
	}
	
	/*=====================================
	 * ---- logic ----
	 */
	
	public void setChecked(boolean reallyReachable)
	{
		// The label is refreshed only on a change of state; the first call always marks the module
		// checked.
		if (checkedFlag == false || reachableFlag != reallyReachable) {
			checkedFlag = true;
			reachableFlag = reallyReachable;
			updateParamLabel();
		}
	}
	
	/*=== Reset the check state when the unit ID or name changes */
	@Override
	public void putSetupValue(String key, Object value)
	{
		// The value is stored first, then the badge falls back to unchecked because the checked
		// identity has changed.
		super.putSetupValue(key, value);
		if ((modFlags & MODFLAG_IDNCLIENT) != 0
			&&
			(key.equals("unitID") || key.equals("unitName"))
		)
		{
			checkedFlag = false;
			reachableFlag = false;
			updateParamLabel();
		}
	}
	
	@Override
	public void putAttrib(String att, String val)
	{
		if (att.equals("style")) {
			ConfigSchema.Element schema = getElementSchema();
			if (schema instanceof ConfigSchema.StyledElement) {
				String realStyle = ((ConfigSchema.StyledElement) schema).getStyle();
				// A matching style is dropped, since the schema already supplies it; a differing
				// one throws.
				if (!realStyle.equals(val)) {
					throw new IllegalArgumentException("schema(" + realStyle + ") / style(" + val + ") mismatch");
				}
			}
			else {
				super.putAttrib(att, val);
			}
		}
		else if (att.equals("name")) {
			// For writers, the name lives only in the title field, trimmed by stripString, not in
			// the base attribute store.
			if ((modFlags & MODFLAG_IDNWRITER) != 0) {
				((JTextField) titleComp).setText(ParsecTools.stripString(val));
			}
			else {
				super.putAttrib(att, val);
			}
		}
		else {
			super.putAttrib(att, val);
		}
	}

	@Override
	public String getAttrib(String att)
	{
		if (att.equals("style")) {
			ConfigSchema.Element schema = getElementSchema();
			if (schema instanceof ConfigSchema.StyledElement) {
				return ((ConfigSchema.StyledElement) schema).getStyle();
			}
			return super.getAttrib(att);
		}
		else if (att.equals("name")) {
			if ((modFlags & MODFLAG_IDNWRITER) != 0) {
				// Reads the name back from the field, so edits made by the user count as the
				// current name.
				return ParsecTools.stripString(((JTextField) titleComp).getText());
			}
			return super.getAttrib(att);
		}
		else {
			return super.getAttrib(att);
		}
	}
	
	public boolean chooseFile(JComponent callingComp)
	{
		// The chooser starts in the working directory and offers only the .idn filter.
		WFileChooser wFileChooser = new WFileChooser(".");
		wFileChooser.setAcceptAllFileFilterUsed(false);
		wFileChooser.addChoosableFileFilter( new RefinedFileFilter("IDN-File Format", ".idn") );
		
		/*
		 * Whatever file is currently configured becomes
		 * the active/current selection
		 */
		Object oldPath = getSetupValue("path");
		// The current path is preselected only when it is stored as a String.
		if (oldPath instanceof String) {
			wFileChooser.setSelectedFile( new File((String) oldPath) );
		}
		
		if (wFileChooser.showDialog(callingComp, "Create/Open") != WFileChooser.APPROVE_OPTION) {
			return false;
		}
		
		File selectedFile = wFileChooser.getSelectedFile();
		if (selectedFile == null) {
			return false;
		}
		try {
			File file;
			String sPath = selectedFile.getPath();
			// A missing extension is appended; for example "take1" becomes "take1.idn", and that
			// form is stored.
			if (sPath.endsWith(".idn")) {
				file  = selectedFile;
			}
			else {
				file  = new File(sPath + ".idn");
				sPath = file.getPath();
			}
			putSetupValue("path", sPath);
			// An existing file sets overdub to true and clears the title; a new file sets overdub
			// to false.
			if (file.exists()) {
				putSetupValue("overdub", "true");
				putSetupValue("title", null);
			}
			else {
				putSetupValue("overdub", "false");
			}
		}
		catch (Throwable e) {
			// Errors while storing the values are shown against the calling component and reported
			// as a false return.
			ParsecTools.showExceptionDialog(
				callingComp,
				"File setup error",
				e
			);
			return false;
		}
		return true;
	}
}
