/*
 * Setup value type for integers with an optional default and an optional inclusive range. parse
 * converts text with Integer.valueOf, and both unparsable and out-of-range input come back as
 * InvalidValueWrapper.
 */
package jalmera.parsec.config;

public class SVInteger extends SVMeta
{
/**
 * Inclusive lower and upper bound; null means any int is accepted.
 */
int range[];

public SVInteger(int def) {
    super(Integer.valueOf(def));
    }

/**
 * No default, so every valid value is returned as is instead of turning to null.
 */
public SVInteger(int lo, int hi) {
    super(null);
    range = new int[] {lo,hi};
    }

public SVInteger(int def, int lo, int hi) {
    super(Integer.valueOf(def));
    range = new int[] {lo,hi};
    }

public Object parse(Object inv) {
    if (inv == null) return null;
    if (!(inv instanceof Integer)) {
        try { inv = Integer.valueOf(inv.toString()); }
        catch (Throwable ex) {
            return new InvalidValueWrapper(inv);
            }
        }
    // With a range of 1..255, "300" parses to 300 but is returned wrapped as invalid.
    if (range != null)
    if (((Integer)inv).intValue() < range[0] ||
            ((Integer)inv).intValue() > range[1])
        return new InvalidValueWrapper(inv);
    return super.parse(inv);
    }
}
