package jalmera.parsec.routes;

import jalmera.parsec.ParsecException;

@SuppressWarnings("serial")
public class RPCArgException extends ParsecException
{
    /**
     * Prefixes the message with the stream position, e.g. "[2,5]: Expected character ':'".
     */
    RPCArgException(RPCArg.CharStream stream, String message)
    {
        super(new StringBuilder("[").append(stream.lineCount).append(",").append(stream.charCount).append("]: ").append(message).toString());
    }

    public RPCArgException()
    {
        super();
    }

    public RPCArgException(String message)
    {
        super(message);
    }
}
