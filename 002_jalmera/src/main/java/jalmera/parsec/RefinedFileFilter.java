/*
 * File chooser filter that accepts directories and files whose names end with one of the given
 * extensions, ignoring case, and rejects hidden entries. Its description lists the extensions as
 * wildcards after the supplied text.
 */
package jalmera.parsec;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

public class RefinedFileFilter extends FileFilter {

    private String description;
    private String[] extensions;
    private String[] lowerCaseExtensions;

    /**
     * Rejects a null or empty extension array and any null or empty entry. The lowercase copies
     * use Locale.ENGLISH so matching does not depend on the default locale's case rules.
     */
    public RefinedFileFilter(String description, String... extensions) {
        this.description = description;
        if (extensions == null || extensions.length == 0) {
            throw new IllegalArgumentException("Extensions must be non-null and not empty");
        }
        this.extensions = new String[extensions.length];
        this.lowerCaseExtensions = new String[extensions.length];
        for (int i = 0; i < extensions.length; i++) {
            if (extensions[i] == null || extensions[i].length() == 0) {
                throw new IllegalArgumentException("Each extension must be non-null and not empty");
            }
            this.extensions[i] = extensions[i];
            lowerCaseExtensions[i] = extensions[i].toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * Returns the stored array itself; changing it alters getDescription but not accept, which
     * uses the lowercase copies.
     */
    public String[] getExtensions() {
        return extensions;
    }

    public boolean accept(File file) {
        if (file == null) {
            return false;
        }
        if (file.isHidden()) {
            return false;
        }
        // Directories and other entries that are not regular files pass, so the user can still
        // navigate into them.
        if (file.isFile() == false) {
            return true;
        }
        String path = file.getName().toLowerCase(Locale.ENGLISH);
        // A plain suffix test: with extension ".png", "Photo.PNG" matches; an extension without a
        // dot, such as "png", also matches a name like "xpng".
        for (String ext : lowerCaseExtensions) {
            if (path.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For description "Images" and extensions ".png" and ".jpg" this yields "Images (*.png
     * *.jpg)".
     */
    public String getDescription() {
        StringBuilder extensionsSb = new StringBuilder();
        for (int i = 0; i < extensions.length; i++) {
            if (i != 0) {
                extensionsSb.append(" ");
            }
            extensionsSb.append("*").append(extensions[i]);
        }
        String tweakedDescription = description + " (" + extensionsSb.toString() + ")";
        return tweakedDescription;
    }
}
