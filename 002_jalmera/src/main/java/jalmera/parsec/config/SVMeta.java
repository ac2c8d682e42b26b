/*
 * Base setup value type: parse passes any value through, except that a value equal to the default
 * comes back as null.
 */
package jalmera.parsec.config;

public class SVMeta
{
Object defaultValue;

public SVMeta() {
    defaultValue = null;
    }

public SVMeta(Object defVal) {
    this.defaultValue = defVal;
    }

public Object getDefaultValue() { return defaultValue; }

public Object parse(Object inv) {
    // check for default value
    if (inv != null && inv.equals(getDefaultValue())) inv = null;
    return inv;
    }
}
