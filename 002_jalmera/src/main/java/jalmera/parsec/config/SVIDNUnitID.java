/*
 * Setup value type that converts text with IDNUnitID.parseString, wraps unparsable input in
 * InvalidValueWrapper, and returns null for the default.
 */
package jalmera.parsec.config;

import jalmera.io.idn.IDNUnitID;

// setup value IDN unit ID
public class SVIDNUnitID extends SVMeta
{

public Object parse(Object inv) {
    if (inv == null) return inv;
    if (!(inv instanceof IDNUnitID)) {
        IDNUnitID unitID = IDNUnitID.parseString(inv.toString());
        if (unitID == null) return new InvalidValueWrapper(inv);
        inv = unitID;
        }
    return super.parse(inv);
    }
}
