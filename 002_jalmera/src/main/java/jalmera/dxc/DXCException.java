package jalmera.dxc;

/**
 * Checked exception that the native DexConnect library throws, with optional trace details from
 * the native side.
 */
@SuppressWarnings("serial")
public class DXCException extends Exception
{
    private String traceDetails;

    public DXCException( String message )
    {
        this( message, null );
    }

    public DXCException( String message, String traceDetails )
    {
        super( message );
        this.traceDetails = traceDetails;
    }

    public String getDXCMessage()
    {
        return getMessage();
    }

    /**
     * The native details, or "" when there are none.
     */
    public String getTraceDetails()
    {
        return (traceDetails != null ? traceDetails : "");
    }
}
