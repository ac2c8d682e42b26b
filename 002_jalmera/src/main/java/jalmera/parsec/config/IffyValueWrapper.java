/*
 * Holds a non-null setup value whose toString is that value's toString; null is rejected with
 * IllegalArgumentException.
 */
package jalmera.parsec.config;

public class IffyValueWrapper
{

private Object setupValue;

public IffyValueWrapper(Object val) {
    this.setupValue = val;
    if (val == null) throw new IllegalArgumentException("Value must not be null");
    }

public Object getValue() { return setupValue; }

public String toString() {
    return setupValue.toString();
    }
}
