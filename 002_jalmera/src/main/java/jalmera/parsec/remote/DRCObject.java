/*
 * A JSON object whose members keep their insertion order; toString prints it as indented JSON
 * through DRCArg.writeJSONObject.
 */
package jalmera.parsec.remote;

import java.util.LinkedHashMap;

public class DRCObject extends LinkedHashMap<String, Object> {

    /**
     * Returns null for a missing key, for a JSON null and for any value that is not a String, so
     * callers cannot tell these cases apart.
     */
    public String getString(String key) {

        Object value = this.get(key);

        if(!(value instanceof String)) {
            return null;
        }

        return (String) value;
        
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        DRCArg.writeJSONObject(string, "", this);
        return string.toString();
    }

}
