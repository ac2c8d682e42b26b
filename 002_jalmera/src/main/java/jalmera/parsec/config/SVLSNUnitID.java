/*
 * Setup value type that converts text with DLNUnitID.parseString, wraps unparsable input in
 * InvalidValueWrapper, and returns null for the default.
 */
package jalmera.parsec.config;

import jalmera.io.dln.DLNUnitID;

// setup value DLN unit ID
public class SVLSNUnitID extends SVMeta
{

public Object parse(Object inv) {
    if (inv == null) return inv;
    if (!(inv instanceof DLNUnitID)) {
        DLNUnitID unitID = DLNUnitID.parseString(inv.toString());
        if (unitID == null) return new InvalidValueWrapper(inv);
        inv = unitID;
        }
    return super.parse(inv);
    }
}
