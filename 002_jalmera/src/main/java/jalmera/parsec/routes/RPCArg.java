/*
 * Reads JSON text into trees of RPCObject, RPCArray, RPCNumber, String, Boolean and null values,
 * and writes such trees back as text. Reading is recursive descent over a CharStream.
 * readJSONValue picks the number, string, object or array reader from the next character, and the
 * object and array readers call it back for each member. Numbers and strings keep their source
 * text, so the writer reproduces their spelling and escapes. parse wraps each top-level object in
 * an RPCJob inside an RPCBatch, while parseJSON returns the tree itself.
 */
package jalmera.parsec.routes;

import java.util.Iterator;
import java.util.Map;

// Toolkit class for generating/parsing RPC arguments from/to strings
// Format: JSON-RPC 2.0

public class RPCArg
{
    // Prohibit instances
    private RPCArg()
    { }


    // JSON Reader

    static class CharStream
    {
        /**
         * The text being read. pos is the index of the next unread character, and only the methods
         * of this class move it.
         */
        private String string;
        private int length;
        private int pos;

        /**
         * lineCount and charCount hold the 1-based line and column of pos, which RPCArgException
         * uses to prefix its messages. Each method that moves pos over a newline bumps lineCount
         * and resets charCount to 1.
         */
        int lineCount;
        int charCount;

        public CharStream(String s)
        {
            this.string = s;
            this.length = s.length();
            this.lineCount = 1;
            this.charCount = 1;
        }


        public int getPos()
        {
            return pos;
        }

        public boolean hasChars()
        {
            return pos < length;
        }


        /**
         * At the end of the text this throws rather than returning a sentinel. Readers that may
         * legitimately stop at the end, such as the fraction and exponent checks in
         * readJSONNumber, test hasChars first.
         */
        public char peekChar() throws RPCArgException
        {
            if (pos >= length){
                throw new RPCArgException("Premature end of stream");
            }
            return string.charAt(pos);
        }


        public void expectCharAndSkip(Character c) throws RPCArgException
        {
            if (pos >= length){
                throw new RPCArgException("Premature end of stream");
            }

            if (string.charAt(pos) != c.charValue()){
                throw new RPCArgException(this, "Expected character '" + c + "'");
            }
            if (c == '\n'){
                lineCount++;
                charCount = 1;
            } else {
                charCount++;
            }
            pos++;
        }


        /**
         * Upper-casing folds a-f into A-F, so one range test covers both cases. A hex digit is
         * never a newline, so only charCount moves.
         */
        public void expectHexCharAndSkip() throws RPCArgException
        {
            if (pos >= length){
                throw new RPCArgException("Premature end of stream");
            }
            char c = Character.toUpperCase(string.charAt(pos));
            if (c < '0' || ((c > '9') && (c < 'A')) || c > 'F'){
                throw new RPCArgException(this, "Expected hex digit");
            }
            pos++;
            charCount++;
        }

        /**
         * Needs at least one digit, then takes the whole run. On "123," it advances three places
         * and stops at the comma, which is left for the caller.
         */
        public void expectDigitsAndSkip() throws RPCArgException
        {
            if (pos >= length){
                throw new RPCArgException("Premature end of stream");
            }

            char c = string.charAt(pos);
            if ((c < '0') || (c > '9')){
                throw new RPCArgException(this, "Invalid number format");
            }
            pos++;
            charCount++;

            while (pos < length){
                c = string.charAt(pos);
                if ((c < '0') || (c > '9')){
                    break;
                }
                pos++;
                charCount++;
            }
        }


        public void skipChar() throws RPCArgException
        {
            if (pos >= length){
                throw new RPCArgException("Premature end of stream");
            }
            if (string.charAt(pos) == '\n'){
                lineCount++;
                charCount = 1;
            } else {
                charCount++;
            }
            pos++;
        }


        public void skipWhitespace()
        {
            char c;
            while (pos < length){
                c = string.charAt(pos);
                if (!Character.isWhitespace(c)){
                    break;
                }

                if (c == '\n'){
                    lineCount++;
                    charCount = 1;
                } else {
                    charCount++;
                }
                pos++;
            }
        }


