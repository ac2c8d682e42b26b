/*
 * Parses JSON text into trees of DRCObject, DRCArray, DRCNumber, String, Boolean and null, writes
 * such trees back out, and turns a JSON-RPC request or batch into a DRCBatch of DRCJobs. Reading
 * is recursive descent over a CharStream, which tracks the position and the line and column that
 * DRCArgException messages report. readJSONValue dispatches on the first character to the number,
 * string, object and array readers, and the object and array readers call back into it. Both entry
 * points, parseJSON and parse, strip the input, choose object or array by its outer characters and
 * reject leftover text. The writers take an indent, and a null indent gives one-line output.
 */
package jalmera.parsec.remote;

import java.util.Iterator;
import java.util.Map;

public class DRCArg {

    // A minimal JSON reader and writer. Escape sequences in strings
    // are validated but not unescaped, and strings are written back
    // as they were read.

    static class CharStream {

        private String string;
        private int    length;
        private int    pos;

        /**
         * These hold the 1-based line and column of the next character. They are package-visible
         * so that DRCArgException can prefix its messages with them.
         */
        int lineCount;
        int charCount;
        
        public CharStream(String string) {

            this.string = string;

            this.length = string.length();

            this.lineCount = 1;
            this.charCount = 1;
            
        }

        public int getPos() {
            return this.pos;
        }

        public boolean hasChars() {
            return (this.pos < this.length);
        }
        
        /**
         * At end of input this throws rather than returning a sentinel, so any reader that runs
         * out in the middle of a value fails with "Premature end of stream".
         */
        public char peekChar() throws DRCArgException {

            if(this.pos >= this.length) {
                throw new DRCArgException("Premature end of stream");
            }
            
            return this.string.charAt(this.pos);
            
        }

        /**
         * A newline starts a new line and resets the column to 1; any other character only moves
         * the column on.
         */
        public void expectCharAndSkip(Character c) throws DRCArgException {

            if(this.pos >= this.length) {
                throw new DRCArgException("Premature end of stream");
            }

            if(this.string.charAt(this.pos) != c) {
                throw new DRCArgException(this, "Expected character '" + c + "'");
            }

            if(c == '\n') {
                this.lineCount += 1;
                this.charCount = 1;
            }

            else {
                this.charCount += 1;
            }

            this.pos += 1;
            
        }

        /**
         * A hex digit is never a newline, so only the column advances.
         */
        public void expectHexCharAndSkip() throws DRCArgException {

            if(this.pos >= this.length) {
                throw new DRCArgException("Premature end of stream");
            }
            
            // Compare in upper case so lower-case hex digits match too

            char hexChar = Character.toUpperCase(this.string.charAt(this.pos));
            
            if(
                hexChar < '0'
                ||
                (hexChar > '9' && hexChar < 'A')
                ||
                hexChar > 'F'
                ) {
                throw new DRCArgException(this, "Expected hex digit");
            }

            this.pos += 1;
            this.charCount += 1;
            
        }
        
        /**
         * At least one digit is required, after which the loop consumes digits greedily and stops
         * at the first non-digit or at end of input.
         */
        public void expectDigitsAndSkip() throws DRCArgException {

            if(this.pos >= this.length) {
                throw new DRCArgException("Premature end of stream");
            }

            char digit0 = this.string.charAt(this.pos);

            if(digit0 < '0' || digit0 > '9') {
                throw new DRCArgException(this, "Invalid number format");
            }

            this.pos += 1;
            this.charCount += 1;
            
            while(this.pos < this.length) {

                char digit =  this.string.charAt(this.pos);

                if(digit < '0' || digit > '9') {
                    break;
                }

                this.pos += 1;
                this.charCount += 1;
                
            }
            
        }
        
        /**
         * Consumes one character of any kind, applying the same line and column bookkeeping as
         * expectCharAndSkip.
         */
        public void skipChar() throws DRCArgException {

            if(this.pos >= this.length) {
                throw new DRCArgException("Premature end of stream");
            }

            if(this.string.charAt(this.pos) == '\n') {
                this.lineCount += 1;
                this.charCount = 1;
            }

            else {
                this.charCount += 1;
            }
            
            this.pos += 1;
            
        }

