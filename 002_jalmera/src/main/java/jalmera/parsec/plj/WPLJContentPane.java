/*
 * Swing panel that serves as the root pane's content pane, using a BorderLayout so the root pane's
 * main panel can be added at its center.
 */
package jalmera.parsec.plj;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class WPLJContentPane extends JPanel {
	public WPLJContentPane(WPLJRootPane root) {
		setLayout(new BorderLayout());
	}
	
    @Override
    public void validate() {
        super.validate();
    }
    
	@Override
	public void doLayout() {
		super.doLayout();
	}

	@Override
	public void setVisible(boolean flag) {
		if (flag) {
			super.setVisible(flag);
		} else {
			super.setVisible(flag);
		}
	}

	
}
