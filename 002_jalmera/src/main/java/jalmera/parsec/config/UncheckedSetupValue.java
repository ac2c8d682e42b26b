package jalmera.parsec.config;

/**
 * A simple wrapper for a setup value that is kept without checking.
 */
public class UncheckedSetupValue {
	private Object setupValue;
	
	/**
	 * Constructor accepting any object, using the passed object as is.
	 */
	public UncheckedSetupValue(Object setupValue) {
		this.setupValue = setupValue;
	}

	/**
	 * Returns the text of the wrapped value, or <code>null</code> if there is none.
	 */
	@Override
	public String toString() {
		// A null value gives null rather than the text "null".
		return setupValue != null ? setupValue.toString() : null;
	}
	
}
