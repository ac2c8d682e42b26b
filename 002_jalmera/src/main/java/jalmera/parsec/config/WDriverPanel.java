package jalmera.parsec.config;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This panel represents a driver node. Its driverID comes from the schema's Driver, so drivers
 * made from the menu are written with it.
 */
public class WDriverPanel extends WConfigPanel
{
	/* Adds the driver title to the control panel
	 */
	private void amendControlPanel (JPanel controlPanel)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		JLabel titleLabel = new JLabel(getElementSchema().toString());
		titleLabel.setOpaque(false);

		gbc.gridx = 1; gbc.gridy = 0;
		gbc.insets = new Insets (0, 0, 0, 0);
		controlPanel.add(titleLabel, gbc);
	}

	public WDriverPanel (SetupProvider setupProvider, ConfigSchema.Element elementSchema)
	{
		super(setupProvider, elementSchema);
		childIndent = 15;

		// add amendments to controlPanel
		amendControlPanel(getControlPanel());
	}

	public void putAttrib (String id, String value)
	{
		// A driver schema fixes the driverID. A different value throws, and a matching one is not
		// stored.
		if (id.equals("driverID") && getElementSchema() instanceof ConfigSchema.Driver) {
			String schemDriverID = ((ConfigSchema.Driver) getElementSchema()).getDriverID();
			if (!schemDriverID.equals(value))
				throw new IllegalArgumentException("schema(" + schemDriverID + ") / driverID(" + value + ") mismatch");
		}
		else super.putAttrib(id, value);
	}

	public String getAttrib (String id)
	{
		if (id.equals("driverID") && getElementSchema() instanceof ConfigSchema.Driver)
			return ((ConfigSchema.Driver) getElementSchema()).getDriverID();
		return super.getAttrib(id);
	}
}
