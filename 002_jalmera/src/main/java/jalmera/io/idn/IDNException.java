/*
 * The checked exception that IDNFile throws for malformed message chains and unsupported message
 * content.
 */
package jalmera.io.idn;

public class IDNException
extends Exception
{
    public IDNException()
    {
        super();
    }

    public IDNException(String message)
    {
        super(message);
    }
}
