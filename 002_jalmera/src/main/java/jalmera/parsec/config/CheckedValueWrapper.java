/*
 * Holds one setup value and rejects null in the constructor, so getValue and toString can rely on
 * a non-null value.
 */
package jalmera.parsec.config;

/**
 * Wrapper for a non-null setup value.
 */
public
class CheckedValueWrapper {
    private Object setupValue;

    public CheckedValueWrapper(Object value) {
        setupValue = value;

        if (setupValue == null)
            throw new IllegalArgumentException("Value must not be null");
    }

    public Object getValue() {
        return setupValue;
    }

    public String toString() {
        return setupValue.toString();
    }
}