        /**
         * Character.isWhitespace accepts more characters than JSON's space, tab, carriage return
         * and newline, so other Unicode whitespace between tokens passes too.
         */
        public void skipWhitespace() {

            while(this.pos < this.length) {

                char c = this.string.charAt(this.pos);

                if(!Character.isWhitespace(c)) {
                    break;
                }

                if(c == '\n') {
                    this.lineCount += 1;
                    this.charCount = 1;
                }

                else {
                    this.charCount += 1;
                }
                
                this.pos += 1;
                
            }
            
        }

        public String substring(int begIndex, int endIndex) {
            return this.string.substring(begIndex, endIndex);
        }

    }

    private DRCArg() {
        // Instances are not allowed
    }

    /**
     * Returns the exact text the number occupies, checked against JSON number syntax; "-12.5e+3"
     * yields a DRCNumber holding "-12.5e+3".
     */
    private static DRCNumber readJSONNumber(CharStream stream) throws DRCArgException {

        int pos0 = stream.getPos();

        // Leading minus
        
        char c = stream.peekChar();

        if(c == '-') {
            stream.skipChar();
        }

        // First digit sequence

        c = stream.peekChar();

        // A leading zero ends the integer part, so "012" is read as "0", and the caller then meets
        // '1' where it expects ',' or a closing bracket and fails.
        if(c == '0') {
            stream.skipChar();
        }

        else if(c >= '1' && c <= '9') {
            stream.expectDigitsAndSkip();
        }

        else {
            throw new DRCArgException(stream, "Not a digit: '" + c + "'");
        }

        // Fraction part

        if(stream.hasChars()) {
            
            // This peek runs only while characters remain, because a number may end the input and
            // peekChar would throw there.
            c = stream.peekChar();

            // A dot must be followed by at least one digit, so "1." fails.
            if(c == '.') {
                stream.skipChar();
                stream.expectDigitsAndSkip();
            }
            
        }

        // Exponent part

        if(stream.hasChars()) {

            c = stream.peekChar();

            if(c == 'E' || c == 'e') {
                stream.skipChar();
                // After an 'e' at least one digit must follow an optional sign, so "1e" fails with
                // a premature end and "1e+" likewise.
                c = stream.peekChar();
                if(c == '-' || c == '+') {
                    stream.skipChar();
                }
                stream.expectDigitsAndSkip();
            }
            
        }

        int pos = stream.getPos();
        
        return new DRCNumber(stream.substring(pos0, pos));
        
    }
    
    /**
     * Returns the raw text between the quotes. "a\n" in the input comes back as the three
     * characters a, backslash and n.
     */
    private static String readJSONString(CharStream stream) throws DRCArgException {

        stream.expectCharAndSkip('"');

        int pos0 = stream.getPos();
        
        for(;;) {

            char c = stream.peekChar();

            if(c == '"') {
                int pos = stream.getPos();
                stream.expectCharAndSkip('"');
                // The position is taken before the closing quote is skipped, so the returned
                // substring excludes that quote.
                return stream.substring(pos0, pos);
            }

            if(c == '\\') {

                stream.skipChar();

                c = stream.peekChar();

                if(
                    c == '"' || c == '\\' || c == '/' || c == 'b'
                    || c == 'f' || c == 'n' || c == 'r' || c == 't'
                    ) {
                    stream.skipChar();
                }

                else if(c == 'u') {
                    // Exactly four hex digits must follow the u, in either letter case.
                    stream.skipChar();
                    stream.expectHexCharAndSkip();
                    stream.expectHexCharAndSkip();
                    stream.expectHexCharAndSkip();
                    stream.expectHexCharAndSkip();
                }

                else {
                    throw new DRCArgException(stream, "Expected escaped character");
                }
                
            }

            else if(c >= 32) {
                // Every character from code 32 upward, including non-ASCII text, is kept as is.
                // Control characters below 32 must be escaped, or the string is rejected.
                stream.skipChar();
            }

            else {
                throw new DRCArgException(stream, "Invalid JSON string character");
            }
            
        }
        
    }

