package jalmera.parsec.idn;

import jalmera.io.idn.IDNFile;
import jalmera.io.idn.messages.IDNFileAnchorMessage;
import jalmera.io.idn.structs.IDNFileTrackEntryStruct;
import jalmera.parsec.GenericParsecException;
import jalmera.parsec.InternalParsecException;
import jalmera.parsec.MediaSource;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/** An IDNSource fills a MediaSource with the content of an IDN file. It can be
    applied to a newly created MediaSource object or recheck an existing one. It
    uses pattern matching for preserving all settings encoded in the old object as much
    as possible.

    After its application the status of the media source will contain a configuration
    suitable for and a close match to the IDN document laid out in an IDNFile object.
    Trunks (anchors) and jacks (tracks) with no counter part in the given document
    raise an exception.
*/
public class IDNSource {

   /** Fill in the information provided by the given track entry into the jack.
   */
   private static void  prepareJack(  MediaSource.Jack  jack, IDNFileTrackEntryStruct  track )  throws  ParsecException {
      // The comment is always cleared; only the service type comes from the track.
      jack.comment =null;
      jack.serviceType =track.getServiceType();
   }

   // See the trunk algorithm below for comments on the jack fetching algorithm

   private static MediaSource.Jack  fetchJack(  MediaSource.Jack[] pool, int srv, String nam )  {
      // c is the pool index of the chosen jack and h its rank: 10 for a matching serviceID, 5 for
      // a match by name alone.
      int c =-1, h =0;
      for( int i=0; i<pool.length; i++ ) {
         MediaSource.Jack o =pool[i];                                      // Only one thread running here
         if( o==null ) continue;                                           // Jack was removed
         //
         // Check jack for serviceID matching the current server
         //
         String serviceIDStr =ParsecTools.trimString( o.getSetupArg( "serviceID" ) );
         int serviceID =-1;
         try {
            // A missing or non-numeric serviceID becomes -1, which never reaches rank 10 because
            // srv must be positive. A non-numeric one also fails rank 5, which needs the arg to be
            // absent, so such a jack stays in the pool and is reported as unmatched.
            serviceID =( serviceIDStr==null ? -1 : Integer.parseInt( serviceIDStr ) );
         } catch( NumberFormatException e ) {
            serviceID =-1;
         }
         //
         // Check jack name in case of match or absence in connection with the serviceID
         //
         String jackName =ParsecTools.trimString( o.jackName );
         //
         // Detect the match with the highest rank
         //
         if( c<0 && h<10 && serviceID>0 && serviceID==srv && (jackName==null||(nam!=null && jackName.equals( nam ))) ) {
            c =i;                                                          // Matching service
            h =10;                                                         // with same name
            break;                                                         // No further check
         }
         else if( c<0 && h<5 && serviceIDStr==null && jackName!=null &&
                  nam!=null && jackName.equals( nam ) ) {
            c =i;                                                          // Matching name
            h =5;                                                          // without serviceID
         }
      }
      if( c>=0 ) {
         MediaSource.Jack res =pool[c];
         // Clearing the slot keeps one jack from being claimed by two tracks and marks it as used
         // for the unmatched check.
         pool[c] =null;
         return res;
      }
      return null;
   }

