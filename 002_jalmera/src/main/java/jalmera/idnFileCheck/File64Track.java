/*
 * Reads one track record at trackFP in field order: service ID, type and flags bytes, a reserved
 * byte, a 20-byte name, three file pointers and reserved space. It then checks the position
 * against trackFP + 64. A failed read or check throws TestException with this track's scope, and
 * verbose mode prints the fields.
 */
package jalmera.idnFileCheck;

public class File64Track
{
    long trackFP;
    int serviceID;
    int serviceType;
    int flags;
    String trackName;
    long propertiesFP;
    long editorFP;
    long indexFP;

    /**
     * Constructor.
     */
    public File64Track( TestEnvironment tenv, TestScope tscope, long trackFP, int idx ) throws TestException
    {
        this.trackFP = trackFP;
        
        // The nested scope names the track by index and hex offset, so errors point at this
        // record.
        TestScope vscope = new TestScope( tscope, "Track[%d] FP(0x%s)", idx,
                TestTools.toFPHexString( trackFP ) );

        vscope.setAction( "service ID" );
        tenv.seek( vscope, trackFP );
        this.serviceID = tenv.readUnsignedByte( vscope ) & 0xFF;

        vscope.setAction( "service type" );
        this.serviceType = tenv.readUnsignedByte( vscope ) & 0xFF;

        vscope.setAction( "flags" );
        this.flags = tenv.readUnsignedByte( vscope ) & 0xFF;

        vscope.setAction( null );
        tenv.checkReserved( vscope, trackFP, 1 );

        vscope.setAction( "track name" );
        this.trackName = tenv.readStringField( vscope, 20 );

        vscope.setAction( "properties FP" );
        this.propertiesFP = tenv.readFP( vscope );

        vscope.setAction( "editor FP" );
        this.editorFP = tenv.readFP( vscope );

        vscope.setAction( "index FP" );
        this.indexFP = tenv.readFP( vscope );

        vscope.setAction( null );
        tenv.checkReserved( vscope, trackFP, 8 );

        tenv.checkReserved( vscope, trackFP, 8 );
        
        vscope.setAction( null );
        tenv.checkOffset( vscope, trackFP, 64 );

        if( tenv.verboseMode )
        {
            // A service ID of 0 is printed with a "void" suffix.
            String voidSuffix = (this.serviceID == 0) ? ", void" : "";
            System.out.printf( "  ServiceID %3d, type=0x%02X, flags=0x%02X, name='%s'%s\n",
                    this.serviceID, this.serviceType, this.flags, trackName, voidSuffix );
        }
    }
}
