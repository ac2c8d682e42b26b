/*
 * JSON object whose insertion-ordered map keeps members in parse order; toString writes the
 * multi-line layout.
 */
package jalmera.parsec.routes;

import java.util.LinkedHashMap;

@SuppressWarnings("serial")
public class RPCObject extends LinkedHashMap<String, Object>
{
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        RPCArg.writeJSONObject(builder, "", this);
        return builder.toString();
    }
}
