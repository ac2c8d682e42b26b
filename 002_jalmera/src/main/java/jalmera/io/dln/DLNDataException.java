/*
 * Signals packet data that fails a size or field check.
 */
package jalmera.io.dln;

public class DLNDataException extends DLNException {

	public DLNDataException() {
		super();
	}

	public DLNDataException(String message) {
		super(message);
	}
}
