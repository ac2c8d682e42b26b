/*
 * Lays out each media trunk as a row holding an on/off checkbox, a stretching spacer, an optional
 * layout label, value and Edit button, and a duration label. A full-width WFJackListPanel for that
 * trunk follows on the next row. Toggling the checkbox writes trunk.enabled, shows or hides the
 * jack list, marks unsaved work and fires a FeedSetupEvent on the feed panel.
 */
package jalmera.parsec;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WFTrunkListPanel extends JPanel
{
	private WFeedPanel feedPanel;
	/**
	 * Next free grid row; each trunk takes two.
	 */
	private int rowCount = 0;

	private void buildUI()
	{
		setLayout(new GridBagLayout());
		setBackground(WFeedPanel.brighter(getBackground(), 0.95));
	}

	/**
	 * Grid (GridBagLayout) of trunk rows and their connector lists (WFJackListPanel)
	 */
	public WFTrunkListPanel(WFeedPanel feedPanel)
	{
		this.feedPanel = feedPanel;
		buildUI();
	}

	public WFJackListPanel addTrunk(MediaSource.Trunk trunk)
	{
		final int insTop = 4;
		final int insBottom = 4;
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		JPanel hSpace = new JPanel();	// dummy component
		hSpace.setOpaque(false);
		JLabel layoutLabel = new JLabel("Layout:");
		layoutLabel.setOpaque(false);
		// A null layout shows as empty text, though the layout cells are added only when a layout
		// exists.
		JLabel layoutValueLabel = new JLabel((trunk.layout == null) ? "" : trunk.layout);
		layoutValueLabel.setOpaque(false);
		JButton editButton = new JButton("Edit");
		editButton.setMargin(new Insets(0, 4, 0, 4));
		editButton.setEnabled(false);
		editButton.setBorderPainted(false);
		String durationStr = "";
		if (trunk.durationMS >= 0)
		{
		}
		JLabel durationLabel = new JLabel(durationStr);
		durationLabel.setOpaque(false);
		final WFJackListPanel jackListPanel = new WFJackListPanel(feedPanel, trunk);
		JCheckBox trunkCheck = new JCheckBox(trunk.label, trunk.enabled);
		trunkCheck.setOpaque(false);
		trunkCheck.addActionListener(new ActionListener()
		{
			MediaSource.Trunk trunk;
			WFJackListPanel jackListPanel;

			// init hands the trunk and its jack list to the anonymous listener and sets the list's
			// starting visibility from trunk.enabled, so a disabled trunk starts with its list
			// hidden.
			public ActionListener init(MediaSource.Trunk trunk, WFJackListPanel jackListPanel)
			{
				this.trunk = trunk;
				this.jackListPanel = jackListPanel;
				jackListPanel.setVisible(trunk.enabled);
				return this;
			}

			@Override
			public void actionPerformed(ActionEvent ae)
			{
				// The model flag is set before the event fires, so handlers of the FeedSetupEvent
				// see the new state.
				trunk.enabled = ((JCheckBox)ae.getSource()).isSelected();
				jackListPanel.setVisible(trunk.enabled);
				feedPanel.setUnsavedWork();
				feedPanel.fireMediaSource(new FeedSetupEvent(feedPanel));
			}
		}.init(trunk, jackListPanel));
		gbc.gridx = 0;
		gbc.gridy = rowCount;
		gbc.insets = new Insets(insTop, 4, insBottom, 0);
		add(trunkCheck, gbc);
		gbc.gridx = 1;
		gbc.gridy = rowCount;
		// The spacer takes all extra width, which pushes the layout and duration cells to the
		// right.
		gbc.weightx = 1.0;
		gbc.insets = new Insets(insTop, 0, insBottom, 0);
		add(hSpace, gbc);
		gbc.weightx = 0.0;
		// Columns 2 to 4 stay empty for a trunk without a layout, which keeps the duration label
		// in column 5 on every row.
		if (trunk.layout != null)
		{
			gbc.gridx = 2;
			gbc.gridy = rowCount;
			gbc.insets = new Insets(insTop, 8, insBottom, 4);
			add(layoutLabel, gbc);
			gbc.gridx = 3;
			gbc.gridy = rowCount;
			gbc.insets = new Insets(insTop, 4, insBottom, 8);
			add(layoutValueLabel, gbc);
			gbc.gridx = 4;
			gbc.gridy = rowCount;
			gbc.insets = new Insets(insTop, 0, insBottom, 0);
			add(editButton, gbc);
		}
		gbc.gridx = 5;
		gbc.gridy = rowCount;
		gbc.insets = new Insets(insTop, 30, insBottom, 4);
		add(durationLabel, gbc);
		rowCount++;
		gbc.gridx = 0;
		gbc.gridy = rowCount;
		gbc.weightx = 1.0;
		// A gridwidth of 0 is GridBagConstraints.REMAINDER, so the jack list spans the whole row,
		// indented 15 pixels.
		gbc.gridwidth = 0;
		gbc.insets = new Insets(0, 15, 0, 0);
		add(jackListPanel, gbc);
		gbc.gridwidth = 1;
		gbc.weightx = 0.0;
		rowCount++;
		return jackListPanel;
	}
}
