/*
 * Base checked exception of this package; DLNDataException extends it.
 */
package jalmera.io.dln;

public class DLNException extends Exception {

	public DLNException() {
		super();
	}

	public DLNException(String message) {
		super(message);
	}
}
