/*
 * Owns one native manager handle created through JNI and destroys it at most once, by whichever
 * path comes first: close(), the Cleaner after the object becomes unreachable, or a JVM shutdown
 * hook that cleans every cleanable still queued. The handle lives in a separate CleanupAction, so
 * all three paths share one copy that is zeroed after use. A static block loads the native library
 * and runs classInit, and the remaining native methods act on the manager.
 */
package jalmera.dxc;

import jalmera.tools.JNILoader;

import java.io.IOException;
import java.lang.ref.Cleaner;
import java.util.WeakHashMap;

public class DXCManager implements AutoCloseable
{
    //======================================== Data Members

    private long mgr = 0;
    /**
     * A static nested action that holds only the handle; a reference back to this object would
     * keep the object reachable, and the Cleaner would never run the action.
     */
    private final CleanupAction cleanupAction = new CleanupAction();
    private final Cleaner.Cleanable cleanable;

    //======================================== Inner Classes

    static class CleanupAction implements Runnable
    {
        long mgr = 0;

        /**
         * Zeroing after destroy means a second run does nothing.
         */
        @Override public void run()
        {
            if( mgr != 0 )
            {
                destroyManager( mgr );
            }
            mgr = 0;
        }
    }

    //======================================== Constructors

    public DXCManager( int pmod )
    {
        // Registered before the native object exists, so the shutdown hook covers it. The action's
        // handle is still 0 at this point, so cleaning now would do nothing.
        cleanable = cleaner.register( this, cleanupAction );
        synchronized( DXCManager.class )
        {
            // The WeakHashMap serves as a weak set of live cleanables, and every access to it
            // takes the class lock that the shutdown hook also takes.
            shutdownQueue.put( cleanable, null );
        }

        mgr = createManager( pmod );
        // On failure the cleanable stays registered with the Cleaner but holds handle 0, so it
        // never calls destroyManager.
        if( mgr == 0 )
        {
            synchronized( DXCManager.class )
            {
                shutdownQueue.remove( cleanable );
            }
            throw new RuntimeException( "Failed to create native object" );
        }

        cleanupAction.mgr = mgr;
    }

    //======================================== Auto Close

    @Override public void close()
    {
        if( cleanable != null )
        {
            // clean() runs the action at most once, so repeated close calls and any later Cleaner
            // pass do nothing.
            cleanable.clean();
            synchronized( DXCManager.class )
            {
                shutdownQueue.remove( cleanable );
            }
        }
        
        mgr = 0;
    }

    //======================================== Native Interface

    public native void reset();
    public native boolean runDispatch( DXCListener listener, Object param );
    public native long buildFromXML( String xmlSetup ) throws DXCException;
    public native String remotePost( int request, String xmlDoc ) throws DXCException;
    public native void play( String docId ) throws DXCException;
    public native void pause( String docId ) throws DXCException;
    public native void preload( String docId ) throws DXCException;
    public native void seek( int pmsec, String docId ) throws DXCException;
    public native void idle( String docId );

    private static native int classInit();
    private static native long createManager( int pmod );
    private static native void destroyManager( long mgr );

    //======================================== Shutdown Hook

    private static final Cleaner cleaner = Cleaner.create();
    private static final WeakHashMap<Cleaner.Cleanable,Object> shutdownQueue = new WeakHashMap<Cleaner.Cleanable,Object>();
    static
    {
        Runtime.getRuntime().addShutdownHook(
            new Thread()
            {
                @Override public void run()
                {
                    synchronized( DXCManager.class )
                    {
                        for( var it = shutdownQueue.keySet().iterator(); it.hasNext(); )
                        {
                            Cleaner.Cleanable c = it.next();
                            if( c != null )
                            {
                                // Because this loop holds the class lock, a concurrent close
                                // blocks until the loop ends. Removing entries through the
                                // iterator avoids a ConcurrentModificationException.
                                c.clean();
                                it.remove();
                            }
                        }
                    }
                }
            }
        );
    }

    //======================================== Class Setup

    static
    {
        try
        {
            JNILoader.loadLibrary( "DexConnect" );
            // An IOException from loading and a negative classInit result are only printed, and
            // class initialization still completes.
            if( classInit() < 0 )
            {
                throw new IOException( "DXCManager class initialization failed" );
            }
        }
        catch( IOException ioex )
        {
            ioex.printStackTrace();
        }
    }

    //======================================== Public Constants

    public static final int DXC_LOG_OUTPUT_MASK = 0x0F << 24;
    public static final int DXC_LOG_OUTPUT_DISABLED = 0x00 << 24;
    public static final int DXC_LOG_OUTPUT_CONSOLE = 0x01 << 24;
    public static final int DXC_LOG_OUTPUT_PICKUP = 0x02 << 24;

    public static final int DXC_LOG_CONSOLE_MASK = 0x0F << 16;
    public static final int DXC_LOG_CONSOLE_PLAIN = 0x00 << 16;
    public static final int DXC_LOG_CONSOLE_ANSI = 0x01 << 16;

    public static final int DXC_LOG_LEVEL_MASK = 0xFF;
    public static final int DXC_LOG_LEVEL_QUIET = 0;
    public static final int DXC_LOG_LEVEL_FATAL = 0x12;
    public static final int DXC_LOG_LEVEL_ERROR = 0x14;
    public static final int DXC_LOG_LEVEL_WARNING = 0x16;
    public static final int DXC_LOG_LEVEL_INFO = 0x18;
    public static final int DXC_LOG_LEVEL_DEBUG = 0x1A;
    public static final int DXC_LOG_LEVEL_ALL = 0xFF;
}
