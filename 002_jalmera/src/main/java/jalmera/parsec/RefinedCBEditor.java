/*
 * Combo box editor backed by a padded text field. It remembers the item last set, so getItem
 * returns that object rather than the typed text, and it forwards action listeners to the field.
 */
package jalmera.parsec;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class RefinedCBEditor implements ComboBoxEditor {

    protected JTextField editor = new JTextField("", 9) {

        private Color vc = null;

        // Skipping identical text avoids needless document events and caret moves. New text is
        // shown from its start by putting the caret at 0.
        public void setText(String s) {
            String currentText = getText();
            if (currentText.equals(s)) {
                return;
            }
            super.setText(s);
            setCaretPosition(0);
        }

        // The stored colour applies only while the field is enabled, so a disabled field falls
        // back to the look-and-feel background.
        public Color getBackground() {
            if (isEnabled() && vc != null) {
                return vc;
            } else {
                return super.getBackground();
            }
        }

        // Stores the colour instead of passing it to the superclass, so getBackground decides what
        // is painted.
        public void setBackground(Color c) {
            vc = c;
            repaint();
        }

        public void setBorder(Border border) {
            // Every border set from outside gets 3 pixels of inner padding on the left and right.
            super.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(0, 3, 0, 3)));
        }
    };
    protected Object editorItem;

    @Override
    public Component getEditorComponent() {
        return editor;
    }

    @Override
    public void setItem(Object anObject) {
        String text;
        if (anObject != null) {
            text = anObject.toString();
        } else {
            text = null;
        }
        // A null item and an item whose toString returns null both show as an empty field.
        if (text == null) {
            text = "";
        }
        editor.setText(text);
        editorItem = anObject;
    }

    @Override
    public Object getItem() {
        return editorItem;
    }

    @Override
    public void selectAll() {
        editor.selectAll();
        editor.requestFocus();
    }

    @Override
    public void addActionListener(ActionListener l) {
        editor.addActionListener(l);
    }

    @Override
    public void removeActionListener(ActionListener l) {
        editor.removeActionListener(l);
    }
}