    /**
     * The reader is chosen by the first character alone. A JSON null comes back as Java null, so a
     * DRCObject can map a key to null.
     */
    private static Object readJSONValue(CharStream stream) throws DRCArgException {

        Object value = null;
        
        char c = stream.peekChar();

        if(c == 'n') {
            // null
            stream.skipChar();
            // Literals are checked one character at a time, so "nuts" fails with an expected 'l'
            // and "nul" at the end of input fails as premature.
            stream.expectCharAndSkip('u');
            stream.expectCharAndSkip('l');
            stream.expectCharAndSkip('l');
        }

        else if(c == '-' || (c >= '0' && c <= '9')) {
            // number
            value = DRCArg.readJSONNumber(stream);
        }

        else if(c == '"') {
            // string
            value = DRCArg.readJSONString(stream);
        }

        else if(c == '{') {
            // object
            value = DRCArg.readJSONObject(stream);
        }

        else if(c == '[') {
            // array
            value = DRCArg.readJSONArray(stream);
        }

        else if(c == 't') {
            // true
            stream.skipChar();
            stream.expectCharAndSkip('r');
            stream.expectCharAndSkip('u');
            stream.expectCharAndSkip('e');
            value = true;
        }

        else if(c == 'f') {
            // false
            stream.skipChar();
            stream.expectCharAndSkip('a');
            stream.expectCharAndSkip('l');
            stream.expectCharAndSkip('s');
            stream.expectCharAndSkip('e');
            value = false;
        }

        else {
            throw new DRCArgException(stream, "Invalid JSON value");
        }

        return value;
        
    }

    /**
     * Keys go through readJSONString, so unquoted keys are rejected. Whitespace is allowed around
     * the colon and the commas.
     */
    private static DRCObject readJSONObject(CharStream stream) throws DRCArgException {

        DRCObject object = new DRCObject();

        stream.expectCharAndSkip('{');

        stream.skipWhitespace();

        char c = stream.peekChar();

        if(c == '}') {
            // Object is empty
            stream.skipChar();
            return object;
        }

        for(;;) {

            String key = DRCArg.readJSONString(stream);

            stream.skipWhitespace();

            stream.expectCharAndSkip(':');

            stream.skipWhitespace();
            
            Object value = DRCArg.readJSONValue(stream);

            // For a duplicate key the later value wins, while LinkedHashMap keeps the key at the
            // position where it first appeared.
            object.put(key, value);

            stream.skipWhitespace();

            c = stream.peekChar();

            if(c == '}') {
                // Object is closed
                stream.skipChar();
                break;
            }
            
            else {

                // Object has more members

                stream.expectCharAndSkip(',');
                
            }

            // After a comma the loop expects another key, so a trailing comma as in {"a":1,} fails
            // on the missing quote.
            stream.skipWhitespace();
            
        }

        return object;
        
    }

    private static DRCArray readJSONArray(CharStream stream) throws DRCArgException {

        DRCArray array = new DRCArray();

        stream.expectCharAndSkip('[');

        stream.skipWhitespace();

        char c = stream.peekChar();

        if(c == ']') {
            // Array is empty
            stream.skipChar();
            return array;
        }

        for(;;) {

            // After a comma another value is required, so [1,] fails with "Invalid JSON value".
            Object value = DRCArg.readJSONValue(stream);

            array.add(value);

            stream.skipWhitespace();

            c = stream.peekChar();

            if(c == ']') {
                // Array is closed
                stream.skipChar();
                break;
            }
            
            else {

                stream.expectCharAndSkip(',');

            }

            stream.skipWhitespace();
            
        }

        return array;
        
    }

    /**
     * Only the value types the reader produces are accepted; anything else throws
     * IllegalArgumentException. Strings are written without escaping, so they must already be
     * JSON-escaped text. Nested objects and arrays are always written on one line.
     */
    private static void writeJSONValue(StringBuilder builder, Object value) {
        
        if(value == null) {
            builder.append("null");
        }

        else if(value instanceof DRCNumber) {
            builder.append(((DRCNumber) value).toString());
        }
        
        else if(value instanceof String) {
            builder.append('"').append((String) value).append('"');
        }
        
        else if(value instanceof DRCObject) {
            DRCArg.writeJSONObject(builder, null, (DRCObject) value);
        }
        
        else if(value instanceof DRCArray) {
            DRCArg.writeJSONArray(builder, null, (DRCArray) value);
        }
        
        else if(value instanceof Boolean) {
            builder.append(((Boolean) value) ? "true" : "false");
        }
        
        else {
            throw new IllegalArgumentException("Invalid object type: " + value.getClass());
        }

    }
    
