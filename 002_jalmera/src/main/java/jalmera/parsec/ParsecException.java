/*
 * Checked exception that carries two optional strings, hints and details, beside the message. The
 * setters return this so they can be chained onto a throw.
 */
package jalmera.parsec;

public class ParsecException extends Exception {

    private String xptHints;
    private String xptDetails;

    public ParsecException() {
        super();
    }

    public ParsecException(String message) {
        super(message);
    }

    public ParsecException setHints(String hints) {
        xptHints = hints;
        return this;
    }

    /**
     * Appends on a new line, so adding "a" then "b" gives "a\nb"; the first hint is stored as is.
     */
    public ParsecException addHint(String hint) {
        if (xptHints == null) {
            xptHints = hint;
        } else {
            xptHints = xptHints + "\n" + hint;
        }
        return this;
    }

    public String getHints() {
        return xptHints;
    }

    public ParsecException setDetails(String details) {
        xptDetails = details;
        return this;
    }

    public String getDetails() {
        return xptDetails;
    }
}
