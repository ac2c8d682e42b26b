/*
 * Parses a configuration value into a DefaultPortSocketAddress, using the port given to the
 * constructor when reading text, then passes the address to the parent parse.
 */
package jalmera.parsec.config;

public class SVSockAddr extends SVMeta
{
	
	public SVSockAddr(int xDefaultPort)	{
		super();
		defaultPort = xDefaultPort;
	}
	
	@Override
	public Object parse(Object xValue) {
		if(xValue == null) return xValue;
		DefaultPortSocketAddress mySockAddr;
		if(xValue instanceof DefaultPortSocketAddress) mySockAddr = (DefaultPortSocketAddress)xValue;
		else {
			mySockAddr = DefaultPortSocketAddress.parse(xValue.toString(), defaultPort);
			// Text that cannot be parsed is wrapped instead of thrown, so the caller keeps the raw
			// input.
			if(mySockAddr == null) return new InvalidValueWrapper(xValue);
		}
		return super.parse(mySockAddr);
	}
	
	private int defaultPort;
	
}
