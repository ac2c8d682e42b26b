package jalmera.parsec.routes;

public class RPCJob
{
    private String methodName;
    private RPCObject params;

    /**
     * Rejects objects without "jsonrpc": "2.0" or without a string "method". "params" may be
     * absent or an object; an array (params by position) is rejected too.
     */
    RPCJob(RPCObject rpcObject) throws RPCArgException
    {
        Object obj;

        // Must be JSON-RPC 2.0
        obj = rpcObject.get("jsonrpc");
        if ((obj == null) || !(obj instanceof String) || (!((String)obj).equals("2.0"))){
            throw new RPCArgException("Invalid JSON-RPC header");
        }

        obj = rpcObject.get("method");
        if ((obj == null) || !(obj instanceof String)){
            throw new RPCArgException("Invalid JSON-RPC method object");
        } else {
            this.methodName = (String)obj;
        }

        obj = rpcObject.get("params");
        if ((obj != null) && !(obj instanceof RPCObject) && !(obj instanceof RPCArray)){
            throw new RPCArgException("Invalid JSON-RPC params object");
        }
        // By-position params have no place in this job, which keeps its params by name.
        if (obj instanceof RPCArray){
            throw new RPCArgException("JSON-RPC params by position are not supported");
        }
        this.params = (RPCObject)obj;
    }


    /**
     * linebreak is the indent prefix. Inner lines get two more spaces, and substring(2) removes
     * them again for the closing brace.
     */
    void toString(StringBuilder builder, String linebreak)
    {
        builder.append(linebreak).append("{\n");
        linebreak += "  ";

        // jsonrpc header
        builder.append(linebreak).append("\"jsonrpc\": \"").append("2.0").append("\",\n");

        // method
        builder.append(linebreak).append("\"method\": \"").append(methodName).append("\"");

        // params; a job without params is written without the member
        if (params == null){
            builder.append("\n");
        } else {
            builder.append(",\n").append(linebreak).append("\"params\":\n");
            RPCArg.writeJSONObject(builder, linebreak, params);
        }

        builder.append(linebreak.substring(2)).append("}");
    }


    // Construct/Accessors

    public RPCJob(String methodName, RPCObject params)
    {
        // Unlike the parsing constructor, this one performs no validation.
        this.methodName = methodName;
        this.params = params;
    }


    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        toString(builder, "");
        return builder.toString();
    }
}