        public String substring(int beginIndex, int endIndex)
        {
           return string.substring(beginIndex, endIndex);
        }
    }


    /**
     * Follows the JSON number grammar: an optional minus, then either a lone 0 or a digit run
     * starting 1-9, then an optional fraction and an optional exponent. For "-12.5e+3" it skips
     * '-', takes "12", then ".5", then "e+3", and returns the whole slice as text. On "012" it
     * stops after the 0 and leaves "12" for the caller to reject.
     */
    private static RPCNumber readJSONNumber(CharStream stream) throws RPCArgException
    {
        int beginIndex = stream.getPos();

        if (stream.peekChar() == '-'){
            stream.skipChar();
        }

        char c = stream.peekChar();
        if (c == '0'){
            stream.skipChar();
        } else if ((c >= '1') && (c <= '9')){
            stream.expectDigitsAndSkip();
        } else {
            throw new RPCArgException(stream, "Not a digit: '" + c + "'");
        }

        // Read fraction
        if (stream.hasChars() && (stream.peekChar() == '.')){
            // The fraction check tests hasChars first because a number may end the text, where
            // peekChar would throw. A '.' must be followed by at least one digit.
            stream.skipChar();
            stream.expectDigitsAndSkip();
        }

        // Read exponent
        if (stream.hasChars() && ((stream.peekChar() == 'E') || (stream.peekChar() == 'e'))){
            stream.skipChar();
            c = stream.peekChar();
            if ((c == '-') || (c == '+')){
                stream.skipChar();
            }
            stream.expectDigitsAndSkip();
        }

        int endIndex = stream.getPos();
        return new RPCNumber(stream.substring(beginIndex, endIndex));
    }


    private static String readJSONString(CharStream stream) throws RPCArgException
    {
        stream.expectCharAndSkip('"');

        int beginIndex = stream.getPos();
        char c;

        do {
            c = stream.peekChar();
            if (c == '"'){
                // Done
                break;
            } else if (c == '\\'){
                // Escaped char
                stream.skipChar();
                c = stream.peekChar();
                if ((c == '"') || (c == '\\') || (c == '/') || (c == 'b') || (c == 'f') ||
                                 (c == 'n') || (c == 'r') || (c == 't')){
                    stream.skipChar();
                } else if (c == 'u'){
                    stream.skipChar();
                    stream.expectHexCharAndSkip();
                    stream.expectHexCharAndSkip();
                    stream.expectHexCharAndSkip();
                    stream.expectHexCharAndSkip();
                } else {
                    throw new RPCArgException(stream, "Expected escaped character");
                }
            } else if (c < 32){
                // Raw characters below 32, including newline and tab, are rejected, so a string
                // never spans lines.
                throw new RPCArgException(stream, "Invalid JSON string character");
            } else {
                stream.skipChar();
            }
        } while (true);

        int endIndex = stream.getPos();
        stream.expectCharAndSkip('"');

        return stream.substring(beginIndex, endIndex);
    }


    /**
     * Picks a reader from the first character, so any whitespace must already be skipped. The
     * literal null leaves obj as Java null, so "x": null is stored as the key x mapped to null.
     */
    private static Object readJSONValue(CharStream stream) throws RPCArgException
    {
        Object obj = null;
        char c = stream.peekChar();
        if (c == 'n'){
            stream.skipChar();
            stream.expectCharAndSkip('u');
            stream.expectCharAndSkip('l');
            stream.expectCharAndSkip('l');
        } else if ((c == '-') || ((c >= '0') && (c <= '9'))){
            obj = readJSONNumber(stream);
        } else if (c == '\"'){
            obj = readJSONString(stream);
        } else if (c =='{'){
            obj = readJSONObject(stream);
        } else if (c =='['){
            obj = readJSONArray(stream);
        } else if (c == 't'){
            stream.skipChar();
            stream.expectCharAndSkip('r');
            stream.expectCharAndSkip('u');
            stream.expectCharAndSkip('e');
            obj = true;
        } else if (c == 'f'){
            stream.skipChar();
            stream.expectCharAndSkip('a');
            stream.expectCharAndSkip('l');
            stream.expectCharAndSkip('s');
            stream.expectCharAndSkip('e');
            obj = false;
        } else {
            throw new RPCArgException(stream, "Invalid JSON value");
        }

        return obj;
    }


