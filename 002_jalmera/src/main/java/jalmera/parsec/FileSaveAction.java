package jalmera.parsec;

import java.awt.Component;
import java.io.File;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Saves a document through saveTo. A null file asks for one first, as Save As does.
 */
public abstract class FileSaveAction {

    private Component parent;

    public FileSaveAction(Component parent) {
        this.parent = parent;
    }

    public abstract void saveTo(File file) throws ParsecException;

    /**
     * Returns the file written, or null when the user cancelled or the save failed; a failure is
     * shown in a dialog.
     */
    public File save(File file, RefinedFileFilter filter) {
        if (file == null) {
            WFileChooser chooser = new WFileChooser(".");
            chooser.setFileFilter(filter);
            if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
                return null;
            }
            file = chooser.getSelectedFile();
            String ext = filter.getExtensions()[0];
            if (!file.getName().toLowerCase(Locale.ENGLISH).endsWith(ext.toLowerCase(Locale.ENGLISH))) {
                file = new File(file.getPath() + ext);
            }
            if (file.exists() && JOptionPane.showConfirmDialog(parent,
                    file.getName() + " already exists. Replace it?", "Save",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                return null;
            }
        }
        try {
            saveTo(file);
        } catch (Throwable e) {
            ParsecTools.showExceptionDialog(parent, "File Save Error", e);
            return null;
        }
        return file;
    }
}
