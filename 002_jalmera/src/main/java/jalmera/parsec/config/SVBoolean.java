/*
 * Setup value type for booleans with a fixed default. parse accepts Boolean objects and
 * case-insensitive "true" or "false" text, wraps any other input in InvalidValueWrapper, and
 * returns null when the result equals the default.
 */
package jalmera.parsec.config;

// setup value boolean
public class SVBoolean extends SVMeta
{

public SVBoolean(boolean val) {
    super(Boolean.valueOf(val));
    }

public Object parse(Object inv) {
    if (inv == null) return inv;
    if (!(inv instanceof Boolean)) {
        String str = inv.toString();
        if ("true".equalsIgnoreCase(str))
            inv = Boolean.TRUE;
        else if ("false".equalsIgnoreCase(str))
            inv = Boolean.FALSE;
        else return new InvalidValueWrapper(inv);
        }
    return super.parse(inv);
    }
}