    /**
     * Expects the stream at '{'. Whitespace is skipped around keys, colons, values and commas. A
     * trailing comma fails because the next key must start with a quote. A repeated key replaces
     * the earlier value but keeps the earlier position in the map.
     */
    private static RPCObject readJSONObject(CharStream stream) throws RPCArgException
    {
        RPCObject rpcObject = new RPCObject();
        stream.expectCharAndSkip('{');

        String key;
        Object value;

        stream.skipWhitespace();
        // Handles "{}" and "{ }" before the loop, because the loop always expects a key.
        if (stream.peekChar() == '}'){
            stream.skipChar();
            return rpcObject;
        }

        do {
            key = readJSONString(stream);
            stream.skipWhitespace();
            stream.expectCharAndSkip(':');

            stream.skipWhitespace();
            value = readJSONValue(stream);

            rpcObject.put(key, value);

            stream.skipWhitespace();
            if (stream.peekChar() == '}'){
                break;
            }
            stream.expectCharAndSkip(',');
            stream.skipWhitespace();
        } while (true);

        stream.skipChar();
        return rpcObject;
    }


    private static RPCArray readJSONArray(CharStream stream) throws RPCArgException
    {
        RPCArray rpcArray = new RPCArray();
        stream.expectCharAndSkip('[');

        Object obj;

        stream.skipWhitespace();
        if (stream.peekChar() == ']'){
            stream.skipChar();
            return rpcArray;
        }

        do {
            obj = readJSONValue(stream);
            rpcArray.add(obj);

            stream.skipWhitespace();
            if (stream.peekChar() == ']'){
                break;
            }
            stream.expectCharAndSkip(',');
            stream.skipWhitespace();
        } while (true);

        stream.skipChar();
        return rpcArray;
    }


    // JSON Writer

    private static void writeJSONValue(StringBuilder builder, Object value)
    {
        // Maps each value type to its text. Nested objects and arrays get a null linebreak, so
        // they always come out on one line. Any other type, such as an Integer not wrapped in
        // RPCNumber, throws IllegalArgumentException.
        if (value == null){
            builder.append("null");
        } else if (value instanceof RPCNumber){
            builder.append(((RPCNumber)value).toString());
        } else if (value instanceof String){
            // Strings are written as stored. Text from readJSONString still holds its escape
            // sequences, so it is written back exactly as it was read.
            builder.append('\"').append((String)value).append('\"');
        } else if (value instanceof RPCObject){
            writeJSONObject(builder, null, (RPCObject)value);
        } else if (value instanceof RPCArray){
            writeJSONArray(builder, null, (RPCArray)value);
        } else if (value instanceof Boolean){
            builder.append((boolean)value ? "true" : "false");
        } else {
            throw new IllegalArgumentException("Invalid object type: " + value.getClass());
        }
    }


    /**
     * A null linebreak gives the one-line form; otherwise linebreak prefixes each line. For a map
     * a→1, b→true, null gives { "a": 1, "b": true }. With "" it gives newline-terminated lines: {,
     * then each member indented two spaces with a comma after all but the last, then }. An empty
     * map on one line gives { }.
     */
    static void writeJSONObject(StringBuilder builder, String linebreak, RPCObject object)
    {
        if (linebreak == null){
            builder.append("{ ");
        } else {
            builder.append(linebreak).append("{").append("\n");
        }

        Iterator<Map.Entry<String, Object>> mapIt = object.entrySet().iterator();
        Map.Entry<String, Object> mapEntry;

        while (mapIt.hasNext()){
            mapEntry = mapIt.next();

            if (linebreak != null){
                builder.append(linebreak).append("  ");
            }
            builder.append("\"").append(mapEntry.getKey()).append('\"').append(": ");
            writeJSONValue(builder, mapEntry.getValue());
            if (mapIt.hasNext()){
                builder.append(',');
            }
            if (linebreak == null){
                builder.append(" ");
            } else {
                builder.append("\n");
            }
        }

        if (linebreak == null){
            builder.append("}");
        } else {
            builder.append(linebreak).append("}").append("\n");
        }
    }


