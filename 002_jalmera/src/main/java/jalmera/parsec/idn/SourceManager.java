package jalmera.parsec.idn;

import jalmera.dxc.DXCException;
import jalmera.dxc.DXCManager;
import jalmera.parsec.MediaSource;
import jalmera.parsec.RenderSetup;

import java.net.URI;

/**
 * Builds a DXC manager for a media source on the first play or pause and drops it on stop.
 */
public class SourceManager {

   private MediaSource mediaSource =null;
   private RenderSetup sinkSetup =null;
   private DXCManager streamManager =null;

   // -----------------------------------------------------------------------------
   // Stream manager management
   // -----------------------------------------------------------------------------

   // Escapes text for use inside a double quoted XML attribute
   private static String  escapeXml( String s ) {
      // & is replaced first so the entities added by the later replacements are not escaped again;
      // a&"b becomes a&amp;&quot;b.
      return s.replace( "&", "&amp;" ).replace( "\"", "&quot;" ).replace( "<", "&lt;" ).replace( "'", "&apos;" );
   }

   // -----------------------------------------------------------------------------
   // Generate a setup string containing all essential runtime information needed
   // to reference this media source from a DXC setup document and put it in a
   // driver entry enclosing all feeds.
   // -----------------------------------------------------------------------------
   private void  createStreamManager()  {
      // Callers check streamManager for null first; a call while one exists is rejected.
      if( streamManager!=null ) {
         throw new RuntimeException( "Invalid method call, streamManager exists" );
      }

      URI sourceURI =mediaSource.getFeed().absoluteURI;
      String scheme =sourceURI.getScheme();
      String feed;
      // A URI without a scheme is taken as a local file path; idsp URIs are passed whole as the
      // pull address.
      if( scheme==null || scheme.equals( "file" ) ) {
         feed ="  <sourceDriver driverID='FileReader'>\n"
              +"    <feed style='"+mediaSource.getFeed().style+"' name='#1' setup='path:\""+escapeXml( sourceURI.getPath() )
              +"\"'>\n";
      }
      else if( scheme.equals( "idsp" ) ) {
         feed ="  <sourceDriver driverID='IDNServer'>\n"
              +"    <feed style='"+mediaSource.getFeed().style+"' name='#1' setup='pullAddress:\""+sourceURI.toString()
              +"\"'>\n";
      }
      else {
         throw new RuntimeException( "Invalid URI scheme"+scheme );
      }
      String feedFooter =
              "    </feed>\n"
              +"  </sourceDriver>\n";
      StringBuilder buf =new StringBuilder();
      buf.append( "<dxcSetup>\n" );
      buf.append( feed );
      //
      // Walk through the trunks and jacks and generate
      // valid setup strings
      //
      for( MediaSource.Trunk trunk : mediaSource.getFeed().trunks ) {
         // Disabled trunks and disabled jacks are left out entirely; an enabled trunk with no
         // enabled jacks still yields an empty trunk element.
         if( !trunk.enabled ) continue;
         //
         // Trunk entry head
         //
         String trunkName ="";
         if( trunk.trunkName!=null && trunk.trunkName.length()!=0 ) {
            // Names go into double quoted attributes and are escaped; setup args go into single
            // quoted ones, padded by a space on each side.
            trunkName =" name=\""+escapeXml( trunk.trunkName )+"\"";
         }
         String trunkSetup ="";
         String s =trunk.getSetupArgs();
         if( s!=null ) {
            s =s.trim();
            if( s.length()!=0 ) {                                          // Any content present
               trunkSetup =" setup=' "+s+" '";
            }
         }
         buf.append( "      <trunk"+trunkName+trunkSetup+">\n" );
         //
         // Walk through all jacks of the current trunk
         //
         for( MediaSource.Jack jack : trunk.jacks ) {
            if( !jack.routing.enabled ) continue;
            //
            // Jack (track binding) entry
            //
            String jackName ="";
            if( jack.jackName!=null && jack.jackName.length()!=0 ) {
               jackName =" name=\""+escapeXml( jack.jackName )+"\"";
            }
            String jackStream ="";
            String jackSetup ="";
            s =jack.getSetupArgs();
            if( s!=null ) {
               s =s.trim();
               if( s.length()!=0 ) {                                       // Any content present
                  jackSetup =" setup=' "+s+" '";
               }
            }
            buf.append( "        <jack"+jackName+jackStream+jackSetup+"/>\n" );
         }
         //
         // Trunk entry tail
         //
         buf.append( "      </trunk>\n" );
      }
      //
      // Closing
      //
      buf.append( feedFooter );
      buf.append( "</dxcSetup>" );
      System.out.println( buf );
      //
      // Create a stream manager responsible for content acquisition
      // and playback for this source.
      //
      DXCManager manager =null;
      try {
         manager =new DXCManager( 16777471 );
         // The pane's sink setup, when there is one, is built before the source
         String sinkXML =(sinkSetup!=null) ? sinkSetup.getSinkXML().trim() : "";
         if( sinkXML.length()!=0 ) {
            manager.buildFromXML( sinkXML );
         }
         manager.buildFromXML( buf.toString() );
         streamManager =manager;
         // From here on the manager belongs to this object, so the finally block must not close
         // it.
         manager =null;                                                    // Prevent closing below
      } catch( DXCException e ) {
         // On a build error the exception is only printed and the half-built manager closed.
         // streamManager stays null, so play and pause return quietly and retry the build on their
         // next call.
         System.out.println();
         e.printStackTrace();
      } finally {
         if( manager!=null ) {
            manager.close();
         }
      }
   }

   // -----------------------------------------------------------------------------
   // The constructor.
   // -----------------------------------------------------------------------------

   public SourceManager( MediaSource source, RenderSetup sinks ) {
      mediaSource =source;
      sinkSetup =sinks;
   }

   // -----------------------------------------------------------------------------
   // Primitive playback methods
   // -----------------------------------------------------------------------------

   public void play() {
      if( streamManager==null ) {                                          // For convenience
         createStreamManager();
      }
      if( streamManager==null ) return;
      try {
         streamManager.play( (String)null );
      } catch( DXCException e ) {
         System.out.println();
         e.printStackTrace();
      }
   }

   public void pause() {
      // Pause also builds the manager, so pausing before any play leaves a live manager.
      if( streamManager==null ) {                                          // For convenience
         createStreamManager();
      }
      if( streamManager==null ) return;
      try {
         streamManager.pause( (String)null );
      } catch( DXCException e ) {
         System.out.println();
         e.printStackTrace();
      }
   }

   public void preload() {
      if( streamManager==null ) {                                          // For convenience
         createStreamManager();
      }
      if( streamManager==null ) return;
      try {
         streamManager.preload( (String)null );
      } catch( DXCException e ) {
         System.out.println();
         e.printStackTrace();
      }
   }

   public void stop() {
      if( streamManager==null ) return;                                    // Playback was not initiated
      try {
         // The manager is idled and reset before it is closed; the reference is dropped even if
         // one of these calls throws.
         streamManager.idle( (String)null );
         streamManager.reset();
         streamManager.close();
      } finally {
         streamManager =null;                                              // A play call can reactivate
      }                                                                    // it immediately
   }
}
