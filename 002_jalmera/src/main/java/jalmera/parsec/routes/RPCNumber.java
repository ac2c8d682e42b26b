/*
 * Holds a JSON number as its exact source text and writes it back unchanged.
 */
package jalmera.parsec.routes;

public class RPCNumber
{
    String string;

    public RPCNumber(String string)
    {
        this.string = string;
    }

    public String toString()
    {
        return string;
    }
}
