/*
 * A JSON array of parsed values. toString renders it on several lines, so [1,2] becomes "[\n  1,\n
 * 2\n]\n".
 */
package jalmera.parsec.remote;

import java.util.ArrayList;

public class DRCArray extends ArrayList<Object> {

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        DRCArg.writeJSONArray(string, "", this);
        return string.toString();
    }

}
