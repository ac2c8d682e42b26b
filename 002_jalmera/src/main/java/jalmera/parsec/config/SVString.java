/*
 * Turns any non-null configuration value into a String through toString before the parent parse;
 * null passes through unchanged.
 */
package jalmera.parsec.config;

public class SVString extends SVMeta
{
	
	public SVString(String xName)	{
		super(xName);
	}
	
	@Override
	public Object parse(Object xValue) {
		if(xValue == null) return xValue;
		String myValue;
		if(xValue instanceof String) myValue = (String)xValue;
		else myValue = xValue.toString();
		return super.parse(myValue);
	}
	
}