    /**
     * With a null indent, {"a":1,"b":2} becomes { "a": 1, "b": 2 }. With indent "", each member
     * gets its own line indented by two spaces, and the output ends with a newline after the
     * closing brace.
     */
    static void writeJSONObject(StringBuilder builder, String indent, DRCObject object) {

        if(indent == null) {
            builder.append("{ ");
        }

        else {
            builder.append(indent).append("{\n");
        }

        Iterator<Map.Entry<String, Object>> iter = object.entrySet().iterator();

        while(iter.hasNext()) {

            Map.Entry<String, Object> member = iter.next();

            if(indent != null) {
                builder.append(indent).append("  ");
            }

            builder.append("\"").append(member.getKey()).append('"').append(": ");

            DRCArg.writeJSONValue(builder, member.getValue());

            if(iter.hasNext()) {
                builder.append(',');
            }

            if(indent == null) {
                builder.append(" ");
            }

            else {
                builder.append("\n");
            }
            
        }

        if(indent == null) {
            builder.append("}");
        }

        else {
            builder.append(indent).append("}\n");
        }
        
    }

    /**
     * Mirrors writeJSONObject. With indent "", [1,[2]] becomes "[", then "  1," and "  [ 2 ]" on
     * their own lines, then "]" and a trailing newline.
     */
    static void writeJSONArray(StringBuilder builder, String indent, DRCArray array) {

        if(indent == null) {
            builder.append("[ ");
        }

        else {
            builder.append(indent).append("[\n");
        }

        Iterator iter = array.iterator();

        while(iter.hasNext()) {

            Object element = iter.next();

            if(indent != null) {
                builder.append(indent).append("  ");
            }

            DRCArg.writeJSONValue(builder, element);

            if(iter.hasNext()) {
                builder.append(',');
            }

            if(indent == null) {
                builder.append(" ");
            }

            else {
                builder.append("\n");
            }
            
        }

        if(indent == null) {
            builder.append("]");
        }

        else {
            builder.append(indent).append("]\n");
        }
        
    }

    /**
     * Null or blank input gives null. Otherwise the outer characters only choose the reader, and
     * leftover text is caught afterwards: "[1] [2]" reads [1] and then fails on excess characters.
     */
    public static Object parseJSON(String string) throws DRCArgException {

        // This returns a single object of type DRCObject
        // or DRCArray.

        if(string == null) {
            return null;
        }

        string = string.strip();

        if(string.length() == 0) {
            return null;
        }

        Object json = null;

        CharStream stream = new CharStream(string);

        if(string.startsWith("{") && string.endsWith("}")) {

            json = DRCArg.readJSONObject(stream);

        }

        else if(string.startsWith("[") && string.endsWith("]")) {

            json = DRCArg.readJSONArray(stream);

        }

        else {
            throw new DRCArgException(stream, "No valid top-level JSON");
        }

        if(stream.hasChars()) {
            throw new DRCArgException(stream, "Excess argument characters");
        }

        return json;
        
    }

    /**
     * A single object becomes a batch of one job, and an array becomes one job per element, so
     * "[]" gives an empty batch. Each DRCJob constructor rejects a jsonrpc other than "2.0", a
     * method that is not a string, and params given by position.
     */
    public static DRCBatch parse(String string) throws DRCArgException {

        if(string == null) {
            return null;
        }

        string = string.strip();

        if(string.length() == 0) {
            return null;
        }

        DRCBatch batch = null;

        CharStream stream = new CharStream(string);

        if(string.startsWith("{") && string.endsWith("}")) {

            DRCObject object = DRCArg.readJSONObject(stream);

            if(object == null) {
                return null;
            }

            if(stream.hasChars()) {
                throw new DRCArgException(stream, "Excess argument characters");
            }

            batch = new DRCBatch();

            batch.add(new DRCJob(object));

        }

        else if(string.startsWith("[") && string.endsWith("]")) {

            DRCArray array = DRCArg.readJSONArray(stream);

            if(array == null) {
                return null;
            }

            if(stream.hasChars()) {
                throw new DRCArgException(stream, "Excess argument characters");
            }

            batch = new DRCBatch();

            for(Object element : array) {

                // Every batch element must be an object, so [1] fails with "Invalid batch array
                // structure".
                if(!(element instanceof DRCObject)) {
                    throw new DRCArgException("Invalid batch array structure");
                }

                batch.add(new DRCJob((DRCObject) element));
                
            }
            
        }
        
        else {
            throw new DRCArgException(stream, "Not a valid RPC argument");
        }

        return batch;
        
    }
    
}