   /** Fill in the information provided by the given anchor object into the trunk.
   */
   private static void  prepareTrunk(  MediaSource.Trunk  trunk, IDNFileAnchorMessage  anchor )  throws  ParsecException {

      //
      // Check the given trunk for presence of a valid anchor number
      //
      String anchorNumStr =ParsecTools.trimString( trunk.getSetupArg( "anchorNum" ) );
      // Missing and non-numeric values both become -1; the missing case gets its own message.
      int anchorNum =-1;
      try {
         anchorNum =( anchorNumStr==null ? -1 : Integer.parseInt( anchorNumStr ) );
      } catch( NumberFormatException e ) {
         anchorNum =-1;
      }
      if( anchorNum<0 ) {                                                  // No number from trunk.setup
         if( anchorNumStr==null ) {
            throw new InternalParsecException( "No anchorNum" );
         }
         throw new InternalParsecException( "Invalid anchorNum: "+anchorNumStr );
      }
      //
      // Fill in the data from the given anchor
      //
      String streamName =ParsecTools.trimString( anchor.getStreamName() );  // Initial trunk name 
      // Anchor 2 with stream name "Main" gives "Stream 2: Main"; without a name it gives just
      // "Stream 2".
      String trunkName ="Stream "+anchorNum;                             // Build a reasonable default
      if( streamName!=null ) {
         trunkName +=": "+streamName;
      }
      trunk.label =trunkName;
      trunk.durationMS =anchor.getDurationMS();
      //
      // Generate the jack pool
      //
      MediaSource.Jack[] pool =new MediaSource.Jack[  trunk.jacks.size() ];
      trunk.jacks.toArray( pool );
      //
      // Walk through all tracks of the anchor and create corresponding entries
      //
      // Since this method is called only from prepareSource all further wrappable
      // exceptions don't need to be enriched with trunk,anchorNum hints because
      // prepareSource will catch and wrap any indwelling ParsecExceptions in this manner.
      //
      IDNFileTrackEntryStruct[] tracks =anchor.getTrackArray();
      for( int count=0; count<tracks.length; count++ ) {
         IDNFileTrackEntryStruct track =tracks[ count ];
         if( track==null ) continue;
         int serviceID =track.getServiceID();
         // Tracks that are null or have no positive serviceID get no jack. A stored jack for such
         // a track stays in the pool and triggers the unmatched error.
         if( serviceID<=0 ) continue;                                      // Only valid services
         //
         // Fetch the matching jack with stored information
         // If no match is found create a new jack at the end
         // of the jack list
         //
         String jackName =ParsecTools.trimString( track.getTrackName() );
         MediaSource.Jack jack =fetchJack( pool, serviceID, jackName );
         if( jack==null ) {
            jack =trunk.addJack( jackName );
            // New jacks are routed only when the trunk had no jacks at all. A jack added while
            // rechecking an existing configuration starts disabled.
            if( pool.length==0 ) {
               jack.routing.enabled =true;
            }
            else {
               jack.routing.enabled =  false;
            }
         }
         else {
            jack.jackName =jackName;                                       // Update visual name
         }
         //
         // Load the given data into the jack
         // Set a new setup string overwriting the old one
         //
         jack.putSetupArg( "serviceID", Integer.toString( serviceID ) );
         prepareJack( jack, track );
      }
      //
      // Detect unmatched jacks and raise
      // an exception in that case
      //
      for( int n=0; n<pool.length; n++ ) {
         MediaSource.Jack u =pool[ n ];
         if( u==null ) continue;
         String serviceIDStr =u.getSetupArg( "serviceID" );
         StringBuilder buf =new StringBuilder();
         buf.append( "Jack " ).append( n+1 );
         if( u.jackName!=null ) {
            buf.append( " (" ).append( u.jackName ).append( ")" );
         }
         if( serviceIDStr!=null ) {
            buf.append( ", serviceID " ).append( serviceIDStr );
         }
         buf.append( " assignment error (unmatched)" );
         throw new GenericParsecException( buf.toString() );
      }
   }

   // -----------------------------------------------------------------------------
   // Trunk fetching: the anchor number and stream name should match the stored
   // setup. This ensures that a change of anchor's order is tolerated and has the
   // highest precedence. Without a stored anchor number a matching trunk name is
   // accepted. If neither anchor number nor trunk name is present in the
   // configuration the trunk is matched by its position.
   // -----------------------------------------------------------------------------
   private static MediaSource.Trunk  fetchTrunk(  MediaSource.Trunk[] pool, int anchorNum, String streamName )  {
      // Same scheme as fetchJack, plus rank 1: a trunk with neither anchorNum nor name is taken by
      // its position.
      int c =-1, h =0;
      for( int i=0; i<pool.length; i++ ) {
         MediaSource.Trunk o =pool[i];                                     // Only one thread running here
         if( o==null ) continue;                                           // Trunk was removed
         //
         // Check trunk for presence of a valid anchor number and store it
         //
         String anchorNumStr =ParsecTools.trimString( o.getSetupArg( "anchorNum" ) );
         int anchorNum2 =-1;
         try {
            // A missing or non-numeric anchorNum becomes -1; neither it nor 0 can reach rank 10,
            // which needs a positive number.
            anchorNum2 =( anchorNumStr==null ? -1 : Integer.parseInt( anchorNumStr ) );
         } catch( NumberFormatException e ) {
            anchorNum2 =-1;
         }
         //
         // Check trunk name in case of match or absence in connection with the anchorNum
         //
         String trunkName =ParsecTools.trimString( o.trunkName );
         //
         // Detect the match with the highest rank
         //
         if( c<0 && h<10 && anchorNum2>0 && anchorNum2==anchorNum &&
             (trunkName==null||(streamName!=null && trunkName.equals( streamName ))) ) {
            c =i;                                                          // Match anchorNum
            h =10;                                                         // and trunkName
            break;                                                         // No further check
         }
         else if( c<0 && h<5 && anchorNumStr==null && trunkName!=null &&
                  streamName!=null && trunkName.equals( streamName ) ) {
            c =i;                                                          // Match name
            h =5;                                                          // without anchorNum
         }
         else if( c<0 && h<1 && anchorNumStr==null && trunkName==null && i==anchorNum-1 ) {
            c =i;                                                          // If nothing else helps at
            h =1;                                                          // least try to match order
         }
      }
      if( c>=0 ) {
         MediaSource.Trunk res =pool[c];
         pool[c] =null;
         return res;
      }
      return null;
   }

