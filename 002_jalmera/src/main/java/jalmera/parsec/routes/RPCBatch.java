/*
 * Ordered list of RPCJobs from one argument string. toString writes a single job as a bare object,
 * and several as a JSON array of indented objects separated by commas.
 */
package jalmera.parsec.routes;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings("serial")
public class RPCBatch extends ArrayList<RPCJob>
{
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        int size = this.size();
        // An empty batch, such as one parsed from "[]", yields null rather than text.
        if (size == 0){
            return null;
        } else if (size == 1){
            this.get(0).toString(builder, "");
        } else {
            builder.append("[\n");

            Iterator<RPCJob> it = this.iterator();
            RPCJob job;

            while (it.hasNext()){
                job = it.next();
                job.toString(builder, "  ");
                if (it.hasNext()){
                    builder.append(",\n");
                }
            }
            builder.append("\n]");
        }

        return builder.toString();
    }
}
