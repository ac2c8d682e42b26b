package jalmera.parsec.remote;

import java.util.ArrayList;
import java.util.Iterator;

public class DRCBatch extends ArrayList<DRCJob> {

    // A DRCBatch is an array object as JSON-RPC 2.0 calls it. If the
    // array contains only one element, the list items brackets are removed.

    @Override
    public String toString() {

        StringBuilder string = new StringBuilder();

        int size = this.size();

        // An empty batch prints as null, not as "[]".
        if(size == 0) {
            return null;
        }

        if(size == 1) {

            DRCJob job = this.get(0);

            // A single job is written without the surrounding array, so it looks like a plain
            // JSON-RPC request.
            job.toString(string, "");

        }

        else {

            string.append("[\n");

            Iterator<DRCJob> iter = this.iterator();

            while(iter.hasNext()) {

                DRCJob job = iter.next();

                job.toString(string, "  ");

                if(iter.hasNext()) {
                    string.append(",\n");
                }
                
            }

            string.append("\n]");
            
        }

        return string.toString();
        
    }

}