    /**
     * Uses the same layout as writeJSONObject, with the elements in list order; an empty array on
     * one line is [ ].
     */
    static void writeJSONArray(StringBuilder builder, String linebreak, RPCArray array)
    {
        if (linebreak == null){
            builder.append("[ ");
        } else {
            builder.append(linebreak).append("[").append("\n");
        }

        Iterator<Object> listIt = array.iterator();
        Object listItem;

        while (listIt.hasNext()){
            listItem = listIt.next();

            if (linebreak != null){
                builder.append(linebreak).append("  ");
            }
            writeJSONValue(builder, listItem);
            if (listIt.hasNext()){
                builder.append(',');
            }
            if (linebreak == null){
                builder.append(" ");
            } else {
                builder.append("\n");
            }
        }

        if (linebreak == null){
            builder.append("]");
        } else {
            builder.append(linebreak).append("]").append("\n");
        }
    }


    // Public utilities

    public static Object parseJSON(String jsonString) throws RPCArgException
    {
        Object value = null;

        String trimString = jsonString.strip();
        CharStream stream = new CharStream(trimString);

        // The first and last characters only pick a reader, and reading checks the full syntax.
        // For example, "{} {}" passes this test but then fails the excess check.
        if (trimString.startsWith("{") && trimString.endsWith("}")){
            value = readJSONObject(stream);
        } else if (trimString.startsWith("[") && trimString.endsWith("]")){
            value = readJSONArray(stream);
        } else {
            throw new RPCArgException(stream, "No valid top-level JSON");
        }

        if (stream.hasChars()){
            throw new RPCArgException(stream, "Excess argument characters");
        }

        return value;
    }


    /**
     * Returns null, not an error, for null or blank input. One object becomes a batch of one job.
     * An array becomes one job per element, in order, and "[]" gives an empty batch. Each RPCJob
     * constructor checks the JSON-RPC header and may throw.
     */
    public static RPCBatch parse(String argString) throws RPCArgException
    {
        if (argString == null){
            return null;
        }

        String trimString = argString.strip();
        if (trimString.length() == 0){
            return null;
        }

        Object value = null;
        CharStream stream = new CharStream(trimString);

        RPCBatch rpcBatch = null;

        if (trimString.startsWith("{") && trimString.endsWith("}")){
            RPCObject rpcObject = readJSONObject(stream);
            if (rpcObject == null){
                return null;
            }
            if (stream.hasChars()){
                throw new RPCArgException(stream, "Excess argument characters");
            }

            rpcBatch = new RPCBatch();
            rpcBatch.add(new RPCJob(rpcObject));

        } else if (trimString.startsWith("[") && trimString.endsWith("]")){
            RPCArray rpcArray = readJSONArray(stream);
            if (rpcArray == null){
                return null;
            }
            if (stream.hasChars()){
                throw new RPCArgException(stream, "Excess argument characters");
            }

            rpcBatch = new RPCBatch();
            Iterator<Object> it = rpcArray.iterator();
            Object obj;
            RPCJob job;

            while (it.hasNext()){
                obj = it.next();
                // Any element that is not an object, such as a number, rejects the whole argument.
                if (!(obj instanceof RPCObject)){
                    throw new RPCArgException("Invalid batch array structure");
                }
                job = new RPCJob((RPCObject)obj);
                rpcBatch.add(job);
            }

        } else {
            throw new RPCArgException(stream, "Not a valid RPC argument");
        }

        return rpcBatch;
    }
}
