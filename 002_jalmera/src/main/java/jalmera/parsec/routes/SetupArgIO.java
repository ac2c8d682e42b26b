/*
 * Parses and writes setup parameter strings made of name:value pairs separated by semicolons.
 * readArg scans the text once with an index and hands each pair, in order, to processParam of the
 * given SetupArgIO. The base processParam does nothing, so callers pass a subclass that overrides
 * it. writeParam produces the form readArg accepts, with the value in double quotes.
 */
package jalmera.parsec.routes;

import jalmera.parsec.ParsecException;

public class SetupArgIO
{
	/**
	 * Hook called once per parsed pair; the base version drops the pair.
	 */
	public void processParam(String paramName, String paramValue)
	{ }


	/**
	 * Example: rate: 48 ; mode:"a b" gives ("rate", "48 ") and ("mode", "a b"), because an
	 * unquoted value stops at ';' and keeps the spaces before it. A syntax error throws
	 * ParsecException, but the pairs before it have already gone to processParam.
	 */
	public static void readArg(String arg, SetupArgIO paramOutput) throws ParsecException
	{
		arg = arg.strip();
		int length = arg.length();
		int ptr = 0;

		int startPtr;
		int endPtr;
		String paramName, paramValue;

		while (true){
			while ((ptr < length) && Character.isWhitespace(arg.charAt(ptr))){
				ptr++;
			}
			if (ptr >= length){
				break;
			}

			startPtr = ptr;

			// A name must start with a letter and continue with letters or digits.
			if (!Character.isLetter(arg.charAt(ptr))){
				throw new ParsecException("Invalid name character '" + arg.charAt(ptr) + "' at offset " + ptr);
			}
			ptr++;
			// A name that reaches the end of the text is an error, because a ':' and a value must
			// follow it.
			if (ptr >= length){
				throw new ParsecException("Premature end of parameter");
			}

			while ((ptr < length) && Character.isLetterOrDigit(arg.charAt(ptr))){
				ptr++;
			}
			if (ptr >= length){
				throw new ParsecException("Premature end of parameter");
			}

			endPtr = ptr;
			while ((ptr < length) && Character.isWhitespace(arg.charAt(ptr))){
				ptr++;
			}
			if (ptr >= length){
				throw new ParsecException("Premature end of parameter");
			}

			if (arg.charAt(ptr) != ':'){
				throw new ParsecException("Expected assignment operator at offset " + ptr);
			}
			ptr++;
			// A ':' as the last character is an error, so a value is always present or explicitly
			// empty, as in a:; or a:''.
			if (ptr >= length){
				throw new ParsecException("Premature end of parameter");
			}

			paramName = arg.substring(startPtr, endPtr);

			while ((ptr < length) && Character.isWhitespace(arg.charAt(ptr))){
				ptr++;
			}
			if (ptr >= length){
				throw new ParsecException("Premature end of parameter");
			}

			startPtr = -1;

			endPtr = -1;
			// A quoted value runs to the next matching quote with no escapes, so it cannot contain
			// its own quote character, though the other quote kind is allowed.
			if ((arg.charAt(ptr) == '\'') || (arg.charAt(ptr) == '\"')){
				char quoteChar = arg.charAt(ptr);
				ptr++;
				startPtr = ptr;

				for (ptr = ptr; ptr < length; ptr++){
					if (arg.charAt(ptr) == quoteChar){
						endPtr = ptr;
						ptr++;
						break;
					}
				}
			} else {
				startPtr = ptr;
				for (ptr = ptr; ptr < length; ptr++){
					if (arg.charAt(ptr) == ';'){
						break;
					}
				}
				endPtr = ptr;
			}

			// endPtr stays -1 only when a quote is never closed.
			if (endPtr < 0){
				throw new ParsecException("Invalid value format for parameter " + paramName);
			}

			while ((ptr < length) && Character.isWhitespace(arg.charAt(ptr))){
				ptr++;
			}
			// The separating ';' is optional after a quoted value and after the last pair.
			if ((ptr < length) && (arg.charAt(ptr) == ';')){
				ptr++;
			}

			paramValue = arg.substring(startPtr, endPtr);
			paramOutput.processParam(paramName, paramValue);
		}
	}

	/**
	 * Writes name:"value"; using the value's string form, e.g. mode and fast give mode:"fast";. A
	 * null value is written as the text null.
	 */
	public static void writeParam(StringBuilder builder, String paramName, Object paramValue)
	{
		builder.append(paramName);
		builder.append(":\"");
		builder.append(paramValue);
		builder.append("\";");
	}
}
