/*
 * JSON array of parsed values; toString writes the multi-line layout, with each element on its own
 * indented line.
 */
package jalmera.parsec.routes;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class RPCArray extends ArrayList<Object>
{
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        RPCArg.writeJSONArray(builder, "", this);
        return builder.toString();
    }
}
