/*
 * Feed element panel that adds an enabled checkbox, the element name and the parameter label to
 * the control panel. The checkbox stands for the "enabled" attribute: `putAttrib` syncs it, and
 * `getAttrib` reports only the unchecked state. For schemas carrying the collector flag, the panel
 * tracks a reachability check, shows it as an HTML badge in the parameter string, and clears the
 * check whenever the unit identity parameters change. A styled schema fixes the "style" attribute,
 * and any other value is rejected.
 */
package jalmera.parsec.config;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WFeedPanel extends WConfigPanel
{
	/**
	 * Copied from the schema at construction; only `MODFLAG_COLLECTOR` is tested here.
	 */
	private int modFlags;
	
	private JCheckBox enabledCheck;
	
	/**
	 * Together these encode three states: unchecked, checked and reachable, or checked and
	 * missing.
	 */
	private boolean checkedFlag = false;
	private boolean reachableFlag = false;
	
	public final static int MODFLAG_COLLECTOR	= 0x00001000;
	
	/* Update baseline config panel
	 */
	private void amendControlPanel (JPanel controlPanel)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;

		enabledCheck = new JCheckBox("");
		enabledCheck.setOpaque(false);
		enabledCheck.setSelected(true);
		enabledCheck.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				if (!isDisplayable()) return;	// middling hack
				updateUIState();
				// User toggles mark the setup as having unsaved work.
				getSetupProvider().setUnsavedWork();
			}
		});

		JComponent nameLabel = new JLabel(getElementSchema().toString());
		nameLabel.setOpaque(false);

		gbc.gridx = 0; gbc.gridy = 0;
		gbc.insets = new Insets (0, 2, 0, 0);
		controlPanel.add(enabledCheck, gbc);

		gbc.gridx = 1; gbc.gridy = 0;
		gbc.insets = new Insets (0, 0, 0, 0);
		controlPanel.add(nameLabel, gbc);

		// <=> PARAMS
		gbc.gridx = 9; gbc.gridy = 0;
		gbc.insets = new Insets (0, 10, 0, 0);
		// The parameter label sits at grid column 9, leaving columns 2 to 8 free for other
		// control-panel items.
		controlPanel.add(getParamLabel(), gbc);
	}
	/* Override for status flags and such
	 */
	protected void buildParamString (StringBuilder sb)
	{
		super.buildParamString(sb);
		
		// The badge is chosen from the check state. For example, checked but unreachable appends a
		// red "missing" badge, preceded by two non-breaking spaces when parameters were already
		// written.
		if ((modFlags & MODFLAG_COLLECTOR) != 0) {
			if (!checkedFlag) {
				if (sb.length() != 0) sb.append("&nbsp;&nbsp;");
				sb.append("<span style='background:#FF8080;color:#ffffff'>");
				sb.append("&nbsp;unchecked&nbsp;");
				sb.append("</span>");
			}
			else if (reachableFlag) {
				if (sb.length() != 0) sb.append("&nbsp;&nbsp;");
				sb.append("<span style='color:#008000'>");
				sb.append("&#x2713;");
				sb.append("</span>");
			}
			else {
				if (sb.length() != 0) sb.append("&nbsp;&nbsp;");
				sb.append("<span style='background:#FF8080;color:#ffffff'>");
				sb.append("&nbsp;missing&nbsp;");
				sb.append("</span>");
			}
		}
	}
	/* Override
	 */
	protected boolean evalPanelEnabled ()
			{ return super.evalPanelEnabled() && enabledCheck.isSelected(); }

	/* Override to handle 'enabled' property
	 */
	protected void updateUIState ()
	{
		super.updateUIState();
		// The checkbox is forced back to enabled after the base update. Since `evalPanelEnabled`
		// also requires the checkbox, this lets the user turn a disabled panel back on.
		setCompEnabled(enabledCheck, true);
	}

	public WFeedPanel (SetupProvider setup, ConfigSchema.Element schemElement)
	{
		super(setup, schemElement);
		if (schemElement != null) modFlags = schemElement.getModFlags();
		// Child panels are indented 15 under this panel.
		childIndent = 15;

		// add amendments to controlPanel
		amendControlPanel(getControlPanel());
	}

	/* Reachability result
	 */
	public void setChecked (boolean rf)
	{
		// Only a real state change repaints; the first call always does, because it marks the
		// panel as checked.
		if (!checkedFlag || reachableFlag != rf) {
			checkedFlag = true;
			reachableFlag = rf;
			updateParamLabel();
		}
	}

	/* Override to invalidate checked flag
	 */
	public void putSetupValue (String idSetup, Object value)
	{
		super.putSetupValue(idSetup, value);
		// For collectors, a new unit ID or unit name makes any earlier reachability result stale,
		// so the state returns to unchecked.
		if ((modFlags & MODFLAG_COLLECTOR) != 0
				&& (idSetup.equals("unitID") || idSetup.equals("unitName"))) {
			checkedFlag = reachableFlag = false;
			updateParamLabel();
		}
	}

	public void putAttrib (String id, String value)
	{
		// With a styled schema, the style is fixed: a matching value is accepted but not stored,
		// and a mismatch throws.
		if (id.equals("style")) {
			ConfigSchema.Element es = getElementSchema();
			if (es instanceof ConfigSchema.StyledElement) {
				String schemStyle = ((ConfigSchema.StyledElement) es).getStyle();
				if (!schemStyle.equals(value))
					throw new IllegalArgumentException("schema(" + schemStyle + ") / style(" + value + ") mismatch");
			}
			else super.putAttrib(id, value);	// paranoia
		}
		else super.putAttrib(id, value);

		if (id.equals("enabled")) {
			// Any value other than "true", including null, unchecks the box; the UI is refreshed
			// only on an actual change.
			boolean newval = value != null && value.equals("true");
			boolean oldval = enabledCheck.isSelected();
			if (oldval != newval) {
				enabledCheck.setSelected(newval);
				updateUIState();
			}
		}
	}

	
	public String getAttrib (String id)
	{
		if (id.equals("style")) {
			ConfigSchema.Element es = getElementSchema();
			if (es instanceof ConfigSchema.StyledElement)
				return ((ConfigSchema.StyledElement) es).getStyle();
			return super.getAttrib(id);
		}
		else if (id.equals("enabled")) {
			// A checked box reports null, so only the non-default "false" is ever written.
			return !enabledCheck.isSelected() ? "false" : null;
		}
		else return super.getAttrib(id);
	}

	/* Override to deactivate enabled checkbox
	 */
	public void setWorkLock (boolean setFlag)
	{
		super.setWorkLock(setFlag);
		// Locking disables the checkbox; unlocking leaves it to other UI updates.
		if (setFlag) {
			setCompEnabled(enabledCheck, false);
		}
	}
}
