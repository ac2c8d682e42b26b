/*
 * Lays out a feed's trunks in a GridBagLayout with two rows per trunk. The first row holds an
 * enable checkbox, an optional layout name with a disabled Edit button, and the duration; an
 * indented jack list panel sits beneath it. rowCount tracks the next free grid row, so trunks
 * stack in the order addTrunk is called. The checkbox writes trunk.enabled, toggles the jack list
 * and notifies feed setup listeners. discard and setWorkLock iterate jackList.
 */
package jalmera.parsec.pplx;

import jalmera.parsec.MediaSource;
import jalmera.parsec.ParsecTools;
import jalmera.parsec.pplx.WFJackListPanel.JackCtl;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class WFTrunkListPanel extends JPanel
{
	private WFeedPanel feedPanel;
	private int rowCount=0;

	private void buildUI()
	{
		setLayout(new GridBagLayout());
		// Divides each channel by 0.95 for a slight lightening; for example, 200 becomes 210.
		setBackground(WFeedPanel.brighter(getBackground(), 0.95));
	}

	ArrayList<JackCtl> jackList=new ArrayList<JackCtl>();

	public WFTrunkListPanel(WFeedPanel feedPanel)
	{
		this.feedPanel=feedPanel;
		buildUI();
	}

	public void discard()
	{
		// Copies the list to an array before removing each control, so the loop works on a fixed
		// snapshot.
		JackCtl[] jcs=jackList.toArray(new JackCtl[jackList.size()]);
		for (int i=0; i<jcs.length; i++)
		{
			jcs[i].remove();
		}
	}

	public void setWorkLock(boolean lock)
	{
		for (JackCtl jc:jackList)
			jc.setWorkLock(lock);
	}

	public WFJackListPanel addTrunk(final MediaSource.Trunk trunk)
	{
		final int pt=4, pb=4;
		GridBagConstraints gc=new GridBagConstraints();
		gc.fill=GridBagConstraints.BOTH;
		JPanel spacer=new JPanel();
		spacer.setOpaque(false);
		JLabel layoutNameTitleLabel=new JLabel("Layout:");
		layoutNameTitleLabel.setOpaque(false);
		JLabel layoutNameLabel=new JLabel(trunk.layout==null?"":trunk.layout);
		layoutNameLabel.setOpaque(false);
		JButton editButton=new JButton("Edit");
		editButton.setMargin(new Insets(0,4,0,4));
		editButton.setEnabled(false);
		editButton.setBorderPainted(false);
		// A negative duration means unknown and shows as a blank label.
		String durStr=trunk.durationMS<0?"":ParsecTools.durationToString(trunk.durationMS);
		JLabel lengthLabel=new JLabel(durStr);
		lengthLabel.setOpaque(false);
		final WFJackListPanel jackListPanel=new WFJackListPanel(feedPanel, trunk);
		final JCheckBox checkBox=new JCheckBox(trunk.label, trunk.enabled);
		checkBox.setOpaque(false);

		// The anonymous listener's init captures the trunk and its panel and sets the jack list's
		// initial visibility from trunk.enabled before the listener is registered.
		ActionListener acl=new ActionListener()
		{
			MediaSource.Trunk trunk;
			WFJackListPanel jackListPanel;
			public ActionListener init(MediaSource.Trunk trunk, WFJackListPanel jackListPanel)
			{
				this.trunk=trunk;
				this.jackListPanel=jackListPanel;
				jackListPanel.setVisible(trunk.enabled);
				return this;
			}
			public void actionPerformed(ActionEvent e)
			{
				trunk.enabled=((JCheckBox)e.getSource()).isSelected();
				jackListPanel.setVisible(trunk.enabled);
				if (isDisplayable()) feedPanel.getSetupProvider().setUnsavedWork();
				feedPanel.fireMediaSource(new FeedSetupEvent(feedPanel));
			}
		}.init(trunk, jackListPanel);
		checkBox.addActionListener(acl);

		gc.gridx=0;
		gc.gridy=rowCount;
		gc.insets=new Insets(pt,4,pb,0);
		add(checkBox, gc);

		gc.gridx=1;
		gc.gridy=rowCount;
		// The spacer takes all the extra width, pushing the layout and duration columns to the
		// right; weightx is reset straight after.
		gc.weightx=1;
		gc.insets=new Insets(pt,0,pb,0);
		add(spacer, gc);
		gc.weightx=0;

		// Columns 2 to 4 are filled only for trunks with a layout; the duration stays in column 5
		// either way.
		if (trunk.layout!=null)
		{
			gc.gridx=2;
			gc.gridy=rowCount;
			gc.insets=new Insets(pt,8,pb,4);
			add(layoutNameTitleLabel, gc);

			gc.gridx=3;
			gc.gridy=rowCount;
			gc.insets=new Insets(pt,4,pb,8);
			add(layoutNameLabel, gc);

			gc.gridx=4;
			gc.gridy=rowCount;
			gc.insets=new Insets(pt,0,pb,0);
			add(editButton, gc);
		}

		gc.gridx=5;
		gc.gridy=rowCount;
		gc.insets=new Insets(pt,30,pb,4);
		add(lengthLabel, gc);
		rowCount++;

		// Jack list is added beneath, indented
		gc.gridx=0;
		gc.gridy=rowCount;
		gc.weightx=1;
		// REMAINDER spans the whole row, so the jack list gets the full width below the header.
		gc.gridwidth=GridBagConstraints.REMAINDER;
		gc.insets=new Insets(0,15,0,0);
		add(jackListPanel, gc);
		// Resetting these keeps the next trunk's header in single cells with no extra weight.
		gc.gridwidth=1;gc.weightx=0;
		rowCount++;

		return jackListPanel;
	}
} // class
