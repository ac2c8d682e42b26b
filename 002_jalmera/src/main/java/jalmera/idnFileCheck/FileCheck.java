/*
 * Validates an IDN file header in two steps that share the TestEnvironment. The constructor checks
 * the 80-byte base header (length, signature, title, delimiter, format/version, reserved bytes and
 * creation date) and keeps its values. checkIntegrity must follow: it copies format and version
 * into the environment, reads the header extension up to offset 128 and walks the linked anchor
 * list, checking each anchor's movie. The first failed check throws TestException.
 */
package jalmera.idnFileCheck;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Class to check general IDN-file integrity.
 */
public class FileCheck
{
    //======================================== Data Members

    long fileLength;
    String title;
    int fmtCode, verCode;
    long creationDateUTC;
    String creationDate;

    //======================================== Constructor

    public FileCheck( TestEnvironment tenv ) throws TestException
    {
        TestScope tscope = new TestScope( "Header" );
        tscope.setAction( "file length" );
        // 80 bytes is the base header: 4 signature + 60 title + 2 delimiter + 2 format/version + 4
        // reserved + 8 date, the end offset that checkOffset confirms below.
        this.fileLength = tenv.getFileLength( tscope );
        if( this.fileLength < 80 )
            throw new TestException( tscope, "Invalid file length: %d", this.fileLength );

        tscope.setAction( "signature" );
        tenv.seek( tscope, 0 );
        int sig0 = tenv.readUnsignedByte( tscope );
        int sig1 = tenv.readUnsignedByte( tscope );
        int sig2 = tenv.readUnsignedByte( tscope );
        int sig3 = tenv.readUnsignedByte( tscope );
        if( sig0 != 'I' || sig1 != 'D' || sig2 != 'N' || sig3 != ':' )
            throw new TestException( tscope, "Invalid signature: 0x%02X 0x%02X 0x%02X 0x%02X", sig0, sig1, sig2, sig3 );

        tscope.setAction( "title" );
        this.title = tenv.readStringField( tscope, 60 );
        if( tenv.verboseMode ) System.out.printf( "Title: %s\n", this.title );

        tscope.setAction( "delimiter" );
        int del0 = tenv.readUnsignedByte( tscope );
        int del1 = tenv.readUnsignedByte( tscope );
        if( del0 != 0x1A || del1 != 0x1A )
            throw new TestException( tscope, "Invalid delimiter: 0x%02X 0x%02X", del0, del1 );

        tscope.setAction( "format/version" );
        this.fmtCode = tenv.readUnsignedByte( tscope );
        this.verCode = tenv.readUnsignedByte( tscope );
        // Only format 1, version 1 is accepted, and it needs at least 128 bytes because its header
        // extension ends at offset 128.
        if( this.fmtCode != 1 || this.verCode != 1 )
        {
            throw new TestException( tscope, "Unknown file structure, format=0x%02X, version=0x%02X",
                this.fmtCode, this.verCode );
        }
        else if( this.fileLength < 128 )
        {
            throw new TestException( tscope, "Invalid file length: %d, format=0x%02X, version=0x%02X",
                this.fileLength, this.fmtCode, this.verCode );
        }

        tscope.setAction( null );
        tenv.checkReserved( tscope, 0, 4 );

        tscope.setAction( "creation date" );
        // Read as milliseconds since the epoch, which is what Date expects, and formatted in UTC;
        // any value is accepted.
        this.creationDateUTC = tenv.readLong( tscope );
        SimpleDateFormat sdf = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" );
        sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        this.creationDate = sdf.format( new Date( this.creationDateUTC ) );

        if( tenv.verboseMode )
        {
            System.out.printf( "Creation(UTC): %s, format %d, version %d\n",
                    this.creationDate, this.fmtCode, this.verCode );
        }

        tscope.setAction( null );
        tenv.checkOffset( tscope, 0, 80 );
    }

    //======================================== File Checker

    /**
     * General file integrity checker.
     */
    public void checkIntegrity( TestEnvironment tenv ) throws TestException
    {
        TestScope tscope = new TestScope( "HeaderExt" );

        //========== Check Format and Version

        tenv.fmtCode = this.fmtCode;
        tenv.verCode = this.verCode;

        if( this.fmtCode != 1 || this.verCode != 1 )
        {
            tenv.fmtCode = 0;
            tenv.verCode = 0;
            throw new TestException( tscope, "Unknown file structure, format=0x%02X, version=0x%02X",
                this.fmtCode, this.verCode );
        }

        //========== Check File Header

        tenv.seek( tscope, 80 );

        // The extension starts at offset 80, and its four file pointers and two 8-byte reserved
        // blocks must end at 128.
        tscope.setAction( "properties FP" );
        long propertyListFP = tenv.readFP( tscope );

        tscope.setAction( "editor FP" );
        long editorFP = tenv.readFP( tscope );

        tscope.setAction( "first anchor FP" );
        long anchorListFP = tenv.readFP( tscope );

        tscope.setAction( "free list FP" );
        long freeListFP = tenv.readFP( tscope );

        tscope.setAction( null );
        tenv.checkReserved( tscope, 0, 8 );

        tscope.setAction( null );
        tenv.checkReserved( tscope, 0, 8 );

        tscope.setAction( null );
        tenv.checkOffset( tscope, 0, 128 );

        //========== Iterate Anchors

        Set<Long> visitedAnchors = new HashSet<Long>();
        // Follows nextAnchorFP until it is 0, and idx is a 1-based count used in messages. The
        // visited set catches loops: anchors at 128, 512 and then 128 again fail on the third
        // step.
        for( long nav = anchorListFP, idx = 1; nav != 0; idx++ )
        {
            if( !visitedAnchors.add( nav ) )
                throw new TestException( tscope, "Cyclic anchor list at FP %d", nav );
            IDNFile64Anchor anchorList = new IDNFile64Anchor( tenv, nav, (int)idx );
            // The movie is checked only when the anchor has a nonzero first movie pointer.
            if( anchorList.movieFirstFP != 0 ) anchorList.checkMovie( tenv );
            nav = anchorList.nextAnchorFP;
        }
    }
}
