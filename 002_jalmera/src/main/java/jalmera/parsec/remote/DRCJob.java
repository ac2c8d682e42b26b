package jalmera.parsec.remote;

public class DRCJob {

    private String    methodName;
    private DRCObject params;

    /**
     * Accepts only "jsonrpc" equal to the string "2.0" and a string "method". "params" may be
     * absent, and "id" is not read.
     */
    DRCJob(DRCObject object) throws DRCArgException {

        // jsonrpc
        // 
        // The Request object:
        //
        // A String specifying the version of the JSON-RPC protocol.
        // MUST be exactly "2.0".
        // 
        // The Response object:
        // 
        // A String specifying the version of the JSON-RPC protocol.
        // MUST be exactly "2.0".
    
        Object jsonrpc = object.get("jsonrpc");

        if(
            jsonrpc == null
            ||
            !(jsonrpc instanceof String)
            ||
            !(jsonrpc.equals("2.0"))
            ) {
            throw new DRCArgException("Invalid JSON-RPC header");
        }

        // method
        // 
        // A String containing the name of the method to be invoked.
        // Method names that begin with the word rpc followed by a
        // period character (U+002E or ASCII 46) are reserved for
        // rpc-internal methods and extensions and MUST NOT be used
        // for anything else.

        Object method = object.get("method");

        if(method == null || !(method instanceof String)) {
            throw new DRCArgException("Invalid JSON-RPC method object");
        }

        this.methodName = (String) method;

        // params
        //
        // A Structured value that holds the parameter values to be
        // used during the invocation of the method. This member MAY
        // be omitted. If present, parameters for the rpc call MUST
        // be provided as a Structured value.
        //
        // Either by-position through an Array or by-name through an Object.
        //
        // by-position: params MUST be an Array, containing the
        // values in the Server expected order.
        //
        // by-name: params MUST be an Object, with member names
        // that match the Server expected parameter names.
        // The absence of expected names MAY result in an
        // error being generated. The names MUST match
        // exactly, including case, to the method's
        // expected parameters.

        Object params = object.get("params");

        if(
            params != null
            &&
            !(params instanceof DRCObject)
            &&
            !(params instanceof DRCArray)
            ) {
            throw new DRCArgException("Invalid JSON-RPC params object");
        }

        // By-position params have no place in this job, which keeps its params by name.
        if(params instanceof DRCArray) {
            throw new DRCArgException("JSON-RPC params by position are not supported");
        }

        this.params = (DRCObject) params;

        // id
        //
        // An identifier established by the Client that MUST contain a
        // String, Number, or NULL value if included. If it is not included
        // it is assumed to be a notification. The value SHOULD normally
        // not be Null and Numbers SHOULD NOT contain fractional parts.
        //
        // The Response object:
        //
        // This member is REQUIRED.
        //
        // It MUST be the same as the value of the id member in the Request Object.
        // If there was an error in detecting the id in the Request object (e.g.
        // Parse error/Invalid Request), it MUST be Null.

        // Current implementation does not use IDs

    }

    /**
     * Always writes "jsonrpc": "2.0" whatever was read. writeJSONObject ends its output with a
     * newline, so the closing brace starts on a line of its own under linePrefix.
     */
    void toString(StringBuilder string, String linePrefix) {

        // Compile call object

        string.append(linePrefix).append("{\n");

        String linePrefix2 = linePrefix + "  ";

        string.append(linePrefix2).append("\"jsonrpc\": \"").append("2.0").append("\",\n");
    
        string.append(linePrefix2).append("\"method\": \"").append(this.methodName).append("\"");

        // A job without params is written without the member.
        if(this.params == null) {
            string.append("\n");
        }

        else {
            string.append(",\n").append(linePrefix2).append("\"params\":\n");

            DRCArg.writeJSONObject(string, linePrefix2, this.params);
        }

        string.append(linePrefix).append("}");

    }

    public DRCJob(String methodName, DRCObject params) {

        this.methodName = methodName;
        this.params = params;
        
    }

    public String getMethodName() {
        return this.methodName;
    }

    public DRCObject getParams() {
        return this.params;
    }

    /**
     * Returns null when there are no params or the key holds no string.
     */
    public String getStringParam(String key) {

        if(this.params == null) {
            return null;
        }
        
        return this.params.getString(key);
        
    }

    @Override
    public String toString() {

        StringBuilder string = new StringBuilder();

        toString(string, "");

        return string.toString();
        
    }

}
