/*
 * Gives the IDN window a content pane with a BorderLayout, so components added with BorderLayout
 * region constraints are placed by region rather than by flow.
 */
package jalmera.parsec.idn;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class WIDNContentPane extends JPanel
{
    public WIDNContentPane(WIDNRootPane idnRootPane)
    {
            super();
            setLayout(new BorderLayout());
    }
    
    public void validate() {
        super.validate();
    }
    public void doLayout() { 
        super.doLayout();
    }
    public void setVisible(boolean b) {
        if (b) {
            super.setVisible(b);
        }
        else {
            super.setVisible(b);
        }
    }
}
