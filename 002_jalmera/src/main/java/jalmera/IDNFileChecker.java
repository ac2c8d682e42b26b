/*
 * Command-line entry point that checks one IDN file: it reads option flags and a single existing
 * path, opens the file read-only and runs the header and integrity checks, printing a pass line or
 * the message of the first failed check. The -l and -s flags are stored on the TestEnvironment
 * before any FileCheck is built. The FileCheck constructor must run before checkIntegrity, because
 * the constructor reads the first 80 bytes. Any argument problem prints the usage text instead of
 * checking.
 */
package jalmera;

import jalmera.idnFileCheck.FileCheck;
import jalmera.idnFileCheck.TestEnvironment;
import jalmera.idnFileCheck.TestException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class IDNFileChecker
{
    public static void main( String[] args )
    {
        boolean usageErrorFlag = false;
        boolean locatorCheck = false, streamCheck = false, verboseMode = false;
        File filePath = null;

        System.out.println( "IDN-File format checker v0.2" );
        System.out.println();

        try
        {
            // Options and the path may come in any order, and the first bad argument ends parsing.
            for( int i = 0; i < args.length; i++ )
            {
                // Options match exactly, so a combined flag such as "-lv" falls into the dash
                // branch below and is a usage error.
                if( args[i].equals( "-l" ) )
                    locatorCheck = true;
                else if( args[i].equals( "-s" ) )
                    streamCheck = true;
                else if( args[i].equals( "-v" ) )
                    verboseMode = true;
                else if( args[i].length() == 0 || args[i].charAt( 0 ) == '-' )
                {
                    usageErrorFlag = true;
                    break;
                }
                else if( filePath != null || args[i].length() == 0 )
                {
                    // A second path is rejected, so exactly one file is checked.
                    usageErrorFlag = true;
                    break;
                }
                else
                {
                    filePath = new File( args[i] );
                    if( !filePath.exists() )
                    {
                        // A path that does not exist is reported only through the usage text.
                        usageErrorFlag = true;
                        break;
                    }
                }
            }
        }
        catch( Exception ex )
        {
            System.out.println( ex.getMessage() );
            usageErrorFlag = true;
        }

        // Also reached with no arguments at all, since filePath then stays null.
        if( usageErrorFlag || filePath == null )
        {
            System.out.println( "USAGE: java IDNFileChecker { Options } filename" );
            System.out.println( "Options:" );
            System.out.println( "  -l   locator check, verify all locator entries" );
            System.out.println( "  -s   stream check, verify messages (may take longer)" );
            System.out.println( "  -v   verbose mode, print processing details" );
            System.out.println();
        }
        else
        {
            RandomAccessFile idnFile = null;
            try
            {
                // The file is only read, so a read-only file can be checked too.
                idnFile = new RandomAccessFile( filePath, "r" );
                TestEnvironment tenv = new TestEnvironment( idnFile, verboseMode );

                tenv.setLocatorCheck( locatorCheck );
                tenv.setStreamCheck( streamCheck );
                FileCheck fileCheck = new FileCheck( tenv );
                fileCheck.checkIntegrity( tenv );

                if( verboseMode ) System.out.printf( "\n" );
                System.out.println( "IDN-File integrity check passed" );
                System.out.println();
            }
            catch( TestException lex )
            {
                // A failed check prints just its message, and main then returns normally.
                System.out.printf( "\n" );
                System.out.println( lex.getMessage() );
                System.out.printf( "\n" );
            }
            catch( IOException iex )
            {
                System.out.printf( "\n" );
                iex.printStackTrace();
                System.out.printf( "\n" );
            }
            finally
            {
                // Runs whether the check passed or threw, and errors from close are ignored.
                try { if( idnFile != null ) idnFile.close(); }
                catch( Exception ex ) { }
            }
        }
    }
}
