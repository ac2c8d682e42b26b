package jalmera.parsec.config;

import jalmera.parsec.ParsecTools;
import jalmera.parsec.remote.ObjectRemotable;

import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Opens the settings dialog of the current filter spec for its owner. The button text stays the
 * name it was given, since callers read it back as the plugin name.
 */
public class UFilterButton extends JButton {

    private ObjectRemotable owner;
    private FilterSpec filterSpec;
    private JDialog filterDialog;

    /**
     * Creates the spec's dialog on the first click and raises it on later ones. Without a dialog
     * class nothing happens.
     */
    private void openDialog() {
        if (filterDialog == null) {
            Class<?> dialogClass = (filterSpec == null) ? null : filterSpec.getDialogClass();
            if (dialogClass == null)
                return;
            try {
                filterDialog = (JDialog)dialogClass
                    .getConstructor(Window.class, String.class, ObjectRemotable.class)
                    .newInstance(SwingUtilities.getWindowAncestor(this), getText(), owner);
            }
            catch (ReflectiveOperationException e) {
                Throwable cause = (e instanceof InvocationTargetException) ? e.getCause() : e;
                ParsecTools.showExceptionDialog(this, "Filter dialog error", cause);
                return;
            }
            filterDialog.pack();
            filterDialog.setLocationRelativeTo(this);
        }
        filterDialog.setVisible(true);
        filterDialog.toFront();
    }

    public UFilterButton(String name, ObjectRemotable owner) {
        super(name, WConfigPanel.getSettingsIcon());
        this.owner = owner;
        setMargin(new Insets(0, 2, 0, 2));
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openDialog();
            }
        });
    }

    /**
     * A different spec, null included, disposes the dialog of the previous one.
     */
    public void setFilterSpec(FilterSpec filterSpec) {
        if (this.filterSpec == filterSpec)
            return;
        discardNotify();
        this.filterSpec = filterSpec;
    }

    /**
     * Disposes the open dialog; the owner is being discarded or its spec changed.
     */
    public void discardNotify() {
        if (filterDialog != null) {
            filterDialog.dispose();
            filterDialog = null;
        }
    }
}
