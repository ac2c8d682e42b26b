/*
 * Command-line launcher that groups the arguments after -list and -edit into a queue of
 * operations, then opens one window per operation. An edit operation opens a root pane for its
 * file, and a list operation creates a playlist pane and adds its files to it. Either kind may
 * carry a sink setup file, given with a "sinks:" prefix, which is loaded into the pane before its
 * frame is shown. A rejected argument prints the usage text and opens nothing; otherwise an empty
 * pane is shown if no frame was opened, so at least one window appears.
 */
package jalmera;

import jalmera.parsec.WEmptyRootPane;
import jalmera.parsec.WParsecFrame;
import jalmera.parsec.WParsecRootPane;
import jalmera.parsec.pplx.WPPLXRootPane;

import java.io.File;
import java.util.ArrayList;

public class Parsec
{
    //======================================== Public Constants

    public static final String VERSION = "0.1.0";

    //======================================== Internal Helpers

    private static class FileOp
    {
        /**
         * Sink setup file taken from a "sinks:" argument, or null when none was given.
         */
        public File sinks;
    }

    private static class ListOp extends FileOp
    {
        public ArrayList<File> files = new ArrayList<File>();

        public void add( File f )
        {
            files.add(f);
        }
    }

    private static class EditOp extends FileOp
    {
        public File filePath;
    }

    //======================================== Public Methods

    public static void main(String[] args)
    {
        ArrayList<FileOp> oplist = new ArrayList<FileOp>();
        boolean granted = true;

        // Stops at the first rejected argument; any argument outside a -list or -edit group,
        // including a bare filename, is rejected.
        for( int i = 0; i < args.length && granted; i++ )
        {
            if( args[i].equalsIgnoreCase( "-list" ) )
            {
                // Create playlist operation
                ListOp op = new ListOp();
                // Consumes the following arguments up to the next dash-prefixed one. For "-list a
                // sinks:s.xml b -edit c" this yields files [a, b] with sinks s.xml and leaves i on
                // b, so the outer i++ lands on -edit.
                while(  granted && i+1 < args.length &&
                        !args[i+1].startsWith( "-" ) )
                {
                    i++;
                    // A second sinks argument in one list, an empty argument, or a name ending in
                    // .pplx (in any case) makes the command line invalid.
                    if( args[i].startsWith( "sinks:" ) )
                    {
                        if( op.sinks != null )
                            granted = false;
                        else
                            op.sinks = new File( args[i].substring( "sinks:".length() ) );
                    }
                    else if( args[i].isEmpty() || args[i].toLowerCase().endsWith( ".pplx" ) )
                        granted = false;
                    else
                        op.add( new File( args[i] ) );
                }
                // A list without files is still queued and is skipped when windows are opened.
                if( granted )
                {
                    oplist.add( op );
                }
            }
            else if( args[i].equalsIgnoreCase( "-edit" ) )
            {
                // Create edit operation
                for(;;)
                {
                    // Each pass builds one edit operation from an optional sinks argument and the
                    // filename after it, so the sink setup applies to that file only: "-edit
                    // sinks:s.xml a b" gives a with s.xml and b without. A sinks argument with no
                    // filename after it is consumed and dropped.
                    EditOp op = new EditOp();
                    if( i+1 >= args.length || args[i+1].startsWith( "-" ) )
                        break;
                    if( args[i+1].startsWith( "sinks:" ) )
                        op.sinks = new File( args[++i].substring( "sinks:".length() ) );

                    if( i+1 >= args.length || args[i+1].startsWith( "-" ) )
                        break;
                    if( args[i+1].isEmpty() )
                    {
                        granted = false;
                        break;
                    }
                    op.filePath = new File( args[++i] );
                    oplist.add( op );
                }
            }
            else
                granted = false;
        }

        if( !granted )
        {
            System.out.println( "\n"
                    + "USAGE: Parsec { options | filenames }\n"
                    + "\n"
                    + "options:\n"
                    + "  -list filename... "
                    + "Names of files that shall be added to a new playlist\n"
                    + "  -edit filename... "
                    + "Names of files that shall be edited\n"
                    + "\n"
                    + "If filename is preceded by 'sinks:' (without quotes), the "
                    + "passed XML is used as sink setup.\n" );
        }
        else
        {
            // Set before any frame exists, so that windows are placed by the platform.
            System.setProperty( "java.awt.Window.locationByPlatform", "true" );
            WParsecRootPane pane;
            // Set once at least one frame has been opened
            boolean success = false;
            for( FileOp op : oplist )
            {
                if( op instanceof EditOp )
                {
                    EditOp eop = (EditOp)op;
                    pane = WParsecRootPane.createRootPane( null, eop.filePath );
                    // A pane that cannot be created, or a sink setup that fails to load, ends the
                    // loop; frames already opened stay open and later operations are not
                    // processed.
                    if( pane != null && (op.sinks == null || pane.loadSinkSetup( op.sinks )) )
                    {
                        WParsecFrame.createFrame( pane );
                        success = true;
                    }
                    else
                    {
                        break;
                    }
                }
                else if( op instanceof ListOp )
                {
                    ListOp rop = (ListOp)op;
                    if( rop.files.size() == 0 )
                        continue;
                    // The playlist pane is created by type name with no file and must be a
                    // WPPLXRootPane to accept the files. The files are added before the sink setup
                    // is loaded.
                    pane = WParsecRootPane.createRootPane( "pplx", null );
                    if( pane != null && pane instanceof WPPLXRootPane )
                    {
                        WPPLXRootPane plistRoot = (WPPLXRootPane)pane;
                        for( File f : rop.files )
                            plistRoot.addFile( f );
                        if( op.sinks != null && !pane.loadSinkSetup( op.sinks ) )
                        {
                            break;
                        }
                        WParsecFrame.createFrame( pane );
                        success = true;
                    }
                    else
                    {
                        break;
                    }
                }
            }

            if( !success )
            {
                WParsecFrame.createFrame( new WEmptyRootPane() );
            }
        }
    }
}
