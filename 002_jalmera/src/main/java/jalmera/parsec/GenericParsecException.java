/*
 * ParsecException subtype with the same two constructors; RenderSetup uses it to wrap XML parser
 * failures.
 */
package jalmera.parsec;

public class GenericParsecException extends ParsecException {

    public GenericParsecException() {
        super();
    }

    public GenericParsecException(String message) {
        super(message);
    }
}
