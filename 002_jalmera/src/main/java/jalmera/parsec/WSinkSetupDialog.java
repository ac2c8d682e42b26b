/*
 * Lets the user edit the sink setup of a RenderSetup as text and push it back. The text area is
 * filled from getSinkXML when the UI is built, can be replaced by the contents of a chosen file,
 * and is handed to setSinkSetup by Apply or OK. Errors from loading or applying are reported
 * through ParsecTools.showExceptionDialog, parented to the nearest Frame above the clicked button.
 */
package jalmera.parsec;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Dialog for editing and loading the sink setup.
 */
public
class WSinkSetupDialog extends JDialog {
    /**
     * Must be set before buildUI runs, since buildUI reads the initial text from it; the Apply and
     * OK handlers write the edited text back to it.
     */
    private RenderSetup renderSetup;
    private JTextArea   textArea;

    private JComponent buildSetupUI() {
        JButton buttonFindSinks = new JButton("Find Sinks");
        buttonFindSinks.setEnabled(false);

        JButton buttonLoadSetup = new JButton("Load Setup...");
        buttonLoadSetup.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser(".");
                // Cancelling the chooser leaves the text area unchanged.
                if (chooser.showOpenDialog(WSinkSetupDialog.this) != JFileChooser.APPROVE_OPTION)
                    return;

                File file = chooser.getSelectedFile();
                // A typed name for a file that does not exist is ignored silently, with no error
                // shown.
                if (!file.exists())
                    return;

                try {
                    // The whole file is decoded as UTF-8 and replaces the text area contents;
                    // nothing reaches renderSetup until Apply or OK is pressed.
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    textArea.setText(new String(bytes, StandardCharsets.UTF_8));
                }
                catch (IOException except) {
                    except.printStackTrace();
                    // Walks up the button's parent chain to a Frame to parent the error dialog; if
                    // none is found, the owner passed on is null.
                    Frame top = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, (Component) e.getSource());
                    ParsecTools.showExceptionDialog(top, "Sink Setup Load Error", except);
                }
            }
        });

        // One row, with as many equal-width columns as buttons added and 8-pixel gaps between
        // them.
        JPanel panel = new JPanel(new GridLayout(1, 0, 8, 0));
        panel.add(buttonFindSinks);
        panel.add(buttonLoadSetup);

        return panel;
    }

    private JComponent buildDoneUI() {
        JButton buttonApply = new JButton("Apply");
        buttonApply.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Apply keeps the dialog open; any Throwable from applying the text is caught
                    // and shown, and the edited text is kept.
                    renderSetup.setSinkSetup(textArea.getText());
                }
                catch (Throwable t) {
                    Frame top = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, (Component) e.getSource());
                    ParsecTools.showExceptionDialog(top, "Sink Configuration Error", t);
                }
            }
        });

        JButton buttonCancel = new JButton("Cancel");
        buttonCancel.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Edits since the last Apply are dropped, but text applied earlier stays in
                // effect.
                dispose();
            }
        });

        JButton buttonOK = new JButton("OK");
        buttonOK.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    renderSetup.setSinkSetup(textArea.getText());
                    // Reached only if setSinkSetup did not throw, so a setup that fails leaves the
                    // dialog open with the user's text.
                    dispose();
                }
                catch (Throwable t) {
                    Frame top = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, (Component) e.getSource());
                    ParsecTools.showExceptionDialog(top, "Sink Configuration Error", t);
                }
            }
        });

        JPanel panel = new JPanel(new GridLayout(1, 0, 8, 0));
        panel.add(buttonApply);
        panel.add(buttonCancel);
        panel.add(buttonOK);

        return panel;
    }

    private JComponent buildUI() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));

        textArea = new JTextArea(20, 80);
        // Each dialog starts from the setup's current sink XML, not from any unapplied earlier
        // edits.
        textArea.setText(renderSetup.getSinkXML());
        textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        textArea.setBorder(new EmptyBorder(5, 5, 5, 5));

        JScrollPane scroller = new JScrollPane(textArea);

        JPanel pane = new JPanel(new BorderLayout());
        pane.setBorder(new EmptyBorder(10, 0, 0, 0)); // 10px top padding
        pane.add(buildSetupUI(), BorderLayout.WEST);
        pane.add(buildDoneUI(),  BorderLayout.EAST);

        panel.add(scroller, BorderLayout.CENTER);
        panel.add(pane,     BorderLayout.SOUTH);

        return panel;
    }

    public WSinkSetupDialog(Window parent, RenderSetup setup) {
        super(parent, "Sink Setup");

        renderSetup = setup;

        // Runs after renderSetup is assigned, because buildUI reads from it.
        setContentPane(buildUI());
        // Closing the window behaves like Cancel.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }
}
