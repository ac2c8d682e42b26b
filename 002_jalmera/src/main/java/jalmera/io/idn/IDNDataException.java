/*
 * A checked subtype of IDNException, so any handler catching IDNException also catches it.
 */
package jalmera.io.idn;

public class IDNDataException
extends IDNException
{
    public IDNDataException()
    {
        super();
    }

    public IDNDataException(String message)
    {
        super(message);
    }
}
