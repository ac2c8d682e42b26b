/*
 * Marks a non-null setup value that failed parsing, as the SV parse methods return it; toString
 * shows the raw value.
 */
package jalmera.parsec.config;

public class InvalidValueWrapper
{

private Object setupValue;

public InvalidValueWrapper(Object val) {
    this.setupValue = val;
    if (val == null) throw new IllegalArgumentException("Value must not be null");
    }

public Object getValue() { return setupValue; }

public String toString() {
    return setupValue.toString();
    }
}
