/*
 * A JPanel with a BorderLayout, used as the XML root pane's content pane; its validate, doLayout
 * and setVisible overrides just call the superclass versions.
 */
package jalmera.parsec.xml;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class WXMLContentPane extends JPanel {

	public WXMLContentPane(WXMLRootPane xmlRootPane) {
		super();
		setLayout(new BorderLayout());
	}

	@Override
	public void validate(){
		super.validate();
	}
	
	@Override
	public void doLayout() {
		super.doLayout();
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			super.setVisible(visible);
		}
		else {
			super.setVisible(visible);
		}
	}

}