   private static void  prepareSource(  IDNFile file, MediaSource source )  throws  ParsecException {

      //
      // Acquire and store all anchor entries locally to get
      // an unbroken list of anchors
      //
      ArrayList<IDNFileAnchorMessage> anchors =new ArrayList<IDNFileAnchorMessage>();
      HashSet<Long> nextAnchorFPs =new HashSet<Long>();
      // All anchors are read before any trunk is touched, so a broken anchor chain fails without
      // changing the source. Any Throwable is wrapped, with its trace kept as details.
      try {
         for(  IDNFileAnchorMessage e =file.getFirstAnchorMessage();
               e!=null; e =file.getAnchorMessageAt(  e.getNextAnchorFP() ) ) {
            if( !nextAnchorFPs.add( e.getNextAnchorFP() ) )
               throw new IOException( "Cyclic anchor list" );
            anchors.add( e );
         }
      } catch( Throwable e ) {
         GenericParsecException pe =new GenericParsecException( "Anchor list read error" );
         pe.setDetails( ParsecTools.getTraceDetails( e ) );
         throw pe;
      }
      //
      // Generate the trunk pool
      //
      MediaSource.Trunk[] pool =new MediaSource.Trunk[  source.getFeed().trunks.size() ];
      source.getFeed().trunks.toArray( pool );
      //
      // Walk through all anchor entries and create corresponding nodes if not done yet
      //
      int anchorNum =1;                                                    // IDN numbering
      for( IDNFileAnchorMessage anchor : anchors ) {
         //
         // Fetch trunk but compare the anchor number provided by the given anchor object.
         // If such a trunk does not exist create a new trunk at the end
         // of the trunk list
         //
         String streamName =ParsecTools.trimString( anchor.getStreamName() );
         MediaSource.Trunk trunk =  fetchTrunk(  pool, anchorNum, streamName );
         if( trunk==null ) {
            trunk =source.getFeed().addTrunk( streamName );
            // Only the first trunk of a source that had none starts enabled; trunks added during a
            // recheck start disabled.
            if( pool.length==0 && source.getFeed().trunks.size()==1 ) {    // The very first trunk of
               trunk.enabled =true;                                        // a fresh source
            }                                                              // is active
            else {
               trunk.enabled =false;
            }
         }
         else {
            trunk.trunkName =streamName;                                   // Update visual name
         }
         //
         // Load the given data into the trunk
         // Set a new anchorNum actualizing the old one
         //
         trunk.putSetupArg( "anchorNum", Integer.toString( anchorNum ) );  // Local copy
         trunk.layout =null;                                               // Layout reset
         try {
            prepareTrunk( trunk, anchor );
         } catch( ParsecException e ) {
            //
            // Add the trunk position, name and anchor number as hint and raise the
            // exception again
            //
            int x =source.getFeed().trunks.indexOf( trunk );
            String trunkName =ParsecTools.trimString( trunk.trunkName );
            StringBuilder buf =new StringBuilder();
            if( x<0 ) {
               buf.append( "New trunk " );
            }
            else {
               buf.append( "Trunk " ).append( x+1 );
            }
            if( trunkName!=null ) {
               buf.append( " (" ).append( trunkName ).append( ")" );
            }
            buf.append( ", anchorNum " ).append( anchorNum );
            e.addHint( buf.toString() );
            throw e;
         }
         anchorNum++;
      }
      //
      // Detect unmatched trunks and raise an exception in that case
      //
      for( int n=0; n<pool.length; n++ ) {
         MediaSource.Trunk u =pool[ n ];
         if( u==null ) continue;
         String trunkName =ParsecTools.trimString( u.trunkName );
         String anchorNumStr =ParsecTools.trimString( u.getSetupArg( "anchorNum" ) );
         StringBuilder buf =new StringBuilder();
         buf.append( "Trunk " ).append( n+1 );
         if( trunkName!=null ) {
            buf.append( " (" ).append( trunkName ).append( ")" );
         }
         if( anchorNumStr!=null ) {
            buf.append( ", anchorNum " ).append( anchorNumStr );
         }
         buf.append( " assignment error (unmatched)" );
         throw new GenericParsecException( buf.toString() );
      }
   }

