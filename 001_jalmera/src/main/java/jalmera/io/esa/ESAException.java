package jalmera.io.esa;

/**
 * An ESA protocol error. Code -1 marks an error found on this side of the link.
 */
public class ESAException extends Exception
{
	private int code;

	public ESAException(int code, String message)
	{
		super(message);
		this.code = code;
	}
}
