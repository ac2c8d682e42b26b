/*
 * ParsecException subtype that adds nothing beyond its parent's no-argument and message
 * constructors.
 */
package jalmera.parsec;

public class InternalParsecException extends ParsecException {

    public InternalParsecException() {
        super();
    }

    public InternalParsecException(String message) {
        super(message);
    }
}