   /** This variant of the factory is used without any setup string. It creates
       a default configuration closely matching the structure of the IDN document
       opened for reading.
   */
   public static MediaSource  createSource( File mediaFile, IDNFile file )  throws  ParsecException {

      //
      // Acquire a normalized path representation
      //
      File normFile;
      // Uses the canonical path so the source names one normalized file. The given IDNFile is not
      // closed here; it stays with the caller.
      try {
         normFile =mediaFile.getCanonicalFile();
      } catch( IOException e ) {
         GenericParsecException pe =new GenericParsecException(
            "File path error: "+mediaFile.getName() );
         pe.setDetails( ParsecTools.getTraceDetails( e ) );
         throw pe;
      }
      //
      // Create the root source node describing
      // the verbatim configuration of the IDN file
      //
      MediaSource source =new MediaSource( "IDN", normFile );
      //
      // Continue filling in metadata on level
      // of trunks and jacks
      //
      try {
         prepareSource( file, source );
      } catch( ParsecException e ) {
         e.addHint( "Media file: "+mediaFile.getName() );
         throw e;
      }
      return source;
   }

   /** Creates a media source for the given IDN file, which is opened temporarily
       for reading the layout of the anchors and tracks.
   */
   public static  MediaSource  createSource( File mediaFile )  throws  ParsecException {
      if( mediaFile==null ) {
         throw new InternalParsecException( "Invalid parameter" );
      }
      //
      // Ensure that the file really exists
      //
      if( !mediaFile.exists() ) {
         GenericParsecException pe =new GenericParsecException(
            "Media file not found: "+mediaFile.getName() );
         pe.setHints( "Absolute path: \n"+mediaFile.getAbsolutePath() );
         throw pe;
      }
      //
      // Open the file temporarily
      //
      IDNFile file =null;
      try {
         try {
            // Open failures of any kind are reported as one open error, with the trace as details.
            file =new IDNFile( mediaFile.getCanonicalPath() );
            file.open( "r" );
         } catch( Exception e ) {
            GenericParsecException pe =new GenericParsecException(
               "Media file open error: "+mediaFile.getName() );
            pe.setHints( "Absolute path: \n"+mediaFile.getAbsolutePath() );
            pe.setDetails( ParsecTools.getTraceDetails( e ) );
            throw pe;
         }
         return createSource( mediaFile, file );
      } finally {
         // The file is always closed, and a close failure is ignored so it cannot replace the
         // result or the exception in flight.
         try {
            if( file!=null ) file.close();
         } catch( Throwable ignored ) {
         }
      }
   }

   /** Verify that the media file still exists and its structure conforms to
       the given media source.
   */
   public static void  checkSource( MediaSource mediaSource )  throws  ParsecException {
      // The file is found through the path part of the stored URI.
      File mediaFile =new File( mediaSource.getFeed().absoluteURI.getPath() );
      //
      // Ensure that the file really exists
      //
      if( !mediaFile.exists() ) {
         GenericParsecException pe =new GenericParsecException(
            "Media file not found: "+mediaFile.getName() );
         pe.setHints( "Absolute path: \n"+mediaFile.getAbsolutePath() );
         throw pe;
      }
      //
      // Open the file temporarily
      //
      IDNFile file =null;
      try {
         try {
            file =new IDNFile( mediaFile.getCanonicalPath() );
            file.open( "r" );
         } catch( Exception e ) {
            GenericParsecException pe =new GenericParsecException(
               "Media file open error: "+mediaFile.getName() );
            pe.setHints( "Absolute path: \n"+mediaFile.getAbsolutePath() );
            pe.setDetails( ParsecTools.getTraceDetails( e ) );
            throw pe;
         }
         //
         // Parse the document and verify that it really conforms to the
         // model described in mediaSource
         //
         try {
            // This reuses the matching of createSource on the existing source, so matched trunks
            // and jacks are updated in place and new ones appended; the check changes the source.
            prepareSource( file, mediaSource );
         } catch( ParsecException e ) {
            e.addHint( "Media file: "+mediaFile.getName() );
            throw e;
         }
      } finally {
         try {
            if( file!=null ) file.close();
         } catch( Throwable ignored ) {
         }
      }
   }
}
