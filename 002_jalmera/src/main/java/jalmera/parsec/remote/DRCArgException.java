/*
 * The exception for argument parse errors. The stream constructor prefixes the message with the
 * 1-based line and column, for example "[2,5]: Expected character ':'".
 */
package jalmera.parsec.remote;

import jalmera.parsec.ParsecException;

public class DRCArgException extends ParsecException {

    DRCArgException(DRCArg.CharStream stream, String message) {
        super("[" + stream.lineCount + "," + stream.charCount + "]: " + message);
    }
    
    public DRCArgException() {
        // Default constructor
    }

    public DRCArgException(String message) {
        super(message);
    }

}
