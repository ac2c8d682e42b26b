/*
 * Identifies a plugin by a driver ID and a scheme, which together define equality and hash code,
 * and maps input service types to output service types.
 */
package jalmera.parsec;

public class PluginSpec {

    private String driverID;
    private String scheme;
    /**
     * Package-private with no setter here, so getEditorClass returns null unless code in this
     * package assigns it.
     */
    Class<?> editorClass;

    public PluginSpec(String driverID, String scheme) {
        this.driverID = driverID;
        this.scheme = scheme;
    }

    public String getDriverID() {
        return driverID;
    }

    public String getScheme() {
        return scheme;
    }

    public Class<?> getEditorClass() {
        return editorClass;
    }

    /**
     * Negative inputs give -1. Otherwise only the low eight bits survive, so 0x1005 becomes 0x05
     * and flag bits such as STYPE_FLAG_CHANGED_COPY are dropped. The port index is only
     * range-checked.
     */
    public int getOutputServiceType(int inputServiceType, int portIdx) {
        if (inputServiceType < 0) {
            return -1;
        }
        if (portIdx < 0) {
            return -1;
        }
        int outputServiceType = 0xff & inputServiceType;
        return outputServiceType;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equalsFlag = false;
        if (obj != null) {
            if (obj instanceof PluginSpec) {
                PluginSpec cmp = (PluginSpec) obj;
                // Null-safe comparison of both fields: two nulls match, and one null never matches
                // a value.
                if ((driverID == null && cmp.driverID == null)
                        || (driverID != null && cmp.driverID != null && driverID.equals(cmp.driverID))) {
                    if ((scheme == null && cmp.scheme == null)
                            || (scheme != null && cmp.scheme != null && scheme.equals(cmp.scheme))) {
                        equalsFlag = true;
                    }
                }
            }
        }
        return equalsFlag;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(driverID, scheme);
    }

    @Override
    public String toString() {
        // Only the scheme is shown, so two specs with different driver IDs print the same.
        return scheme;
    }

    public static final int STYPE_FLAG_CHANGED_COPY = 0x1000;
    public static final int STYPE_FLAG_CHANGED_FORK = 0x2000;
}
