package jalmera.parsec;

/**
 * Reads and writes "name:value" sequences; subclasses override processParam to receive each parsed
 * pair.
 */
public class SetupArgIO
{
	/*
	 * Parameter sequence format:
	 * 
	 *   PARAM (';' PARAM)* [';']
	 * 
	 * PARAM :
	 *   WS* LETTER LETTER_OR_DIGIT+ WS* ':' WS* VALUE WS*
	 * ;
	 * 
	 * VALUE :
	 *   QUOTE any character but QUOTE* QUOTE   // QUOTE is ' or "
	 * | any character but ';'*
	 * ;
	 */
	
	/**
	 * <p>
	 * Propagates all successfully processed name-value pairs.
	 * </p>
	 * 
	 * @param paramName
	 *            name of the full, successfully parsed name
	 * @param value
	 *            value string for name-value pair
	 */
	public void processParam (String paramName, String value)
	{ return; /* nothing */ }
	
	/**
	 * <p>
	 * Processes a formatted sequence of PARAM elements.
	 * </p>
	 * 
	 * @param text
	 * @param intf
	 */
	public static void readArg (String text, SetupArgIO intf)
	{
		int pos, length;
		
		// silently accept a null argument
		if (text == null)
			return;
		
		// Error offsets refer to this stripped text, not the caller's string.
		text   = text.strip ();
		pos    = 0;
		length = text.length ();
		
		while (true)
		{
			// slurp leading white space
			while (pos < length && Character.isWhitespace (text.charAt (pos)))
				++pos;
			
			// eof? => exit loop
			if (pos >= length)
				break;
			
			// param must at least a single alphabetic character name
			
			// the offset of the name
			int namePos = pos;
			
			// letter?
			if (! Character.isLetter (text.charAt (pos)))
				throw new IllegalArgumentException (
					"Invalid name character '" + text.charAt (pos) + "' at offset " + pos);
			
			++pos;
			
			if (pos >= length)
				throw new IllegalArgumentException ("Premature end of parameter");
			
			// <alpha> <alpha_num>*
			while (pos < length && Character.isLetterOrDigit (text.charAt (pos)))
				++pos;
			
			// end of name
			int nameEnd = pos;
			
			// premature eol?
			if (pos >= length)
				throw new IllegalArgumentException ("Premature end of parameter");
			
			// slurp more white space?
			while (pos < length && Character.isWhitespace (text.charAt (pos)))
				++pos;
			
			// premature eol?
			if (pos >= length)
				throw new IllegalArgumentException ("Premature end of parameter");
			
			// now the magic ':' has to come around
			if (text.charAt (pos) != ':')
				throw new IllegalArgumentException ("Expected assignment operator at offset " + pos);
			
			// skip the assignment operator
			++pos;
			
			// truncate and record the name
			if (pos >= length)
				throw new IllegalArgumentException ("Premature end of parameter");
			
			// contains only valid letters, so no need to filter it
			var paramName = text.substring (namePos, nameEnd);
			
			// slurp more white space?
			while (pos < length && Character.isWhitespace (text.charAt (pos)))
				++pos;
			
			// premature eol?
			if (pos >= length)
				throw new IllegalArgumentException ("Premature end of parameter");
			
			
			// now process the actual value
			
			// using '-1' as sentinel indices here
			int valueStart = -1, valueEnd = -1;
			
			// A quoted value may hold ';' and has no escape. Without a closing quote valueEnd
			// stays -1 and an exception follows. Pairs already parsed have been delivered by then.
			if (text.charAt (pos) == '\''  ||
				text.charAt (pos) == '\"')
			{
				char quote = text.charAt (pos++);
				valueStart = pos;
				
				while (pos < length)
				{
					if (text.charAt (pos) == quote)
					{
						valueEnd = pos;
						++pos;
						break;
					}
					++pos;
				}
			}
			else
			{
				// An unquoted value runs to the next ';' or the end. Whitespace before the ';'
				// stays in it, and "a:;" gives an empty value.
				valueStart = pos;
				
				while (pos < length && text.charAt (pos) != ';')
					++pos;
				
				valueEnd = pos;
			}
			
			// was end of value illegal?
			if (valueEnd < 0)
				throw new IllegalArgumentException ("Invalid value format for parameter " + paramName);
			
			// eat trailing whitespace
			while (pos < length && Character.isWhitespace (text.charAt (pos)))
				++pos;
			
			// eat a potential param separator
			if (pos < length && text.charAt (pos) == ';')
				++pos;
			
			// extract adjusted value string and propagate
			var paramValue = text.substring (valueStart, valueEnd);
			intf.processParam (paramName, paramValue);
		}
	}
	
	/**
	 * <p>
	 * Writes a parsec compliant name-value pair to a text buffer. The method will produce
	 * no output if either, the param name or the object referenced is {@code null}.
	 * </p>
	 * 
	 * @param buffer
	 *            target buffer to write into
	 * @param paramName
	 *            the name to be written
	 * @param value
	 *            the object to process
	 */
	public static void writeParam (StringBuilder buffer, String paramName, Object value)
	{
		if (paramName == null || value == null)
			return;
		
		// Always emits the quoted form, e.g. name "n" and 5 give n:"5";.
		buffer.append (paramName).append (":\"")
			.append (value).append ("\";");
	}
}
